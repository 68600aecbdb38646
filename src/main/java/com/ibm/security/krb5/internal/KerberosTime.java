package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * KerberosTime (RFC 4120 5.2.3): a UTC GeneralizedTime of whole seconds. The
 * milliseconds kept here come from the clock or from a microseconds field.
 */
public class KerberosTime {
    /** The allowed clock skew, RFC 4120's default of five minutes, in milliseconds. */
    private static final long SKEW = 5 * 60 * 1000L;

    private long time;

    /** Now. */
    public KerberosTime() {
        this(new Date());
    }

    /** Now. */
    public KerberosTime(boolean initToNow) {
        this();
    }

    public KerberosTime(Date date) {
        time = date.getTime();
    }

    public KerberosTime(DerValue value) throws Asn1Exception, IOException {
        this(value.getGeneralizedTime());
    }

    public byte[] asn1Encode() {
        return DerValue.generalizedTime(toDate());
    }

    public long getTime() {
        return time;
    }

    public Date toDate() {
        return new Date(time);
    }

    /** Replaces the fraction of the second by usec microseconds. */
    public void setMicroSeconds(int usec) {
        time = time - time % 1000 + usec / 1000;
    }

    /** Whether this time lies within the clock skew of now. */
    public boolean inClockSkew() {
        return Math.abs(time - System.currentTimeMillis()) <= SKEW;
    }

    /** Whether this time is later than t by more than the clock skew. */
    public boolean greaterThanWRTClockSkew(KerberosTime t) {
        return time - t.time > SKEW;
    }
}
