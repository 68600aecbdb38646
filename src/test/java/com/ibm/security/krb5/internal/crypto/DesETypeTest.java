/*
 * Checks NFold, DesEType.stringToKey and the DesCbcCrcEType checksum against fixed hex strings,
 * each built by hex from the bytes the code under test returns.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The RFC 3961 Appendix A vectors of n-fold, mit_des_string_to_key and the CRC-32 variant. */
public class DesETypeTest {

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // A negative byte prints as unsigned over eight bits, so (byte) 0xBE gives "be" and
            // each byte yields exactly two digits.
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    @Test
    public void nFold() {
        // Each expected string has twice as many hex digits as the argument to fold, so the
        // argument is the output length in bytes: 8 gives 16 digits.
        assertEquals("be072631276b1955", hex(new NFold("012345").fold(8)));
        assertEquals("78a07b6caf85fa", hex(new NFold("password").fold(7)));
        assertEquals("59429585e66c284b061919421d2cd1ba90a53a4477", hex(new NFold("password").fold(21)));
        assertEquals("6b65726265726f737b9b5b2b93132b935c9bdcdad95c9899c4cae4dee6d6cae4",
                hex(new NFold("kerberos").fold(32)));
    }

    /** A.2; the last two take the weak-key correction. */
    @Test
    public void mitDesStringToKey() throws Exception {
        assertEquals("cbf6bd5355a3868d", hex(DesEType.stringToKey("password", "ATHENA.MIT.EDUraeburn")));
        assertEquals("df3d32a74fd92a01", hex(DesEType.stringToKey("potatoe", "WHITEHOUSE.GOVdanny")));
        // The password here is a single supplementary character written as a surrogate pair.
        assertEquals("4ffb26bab0cd9413", hex(DesEType.stringToKey("\uD834\uDD1E", "EXAMPLE.COMpianist")));
        assertEquals("62c81a5232b5e69d", hex(DesEType.stringToKey("\u00DF", "ATHENA.MIT.EDUJuri\u0161i\u0107")));
        assertEquals("984054d0f1a73e31", hex(DesEType.stringToKey("11119999", "AAAAAAAA")));
        assertEquals("c4bf6b25adf7a4f8", hex(DesEType.stringToKey("NNNN6666", "FFFFAAAA")));
    }

    /** A.5: no initial or final inversion, least significant byte first. */
    @Test
    public void crc32Variant() {
        byte[] data = "test0123456789".getBytes(StandardCharsets.US_ASCII);
        // The checksum comes back as four bytes, eight hex digits, computed over all fourteen
        // ASCII bytes of the input.
        assertEquals("d6883eb8", hex(new DesCbcCrcEType().calculateChecksum(data, data.length)));
    }
}
