package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Encryption type des-cbc-md5 (etype 3, RFC 3961 6.2.1): DES-CBC with a zero IV and
 * MD5 as checksum.
 */
public final class DesCbcMd5EType extends DesEType {

    @Override
    public int eType() {
        return 3;
    }

    @Override
    public int checksumSize() {
        return 16;
    }

    @Override
    public int checksumType() {
        return 7;
    }

    @Override
    byte[] defaultIv(byte[] key) {
        return new byte[8];
    }

    /** The MD5 digest of the first size bytes of data. */
    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, size);
            return md5.digest();
        } catch (GeneralSecurityException e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
}
