/*
 * Ticket flag bits as KerberosFlags, created empty, from a boolean array or from a DER value; it
 * adds no state and passes each argument to KerberosFlags.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * TicketFlags (RFC 4120 5.3): forwardable (1), ..., invalid (7), renewable (8), ...
 */
public class TicketFlags extends KerberosFlags {

    public TicketFlags() {
    }

    public TicketFlags(boolean[] bits) {
        super(bits);
    }

    public TicketFlags(DerValue value) throws Asn1Exception, IOException {
        super(value);
    }
}
