package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 5.1: the input is repeated, each copy rotated 13 bits
 * right of the one before, up to the least common multiple of the input and output sizes,
 * and the output-sized blocks of that are added with end-around carry.
 */
public final class NFold {

    private final byte[] in;

    public NFold(byte[] in) {
        this.in = in.clone();
    }

    /** Folds the UTF-8 bytes of s. */
    public NFold(String s) {
        this(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Returns the input folded to size bytes. */
    public byte[] fold(int size) {
        int bits = in.length * 8;
        int lcm = size / gcd(size, in.length) * in.length;
        int[] sum = new int[size];
        for (int i = 0; i < lcm; i++) {
            // byte i of the repeated input; copy i / in.length is rotated 13 bits per copy
            int rotation = 13 * (i / in.length);
            int b = 0;
            for (int bit = 0; bit < 8; bit++) {
                int src = Math.floorMod((i % in.length) * 8 + bit - rotation, bits);
                b = b << 1 | (in[src >> 3] >> (7 - (src & 7)) & 1);
            }
            sum[i % size] += b;
        }
        int carry = 0;
        do {
            for (int i = size - 1; i >= 0; i--) {
                carry += sum[i];
                sum[i] = carry & 0xFF;
                carry >>>= 8;
            }
        } while (carry != 0);
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
