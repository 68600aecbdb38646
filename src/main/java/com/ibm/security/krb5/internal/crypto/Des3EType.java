/*
 * Provides a Kerberos triple-DES encryption type whose per-message keys are derived from a 24-byte
 * base key and a usage number. encrypt joins a random 8-byte confounder with zero-padded data,
 * encrypts that with one derived key, and appends a 20-byte HMAC over the plaintext made with a
 * second derived key. decrypt reverses this, checks the HMAC and stores the plaintext in an
 * instance field that decryptedData returns. Key derivation repeatedly encrypts an n-folded
 * constant under the base key and spreads the 21 resulting bytes over three 8-byte DES keys;
 * stringToKey reuses that path to turn a password into a key. Algorithm names and diagnostic text
 * come from a static string table built by XOR at class load.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the DES3 CBC encryption type with HMAC-SHA1 integrity and derived keys.
 */
public final class Des3EType extends EType {

    /**
     * Encryption type number 16; keyType returns the same number.
     */
    @Override
    public int eType() {
        return 16;
    }

    /**
     * Ignores its argument and returns what the last successful four-argument decrypt on this
     * instance stored, or null if none has succeeded yet.
     */
    @Override
    public final byte[] decryptedData(byte[] encrypted) {
        // cannot defer decryption since checksum is verified here
        return decrypted;
    }

    /**
     * Matches the 8 random bytes that encrypt prepends and decrypt strips.
     */
    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] baseKey, int usage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    /**
     * 24 bytes, the only base-key length that checkInputs and deriveKey accept.
     */
    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * Refused through I18NException, like the other overloads that take no usage number.
     */
    @Override
    public final byte[] encrypt(byte[] plainText, byte[] keyBytes, byte[] iv) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[8]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] keyBytes, byte[] iv) throws KrbApErrException,
            KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[8]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        // Des3EType doesn't implement simple DES3 encryption; it
        // only works with usage-derived keys, using DES3 and HMAC-SHA1.
        I18NException.throwUnsupportedOperationException(messages[8]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] keyBytes) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(messages[8]);
    }

    /**
     * Delegates with a null IV, which the four-argument form replaces with eight zero bytes.
     */
    @Override
    public final void decrypt(byte[] cipherText, byte[] keyBytes, int usage) throws KrbApErrException,
            KrbCryptoException {
        decrypt(cipherText, keyBytes, null, usage);
    }

    @Override
    public final void decrypt(byte[] cipherText, byte[] keyBytes, byte[] iv, int usage) throws KrbApErrException,
            KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO))
            new Krb5Debug(messages[4] + Thread.currentThread().getName() + messages[0]).out(
                    Krb5Debug.CRYPTO, DES3 + messages[5] + usage);

        // Runs before the try, so its failures reach the caller unwrapped; a null iv passes
        // because the IV length is only checked when one is given.
        checkInputs(cipherText, keyBytes, iv, usage); // throws

        // IF length of cipherText is smaller than the checksum
        // THROW exception
        // ENDIF
        if (cipherText.length < SHA1_DIGEST_SIZE) {
            // Input shorter than the 20-byte HMAC trailer cannot be split into ciphertext and MAC;
            // this check is also outside the try.
            I18NException.throwIllegalArgumentException(messages[1]);
        }

        // 2. initialize ivector
        if (iv == null)
            iv = ZERO_IV;

        // Declared outside the try so the finally block can zero whichever derived keys were
        // created, even if a later step throws.
        byte[] key1 = null;
        byte[] key2 = null;
        try {
            // 3. Derive Ke, and Ki
            byte[] keyNumber4 = new byte[5];

            // Fills the first four bytes with the usage, big-endian; the fifth byte is set per key
            // below. Usage 3 gives {0,0,0,3,0xAA} for Ke and {0,0,0,3,0x55} for Ki.
            intToBytesMSBF(usage, keyNumber4);

            // cipherText.length >= SHA1_DIGEST_SIZE
            int edatalen = cipherText.length - SHA1_DIGEST_SIZE;

            // Everything before the last 20 bytes is ciphertext: a 44-byte input gives edatalen
            // 24, with the MAC at offsets 24 to 43.
            byte[] edata = new byte[edatalen];
            System.arraycopy(cipherText, 0, edata, 0, edatalen);

            // Derive Ke
            keyNumber4[keyNumber4.length - 1] = KD_ENCRYPTION;
            // The 5-byte constant is not block-sized, so deriveKey n-folds it to 8 bytes before
            // using it.
            key1 = deriveKey(keyBytes, keyNumber4);

            // 4. DECRYPT cipherText
            byte[] decryptedData = des3encrypt(edata, iv, key1, Cipher.DECRYPT_MODE);

            // 5. Calculate SHA checksum, and Verify input
            byte[] mac = new byte[SHA1_DIGEST_SIZE];
            // Each derived key depends only on keyBytes and its own constant, so deriving Ki after
            // decrypting gives the same key encrypt used.
            System.arraycopy(cipherText, edatalen, mac, 0, SHA1_DIGEST_SIZE);

            // derive Ki
            keyNumber4[keyNumber4.length - 1] = KD_INTEGRITY;
            key2 = deriveKey(keyBytes, keyNumber4);

            // The HMAC covers the decrypted plaintext with its confounder and padding, matching
            // what encrypt computed over cipherState.
            byte[] checksum = hmacSha1(decryptedData, key2);

            // Any mismatch, from a wrong key or altered bytes, ends with error code 31 and leaves
            // decrypted unchanged, since it is assigned only further down.
            if (!Arrays.equals(checksum, mac)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug debug = new Krb5Debug(messages[4] + Thread.currentThread().getName() + messages[0]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + messages[6]);
                    debug.out(Krb5Debug.CRYPTO, DES3 + messages[2]
                            + new HexDumpEncoder().encodeBuffer(mac));
                }
                throw new KrbApErrException(31);
            }
            // 6.remove confounder
            if (decryptedData.length < BLOCK_SIZE) {
                // Code 31 is also used when the plaintext is too short to hold the confounder.
                throw new KrbApErrException(31, messages[7], null);
            }

            // Only the 8-byte confounder is stripped; any zero padding that encrypt added stays at
            // the end of the result.
            byte[] finalResult = new byte[decryptedData.length - BLOCK_SIZE];

            System.arraycopy(decryptedData, BLOCK_SIZE, finalResult, 0, finalResult.length);

            // Publishes the result for decryptedData, replacing any earlier result on this
            // instance.
            decrypted = finalResult;

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[4] + Thread.currentThread().getName() + messages[0]);
                debug.out(Krb5Debug.CRYPTO, DES3 + messages[3]);
                debug.out(Krb5Debug.CRYPTO, decrypted);
            }
            return;
        } catch (KrbCryptoException | KrbApErrException e) {
            // Kerberos exceptions pass through as thrown; any other failure, such as a provider
            // error, is wrapped in a KrbCryptoException.
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Wipe off the keys from the memory when done
            if (key1 != null)
                Arrays.fill(key1, ((byte) 0));
            if (key2 != null)
                Arrays.fill(key2, ((byte) 0));
        }
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] keyBytes, int usage) throws KrbCryptoException {
        // Same null-IV delegation as the three-argument decrypt.
        return encrypt(data, keyBytes, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] keyBytes, byte[] iv, int usage) throws KrbCryptoException {

        if (Krb5Debug.on(Krb5Debug.CRYPTO))
            new Krb5Debug(messages[4] + Thread.currentThread().getName() + messages[0]).out(
                    Krb5Debug.CRYPTO, DES3 + messages[14] + usage);

        // Same validation as decrypt, also ahead of the try, so its failures are not wrapped.
        checkInputs(data, keyBytes, iv, usage); // throws

        // 2. initialize ivector
        if (iv == null)
            iv = ZERO_IV;

        byte[] key1 = null;
        byte[] key2 = null;
        try {

            // 3. Derive Ke, and Ki
            byte[] keyNumber4 = new byte[5];
            // Both keys are derived up front from one buffer, changing only its last byte between
            // the two calls.
            intToBytesMSBF(usage, keyNumber4);
            keyNumber4[keyNumber4.length - 1] = KD_ENCRYPTION;
            key1 = deriveKey(keyBytes, keyNumber4);
            keyNumber4[keyNumber4.length - 1] = KD_INTEGRITY;
            key2 = deriveKey(keyBytes, keyNumber4);
            // 4. Create c(h) confounder
            byte[] confounder = null;

            // pad the data to a multiple of the block size
            int padSize = 0;
            // Brings data up to a multiple of 8: 13 bytes gives 13 % 8 = 5 and padSize 3, while 16
            // bytes gives 0.
            if (data.length % BLOCK_SIZE != 0)
                padSize = (BLOCK_SIZE - (data.length % BLOCK_SIZE));

            // A fresh confounder per call makes equal plaintexts encrypt differently under the
            // same key and IV.
            confounder = Confounder.bytes(BLOCK_SIZE);

            // 6. Concatenate steps 4 and 5
            byte[] cipherState = new byte[confounder.length + data.length + padSize];

            // Layout is confounder, data, zero pad; for 13 data bytes cipherState is 8 + 13 + 3 =
            // 24 bytes, a whole number of blocks.
            System.arraycopy(confounder, 0, cipherState, 0, confounder.length);
            System.arraycopy(data, 0, cipherState, confounder.length, data.length);

            // initialize padding
            if (padSize != 0)
                Arrays.fill(cipherState, confounder.length + data.length, cipherState.length, (byte) 0);

            // 6. Encrypt using key and ivector

            byte[] encrypted = des3encrypt(cipherState, iv, key1, Cipher.ENCRYPT_MODE);
            // The HMAC is taken over the unencrypted cipherState with Ki, which is what decrypt
            // recomputes after decrypting.
            byte[] checksum = hmacSha1(cipherState, key2);

            // Ciphertext followed by the 20-byte MAC, the split that decrypt expects.
            byte[] output = new byte[encrypted.length + checksum.length];

            System.arraycopy(encrypted, 0, output, 0, encrypted.length);
            System.arraycopy(checksum, 0, output, encrypted.length, checksum.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[4] + Thread.currentThread().getName() + messages[0]);
                debug.out(Krb5Debug.CRYPTO, DES3 + messages[13]);
                debug.out(Krb5Debug.CRYPTO, output);
            }
            return output;
        } catch (KrbCryptoException e) {
            // Only KrbCryptoException passes through here; every other exception is wrapped.
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (key1 != null)
                Arrays.fill(key1, ((byte) 0));
            if (key2 != null)
                Arrays.fill(key2, ((byte) 0));
        }
    }

    /**
     * Shared preconditions for encrypt and decrypt: data and key must be non-null, the key exactly
     * 24 bytes, and an IV, if given, exactly 8 bytes. usage is not checked.
     */
    private void checkInputs(byte[] data, byte[] keyBytes, byte[] iv, int usage) {

        // 1. Check inputs
        if (data == null) {
            I18NException.throwIllegalArgumentException(messages[20]);
        }

        // IF keyBytes is null
        // THROW exception
        if (keyBytes == null) {
            I18NException.throwIllegalArgumentException(messages[18]);
        }

        if (keyBytes.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(messages[17], (new Integer[] {
                    new Integer(KEY_SIZE), new Integer(keyBytes.length)}));
        }

        if (iv != null && iv.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(messages[19], (new Integer[] {
                    new Integer(BLOCK_SIZE), new Integer(iv.length)}));
        }

    }

    /**
     * Runs one Cipher pass over the whole input in the given mode with the 24-byte key, using the
     * transformation and key algorithm named in the message table. A null IV becomes eight zero
     * bytes, which is how deriveKey calls it. Every failure, including a bad mode or key, comes
     * back as KrbCryptoException.
     */
    public static final byte[] des3encrypt(final byte[] data, byte[] iv, final byte[] key, final int cryptoMode)
            throws KrbCryptoException {
        try {
            Cipher c = Cipher.getInstance(messages[24]);

            SecretKeySpec k = new SecretKeySpec(key, messages[26]);

            if (iv == null)
                iv = ZERO_IV;

            c.init(cryptoMode, k, new IvParameterSpec(iv), new SecureRandom());

            byte[] result = c.doFinal(data);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(messages[4] + Thread.currentThread().getName() + messages[0]);
                debug.out(Krb5Debug.CRYPTO, DES3 + messages[25]);
                debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes a MAC over data with key, using the algorithm named in the message table, and
     * rejects any result that is not 20 bytes long, so callers can rely on the trailer size.
     */
    final static byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
        Mac mac = null;
        byte[] finalResult;
        try {
            mac = Mac.getInstance(messages[11]);
            mac.init(new SecretKeySpec(key, messages[9]));
            mac.update(data);

            finalResult = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        if (finalResult.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(messages[12], (new Integer[] {
                    new Integer(finalResult.length), new Integer(SHA1_DIGEST_SIZE)}));
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(messages[4] + Thread.currentThread().getName() + messages[0]);
            debug.out(Krb5Debug.CRYPTO, DES3 + messages[10]);
            debug.out(Krb5Debug.CRYPTO, finalResult);
        }
        return finalResult;
    }

    /*
     * Write the big-endian four byte representation (MSBF) of an integer
     * into the first four bytes of out.
     */
    final static void intToBytesMSBF(int integer, byte[] out) {
        // Writes only indexes 0 to 3, so out needs at least four bytes; encrypt and decrypt keep
        // index 4 for the key-kind byte. 258 becomes {0,0,1,2}.
        out[0] = (byte) (integer >>> 24);
        out[1] = (byte) (integer >>> 16);
        out[2] = (byte) (integer >>> 8);
        out[3] = (byte) (integer);
    }

    /**
     * Allocating form used by deriveKey(byte[], int); the result is four bytes, which deriveKey
     * then n-folds because 4 is not the block size.
     */
    private final static byte[] intToBytesMSBF(int integer) {
        byte[] out = new byte[4];
        out[0] = (byte) (integer >>> 24);
        out[1] = (byte) (integer >>> 16);
        out[2] = (byte) (integer >>> 8);
        out[3] = (byte) (integer);
        return out;
    }

    /**
     * Rejects a null string; otherwise it folds the string to 21 bytes, expands them to a 24-byte
     * key with makeKey, and derives the final key from that using the 8-byte KERBEROS constant.
     */
    public final static byte[] stringToKey(String keyString) throws KrbCryptoException {

        // Generates a DES3 key from a string: the string is n-folded,
        // turned into a key and then run through the key derivation.

        if (keyString == null) {
            I18NException.throwIllegalArgumentException(messages[21]);
        }

        // Only this array's length is used; the array returned by fold replaces it.
        byte[] inFold = new byte[NFOLD_SIZE];

        // 1. n-fold key bytes
        NFold nfold = new NFold(keyString);

        inFold = nfold.fold(inFold.length);

        // 2. derive key bytes
        return deriveKey(makeKey(inFold), KERBEROS);
    }

    /**
     * The salt is appended to the password before folding; a null salt gives the same key as the
     * one-argument form.
     */
    public final static byte[] stringToKey(String keyString, String salt) throws KrbCryptoException {
        if (salt != null)
            return stringToKey(keyString + salt);
        else
            return stringToKey(keyString);
    }

    /**
     * Encodes the constant with the charset named in the message table, falls back to the platform
     * default if that throws, then derives as for byte constants.
     */
    public final static byte[] deriveKey(byte[] key, String constantValue) throws KrbCryptoException {

        if (constantValue == null) {
            I18NException.throwIllegalArgumentException(messages[15]);
        }

        byte[] constantBytes = null;
        try {
            constantBytes = constantValue.getBytes(messages[16]);
        } catch (Exception e) {
            constantBytes = constantValue.getBytes();
        }

        return deriveKey(key, constantBytes);
    }

    /**
     * Usage-number form: 11 becomes {0,0,0,11} before derivation.
     */
    public final static byte[] deriveKey(byte[] key, int constantValue) throws KrbCryptoException {

        return deriveKey(key, intToBytesMSBF(constantValue));
    }

    public final static byte[] deriveKey(byte[] key, byte[] constantBytes) throws KrbCryptoException {

        // Derives a DES3 key from a base key and a constant by repeatedly
        // encrypting the (n-folded) constant and turning the first 21 bytes
        // of output into a key.

        // Step 1. check input
        if (key == null) {
            I18NException.throwIllegalArgumentException(messages[18]);
        }

        if (constantBytes == null) {
            I18NException.throwIllegalArgumentException(messages[15]);
        }

        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(messages[17], (new Integer[] {
                    new Integer(KEY_SIZE), new Integer(key.length)}));
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(messages[4] + Thread.currentThread().getName() + messages[0]);
            debug.out(Krb5Debug.CRYPTO, DES3 + messages[27]);
            debug.out(Krb5Debug.CRYPTO, constantBytes);
        }

        byte[] nIn = null;
        byte[] out = null;
        byte[] finalResult = new byte[NFOLD_SIZE];

        // An 8-byte constant such as KERBEROS is copied as is; any other length, such as the
        // 5-byte usage constant, is n-folded to 8 bytes.
        if (constantBytes.length == BLOCK_SIZE) {
            nIn = new byte[BLOCK_SIZE];
            System.arraycopy(constantBytes, 0, nIn, 0, BLOCK_SIZE);
        } else {
            // n-fold the constant to the block size
            NFold nfold = new NFold(constantBytes);
            nIn = nfold.fold(BLOCK_SIZE);
        }

        // Each round encrypts the previous 8-byte output under key with a zero IV. For 21 bytes:
        // at i=0, 21 remain and 8 are copied; at i=8, 13 remain and 8 are copied; at i=16, 5
        // remain, 5 are copied and the loop stops, after three encryptions.
        for (int i = 0; i < finalResult.length; i += BLOCK_SIZE) {

            out = des3encrypt(nIn, null, key, Cipher.ENCRYPT_MODE);

            // truncate to the first 21 bytes
            // out.length is equal to or greater than DES3 BLOCK_SIZE
            int l = finalResult.length - i;
            if (l <= BLOCK_SIZE) {
                System.arraycopy(out, 0, finalResult, i, l);
                break;
            } else {
                System.arraycopy(out, 0, finalResult, i, BLOCK_SIZE);

                // copy result to nIn for next enc
                System.arraycopy(out, 0, nIn, 0, BLOCK_SIZE);
            }
        }

        // Wipe off the intermediate bytes when done
        Arrays.fill(nIn, (byte) 0);
        // out is non-null here because the loop runs at least once for the 21-byte result.
        Arrays.fill(out, (byte) 0);

        // The 21 bytes become a 24-byte key, with one extra byte added to each 7-byte part.
        return makeKey(finalResult);

    }

    /**
     * Expands exactly 21 bytes into 24 by taking three 7-byte parts and appending to each an
     * eighth byte built from their low bits, then passing each 8-byte group's offset to
     * DesParity.setParity.
     */
    private final static byte[] makeKey(byte[] keyBytes) {

        if (keyBytes == null) {
            I18NException.throwIllegalArgumentException(messages[22]);
        }

        if (keyBytes.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(messages[23], (new Integer[] {
                    new Integer(keyBytes.length), new Integer(NFOLD_SIZE)}));
        }

        // initialize finalKey with 24 bytes
        final byte[] finalKey = new byte[KEY_SIZE];

        int byteOut = 0;
        // 3 DES encryption keys per KEY_SIZE
        final int KEYS_MAX = KEY_SIZE / BLOCK_SIZE;

        // Runs KEYS_MAX = 24 / 8 = 3 times; part i reads keyBytes from i * 7 and writes finalKey
        // from byteOut = 0, 8, then 16.
        for (int i = 0; i < KEYS_MAX; i++) {
            // 56 bit keys
            byte[] key56 = new byte[BLOCK_SIZE - 1];
            // system copy
            System.arraycopy(keyBytes, i * key56.length, key56, 0, key56.length);
            System.arraycopy(key56, 0, finalKey, byteOut, key56.length);

            // eighth byte collects the low bits of the seven key bytes
            byte b = 0;
            // Bit 0 of key byte j lands in bit j + 1 of the eighth byte, so bit 0 stays free; if
            // key56[0] is 0x03 and the other six bytes are even, b is 0x02.
            b |= ((key56[0] & 0xFF) & 0x1) << 1;
            b |= ((key56[1] & 0xFF) & 0x1) << 2;
            b |= ((key56[2] & 0xFF) & 0x1) << 3;
            b |= ((key56[3] & 0xFF) & 0x1) << 4;
            b |= ((key56[4] & 0xFF) & 0x1) << 5;
            b |= ((key56[5] & 0xFF) & 0x1) << 6;
            b |= ((key56[6] & 0xFF) & 0x1) << 7;

            finalKey[byteOut + key56.length] = b;

            // fix key parity
            DesParity.setParity(finalKey, byteOut);
            byteOut += key56.length + 1; // i.e. 8 byte + 8 byte + 8 byte
        }

        return finalKey;
    }

    /**
     * Usage numbers for the usage parameter of encrypt and decrypt, which place it in the first
     * four bytes of each derivation constant.
     */
    public static final int KD_AS_REQ_PA_ENC_TS = 1;

    public static final int KD_KDC_REP_TICKET = 2;

    public static final int KD_AS_REP_ENCPART = 3;

    public static final int KD_TGS_REQ_AD_SESSKEY = 4;

    public static final int KD_TGS_REQ_AD_SUBKEY = 5;

    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;

    public static final int KD_TGS_REQ_AUTH = 7;

    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;

    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;

    public static final int KD_AP_REQ_AUTH_CKSUM = 10;

    public static final int KD_AP_REQ_AUTH = 11;

    public static final int KD_AP_REP_ENCPART = 12;

    public static final int KD_KRB_PRIV_ENCPART = 13;

    public static final int KD_KRB_CRED_ENCPART = 14;

    public static final int KD_KRB_SAFE_CKSUM = 15;

    public static final int KD_APP_DATA_ENCRYPT = 16;

    public static final int KD_APP_DATA_CKSUM = 17;

    public static final int KD_KRB_ERROR_CKSUM = 18;

    public static final int KD_AD_KDCISSUED_CKSUM = 19;

    public static final int KD_AD_MTE = 20;

    public static final int KD_AD_ITE = 21;

    public static final int KD_GSS_DES_WRAP = 22;

    public static final int KD_GSS_DES_MIC = 23;

    public static final int KD_GSS_DES_SEQ = 24;

    /**
     * Final byte after the big-endian usage in a derivation constant; encrypt and decrypt use 0xAA
     * for the encryption key and 0x55 for the integrity key.
     */
    public static final byte KD_CHECKSUM = (byte) 0x99;

    public static final byte KD_ENCRYPTION = (byte) 0xAA;

    public static final byte KD_INTEGRITY = (byte) 0x55;

    /**
     * Base key length: three 8-byte DES keys.
     */
    public static final int KEY_SIZE = 24;

    /**
     * Bytes of derived material before makeKey expands them: three 7-byte parts.
     */
    public static final int NFOLD_SIZE = 21;

    public static final int BLOCK_SIZE = 8;

    /**
     * Length of the HMAC output and of the MAC trailer on each ciphertext.
     */
    public static final int SHA1_DIGEST_SIZE = 20;

    /** The RFC 3961 string-to-key constant, "kerberos" in ASCII */
    private static final byte[] KERBEROS = {0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};

    /**
     * Used whenever no IV is given, including every block encryption inside deriveKey.
     */
    private static final byte[] ZERO_IV = {
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Plaintext from the most recent successful decrypt on this instance; each successful decrypt
     * overwrites it.
     */
    private byte[] decrypted = null;

    /**
     * Prefix for this class's debug lines, set in the static block after the message table is
     * built.
     */
    private static String DES3;

    /**
     * Algorithm names, a charset name and diagnostic text, each built at class load by passing its
     * literal through the inner XOR layer and then the outer one; the code refers to entries only
     * by index.
     */
    private static String[] messages = {
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt("")))),
            xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt(""))))};

    static {
        DES3 = xorToString(toXoredChars(xorToStringAlt(toXoredCharsAlt(""))));
    }

    // Outer decoding layer for the message table: single-character strings
    // get an extra XOR, longer ones are passed through.
    private static char[] toXoredChars(String s) {
        // Returns the array untouched unless it holds exactly one character, which is then XORed
        // with a fixed value; the loop body runs once whichever branch is taken.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x4E;
        return chars;
    }

    private static String xorToString(char[] chars) {
        // XORs each character in place with one of five values picked by index mod 5, so indexes
        // 0, 5 and 10 share a value, then interns the result.
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= (i % 5 == 0) ? 0x7C : (i % 5 == 1) ? 0x62 : (i % 5 == 2) ? 0x14 : (i % 5 == 3) ? 0x79
                    : 0x4E;
            i++;
        }
        return new String(chars).intern();
    }

    // Inner decoding layer for the message table
    private static char[] toXoredCharsAlt(String s) {
        // Same single-character rule as toXoredChars, with a different XOR value.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x4A;
        return chars;
    }

    private static String xorToStringAlt(char[] chars) {
        // Same index-mod-5 scheme as xorToString with its own five values; this inner layer is
        // applied first.
        int i = 0;
        while (i < chars.length) {
            chars[i] ^= (i % 5 == 0) ? 0x75 : (i % 5 == 1) ? 0x2A : (i % 5 == 2) ? 0x07 : (i % 5 == 3) ? 0x0A
                    : 0x4A;
            i++;
        }
        return new String(chars).intern();
    }
}
