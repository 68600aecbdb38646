/*
 * Implements a Kerberos AES etype with 32-byte keys: it derives per-usage keys, encrypts and
 * decrypts messages framed as confounder, data and a 12-byte truncated HMAC, and turns passwords
 * into keys. The usage-based encrypt and decrypt build a five-byte constant from the usage number
 * and a marker byte, and pass it through deriveKey twice to get an encryption key and an integrity
 * key. They then run aesCryptData and compute hmacTruncated over the confounded plaintext.
 * deriveKey chains aesCrypt calls, and stringToKeyWithIterations feeds pbkdf2 output into
 * deriveKey. The static mac field and the per-instance decryptedBytes buffer carry state between
 * calls, so decryptedData is only useful after a successful decrypt.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.Charset;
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
 * AES 256-bits etype with 96-bits truncated HMAC.
 */
public final class Aes256CtsHmacSha1 extends EType {

    /**
     * Named integers; SIXTEEN serves in deriveKey as the 16-byte block length that the derivation
     * constant is folded to and that each encryption step yields.
     */
    public final static int ONE=1, TWO=2, THREE=3, FOUR=4, FIVE=5, SIX=6,
        EIGHT=8, NINE=9, TEN=10,
        SEVEN=7, ELEVEN=11, TWELVE=12, THIRTEEN=13, FOURTEEN=14, FIFTEEN=15,
        SIXTEEN=16, SEVENTEEN=17, EIGHTEEN=18, NINETEEN=19, TWENTY=20,
        TWENTY_ONE=21, TWENTY_TWO=22, TWENTY_THREE=23, TWENTY_FOUR=24;
    public final static byte MARK_A = (byte) 0x99;
    /**
     * MARK_B goes into the fifth byte of the usage constant to derive the encryption key ke, and
     * MARK_C into the same byte to derive the integrity key ki, so one usage number yields two
     * distinct keys.
     */
    public final static byte MARK_B = (byte) 0xAA;
    public final static byte MARK_C = (byte) 0x55;
    
    /**
     * Length of the prefix placed before the plaintext on encrypt and stripped on decrypt;
     * validateArguments also uses it as the required IV length, which equals the 16-byte block
     * size.
     */
    public final static int CONFOUNDER_SIZE = 16;
    /**
     * Number of HMAC bytes kept by hmacTruncated, appended to each ciphertext on encrypt and split
     * off its end on decrypt.
     */
    public final static int CHECKSUM_SIZE = 12;
    public final static int IV_SIZE = 12;
    public final static int DEFAULT_ITERATIONS = 4096;
    /**
     * stringToKeyWithIterations replaces any iteration count of this value or more with
     * DEFAULT_ITERATIONS, so 1000000 itself becomes 4096.
     */
    public final static int MAX_ITERATIONS = 1000000;

    /**
     * Shared across all instances and threads. Each usage-based encrypt or decrypt,
     * stringToKeyWithIterations and hmacWithMac replace it, and the two-argument hmacTruncated
     * uses whatever was stored last. While it is still null, that call ends in a
     * KrbCryptoException built from the caught NullPointerException.
     */
    public static Mac mac = null;
    public final static int KEY_SIZE = 32;
    public final static int KEY_SIZE_BYTES = 32;
    /** The RFC 3962 string-to-key constant, "kerberos" in ASCII */
    private final static byte[] kerberosConstant = {0x6b, 0x65, 0x72, 0x62, 0x65, 0x72, 0x6f, 0x73};
    /**
     * Sixteen zero bytes, used whenever a caller passes a null IV, both in the usage-based methods
     * and in both cipher helpers.
     */
    private final static byte[] zeroIv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Set only by a decrypt that passes both the HMAC and length checks; a failing decrypt leaves
     * the earlier value in place, and decryptedData returns whatever is held here.
     */
    private byte[] decryptedBytes = null;

    /**
     * Each literal is decoded once at class initialisation by passing it through toMaskedChars,
     * xorCharsToText, toXoredChars and xorCharsToString in that order. Methods pick entries by
     * index for cipher and MAC names, exception messages and debug text, so reordering entries
     * changes the text that each index yields.
     */
    private static String[] strings = new String[] {
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))),
        xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars(""))))
    };

    /**
     * Charset that turns password and salt into bytes in stringToKeyWithIterations. Its name is
     * decoded the same way as the table above, and Charset.forName throws during class
     * initialisation if the name is not supported.
     */
    private static Charset passwordCharset = Charset.forName(xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars("")))));
    
    /**
     * Prepended to each debug line written through Krb5Debug.
     */
    private static String debugPrefix = xorCharsToString(toXoredChars(xorCharsToText(toMaskedChars(""))));

    /**
     * Type of encryption is AES 256-bits etype cts mode with 96-bits SHA-1 hmac
     */
    public int eType() {
        return 18;
    }

    /**
     * Size information of main input key in bytes.
     */
    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * returns the size of the confounder for this encryption type. Size is in
     * bytes.
     */
    public int confounderSize() {
        return CONFOUNDER_SIZE;
    }

    /**
     * Size information of the checksum in bytes.
     */
    public int checksumSize() {
        return(-1);
    }

    /**
     * Checksum type
     */
    public int checksumType() {
        return(-1);
    }

    /**
     * Block size of the encryption algorithm in bytes.
     */
    public int blockSize() {
        return(16);
    }

    /**
     * key type for the etype
     */
    public int keyType() {
        return(18);
    }

    /**
     * Minimum PAD size in bytes
     */
    public int minimumPadSize() {
        return(0);
    }

    /**
     * Ignores its argument and returns the plaintext buffered by the last successful usage-based
     * decrypt on this instance, or null if none has succeeded yet.
     */
    public final byte[] decryptedData(byte[] in) {
        return decryptedBytes;
    }

    public byte[] calculateChecksum(byte[] data, int dataLen) throws KrbCryptoException {
        return null;
    }

    public final byte[] encrypt(byte[] inKey, byte[] data, byte[] iv)
        throws KrbCryptoException {
        // The usage-based overloads are the ones that encrypt; this one hands strings[21] to
        // I18NException to report an unsupported operation, and its return is reached only if that
        // call returns normally.
        I18NException.throwUnsupportedOperationException(strings[21]);
        return null;
    }

    public final void decrypt(byte[] inKey, byte[] ciphertext, byte[] iv)
        throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[21]);
    }

    public final byte[] encrypt(byte[] key, byte[] plaintext)
        throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[21]);
        return null;
    }

    public final void decrypt(byte[] key, byte[] cipherText)
        throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[21]);
    }

    /**
     * Delegates with a null IV, which the four-argument version replaces with zeroIv; here the
     * cipher text comes first, unlike the two-argument form above.
     */
    public final void decrypt(byte[] cipherText, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException {
            decrypt(cipherText, key, null, usage);
    }
    
    /**
     * Decrypts ciphertext using data returned from function.
     *
     * @param cipherText Buffer of data to be decrypted
     * @param key  usage key
     * @param iv initial vector, or null for a zero vector
     * @param usage key usage
     *
     * @exception KrbCryptoException
     * @exception KrbApErrException
     */
    public final void decrypt(byte[] cipherText, byte[] key, byte[] iv, int usage) 
            throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[29] + usage);
        }

        // Rejects null data or key, a key other than 32 bytes, and a non-null IV other than 16
        // bytes, before any key material is derived.
        validateArguments(cipherText, key, iv, usage);

        /*
         * The ciphertext holds confounder + data + hmac. We
         * reject it if it is shorter than the hmac. Data, if it
         * exists, is not returned to the caller but rather buffered
         * for later delivery.
         */
        if (cipherText.length < CHECKSUM_SIZE) {
        	I18NException.throwIllegalArgumentException(strings[26]);
        }

        if (iv == null)
        	iv = zeroIv;

        byte[] ke = null;
        byte[] ki = null;
        
        try
        {
        	// Five-byte derivation constant: the usage goes in bytes 0 to 3, most significant
        	// first, and a marker goes in byte 4. For usage 3 the bytes are 00 00 00 03 followed
        	// by the marker.
        	byte[] input = new byte[5];
        	writeIntBigEndian(usage, input);
        	
        	// Everything except the trailing 12 bytes is ciphertext; an input of exactly 12 bytes
        	// leaves an empty array here.
        	byte[] aesData = new byte[cipherText.length - CHECKSUM_SIZE];
        	System.arraycopy(cipherText, 0, aesData, 0, cipherText.length - CHECKSUM_SIZE);
        	
	        // The same array is reused, so MARK_B must be in place before the first deriveKey and
	        // replaced by MARK_C before the second.
	        input[4] = MARK_B;
	        
	        // Generates ke and ki
	        ke = deriveKey(key, input);
	        // Decryption has to come before the MAC check because the MAC covers the plaintext,
	        // confounder included, and not the ciphertext.
	        byte[] plaintext = aesCryptData(aesData, iv, ke, Cipher.DECRYPT_MODE);
	        
	        // The last 12 bytes, starting at offset aesData.length, are the HMAC that came with
	        // the message.
	        byte[] receivedMac = new byte[CHECKSUM_SIZE];
	        System.arraycopy(cipherText, aesData.length, receivedMac, 0, CHECKSUM_SIZE);
	        
	        input[4] = MARK_C;
	        
	        ki = deriveKey(key, input);
	        // A new Mac named by strings[16] is created for each call and also stored in the
	        // shared static field.
	        Mac hmac = Mac.getInstance(strings[16]);
	        mac = hmac;
	        
	        // MessageDigest.isEqual compares the whole arrays, so any differing byte or a length
	        // difference fails the check.
	        if (!MessageDigest.isEqual(hmacTruncated(plaintext, ki, hmac), receivedMac)) {
	        	if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
		            Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
		            debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[27]);
		            debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[30] + new HexDumpEncoder().encodeBuffer(receivedMac));
	            }
	        	// The same code 31 is raised for a bad MAC here and for a too-short plaintext
	        	// below, so callers cannot tell the two apart by code alone.
	        	throw new KrbApErrException(31);
	        }
	        
	        // A message that authenticates but holds fewer than 16 bytes cannot contain a full
	        // confounder.
	        if (plaintext.length < CONFOUNDER_SIZE)
	            throw new KrbApErrException(31, strings[28], null);
	
	        /*
	         * Discard confounder.
	         */
	        
	        byte[] decrypted = new byte[plaintext.length - CONFOUNDER_SIZE];
	        // With a 40-byte input, 28 bytes go to the cipher and 12 are the MAC; if the cipher
	        // keeps the length, 28 - 16 = 12 bytes of data remain here.
	        System.arraycopy(plaintext, CONFOUNDER_SIZE, decrypted, 0, decrypted.length);
	        // The instance buffer is replaced only after both checks pass; the caller fetches it
	        // with decryptedData.
	        decryptedBytes = decrypted;
	        
	        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
	            Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
	            debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[25]);
	            debug.out(Krb5Debug.CRYPTO, decryptedBytes);
	        }
        }
        catch (KrbCryptoException | KrbApErrException kce)
        {
        	// Kerberos exceptions pass through unchanged, so code 31 reaches the caller. Anything
        	// else raised in the try, such as a missing Mac algorithm, is wrapped in a
        	// KrbCryptoException.
        	throw kce;
        }
        catch (Exception e)
        {
        	throw new KrbCryptoException(e.toString(), true);
        }
        finally
        {
        	// Derived keys are zeroed on every exit path, whether the call succeeds or fails; the
        	// caller's key array is not touched.
        	if (ke != null) Arrays.fill(ke, (byte) 0);
        	if (ki != null) Arrays.fill(ki, (byte) 0);
        }
    }

    /**
     * As in decrypt, the null IV passed here becomes zeroIv.
     */
    public final byte[] encrypt(byte[] plainText, byte[] key, int usage)
        throws KrbCryptoException {
        return encrypt(plainText, key, null, usage);
    }
    
    /**
     * Encrypts plain text using data returned from function.
     *
     * @param plainText Buffer of data to be encrypted
     * @param key  encryption key
     * @param iv initial vector, or null for a zero vector
     * @param usage key usage
     *
     * @exception KrbCryptoException
     */
    public final byte[] encrypt(byte[] plainText, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        	Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
        	debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[13] + usage);
        }
        	
        // Same checks as decrypt. An empty plainText is accepted and yields just the encrypted
        // confounder followed by the MAC.
        validateArguments(plainText, key, iv, usage);
        
        if (iv == null)
        	iv = zeroIv;
        
        byte[] ke = null;
        byte[] ki = null;
        
        try
        {
        	// Same constant layout as in decrypt; both sides must derive ke with MARK_B and ki
        	// with MARK_C for the MAC to match.
        	byte[] input = new byte[5];
        	writeIntBigEndian(usage, input);
        	
        	input[4] = MARK_B;
        	
        	// Generate ke and ki
            ke = deriveKey(key, input);
            
            input[4] = MARK_C;
            
            ki = deriveKey(key, input);
            
            byte[] confounder = Confounder.bytes(CONFOUNDER_SIZE);
            byte[] confoundedText = new byte[confounder.length + plainText.length];
            
            System.arraycopy(confounder, 0, confoundedText, 0, confounder.length);
            System.arraycopy(plainText, 0, confoundedText, confounder.length, plainText.length);
            
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
                debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[10] + confounder.length);
                debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[14] + plainText.length);
                debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[11] + confoundedText.length);
            }
            
            // The cipher input is the confounder followed by the plaintext; with a 5-byte
            // plaintext it is 21 bytes.
            byte[] encrypted = aesCryptData(confoundedText, iv, ke, Cipher.ENCRYPT_MODE);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
                debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[15] + encrypted.length);
            }

            Mac hmac = Mac.getInstance(strings[16]);
            mac = hmac;
            
            // The MAC is taken over the unencrypted confounded text, which decrypt recomputes
            // after decrypting.
            byte[] checksum = hmacTruncated(confoundedText, ki, hmac);
            
            // Output is the ciphertext followed by the 12 MAC bytes; a 21-byte cipher output gives
            // 33 bytes. decrypt relies on the MAC being last.
            byte[] encryptedMac = new byte[encrypted.length + checksum.length];
            System.arraycopy(encrypted, 0, encryptedMac, 0, encrypted.length);
            System.arraycopy(checksum, 0, encryptedMac, encrypted.length, checksum.length);
            
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
                debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[12]);
                debug.out(Krb5Debug.CRYPTO, encryptedMac);
            }
            
            return encryptedMac;
        }
        catch (KrbCryptoException kce)
        {
        	// Argument errors from validateArguments are raised before the try; other failures
        	// inside it, such as a missing Mac algorithm, become KrbCryptoException.
        	throw kce;
        }
        catch (Exception e)
        {
        	throw new KrbCryptoException(e.toString(), true);
        }
        finally
        {
        	if (ke != null) Arrays.fill(ke, (byte) 0);
        	if (ki != null) Arrays.fill(ki, (byte) 0);
        }
    }
    
    /**
     * Shared precondition check for encrypt and decrypt, where the first parameter is whichever
     * buffer is being processed. The key must be exactly 32 bytes, and an IV, if given, must be 16
     * bytes.
     */
    private void validateArguments(byte[] plainText, byte[] key, byte[] iv, int usage) {
    	if (plainText == null)
    		I18NException.throwIllegalArgumentException(strings[9]);
        if (key == null)
             I18NException.throwIllegalArgumentException(strings[4]);
        if (key.length != KEY_SIZE_BYTES)
             I18NException.throwIllegalArgumentException(strings[7], new Integer[] { new Integer(KEY_SIZE_BYTES), new Integer(key.length) });
        if (iv != null && iv.length != CONFOUNDER_SIZE)
        	I18NException.throwIllegalArgumentException(strings[8], new Integer[] { new Integer(CONFOUNDER_SIZE), new Integer(iv.length) });
    }
    
    /**
     * Single-shot cipher named by strings[23], with a null IV replaced by zeros; deriveKey calls
     * it on one 16-byte block at a time. Any failure, from lookup through doFinal, is rethrown as
     * KrbCryptoException.
     */
    public final static byte[] aesCrypt(byte[] data, byte[] iv, byte[] key, int opmode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(strings[23]);
            SecretKeySpec k = new SecretKeySpec(key, strings[23]);
            if (iv == null)
            	iv = zeroIv;
            
            cipher.init(opmode, k, new IvParameterSpec(iv), new SecureRandom());
            byte[] encData = cipher.doFinal(data);
            
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
                debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[22]);
            }
            
            return encData;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
    
    /**
     * Same flow as aesCrypt, but it uses the transformation named strings[24] for message bodies
     * while the key spec still takes the name in strings[23]. It also dumps its output when crypto
     * debugging is on.
     */
    public final static byte[] aesCryptData(byte[] data, byte[] iv, byte[] key, int opmode) throws KrbCryptoException {
        try {
            Cipher cipher = Cipher.getInstance(strings[24]);
            SecretKeySpec k = new SecretKeySpec(key, strings[23]);
            if (iv == null)
            	iv = zeroIv;
            
            cipher.init(opmode, k, new IvParameterSpec(iv), new SecureRandom());
            byte[] encData = cipher.doFinal(data);
            
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
                debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[22]);
                debug.out(Krb5Debug.CRYPTO, encData);
            }
            
            return encData;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Stores macCurrent in the shared field before using it, so later two-argument hmacTruncated
     * calls reuse this instance.
     */
    static final byte[] hmacWithMac(byte[] data, byte[] key, Mac macCurrent) throws KrbCryptoException {
    	mac = macCurrent;
    	return hmacTruncated(data, key, macCurrent);
    }
    
    /**
     * Relies on the shared mac set by an earlier call, as described at the field.
     */
    static final byte[] hmacTruncated(byte[] data, byte[] key) throws KrbCryptoException {
    	return hmacTruncated(data, key, mac);
    }
    
    /**
     * Keys the given Mac with the key algorithm named strings[20], digests data in one update and
     * keeps only the first 12 bytes. init re-keys the Mac on each call, so one Mac can serve
     * several calls in turn.
     */
    private static byte[] hmacTruncated(byte[] data, byte[] key, Mac hmac) throws KrbCryptoException {
    	byte[] digested = null;
    	
    	try
    	{
    		SecretKeySpec skeySpec = new SecretKeySpec(key, strings[20]);
	        hmac.init(skeySpec);
	        hmac.update(data);
	        digested = hmac.doFinal();
    	}
    	catch (Exception e)
    	{
    		throw new KrbCryptoException(e.toString(), true);
    	}
        	
        byte[] digestTruncated = new byte[CHECKSUM_SIZE];
    	System.arraycopy(digested, 0, digestTruncated, 0, CHECKSUM_SIZE);
    	// The full digest is zeroed once its first 12 bytes have been copied out.
    	Arrays.fill(digested, (byte) 0);
    	
    	if (digestTruncated.length != CHECKSUM_SIZE)
    		throw new KrbCryptoException(strings[19], new Integer[] { new Integer(digestTruncated.length), new Integer(CHECKSUM_SIZE) });
    	
    	return digestTruncated;
    }
        
    /**
     * Fills only out[0] to out[3], most significant byte first, and leaves any later bytes as they
     * are, which lets byte 4 hold the marker. For example, 1026 (0x402) gives 00 00 04 02.
     */
    static final void writeIntBigEndian(int value, byte[] out) {
        out[3] = (byte) (value >>> 0);
        out[2] = (byte) (value >>> 8);
        out[1] = (byte) (value >>> 16);
        out[0] = (byte) (value >>> 24);
    }
    
    /**
     * Same big-endian layout as writeIntBigEndian, but written into a new 4-byte array; 0x01020304
     * gives 01 02 03 04.
     */
    private final static byte[] intToBytes(int value) {
    	byte[] buf = new byte[4];
        buf[0] = (byte) (value >>> 24);
        buf[1] = (byte) (value >>> 16);
        buf[2] = (byte) (value >>> 8);
        buf[3] = (byte) (value >>> 0);
        return(buf);
    }
    
    /**
     * Encodes the password and the optional salt with passwordCharset, runs pbkdf2 for a 256-bit
     * result, then derives from that result with the eight-byte kerberosConstant. Counts of 1 or
     * less give a single HMAC per block in pbkdf2.
     */
    public final static byte[] stringToKeyWithIterations(String password, String salt, int iterations) throws KrbCryptoException {
    	if (password == null)
    		I18NException.throwIllegalArgumentException(strings[31]);
    	
        byte[] saltBytes = null;
        byte[] passwordBytes = null;
        byte[] randomKey = null;
        
        if (iterations >= MAX_ITERATIONS)
            iterations = DEFAULT_ITERATIONS;
        
        Mac hmac;
        try
        {
        	hmac = Mac.getInstance(strings[16]);
        	mac = hmac;
        }
        catch (Exception e)
        {
        	throw new KrbCryptoException(e.toString(), true);
        }
        
        passwordCharset.newEncoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
        
        // A null salt leaves saltBytes null, and that null is passed unchanged to pbkdf2.
        if (salt != null)
        {
        	saltBytes = salt.getBytes(passwordCharset);
        }
        
        passwordBytes = password.getBytes(passwordCharset);
        
        // 256 bits gives 32 bytes, matching the KEY_SIZE that deriveKey requires on the next line.
        randomKey = pbkdf2(hmac, passwordBytes, saltBytes, iterations, 256);
        // kerberosConstant is 8 bytes long, so deriveKey folds it to 16 bytes before encrypting.
        randomKey = deriveKey(randomKey, kerberosConstant);
        
        return randomKey;
    }

    public final static byte[] stringToKeyNoSalt(String password) throws KrbCryptoException {
        return stringToKeyWithIterations(password, null, DEFAULT_ITERATIONS);
    }

    public final static byte[] stringToKeyDefaultIterations(String password, String salt) throws KrbCryptoException {
        return stringToKeyWithIterations(password, salt, DEFAULT_ITERATIONS);
    }

    /**
     * Encodes the constant with the charset named strings[17], or with the platform default if
     * that call throws, and derives from the bytes. A 16-byte encoding is used directly and any
     * other length is folded.
     */
    public final static byte[] deriveKeyWithConstant(byte[] key, String constant) throws KrbCryptoException {
    	if (constant == null)
    		I18NException.throwIllegalArgumentException(strings[0]);
    	
    	byte[] constantBytes = null;
    	
    	try
    	{
    		constantBytes = constant.getBytes(strings[17]);
    	}
    	catch (Exception e)
    	{
    		constantBytes = constant.getBytes();
    	}
    	
    	return deriveKey(key, constantBytes);
    }
    
    /**
     * The usage becomes 4 big-endian bytes with no marker byte, so deriveKey folds this constant
     * to 16 bytes, unlike the 5-byte marked constants built by encrypt and decrypt.
     */
    public final static byte[] deriveKeyForUsage(byte[] key, int usage) throws KrbCryptoException {
    	return deriveKey(key, intToBytes(usage));
    }
    
    /**
     * This gets the derived key value using constant.
     *
     * @param key key to use
     * @param constant constant value
     */
    public final static byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException {
        // Requires a non-null key of exactly 32 bytes and a non-null constant.
        if (key == null)
             I18NException.throwIllegalArgumentException(strings[4]);
        
        if (constant == null)
	       	 I18NException.throwIllegalArgumentException(strings[0]);
        
        if (key.length != KEY_SIZE)
        	I18NException.throwIllegalArgumentException(strings[7], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[1]);
            debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[6]);
            debug.out(Krb5Debug.CRYPTO, constant);
        }
        
        byte[] keyBytes = null;
        byte[] keyGenerated = new byte[KEY_SIZE_BYTES];
        byte[] nFoldedConstant = null;
        byte[] temp = null;

        // A constant that is already 16 bytes long is copied, so the zeroing after the loop does
        // not wipe the caller's array.
        if (constant.length == SIXTEEN) {
            nFoldedConstant = new byte[SIXTEEN];
            System.arraycopy(constant, 0, nFoldedConstant, 0, SIXTEEN);
        } else {
            // Any other length, such as the 5-byte usage constant or the 8-byte kerberosConstant,
            // is folded to 16 bytes by NFold.
            nFoldedConstant = new NFold(constant).fold(SIXTEEN);
        }

        // Chains AES encryptions, with the first block as E(key, folded constant) and the second
        // as E(key, first block). For 32 bytes: at i=0, 32 remain (>16), so 16 are copied, fed
        // back, and i becomes 16. Then 16 remain (<=16), so 16 are copied and the loop stops after
        // two encryptions.
        for (int i = 0; i < KEY_SIZE_BYTES; ) {
        	temp = aesCrypt(nFoldedConstant, null, key, Cipher.ENCRYPT_MODE);

            if (KEY_SIZE_BYTES-i <= SIXTEEN) {
                System.arraycopy(temp, 0, keyGenerated, i, KEY_SIZE_BYTES-i);
                break;
            }

            System.arraycopy(temp, 0, keyGenerated, i, SIXTEEN);
            // Feeding the previous output back in as the next input is what makes the second 16
            // bytes differ from the first.
            System.arraycopy(temp, 0, nFoldedConstant, 0, SIXTEEN);
            i += SIXTEEN;
        }
        
        // The folded constant and the last cipher block are wiped; temp is non-null here because
        // the loop body runs at least once.
        Arrays.fill(nFoldedConstant, (byte) 0);
        Arrays.fill(temp, (byte) 0);
        
        keyBytes = new byte[KEY_SIZE_BYTES];
        System.arraycopy(keyGenerated, 0, keyBytes, 0, KEY_SIZE_BYTES);
        
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[5] + Thread.currentThread().getName() + strings[2]);
            debug.out(Krb5Debug.CRYPTO, debugPrefix + strings[3]);
        }
        
        return keyBytes;
    }
    
    /**
     * PBKDF2 with the given HMAC keyed by the password. For block i, U1 = HMAC(salt || INT(i)),
     * each later U = HMAC(previous U), and the block is the XOR of all U values. A
     * GeneralSecurityException becomes a RuntimeException carrying strings[18].
     */
    private static byte[] pbkdf2(Mac mac, byte[] password, byte[] salt, int iterationCount, int keySizeBits) {
        // 256 bits gives 32 bytes here. With a 20-byte MAC, blocksRequired = (32 + 19) / 20 = 2
        // and finalBlockRemainder = 32 - 20 = 12.
        byte[] key = new byte[keySizeBits / 8];
        try {

        // ceil((keysizebits / 8) / macSize) -- integer math ceiling
        int blocksRequired = (key.length + mac.getMacLength() - 1) / mac.getMacLength();
        
        // The amount of bytes remaining after the full blocks
        int finalBlockRemainder = key.length - ((blocksRequired - 1) * mac.getMacLength());
        
        // Our resulting block, this array will be reused for each block.
        byte[] block = new byte[mac.getMacLength()];
        
        // Our temporary block, this array will be reused for each block.
        byte[] tempBlock = new byte[mac.getMacLength()];

        byte[] integer;

        // The key algorithm is taken from the Mac itself, so the password bytes key whatever HMAC
        // was passed in.
        mac.init(new SecretKeySpec(password, mac.getAlgorithm()));

        int iterationCountIter;
        integer = new byte[4];
        // Block indexes start at 1, as INT(i) requires.
        for (int blocksRequiredIter = 1; blocksRequiredIter <= blocksRequired; blocksRequiredIter++) {
            mac.update(salt);
            
            integer[3] = (byte) (blocksRequiredIter >> 0);
            integer[2] = (byte) ((blocksRequiredIter >> 8) & 0xff);
            integer[1] = (byte) ((blocksRequiredIter >> 16) & 0xff);
            integer[0] = (byte) ((blocksRequiredIter >> 24) & 0xff);
            

            /*
             * INT (i) is a four-octet encoding of the integer i, most
             * significant octet first.
             */
            mac.update(integer);

            // doFinal also resets the Mac to its keyed state, so the next update starts a new HMAC
            // under the same password key.
            mac.doFinal(tempBlock, 0);

            // block starts as U1, while tempBlock keeps the latest U for chaining.
            System.arraycopy(tempBlock, 0, block, 0, tempBlock.length);

            // The loop starts at 2 because U1 is already in block; an iteration count of 1 or less
            // skips the loop entirely.
            for (iterationCountIter = 2; iterationCountIter <= iterationCount; iterationCountIter++) {
                mac.update(tempBlock);
                
                mac.doFinal(tempBlock, 0);

                /* XOR each byte of tempBlock with 'block' */
                for (int ii = 0; ii < tempBlock.length; ii++) {
                	block[ii] ^= tempBlock[ii];
                }

            }

            // Only the last block may be partial, supplying finalBlockRemainder bytes. Earlier
            // blocks each fill one whole MAC length at offset (i - 1) * macLength.
            if (blocksRequiredIter == blocksRequired) {
                // Special case
                System.arraycopy(block, 0, key, (blocksRequiredIter - 1) * mac.getMacLength(), finalBlockRemainder);
            } else {
                System.arraycopy(block, 0, key, (blocksRequiredIter - 1) * mac.getMacLength(), mac.getMacLength());
            }
        }
        }
        catch (GeneralSecurityException gse) {
			throw new RuntimeException(strings[18]);
		}
        
        return key;
    }

    // Second decoding step: flips the first char of a single-char text.
    private static char[] toXoredChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        // The loop body runs once: any length other than 1 returns the array unchanged, and a
        // length of 1 fails the while test.
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x3d;
        return chars;
    }

    // Last decoding step: xors every char with a five-value rotating key.
    private static String xorCharsToString(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key cycles with index % 5; for index 7 the remainder is 2, so the key is 76.
            switch (index % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    // First decoding step: flips the first char of a single-char text.
    private static char[] toMaskedChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        // Same single-pass structure as in toXoredChars: only a one-char array reaches the XOR
        // below.
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x43;
        return chars;
    }

    // Xors every char with a five-value rotating key.
    private static String xorCharsToText(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            // A different five-value cycle from xorCharsToString; for index 7 the remainder is 2,
            // so the key is 101.
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // The result is passed to toXoredChars in the decoding chain that the static fields use.
        return new String(chars).intern();
    }

}
