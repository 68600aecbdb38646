package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random confounders (RFC 3961 5.3), and the random source of {@link Nonce}.
 */
public final class Confounder {

    static final SecureRandom RANDOM = new SecureRandom();

    private Confounder() {
    }

    public static byte[] bytes(int size) {
        byte[] b = new byte[size];
        RANDOM.nextBytes(b);
        return b;
    }
}
