/*
 * Holds one pre-authentication entry and encodes it as the two-field SEQUENCE that ASReq puts in
 * its padata list; the value is cloned on the way in and on the way out, so the entry cannot
 * change after construction.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

/**
 * PA-DATA (RFC 4120 5.2.7): SEQUENCE {padata-type [1] Int32, padata-value [2] OCTET STRING}.
 */
public class PAData {
    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value.clone();
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public byte[] asn1Encode() {
        return DerValue.sequence(DerValue.explicit(1, DerValue.integer(type)),
                DerValue.explicit(2, DerValue.octetString(value)));
    }
}
