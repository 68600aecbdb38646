/*
 * Decodes an AP-REQ from its DER bytes into its options, ticket and authenticator, and leaves the
 * authenticator encrypted for the caller.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REQ (RFC 4120 5.5.1): [APPLICATION 14] SEQUENCE {pvno [0], msg-type [1],
 * ap-options [2], ticket [3], authenticator [4] EncryptedData}.
 */
public class APReq {
    private final APOptions options;
    private final Ticket ticket;
    private final EncryptedData authenticator;

    public APReq(byte[] encoding) throws Asn1Exception, IOException, RealmException {
        // Five slots for tags [0]..[4]; pvno and msg-type fill slots that are not kept, and an
        // absent [2] or [3] throws NullPointerException in the constructors below.
        DerValue[] f = Asn1Fields.ofApplication(new DerValue(encoding), 14, 5);
        options = new APOptions(f[2]);
        ticket = new Ticket(f[3]);
        authenticator = new EncryptedData(f[4]);
    }

    public Ticket getTicket() {
        return ticket;
    }

    public APOptions getOptions() {
        return options;
    }

    public EncryptedData getEncryptedAuthenticator() {
        return authenticator;
    }
}
