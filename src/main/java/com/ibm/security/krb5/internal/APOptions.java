/*
 * Holds AP-REQ option bits as a KerberosFlags: 32 clear bits by default, a copy of a given boolean
 * array, or bits decoded from a DER BIT STRING.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * APOptions (RFC 4120 5.5.1): reserved (0), use-session-key (1), mutual-required (2).
 */
public class APOptions extends KerberosFlags {

    public APOptions() {
    }

    public APOptions(boolean[] bits) {
        super(bits);
    }

    public APOptions(DerValue value) throws Asn1Exception, IOException {
        super(value);
    }
}
