package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.crypto.Aes256CtsHmacSha1;
import com.ibm.security.krb5.internal.crypto.AesCtsHmacSha1Cipher;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.DesEType;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A Kerberos key (RFC 4120 EncryptionKey): its etype, its bytes and, when known, its
 * key version number. Keys made from a password go through their etype's string-to-key.
 */
public class EncryptionKey {

    /** The krb5.conf [libdefaults] name of the etypes used for password keys. */
    private static final String DEFAULT_ETYPES = "default_tkt_enctypes";

    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /** A key of the first default etype. */
    public EncryptionKey(String pwd, String salt) throws KrbException {
        this(pwd, salt, EType.getDefaults(DEFAULT_ETYPES, null)[0]);
    }

    public EncryptionKey(String pwd, String salt, int etype) throws KrbException {
        this(pwd, salt, etype, null);
    }

    /**
     * @param s2kParams for the AES types the 4-byte big-endian PBKDF2 iteration count
     *        (RFC 3962), or null for the default; the DES types take none
     */
    public EncryptionKey(String pwd, String salt, int etype, byte[] s2kParams) throws KrbException {
        this(stringToKey(pwd, salt, etype, s2kParams), etype, null);
    }

    /** Reads an RFC 4120 EncryptionKey SEQUENCE {keytype [0], keyvalue [1]}. */
    public EncryptionKey(DerValue seq) throws Asn1Exception, IOException {
        DerValue[] f = Asn1Fields.of(seq, 2);
        if (f[0] == null || f[1] == null) {
            throw new Asn1Exception(906);
        }
        keyType = f[0].getInteger();
        keyValue = f[1].getOctetString();
        kvno = null;
    }

    private static byte[] stringToKey(String pwd, String salt, int etype, byte[] s2kParams) throws KrbException {
        switch (etype) {
        case 1:
        case 3:
            return DesEType.stringToKey(pwd, salt);
        case 16:
            return Des3EType.stringToKey(pwd, salt);
        case 17:
            return s2kParams == null ? AesCtsHmacSha1Cipher.stringToKeyWithSalt(pwd, salt)
                    : AesCtsHmacSha1Cipher.stringToKeyWithIterations(pwd, salt, ByteBuffer.wrap(s2kParams).getInt());
        case 18:
            return s2kParams == null ? Aes256CtsHmacSha1.stringToKeyDefaultIterations(pwd, salt)
                    : Aes256CtsHmacSha1.stringToKeyWithIterations(pwd, salt, ByteBuffer.wrap(s2kParams).getInt());
        default:
            throw new KrbException(14);
        }
    }

    /**
     * Makes one key per default etype, or only one of the given etype when the KDC's
     * pre-authentication data named it (paExists and etype != 0).
     */
    public static EncryptionKey[] acquireSecretKeys(String pwd, String salt, boolean paExists, int etype,
            byte[] s2kParams) throws KrbException {
        int[] etypes = paExists && etype != 0 ? new int[] {etype} : EType.getDefaults(DEFAULT_ETYPES, null);
        EncryptionKey[] keys = new EncryptionKey[etypes.length];
        for (int i = 0; i < etypes.length; i++) {
            keys[i] = new EncryptionKey(pwd, salt, etypes[i], s2kParams);
        }
        return keys;
    }

    /** The first key of the etype, or null. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        if (keys != null) {
            for (EncryptionKey key : keys) {
                if (key.keyType == etype) {
                    return key;
                }
            }
        }
        return null;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /** Wipes the key bytes. */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }

    public byte[] asn1Encode() throws IOException {
        return DerValue.sequence(DerValue.explicit(0, DerValue.integer(keyType)),
                DerValue.explicit(1, DerValue.octetString(keyValue)));
    }
}
