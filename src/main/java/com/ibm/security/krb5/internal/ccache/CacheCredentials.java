package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * The credentials cache entry of an AS reply: client, server, session key, times,
 * flags, addresses and ticket, taken from the decrypted reply.
 */
public class CacheCredentials {
    public final PrincipalName client;
    public final PrincipalName server;
    public final EncryptionKey key;
    public final KerberosTime authtime;
    public final KerberosTime starttime;
    public final KerberosTime endtime;
    public final KerberosTime renewTill;
    public final TicketFlags flags;
    public final HostAddresses caddr;
    public final Ticket ticket;

    /** @param rep an AS reply whose encKDCRepPart has been set */
    public CacheCredentials(ASRep rep) {
        EncASRepPart part = rep.encKDCRepPart;
        client = rep.cname;
        server = part.sname;
        key = part.key;
        authtime = part.authtime;
        starttime = part.starttime;
        endtime = part.endtime;
        renewTill = part.renewTill;
        flags = part.flags;
        caddr = part.caddr;
        ticket = rep.ticket;
    }
}
