/*
 * Converts between InetAddress arrays and the DER SEQUENCE OF HostAddress, tagging IPv4 as type 2
 * and everything else as 24 when encoding, and keeping only those two types when decoding.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * HostAddresses (RFC 4120 5.2.5): a SEQUENCE OF HostAddress {addr-type [0], address [1]},
 * here the IPv4 (2) and IPv6 (24) addresses.
 */
public class HostAddresses {
    private final InetAddress[] addresses;

    public HostAddresses(InetAddress[] addresses) {
        // Cloned so later changes to the caller's array do not alter what is encoded.
        this.addresses = addresses.clone();
    }

    /** Reads the IP addresses of the sequence; addresses of other types are left out. */
    public HostAddresses(DerValue seq) throws Asn1Exception, IOException {
        List<InetAddress> list = new ArrayList<InetAddress>();
        for (DerValue entry : seq.getData().getSequence()) {
            DerValue[] f = Asn1Fields.of(entry, 2);
            int type = f[0].getInteger();
            if (type == 2 || type == 24) {
                // getByAddress accepts 4 or 16 bytes; any other length raises
                // UnknownHostException, an IOException.
                list.add(InetAddress.getByAddress(f[1].getOctetString()));
            }
        }
        addresses = list.toArray(new InetAddress[list.size()]);
    }

    public byte[] asn1Encode() {
        byte[][] parts = new byte[addresses.length][];
        for (int i = 0; i < parts.length; i++) {
            // Any address that is not an Inet4Address gets type 24, so an Inet6Address is encoded
            // with its 16 bytes.
            int type = addresses[i] instanceof Inet4Address ? 2 : 24;
            parts[i] = DerValue.sequence(DerValue.explicit(0, DerValue.integer(type)),
                    DerValue.explicit(1, DerValue.octetString(addresses[i].getAddress())));
        }
        return DerValue.sequence(parts);
    }

    public InetAddress[] getInetAddresses() {
        // A copy, so callers cannot replace the held entries.
        return addresses.clone();
    }
}
