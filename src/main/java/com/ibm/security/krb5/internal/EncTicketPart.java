/*
 * Decodes the decrypted DER body of a ticket and exposes the flags, session key, client realm and
 * name, and the auth, start and end times; transited, renew-till, addresses and authorization data
 * fill slots but are not kept.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncTicketPart (RFC 4120 5.3): [APPLICATION 3] SEQUENCE {flags [0], key [1], crealm [2],
 * cname [3], transited [4], authtime [5], starttime [6] OPTIONAL, endtime [7],
 * renew-till [8] OPTIONAL, caddr [9] OPTIONAL, authorization-data [10] OPTIONAL}.
 */
public class EncTicketPart {
    private final TicketFlags flags;
    private final EncryptionKey key;
    private final Realm crealm;
    private final PrincipalName cname;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;

    public EncTicketPart(byte[] encoding) throws Asn1Exception, IOException {
        // Eleven slots for tags [0]..[10]; a tag outside that range, or one that is not
        // context-specific, makes Asn1Fields throw Asn1Exception 906.
        DerValue[] f = Asn1Fields.ofApplication(new DerValue(encoding), 3, 11);
        flags = new TicketFlags(f[0]);
        key = new EncryptionKey(f[1]);
        crealm = new Realm(f[2]);
        cname = new PrincipalName(f[3], crealm);
        authTime = new KerberosTime(f[5]);
        // starttime is OPTIONAL and stays null when absent; RFC 4120 then takes authtime as the
        // start of validity.
        startTime = f[6] == null ? null : new KerberosTime(f[6]);
        // endtime is required; like every KerberosTime it is decoded to whole seconds.
        endTime = new KerberosTime(f[7]);
    }

    public EncryptionKey getEncryptionKey() {
        return key;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public Realm getClientRealm() {
        return crealm;
    }

    /** The start time, or null when the ticket has none. */
    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public TicketFlags getTicketFlags() {
        return flags;
    }
}
