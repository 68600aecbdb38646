package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncASRepPart (RFC 4120 5.4.2): [APPLICATION 25] EncKDCRepPart {key [0], last-req [1],
 * nonce [2], key-expiration [3], flags [4], authtime [5], starttime [6], endtime [7],
 * renew-till [8], srealm [9], sname [10], caddr [11], encrypted-pa-data [12]}. The tag 26
 * of EncTGSRepPart that some KDCs send instead is accepted too (RFC 4120 5.4.2).
 * last-req, key-expiration and encrypted-pa-data are not read.
 */
public class EncASRepPart {
    public final EncryptionKey key;
    public final int nonce;
    public final TicketFlags flags;
    public final KerberosTime authtime;
    public final KerberosTime starttime;
    public final KerberosTime endtime;
    public final KerberosTime renewTill;
    public final Realm srealm;
    public final PrincipalName sname;
    public final HostAddresses caddr;

    public EncASRepPart(DerValue value) throws Asn1Exception, IOException {
        DerValue[] f = Asn1Fields.ofApplication(value, value.isApplication(26) ? 26 : 25, 13);
        key = new EncryptionKey(f[0]);
        nonce = f[2].getInteger();
        flags = new TicketFlags(f[4]);
        authtime = new KerberosTime(f[5]);
        starttime = f[6] == null ? null : new KerberosTime(f[6]);
        endtime = new KerberosTime(f[7]);
        renewTill = f[8] == null ? null : new KerberosTime(f[8]);
        srealm = new Realm(f[9]);
        sname = new PrincipalName(f[10], srealm);
        caddr = f[11] == null ? null : new HostAddresses(f[11]);
    }
}
