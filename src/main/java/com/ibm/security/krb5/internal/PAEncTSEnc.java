package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

/**
 * PA-ENC-TS-ENC (RFC 4120 5.2.7.2): SEQUENCE {patimestamp [0] KerberosTime,
 * pausec [1] Microseconds OPTIONAL}, the time stamp of encrypted pre-authentication.
 */
public class PAEncTSEnc {
    private final KerberosTime time;

    /** Now. */
    public PAEncTSEnc() {
        time = new KerberosTime();
    }

    public byte[] asn1Encode() {
        long usec = time.getTime() % 1000 * 1000;
        return DerValue.sequence(DerValue.explicit(0, time.asn1Encode()),
                DerValue.explicit(1, DerValue.integer(usec)));
    }
}
