package com.ibm.security.krb5.internal.crypto;

/**
 * DES key parity: the low bit of each key byte makes the byte's bit count odd.
 */
public final class DesParity {

    private DesParity() {
    }

    /** Sets odd parity on the eight bytes of key that start at offset. */
    public static void setParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
