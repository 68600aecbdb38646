/*
 * Decodes a DER ticket into its realm, server name and encrypted part, and encodes it back with
 * tkt-vno 5 so that KDCReqBody can send it as an additional ticket. The encrypted part stays
 * opaque here; under RFC 4120 its decrypted content is the EncTicketPart.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Ticket (RFC 4120 5.3): [APPLICATION 1] SEQUENCE {tkt-vno [0] 5, realm [1], sname [2],
 * enc-part [3]}.
 */
public class Ticket {
    private final Realm realm;
    private final PrincipalName sname;
    private final EncryptedData encPart;

    public Ticket(DerValue value) throws Asn1Exception, IOException, RealmException {
        // tkt-vno [0] fills a slot that is not kept, and asn1Encode always writes 5, so the
        // re-encoded bytes need not match the input.
        DerValue[] f = Asn1Fields.ofApplication(value, 1, 4);
        realm = new Realm(f[1]);
        sname = new PrincipalName(f[2], realm);
        encPart = new EncryptedData(f[3]);
    }

    public Ticket(byte[] encoding) throws Asn1Exception, IOException, RealmException {
        this(new DerValue(encoding));
    }

    public byte[] asn1Encode() throws IOException {
        return DerValue.application(1, DerValue.sequence(DerValue.explicit(0, DerValue.integer(5)),
                DerValue.explicit(1, realm.asn1Encode()), DerValue.explicit(2, sname.asn1Encode()),
                DerValue.explicit(3, encPart.asn1Encode())));
    }

    public EncryptedData getEncryptedPart() {
        return encPart;
    }

    public Realm getRealm() {
        return realm;
    }

    public PrincipalName getServer() {
        return sname;
    }
}
