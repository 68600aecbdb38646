package com.ibm.security.krb5.internal.crypto;

/**
 * Encryption type des-cbc-crc (etype 1, RFC 3961 6.2.3): DES-CBC with the key as IV and
 * the CRC-32 variant of RFC 3961 6.1.3 (no initial or final inversion) as checksum.
 */
public final class DesCbcCrcEType extends DesEType {

    @Override
    public int eType() {
        return 1;
    }

    @Override
    public int checksumSize() {
        return 4;
    }

    @Override
    public int checksumType() {
        return 1;
    }

    @Override
    byte[] defaultIv(byte[] key) {
        return key;
    }

    /** The CRC-32 of the first size bytes of data, least significant byte first. */
    @Override
    public byte[] calculateChecksum(byte[] data, int size) {
        int crc = 0;
        for (int i = 0; i < size; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
            }
        }
        return new byte[] {(byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24)};
    }
}
