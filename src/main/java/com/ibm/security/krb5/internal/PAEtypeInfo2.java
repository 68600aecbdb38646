package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The value of PA-ETYPE-INFO2 (RFC 4120 5.2.7.5), ETYPE-INFO2: a SEQUENCE OF
 * ETYPE-INFO2-ENTRY {etype [0] Int32, salt [1] KerberosString OPTIONAL,
 * s2kparams [2] OCTET STRING OPTIONAL}. The first entry, the KDC's preferred one, is kept.
 */
public class PAEtypeInfo2 {
    private final int etype;
    private final String salt;
    private final byte[] s2kparams;

    public PAEtypeInfo2(DerValue seq) throws Asn1Exception, IOException {
        DerValue[] f = Asn1Fields.of(seq.getData().getDerValue(), 3);
        etype = f[0].getInteger();
        salt = f[1] == null ? null : f[1].getGeneralString();
        s2kparams = f[2] == null ? null : f[2].getOctetString();
    }

    public int getEtype() {
        return etype;
    }

    /** The salt, or null when the entry has none. */
    public String getSalt() {
        return salt;
    }

    /** The string-to-key parameters, or null when the entry has none. */
    public byte[] s2kparams() {
        return s2kparams == null ? null : s2kparams.clone();
    }
}
