/*
 * Round-trips a DER octet string through EncryptedData for DES etypes 1 and 3, with keys made from
 * a password and salt, and checks the codes returned for a wrong password or a wrong etype. It
 * also checks that EType.getDefaults keeps only the default etypes for which a key is given.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerValue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Encryption and decryption of etypes 1 and 3 through EncryptionKey and EncryptedData. */
public class EncryptedDataTest {

    private static final byte[] PLAIN = DerValue.octetString("an AS-REP part".getBytes(StandardCharsets.UTF_8));

    @Test
    public void roundTrip() throws Exception {
        for (int etype : new int[] {1, 3}) {
            EncryptionKey key = new EncryptionKey("secret", "EXAMPLE.COMuser", etype);
            byte[] encoded = new EncryptedData(key, PLAIN, 3).asn1Encode();
            EncryptedData read = new EncryptedData(new DerValue(encoded));
            assertEquals(etype, read.getEType());
            // DES decryption keeps its zero padding, so reset with true is given the padded bytes
            // and is expected to return just the octet string.
            assertArrayEquals(PLAIN, read.reset(read.decrypt(key, 3), true));
        }
    }

    @Test
    public void refusesWrongKey() throws Exception {
        EncryptedData data = new EncryptedData(new EncryptionKey("secret", "EXAMPLE.COMuser", 3), PLAIN, 3);
        // A wrong password breaks the checksum, giving BAD_INTEGRITY (31); a key of etype 1 for
        // etype 3 data is refused with code 45.
        assertRefused(data, new EncryptionKey("guess", "EXAMPLE.COMuser", 3), 31);
        assertRefused(data, new EncryptionKey("secret", "EXAMPLE.COMuser", 1), 45);
    }

    private static void assertRefused(EncryptedData data, EncryptionKey key, int code) throws Exception {
        try {
            data.decrypt(key, 3);
            fail("decrypted with a wrong key");
        } catch (KrbApErrException e) {
            assertEquals(code, e.returnCode());
        }
    }

    /** Only the default etypes for which a key is given are kept (no such Config name here). */
    @Test
    public void defaultsFollowKeys() throws Exception {
        EncryptionKey[] keys = {new EncryptionKey(new byte[8], 1, null), new EncryptionKey(new byte[8], 3, 2)};
        // With no Config entry of that name the list is 16, 3, 1; no key has etype 16, so 16 is
        // dropped and the order kept, giving 3, 1.
        assertArrayEquals(new int[] {3, 1}, EType.getDefaults("no_such_etypes", keys));
    }
}
