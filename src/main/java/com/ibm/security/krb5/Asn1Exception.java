package com.ibm.security.krb5;

/**
 * An ASN.1 value that is not the Kerberos structure that was expected.
 */
public class Asn1Exception extends KrbException {
    private static final long serialVersionUID = 1L;

    public Asn1Exception(int code) {
        super(code);
    }
}
