/*
 * Decodes a DER Authenticator and keeps the client's realm and name, the optional checksum, the
 * client time as whole seconds plus microseconds, and the optional subkey; the version, sequence
 * number and authorization data are not kept.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Authenticator (RFC 4120 5.5.1): [APPLICATION 2] SEQUENCE {authenticator-vno [0],
 * crealm [1], cname [2], cksum [3] OPTIONAL, cusec [4], ctime [5], subkey [6] OPTIONAL,
 * seq-number [7] OPTIONAL, authorization-data [8] OPTIONAL}.
 */
public class Authenticator {
    private final Realm crealm;
    private final PrincipalName cname;
    private final Checksum cksum;
    private final int cusec;
    private final KerberosTime ctime;
    private final EncryptionKey subKey;

    public Authenticator(byte[] encoding) throws Asn1Exception, IOException {
        // Nine slots for tags [0]..[8]; absent OPTIONAL fields [3] and [6] give null from their
        // getters, while an absent cusec [4] throws NullPointerException at getInteger.
        DerValue[] f = Asn1Fields.ofApplication(new DerValue(encoding), 2, 9);
        crealm = new Realm(f[1]);
        cname = new PrincipalName(f[2], crealm);
        cksum = f[3] == null ? null : new Checksum(f[3]);
        cusec = f[4].getInteger();
        // cusec is kept apart and not merged into ctime; KerberosTime.setMicroSeconds(cusec) would
        // turn a cusec of 123456 into 123 milliseconds added to the second.
        ctime = new KerberosTime(f[5]);
        subKey = f[6] == null ? null : new EncryptionKey(f[6]);
    }

    public EncryptionKey getSubKey() {
        return subKey;
    }

    public Checksum getChecksum() {
        return cksum;
    }

    /** The client's time (ctime), whole seconds. */
    public KerberosTime getTime() {
        return ctime;
    }

    /** The microseconds of the client's time (cusec). */
    public int getMicroSeconds() {
        return cusec;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getRealm() {
        return crealm;
    }
}
