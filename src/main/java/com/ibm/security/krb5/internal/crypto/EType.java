package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * Base of the Kerberos encryption types (RFC 3961): their sizes, encryption and
 * decryption, and the lookup from an etype number to its type.
 */
public abstract class EType {

    /** The etypes used when Config names none: des3-cbc-sha1-kd, des-cbc-md5, des-cbc-crc. */
    private static final int[] DEFAULTS = {16, 3, 1};

    public abstract int eType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract int checksumSize();

    public abstract int checksumType();

    /** The plain text of the last decrypt call. */
    public abstract byte[] decryptedData(byte[] data);

    public abstract byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException;

    /**
     * Returns a new instance of the type for an etype number.
     *
     * @throws KrbApErrException ETYPE_NOSUPP (14) for an unknown etype
     */
    public static EType getInstance(int etype) throws KrbApErrException {
        switch (etype) {
        case 1:
            return new DesCbcCrcEType();
        case 3:
            return new DesCbcMd5EType();
        case 16:
            return new Des3EType();
        case 17:
            return new AesCtsHmacSha1Cipher();
        case 18:
            return new Aes256CtsHmacSha1();
        default:
            throw new KrbApErrException(14);
        }
    }

    /**
     * Returns the default etypes that Config names under configName (or {16, 3, 1} when
     * it names none), keeping only those for which keys holds a key; keys == null keeps all.
     */
    public static int[] getDefaults(String configName, EncryptionKey[] keys) {
        int[] etypes = null;
        try {
            etypes = Config.getInstance().defaultEtype(configName);
        } catch (Exception e) {
            // no usable configuration: the built-in defaults apply
        }
        if (etypes == null) {
            etypes = DEFAULTS.clone();
        }
        if (keys == null) {
            return etypes;
        }
        int[] kept = new int[etypes.length];
        int n = 0;
        for (int etype : etypes) {
            if (EncryptionKey.findKey(etype, keys) != null) {
                kept[n++] = etype;
            }
        }
        return Arrays.copyOf(kept, n);
    }
}
