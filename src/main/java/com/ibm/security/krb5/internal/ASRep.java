package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AS-REP (RFC 4120 5.4.2): [APPLICATION 11] KDC-REP {pvno [0], msg-type [1], padata [2]
 * OPTIONAL, crealm [3], cname [4], ticket [5], enc-part [6]}. The padata are not read.
 * encKDCRepPart is set once enc-part has been decrypted.
 */
public class ASRep {
    public final Realm crealm;
    public final PrincipalName cname;
    public final Ticket ticket;
    public final EncryptedData encPart;
    public EncASRepPart encKDCRepPart;

    /** @throws Asn1Exception when the value is not an AS-REP (a KRB-ERROR, say) */
    public ASRep(DerValue value) throws Asn1Exception, IOException, RealmException {
        DerValue[] f = Asn1Fields.ofApplication(value, 11, 7);
        crealm = new Realm(f[3]);
        cname = new PrincipalName(f[4], crealm);
        ticket = new Ticket(f[5]);
        encPart = new EncryptedData(f[6]);
    }
}
