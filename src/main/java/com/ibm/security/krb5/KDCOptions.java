package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KDCOptions (RFC 4120 5.4.1): the flags of a KDC request, such as forwardable (1),
 * postdated (6) or renewable (8). All clear by default.
 */
public class KDCOptions extends KerberosFlags {

    public KDCOptions() {
    }

    public KDCOptions(boolean[] bits) {
        super(bits);
    }

    public KDCOptions(DerValue value) throws Asn1Exception, IOException {
        super(value);
    }
}
