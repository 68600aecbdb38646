/*
 * Checks that TokenHeader reads a GSS initial-token header from a stream, taking the mechanism OID
 * and the inner token length and leaving the stream at the first mechanism-token byte, and that a
 * header cut short fails with DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class TokenHeaderTest {

    /** 0x60, a long-form length of 141, the Kerberos OID, then 130 bytes of mechanism token. */
    @Test
    public void readsHeaderAndRejectsTruncatedOne() throws Exception {
        byte[] oid = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02};
        byte[] token = new byte[3 + oid.length + 130];
        token[0] = 0x60;
        // 0x81 is the DER long form with one length octet, so token[2] holds 141, the 11 OID bytes
        // plus 130.
        token[1] = (byte) 0x81;
        token[2] = (byte) (oid.length + 130);
        System.arraycopy(oid, 0, token, 3, oid.length);
        token[3 + oid.length] = 0x01;
        ByteArrayInputStream in = new ByteArrayInputStream(token);
        TokenHeader header = new TokenHeader(in);
        assertEquals(new Oid("1.2.840.113554.1.2.2"), header.getMechanism());
        // The length returned is the 141 of the outer length minus the 11 bytes of the OID.
        assertEquals(130, header.getMechTokenLen());
        assertEquals(0x01, in.read());

        try {
            // Eight bytes hold the tag, the two length bytes and only five of the eleven OID
            // bytes, so the header cannot be completed.
            new TokenHeader(new ByteArrayInputStream(Arrays.copyOf(token, 8)));
            fail("truncated header accepted");
        } catch (GSSException e) {
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }
}
