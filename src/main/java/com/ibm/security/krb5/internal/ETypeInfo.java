package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * ETYPE-INFO-ENTRY (RFC 4120 5.2.7.4): SEQUENCE {etype [0] Int32, salt [1] OCTET STRING OPTIONAL}.
 */
public class ETypeInfo {
    private final int etype;
    private final byte[] salt;

    public ETypeInfo(DerValue entry) throws Asn1Exception, IOException {
        DerValue[] f = Asn1Fields.of(entry, 2);
        etype = f[0].getInteger();
        salt = f[1] == null ? null : f[1].getOctetString();
    }

    public int getEType() {
        return etype;
    }

    /** The salt, or null when the entry has none. */
    public byte[] getSalt() {
        return salt == null ? null : salt.clone();
    }
}
