package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kerberos encryption type 17 (AES with a truncated HMAC integrity check),
 * together with PBKDF2 based string-to-key functions.
 */
public final class AesCtsHmacSha1Cipher extends EType {

    public static final int ERROR_CODE_1 = 1;

    public static final int ERROR_CODE_2 = 2;

    public static final int ERROR_CODE_3 = 3;

    public static final int ERROR_CODE_4 = 4;

    public static final int ERROR_CODE_5 = 5;

    public static final int ERROR_CODE_6 = 6;

    public static final int ERROR_CODE_7 = 7;

    public static final int ERROR_CODE_8 = 8;

    public static final int ERROR_CODE_9 = 9;

    public static final int ERROR_CODE_10 = 10;

    public static final int ERROR_CODE_11 = 11;

    public static final int ERROR_CODE_12 = 12;

    public static final int ERROR_CODE_13 = 13;

    public static final int ERROR_CODE_14  = 14;

    public static final int ERROR_CODE_15 = 15;

    public static final int ERROR_CODE_16  = 16;

    public static final int ERROR_CODE_17  = 17;

    public static final int ERROR_CODE_18  = 18;

    public static final int ERROR_CODE_19  = 19;

    public static final int ERROR_CODE_20   = 20;

    public static final int ERROR_CODE_21  = 21;

    public static final int ERROR_CODE_22  = 22;

    public static final int ERROR_CODE_23  = 23;

    public static final int ERROR_CODE_24   = 24;

    /** key usage byte 0x99 */
    public static final byte USAGE_BYTE_ONE = (byte) 0x99;

    /** usage byte for deriving the encryption key */
    public static final byte ENCRYPTION_USAGE_BYTE = (byte) 0xAA;

    /** usage byte for deriving the integrity key */
    public static final byte INTEGRITY_USAGE_BYTE = (byte) 0x55;

    /** AES block size in bytes - 16 */
    public static final int AES_BLOCK_SIZE = 16;

    /** checksum length in ciphertext */
    public static final int CHECKSUM_LENGTH = 12;

    /** truncated hmac size in bytes - 96 bits*/
    public static final int TRUNCATED_MAC_SIZE = 12;

    /** default PBKDF2 iteration count */
    public static final int PBKDF2_ITERATIONS = 4096;

    /** iteration counts of this value or more fall back to PBKDF2_ITERATIONS */
    public static final int AES_MAXIMUM_ITERATION_LIMIT = 1000000;

    /** Mac used by the checksum and string-to-key functions, one per thread */
    public static final ThreadLocal<Mac> currentMac = new ThreadLocal<Mac>();

    /** key size in bytes */
    public static final int KERBEROS_AES_KEY_SIZE = 16;

    /** confounder size in bytes */
    public static final int KERBEROS_AES_CONFOUNDER_SIZE = 16;

    /** The RFC 3962 string-to-key constant, "kerberos" in ASCII */
    private static final byte[] KERBEROS = new byte[]{0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};

    /** all-zero initialization vector used when none is given */
    private static final byte[] ZERO_IV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** hex encoder for debug output */
    private static HexDumpEncoder hexEncoder = new HexDumpEncoder();

    /** charset for password and salt */
    private static Charset PASSWORD_CHARSET = Charset.forName(xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))));

    /** log tag */
    private static String LOG_PREFIX = xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113(""))));

    /** result of the last decryption */
    private byte[] decryptedBytes = null;

    private static String[] MESSAGES = new String[]{
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))), xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113("")))),
            xorDecodeToString(decodeCharsXor10(xorDecodeToString113(decodeCharsXor113(""))))
    };

    @Override
    public int eType()         {
        return 17;
    }

    @Override
    public final byte[] decryptedData(byte[] data) {
        return decryptedBytes;
    }

    @Override
    public int confounderSize()                                           {
        return KERBEROS_AES_CONFOUNDER_SIZE; // ONE AES BLOCK
    }

    @Override
    public int minimumPadSize()                                           {
        return 0;
    }

    @Override
    public int blockSize() {
        return AES_BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] base_key, int usage) throws KrbCryptoException { return null; }

    @Override
    public int checksumSize()                                             { return -1; }

    @Override
    public int checksumType()                                             { return -1; }

    @Override
    public int keyType()
                                                          {
        return 17;
    }

    @Override
    public int keySize()                                                  {
        return KERBEROS_AES_KEY_SIZE;
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(MESSAGES[16]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(MESSAGES[16]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(MESSAGES[16]);
        return null;
    }

    @Override
    public final void decrypt(byte[] data, byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(MESSAGES[16]);
    }

    @Override
    public final void decrypt(byte[] data, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(data, key, null, usage);
    }

    /**
     * Decrypts the data and checks its integrity; the result is kept for decryptedData.
     *
     * @param data ciphertext followed by the truncated checksum - must not be null
     * @param key encryption key
     * @param iv initialisation vector, or null for an all-zero one
     * @param usage key usage number
     * @throws KrbApErrException if the integrity check fails
     * @throws KrbCryptoException on any other error
     */
    @Override
    public final void decrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(MESSAGES[6] + Thread.currentThread().getName() + MESSAGES[4]);
            debug.out(Krb5Debug.CRYPTO, LOG_PREFIX + MESSAGES[19] + usage);
        }

        validateArguments(data, key, iv, usage);
        if (data.length < TRUNCATED_MAC_SIZE) {
            I18NException.throwIllegalArgumentException(MESSAGES[22]);
        }

        if (iv == null) iv = ZERO_IV;

        byte[] decryptKey = null;
        byte[] integrityKey = null;
        try {
            byte[] us = new byte[5];
            putIntBigEndian(usage, us);

            final int length = data.length - TRUNCATED_MAC_SIZE;
            final byte[] ciphertext = new byte[length];
            System.arraycopy(data, 0, ciphertext, 0, length);

            us[4] = ENCRYPTION_USAGE_BYTE;      // 0xAA
            decryptKey = deriveKey(key, us);
            final byte[] plaintext = dataCrypt(ciphertext, iv, decryptKey, Cipher.DECRYPT_MODE);

            final byte[] decryptedChecksum= new byte[TRUNCATED_MAC_SIZE];
            System.arraycopy(data, length, decryptedChecksum, 0, TRUNCATED_MAC_SIZE);

            us[4] = INTEGRITY_USAGE_BYTE;       // 0x55
            integrityKey = deriveKey(key, us);
            currentMac.set(Mac.getInstance(MESSAGES[2]));

            final byte[] calculatedChecksum = hmacTruncated(plaintext, integrityKey);
            if (!MessageDigest.isEqual(calculatedChecksum, decryptedChecksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug debug = new Krb5Debug(MESSAGES[6] + Thread.currentThread().getName() + MESSAGES[4]);
                    debug.out(Krb5Debug.CRYPTO, LOG_PREFIX + MESSAGES[23]);
                    debug.out(Krb5Debug.CRYPTO, LOG_PREFIX + MESSAGES[20] + new HexDumpEncoder().encodeBuffer(decryptedChecksum));
                }
                throw new KrbApErrException(31);
            }

            if (plaintext.length < AES_BLOCK_SIZE) {
                throw new KrbApErrException(31, MESSAGES[24], null);
            }

            // drop the confounder
            final byte[] message = new byte[plaintext.length - AES_BLOCK_SIZE];
            System.arraycopy(plaintext, AES_BLOCK_SIZE, message, 0, message.length);

            decryptedBytes = message;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(MESSAGES[6] + Thread.currentThread().getName() + MESSAGES[4]);
                final String plaintextDump = hexEncoder.encodeBuffer(decryptedBytes);
                debug.out(Krb5Debug.CRYPTO, LOG_PREFIX + MESSAGES[21] + plaintextDump);
            }
        } catch (KrbCryptoException | KrbApErrException kcex) {
            throw kcex;
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        } finally {
            if (decryptKey != null)  Arrays.fill(decryptKey, (byte)0x00);
            if (integrityKey != null)  Arrays.fill(integrityKey, (byte)0x00);
        }
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    /**
     * Encrypts the data behind a random confounder and appends the truncated checksum.
     *
     * @param data original plaintext message - MUST not be null
     * @param key encryption key
     * @param iv initialisation vector, or null for an all-zero one
     * @param usage key usage number
     * @throws KrbCryptoException on any error
     * @return byte array with ciphertext + checksum value
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(MESSAGES[6] + Thread.currentThread().getName() + MESSAGES[4]);
            debug.out(Krb5Debug.CRYPTO, LOG_PREFIX + MESSAGES[5] + usage);
        }
        validateArguments(data, key, iv, usage);

        if (iv == null) iv = ZERO_IV;

        byte[] encryptKey = null;
        byte[] integrityKey = null;
        try {
            byte[] us = new byte[5];
            putIntBigEndian(usage, us);

            us[4] = ENCRYPTION_USAGE_BYTE;
            encryptKey = deriveKey(key, us);

            us[4] = INTEGRITY_USAGE_BYTE;
            integrityKey = deriveKey(key, us);

            final byte[] confounder = Confounder.bytes(AES_BLOCK_SIZE);

            final byte[] plaintext = new byte[confounder.length + data.length ];
            System.arraycopy(confounder, 0, plaintext, 0, confounder.length);
            System.arraycopy(data, 0, plaintext, confounder.length, data.length);

            final byte[] ciphertext = dataCrypt(plaintext, iv, encryptKey, Cipher.ENCRYPT_MODE);

            currentMac.set(Mac.getInstance(MESSAGES[2]));
            final byte[] checksum = hmacTruncated(plaintext, integrityKey);

            byte[] output = new byte[ciphertext.length + checksum.length];
            System.arraycopy(ciphertext, 0, output, 0, ciphertext.length);
            System.arraycopy(checksum, 0, output, ciphertext.length, checksum.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(MESSAGES[6] + Thread.currentThread().getName() + MESSAGES[4]);
                final String ciphertextDump = hexEncoder.encodeBuffer(output);
                debug.out(Krb5Debug.CRYPTO, LOG_PREFIX + MESSAGES[3] + ciphertextDump);
            }
            return output;
        } catch (KrbCryptoException kcex) {
            throw kcex;
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        } finally {
            if (encryptKey != null)  Arrays.fill(encryptKey, (byte)0x00);
            if (integrityKey != null)  Arrays.fill(integrityKey, (byte)0x00);
        }
    }

    /**
     * Check function arguments
     * @param data data to process - must not be null
     * @param key key - must not be null and KERBEROS_AES_KEY_SIZE bytes long
     * @param iv optional initialisation vector - AES_BLOCK_SIZE bytes long if given
     * @param usage key usage number
     */
    private void validateArguments(byte[] data, byte[] key, byte[] iv, int usage) {
        if (data == null) I18NException.throwIllegalArgumentException(MESSAGES[14]);
        if (key == null)  I18NException.throwIllegalArgumentException(MESSAGES[12]);
        if (key.length != KERBEROS_AES_KEY_SIZE) {
            I18NException.throwIllegalArgumentException(MESSAGES[15], new Integer[]{new Integer(KERBEROS_AES_KEY_SIZE), new Integer(key.length)});
        }
        if (iv != null && iv.length != AES_BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(MESSAGES[13], new Integer[]{new Integer(AES_BLOCK_SIZE), new Integer(iv.length)});
        }
    }

    /**
     * Helper function used for key derivation.
     * @param plaintext the data
     * @param iv the initialisation vector, or null for an all-zero one
     * @param seed The encryption key - MUST not be null
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return the ciphertext
     * @throws KrbCryptoException on any error
     */
    public static final byte[] blockCrypt(byte[] plaintext, byte[] iv, byte[] seed, int mode)
            throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(MESSAGES[9]);
            SecretKeySpec secretKey = new SecretKeySpec(seed, MESSAGES[9]);
            if (iv == null) iv = ZERO_IV;

            cipher.init(mode, secretKey, new IvParameterSpec(iv), new SecureRandom());
            return cipher.doFinal(plaintext);
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    /**
     * Helper function used for message data.
     *
     * @param plaintext the data
     * @param iv the initialisation vector, or null for an all-zero one
     * @param seed The encryption key
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return the ciphertext
     * @throws KrbCryptoException on any error
     */
    public static final byte[] dataCrypt(byte[] plaintext, byte[] iv, byte[] seed, int mode)
            throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(MESSAGES[10]);
            SecretKeySpec secretKey = new SecretKeySpec(seed, MESSAGES[9]);

            if (iv == null) iv = ZERO_IV;
            cipher.init(mode, secretKey, new IvParameterSpec(iv), new SecureRandom());
            final byte[] ciphertext = cipher.doFinal(plaintext);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(MESSAGES[6] + Thread.currentThread().getName() + MESSAGES[4]);
                final String ciphertextDump = hexEncoder.encodeBuffer(ciphertext);
                debug.out(Krb5Debug.CRYPTO, LOG_PREFIX + MESSAGES[11] + ciphertextDump);
            }
            return ciphertext;
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
    }

    /**
     * Generic HMAC function
     * @param plaintext the data
     * @param seed the KEY to use
     * @param hMac the Mac instance to use
     * @return the truncated HMAC for the given data
     * @throws KrbCryptoException on any error
     */
    static final byte[] hmacWith(byte[] plaintext, byte[] seed, Mac hMac)
            throws KrbCryptoException {
        currentMac.set(hMac);
        return hmacTruncated(plaintext, seed);
    }

    /**
     * Computes the MAC of the data with currentMac and truncates it to TRUNCATED_MAC_SIZE bytes.
     *
     * @param data the data
     * @param checksumKey the checksum key to use
     * @return truncated checksum of the data
     * @throws KrbCryptoException on any error
     */
    static final byte[] hmacTruncated(byte[] data, byte[] checksumKey)
            throws KrbCryptoException {
        byte[] result = null;
        try {
            SecretKeySpec keyForMac = new SecretKeySpec(checksumKey, MESSAGES[1]);
            currentMac.get().init(keyForMac);
            currentMac.get().update(data);
            result = currentMac.get().doFinal();
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        final byte[] truncatedMac = new byte[ TRUNCATED_MAC_SIZE ];
        System.arraycopy(result, 0, truncatedMac, 0, TRUNCATED_MAC_SIZE);

        Arrays.fill(result, (byte) 0x00);

        if (truncatedMac.length != TRUNCATED_MAC_SIZE) {
            throw new KrbCryptoException(MESSAGES[0], new Integer[]{new Integer(truncatedMac.length), new Integer(TRUNCATED_MAC_SIZE)});
        }
        return truncatedMac;
    }

    /**
     * Embed an int n into four bytes.
     * Big Endian encoding.
     *
     * @param n int to be split into the bytes array
     * @param buf byte array to copy n into - must be at least 4 bytes long
     */
    static final void putIntBigEndian(int n, byte[] buf) {
        buf[0] = (byte)(n >>> 24);
        buf[1] = (byte)(n >>> 16);
        buf[2] = (byte)(n >>> 8);
        buf[3] = (byte)(n >>> 0);
    }

    /**
     * Convert a 32-bit integer to an octet string
     * Big Endian encoding.
     *
     * @param i the int to convert
     * @return 4 Octet array respresenting an integer
     */
    private static final byte[] intToBytes(int i) {
        byte[] octetString = new byte[4];
        octetString[0] = (byte) (i >>> 24);
        octetString[1] = (byte) (i >>> 16);
        octetString[2] = (byte) (i >>> 8);
        octetString[3] = (byte) i;
        return octetString;
    }

    /**
     * Converts a password and salt to a key for encryption.
     *
     * @param password - normal plaintext password
     * @param salt - salt string, may be null
     * @param iterationCount - PBKDF2 iteration count; values of AES_MAXIMUM_ITERATION_LIMIT
     *                         or more fall back to PBKDF2_ITERATIONS
     *
     * @return 128-bit encryption key
     *
     * @throws KrbCryptoException on any error
     */
    public static final byte[] stringToKeyWithIterations(String password,
                                                         String salt,
                                                         int iterationCount
    )
            throws KrbCryptoException {

        if (password == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[17]);
        }

        int keySize = KERBEROS_AES_KEY_SIZE;
        int iterations = PBKDF2_ITERATIONS;
        if (iterationCount < AES_MAXIMUM_ITERATION_LIMIT) {
            iterations = iterationCount;
        }
        CharsetEncoder encoder = PASSWORD_CHARSET.newEncoder();
        encoder.onMalformedInput(CodingErrorAction.REPLACE);
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

        byte[] saltByte = null;
        if (salt != null) {
            saltByte = salt.getBytes(PASSWORD_CHARSET);
        }

        byte[] passByte = password.getBytes(PASSWORD_CHARSET);

        try {
            currentMac.set(Mac.getInstance(MESSAGES[2]));
        } catch (Exception ne) {
            throw new KrbCryptoException(ne.toString(), true);
        }

        final byte[] key = pbkdf2(currentMac.get(), passByte, saltByte, iterations, keySize * 8);

        return deriveKey(key, KERBEROS);
    }

    /**
     * Converts a password without salt to a key for encryption.
     *
     * @param password - normal plaintext password
     *
     * @return 128-bit encryption key
     *
     * @throws KrbCryptoException on any error
     */
    public static final byte[] stringToKeyNoSalt(String password)
            throws KrbCryptoException {
        return stringToKeyWithIterations(password, null, PBKDF2_ITERATIONS);
    }

    /**
     * Converts a password and salt to a key for encryption.
     *
     * @param password - normal plaintext password
     * @param salt - salt string
     *
     * @return 128-bit encryption key
     *
     * @throws KrbCryptoException on any error
     */
    public static final byte[] stringToKeyWithSalt(String password, String salt)
            throws KrbCryptoException {
        return stringToKeyWithIterations(password, salt, PBKDF2_ITERATIONS);
    }

    /**
     * Derives a key from the given key and a string constant.
     *
     * @param key - the encryption key - must be KERBEROS_AES_KEY_SIZE bytes
     *
     * @param constantString the constant - must not be null
     *
     * @return key derivative
     * @throws KrbCryptoException on any error
     */
    public static final byte[] deriveKeyFromString(byte[] key, String constantString) throws KrbCryptoException {
        if (constantString == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[7]);
        }

        byte[] constantBytes = null;
        try {
            constantBytes = constantString.getBytes(MESSAGES[8]);
        } catch (Exception e) {
            constantBytes = constantString.getBytes();
        }
        return deriveKey(key, constantBytes);
    }

    /**
     * Derives a key from the given key and a 32-bit int constant.
     *
     * @param key - the encryption key
     * @param constant representing a 32-bit int
     *
     * @return key derivative
     * @throws KrbCryptoException on any error
     */
    public static final byte[] deriveKeyFromInt(byte[] key, int constant) throws KrbCryptoException {
        return deriveKey(key, intToBytes(constant));
    }

    /**
     * Derives a key by encrypting the n-folded constant with the given key.
     *
     * @param key - the encryption key - must be KERBEROS_AES_KEY_SIZE bytes
     *
     * @param constant octet string; folded to KERBEROS_AES_KEY_SIZE bytes if of another length
     *
     * @return key
     * @throws KrbCryptoException on any error
     */
    public static final byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException {
        if (key == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[12]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(MESSAGES[7]);
        }
        if (key.length != KERBEROS_AES_KEY_SIZE) {
            I18NException.throwIllegalArgumentException(MESSAGES[15], new Integer[]{new Integer(KERBEROS_AES_KEY_SIZE), new Integer(key.length)});
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(MESSAGES[6] + Thread.currentThread().getName() + MESSAGES[4]);
            String constantDump = hexEncoder.encodeBuffer(constant);
            debug.out(Krb5Debug.CRYPTO, LOG_PREFIX + MESSAGES[27] + constantDump);
        }

        byte[] encryptedData = null;
        byte[] nFoldedConstant = null;

        byte[] derivedRandom = new byte[ KERBEROS_AES_KEY_SIZE ];
        if (constant.length == KERBEROS_AES_KEY_SIZE) {
            nFoldedConstant = new byte[ KERBEROS_AES_KEY_SIZE ];
            System.arraycopy(constant, 0, nFoldedConstant, 0, KERBEROS_AES_KEY_SIZE);
        } else {
            nFoldedConstant = new NFold(constant).fold(KERBEROS_AES_KEY_SIZE);
        }

        for (int offset = 0; offset < KERBEROS_AES_KEY_SIZE; offset += KERBEROS_AES_KEY_SIZE) {
            encryptedData = blockCrypt(nFoldedConstant, null, key, Cipher.ENCRYPT_MODE);
            if (KERBEROS_AES_KEY_SIZE - offset <= KERBEROS_AES_KEY_SIZE) {
                System.arraycopy(encryptedData, 0, derivedRandom, offset,
                        KERBEROS_AES_KEY_SIZE - offset);
                break;
            }

            System.arraycopy(encryptedData, 0, derivedRandom, offset, KERBEROS_AES_KEY_SIZE);
            System.arraycopy(encryptedData, 0, nFoldedConstant, 0, KERBEROS_AES_KEY_SIZE);
        }

        Arrays.fill(nFoldedConstant, (byte) 0x00);
        Arrays.fill(encryptedData, (byte) 0x00);

        // vector to key

        byte[] finalKey = new byte[KERBEROS_AES_KEY_SIZE];
        System.arraycopy(derivedRandom, 0, finalKey, 0, KERBEROS_AES_KEY_SIZE);

        return finalKey;
    }

    // PBKDF2: derives keyBits / 8 bytes from the password and salt
    private static byte[] pbkdf2(Mac mac, byte[] password, byte[] salt, int iterations, int keyBits)  {
        byte[] result = new byte[keyBits/8];
        try {
            int macLength = mac.getMacLength();
            int blockCount = (result.length + macLength - 1) / macLength;
            int lastLength = result.length-(blockCount-1)*macLength;

            byte[] u= new byte[macLength];
            byte[] t = new byte[macLength];
            mac.init(new SecretKeySpec(password, mac.getAlgorithm()));
            byte[] counter = new byte[4];
            for (int i=1; i<=blockCount; i++) {
                mac.update(salt);
                counter[3] = (byte) i;
                counter[2] = (byte) (i >> 8 & 0xff);
                counter[1] = (byte) (i >> 16 & 0xff);
                counter[0] = (byte) (i >> 24 & 0xff);
                mac.update(counter);
                mac.doFinal(u, 0);    // U1
                System.arraycopy(u, 0, t, 0, u.length);
                for (int j = 2; j <= iterations; j++) {
                    mac.update(u);
                    mac.doFinal(u, 0);    // Uj
                    for (int kk = 0; kk < u.length; kk++) {
                        t[kk] ^= u[kk];
                    }
                }
                if (i == blockCount) {
                    System.arraycopy(t, 0, result, (i - 1) * macLength, lastLength);
                } else {
                    System.arraycopy(t, 0, result, (i - 1) * macLength, macLength);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(MESSAGES[18]);
        }
        return result;
    }

    // string constant decoding, stage 3
    private static char[] decodeCharsXor10(String str) {
        char[] chars = str.toCharArray();
        while (chars.length == 1) {
            if (chars.length != 0) {
                chars[0] ^= 10;
                break;
            }
        }
        return chars;
    }

    // string constant decoding, stage 4
    private static String xorDecodeToString(char[] chars) {
        for (int i=0; i<chars.length; ++i) {
            int key;
            switch (i%5) {
            case 0: key = 30; break;
            case 1: key = 83; break;
            case 2: key = 65; break;
            case 3: key = 14; break;
            default: key = 10;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // string constant decoding, stage 1
    private static char[] decodeCharsXor113(String str) {
        char[] chars = str.toCharArray();
        while (chars.length == 1) {
            if (chars.length != 0) {
                chars[0] ^= 113;
                break;
            }
        }
        return chars;
    }

    // string constant decoding, stage 2
    private static String xorDecodeToString113(char[] chars) {
        for (int i=0; i<chars.length; ++i) {
            int key;
            switch (i%5) {
            case 0: key = 67; break;
            case 1: key = 27; break;
            case 2: key = 51; break;
            case 3: key = 6; break;
            default: key = 113;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
