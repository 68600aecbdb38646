package com.ibm.security.krb5.internal.crypto;

/**
 * Random nonces for KDC requests (RFC 4120 5.4.1), kept within 31 bits so that they
 * encode as non-negative UInt32 values.
 */
public final class Nonce {

    private Nonce() {
    }

    public static int value() {
        return Confounder.RANDOM.nextInt() & 0x7FFFFFFF;
    }
}
