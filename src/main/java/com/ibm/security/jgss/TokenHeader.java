package com.ibm.security.jgss;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The header of a GSS-API initial context token (RFC 2743 3.1): the tag 0x60, the DER
 * length of the rest of the token and the mechanism OID. The mechanism's token follows it.
 */
public class TokenHeader {
    private final Oid mechanism;
    private final int mechTokenLen;

    /** Reads the header and leaves the stream at the first byte of the mechanism's token. */
    public TokenHeader(InputStream in) throws GSSException {
        try {
            if (in.read() != 0x60) {
                throw new IOException();
            }
            int length = DerValue.readLength(in);
            DerValue oid = new DerValue(in);
            if (oid.tag != 0x06) {
                throw new IOException();
            }
            byte[] der = oid.toByteArray();
            mechanism = new Oid(der);
            mechTokenLen = length - der.length;
        } catch (IOException | GSSException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        if (mechTokenLen < 0) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    public Oid getMechanism() {
        return mechanism;
    }

    /** The number of bytes after the OID within the token's outer length. */
    public int getMechTokenLen() {
        return mechTokenLen;
    }
}
