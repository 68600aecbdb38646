/*
 * Checks that Des3EType throws IllegalArgumentException for a null input, for a 16-byte key where
 * the other calls pass 24 bytes, and for a 16-byte third array in the four-argument encrypt.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The argument checks that Des3EType makes before it derives any key. */
public class Des3ETypeTest {

    @Test
    public void refusesBadArguments() {
        Des3EType des3 = new Des3EType();
        byte[] key = new byte[24];
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 2));
        assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[32], new byte[16], 2));
        assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[8], key, new byte[16], 2));
    }
}
