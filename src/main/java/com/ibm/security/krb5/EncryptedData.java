package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Encrypted data (RFC 4120 EncryptedData: etype, optional kvno, cipher), encrypted and
 * decrypted through the EType of its etype.
 */
public class EncryptedData {

    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    /** Encrypts plain with the key for the key usage. */
    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbApErrException, KrbCryptoException {
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        cipher = EType.getInstance(eType).encrypt(plain, key.getBytes(), usage);
    }

    /** Reads an RFC 4120 EncryptedData SEQUENCE {etype [0], kvno [1] OPTIONAL, cipher [2]}. */
    public EncryptedData(DerValue seq) throws Asn1Exception, IOException {
        DerValue[] f = Asn1Fields.of(seq, 3);
        if (f[0] == null || f[2] == null) {
            throw new Asn1Exception(906);
        }
        eType = f[0].getInteger();
        kvno = f[1] == null ? null : f[1].getInteger();
        cipher = f[2].getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        return DerValue.sequence(DerValue.explicit(0, DerValue.integer(eType)),
                kvno == null ? null : DerValue.explicit(1, DerValue.integer(kvno)),
                DerValue.explicit(2, DerValue.octetString(cipher)));
    }

    /**
     * Decrypts with the key for the key usage. The single-DES and DES3 types leave their
     * padding on the result; see {@link #reset}.
     *
     * @throws KrbApErrException NOKEY (45) when the key is of another etype,
     *         BAD_INTEGRITY (31) when the data fails its check
     */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbApErrException, KrbCryptoException {
        if (key.getEType() != eType) {
            throw new KrbApErrException(45);
        }
        EType type = EType.getInstance(eType);
        type.decrypt(cipher, key.getBytes(), usage);
        return type.decryptedData(cipher);
    }

    /**
     * Drops the padding after the DER value at the start of data when encoded is true;
     * returns data unchanged otherwise.
     */
    public byte[] reset(byte[] data, boolean encoded) throws IOException {
        return encoded ? new DerValue(data).toByteArray() : data;
    }

    public int getEType() {
        return eType;
    }

    /** des-cbc-crc (1), des-cbc-md5 (3) and des3-cbc-sha1-kd (16): the types that pad. */
    public static boolean isDesEncType(int etype) {
        return etype == 1 || etype == 3 || etype == 16;
    }

    public static boolean isAES128EncType(int etype) {
        return etype == 17;
    }

    public static boolean isAES256EncType(int etype) {
        return etype == 18;
    }

    public boolean isDesEncType() {
        return isDesEncType(eType);
    }

    public boolean isAES128EncType() {
        return isAES128EncType(eType);
    }

    public boolean isAES256EncType() {
        return isAES256EncType(eType);
    }

    /** The RFC 3961 name of an etype. */
    public static String encTypeToString(int etype) {
        switch (etype) {
        case 1:
            return "des-cbc-crc";
        case 3:
            return "des-cbc-md5";
        case 16:
            return "des3-cbc-sha1-kd";
        case 17:
            return "aes128-cts-hmac-sha1-96";
        case 18:
            return "aes256-cts-hmac-sha1-96";
        default:
            return "etype " + etype;
        }
    }
}
