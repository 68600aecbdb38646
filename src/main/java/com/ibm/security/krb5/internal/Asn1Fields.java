package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Reads the [n] EXPLICIT fields of a Kerberos ASN.1 SEQUENCE (RFC 4120 5.2), the shape
 * that every message and type of this library shares.
 */
public final class Asn1Fields {

    private Asn1Fields() {
    }

    /**
     * Returns the values inside the fields [0] .. [count - 1] of a SEQUENCE, indexed by
     * tag number; an absent OPTIONAL field is null.
     */
    public static DerValue[] of(DerValue seq, int count) throws Asn1Exception, IOException {
        if (seq.tag != DerValue.tag_Sequence) {
            throw new Asn1Exception(906);
        }
        DerValue[] fields = new DerValue[count];
        for (DerInputStream in = seq.getData(); in.available() > 0;) {
            DerValue field = in.getDerValue();
            int n = field.tag & 0x1F;
            if (n >= count || !field.isContextSpecific(n)) {
                throw new Asn1Exception(906);
            }
            fields[n] = field.getExplicit();
        }
        return fields;
    }

    /** Same as {@link #of(DerValue, int)} for a SEQUENCE inside [APPLICATION app]. */
    public static DerValue[] ofApplication(DerValue value, int app, int count)
            throws Asn1Exception, IOException {
        if (!value.isApplication(app)) {
            throw new Asn1Exception(906);
        }
        return of(value.getExplicit(), count);
    }
}
