package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * KerberosFlags (RFC 4120 5.2.8): a BIT STRING of at least 32 bits, bit 0 first. The
 * base of the ticket flags, the KDC options and the AP options.
 */
public class KerberosFlags {
    private boolean[] bits;

    protected KerberosFlags() {
        this(new boolean[32]);
    }

    public KerberosFlags(boolean[] bits) {
        this.bits = bits.clone();
    }

    public KerberosFlags(DerValue value) throws Asn1Exception, IOException {
        this(value.getBitString());
    }

    /** Returns bit i; a bit beyond the string is clear. */
    public boolean get(int i) {
        return i < bits.length && bits[i];
    }

    public void set(int i, boolean on) {
        if (i >= bits.length) {
            bits = Arrays.copyOf(bits, i + 1);
        }
        bits[i] = on;
    }

    public boolean[] toBooleanArray() {
        return bits.clone();
    }

    public byte[] asn1Encode() {
        return DerValue.bitString(bits);
    }
}
