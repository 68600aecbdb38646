/*
 * Decodes a Kerberos Checksum from its DER SEQUENCE: the constructor reads the type and the octet
 * string once, and getBytes returns that array itself, not a copy.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Checksum (RFC 4120 5.2.9): SEQUENCE {cksumtype [0], checksum [1] OCTET STRING}.
 */
public class Checksum {
    private final int cksumType;
    private final byte[] checksum;

    public Checksum(DerValue seq) throws Asn1Exception, IOException {
        DerValue[] f = Asn1Fields.of(seq, 2);
        cksumType = f[0].getInteger();
        checksum = f[1].getOctetString();
    }

    public int getType() {
        return cksumType;
    }

    public byte[] getBytes() {
        return checksum;
    }
}
