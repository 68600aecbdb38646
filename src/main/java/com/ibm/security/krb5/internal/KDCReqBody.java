/*
 * Carries the fields of a KDC request body and encodes them, in tag order [0] to [11], as the DER
 * SEQUENCE that ASReq wraps at field [4]. The members are public and final. options, realm, till
 * and etypes are dereferenced while encoding, so they must not be null. The other members may be
 * null and are then passed as null to DerValue.explicit.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KDC-REQ-BODY (RFC 4120 5.4.1): the options, names, times, nonce and etypes of a KDC
 * request. The realm is the server's, in the AS exchange also the client's.
 */
public class KDCReqBody {
    public final KDCOptions options;
    public final PrincipalName cname;
    public final Realm realm;
    public final PrincipalName sname;
    public final KerberosTime from;
    public final KerberosTime till;
    public final KerberosTime rtime;
    public final int nonce;
    public final int[] etypes;
    public final HostAddresses addresses;
    public final EncryptedData encAuthorizationData;
    public final Ticket[] additionalTickets;

    /**
     * No argument is checked here; a null in a required member only fails later, inside
     * asn1Encode.
     */
    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] etypes,
            HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.etypes = etypes;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public byte[] asn1Encode() throws IOException {
        // Each etype becomes one INTEGER in the given order, which RFC 4120 reads as the client's
        // preference; an empty array yields an empty SEQUENCE.
        byte[][] types = new byte[etypes.length][];
        for (int i = 0; i < types.length; i++) {
            types[i] = DerValue.integer(etypes[i]);
        }
        byte[] tickets = null;
        // A null additionalTickets passes null for field [11], as the other optional members do;
        // each ticket is re-encoded from its parsed parts, and a null entry throws
        // NullPointerException.
        if (additionalTickets != null) {
            byte[][] parts = new byte[additionalTickets.length][];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = additionalTickets[i].asn1Encode();
            }
            tickets = DerValue.sequence(parts);
        }
        // The nonce is widened as unsigned before encoding, so an int of -1 is written as
        // 4294967295 rather than as a negative INTEGER; cname and sname may be null.
        return DerValue.sequence(DerValue.explicit(0, options.asn1Encode()),
                DerValue.explicit(1, cname == null ? null : cname.asn1Encode()),
                DerValue.explicit(2, realm.asn1Encode()),
                DerValue.explicit(3, sname == null ? null : sname.asn1Encode()),
                DerValue.explicit(4, from == null ? null : from.asn1Encode()),
                DerValue.explicit(5, till.asn1Encode()),
                DerValue.explicit(6, rtime == null ? null : rtime.asn1Encode()),
                DerValue.explicit(7, DerValue.integer(nonce & 0xFFFFFFFFL)),
                DerValue.explicit(8, DerValue.sequence(types)),
                DerValue.explicit(9, addresses == null ? null : addresses.asn1Encode()),
                DerValue.explicit(10, encAuthorizationData == null ? null : encAuthorizationData.asn1Encode()),
                DerValue.explicit(11, tickets));
    }
}
