package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common code of the single-DES encryption types (RFC 3961 6.2): DES-CBC over
 * confounder | checksum | message | zero padding, where the checksum is taken with its
 * own field zeroed. These types ignore the key usage; the decrypted data keeps its padding.
 */
public abstract class DesEType extends EType {

    private static final int BLOCK = 8;

    private byte[] decrypted;

    /** The IV used when the caller gives none. */
    abstract byte[] defaultIv(byte[] key);

    @Override
    public int keyType() {
        return 1;
    }

    @Override
    public int keySize() {
        return BLOCK;
    }

    @Override
    public int confounderSize() {
        return BLOCK;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK;
    }

    @Override
    public byte[] decryptedData(byte[] data) {
        return decrypted;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        return encrypt(data, key, (byte[]) null);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(data, key, (byte[]) null);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv, int usage) throws KrbCryptoException {
        return encrypt(data, key, iv);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException {
        int head = BLOCK + checksumSize();
        byte[] buf = new byte[(head + data.length + BLOCK - 1) / BLOCK * BLOCK];
        System.arraycopy(Confounder.bytes(BLOCK), 0, buf, 0, BLOCK);
        System.arraycopy(data, 0, buf, head, data.length);
        System.arraycopy(calculateChecksum(buf, buf.length), 0, buf, BLOCK, head - BLOCK);
        return des(buf, key, iv == null ? defaultIv(key) : iv, Cipher.ENCRYPT_MODE);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, (byte[]) null);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, (byte[]) null);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException {
        decrypt(cipher, key, iv);
    }

    /**
     * Decrypts the cipher text and checks its checksum; the message (with its padding)
     * is then kept for decryptedData.
     *
     * @throws KrbApErrException BAD_INTEGRITY (31) when the checksum does not match
     */
    @Override
    public void decrypt(byte[] cipher, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
        int head = BLOCK + checksumSize();
        if (cipher.length < head) {
            throw new KrbApErrException(31);
        }
        byte[] buf = des(cipher, key, iv == null ? defaultIv(key) : iv, Cipher.DECRYPT_MODE);
        byte[] checksum = Arrays.copyOfRange(buf, BLOCK, head);
        Arrays.fill(buf, BLOCK, head, (byte) 0);
        if (!MessageDigest.isEqual(checksum, calculateChecksum(buf, buf.length))) {
            throw new KrbApErrException(31);
        }
        decrypted = Arrays.copyOfRange(buf, head, buf.length);
    }

    /**
     * mit_des_string_to_key (RFC 3961 6.2): the fan-fold of password | salt, padded with
     * zeros to whole blocks, is corrected into a key that then takes the DES-CBC checksum
     * of the same bytes (with itself as IV), corrected again.
     */
    public static byte[] stringToKey(String password, String salt) throws KrbCryptoException {
        byte[] s = (salt == null ? password : password + salt).getBytes(StandardCharsets.UTF_8);
        byte[] padded = Arrays.copyOf(s, (s.length + BLOCK - 1) / BLOCK * BLOCK);
        byte[] key = new byte[BLOCK];
        for (int i = 0; i < padded.length; i += BLOCK) {
            boolean odd = i / BLOCK % 2 == 0;
            for (int j = 0; j < BLOCK; j++) {
                // odd blocks: the low 7 bits of each byte; even ones: the 56 bits reversed
                key[j] ^= odd ? padded[i + j] << 1 : Integer.reverse(padded[i + BLOCK - 1 - j]) >>> 24;
            }
        }
        correct(key);
        byte[] mac = des(padded, key, key, Cipher.ENCRYPT_MODE);
        key = Arrays.copyOfRange(mac, mac.length - BLOCK, mac.length);
        correct(key);
        Arrays.fill(s, (byte) 0);
        Arrays.fill(padded, (byte) 0);
        return key;
    }

    /** RFC 3961 key_correction: odd parity, and a weak key has its last byte XORed with 0xF0. */
    private static void correct(byte[] key) throws KrbCryptoException {
        DesParity.setParity(key, 0);
        try {
            if (DESKeySpec.isWeak(key, 0)) {
                key[BLOCK - 1] ^= (byte) 0xF0;
            }
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /** DES-CBC without padding. */
    static byte[] des(byte[] data, byte[] key, byte[] iv, int mode) throws KrbCryptoException {
        try {
            Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
}
