/*
 * Builds Kerberos AS messages as DER with the DerValue helpers and decodes them again, covering
 * the AS-REQ encoding, KRB-ERROR reading, PrincipalName parsing and salt, the krb5.conf reader in
 * Config, and KrbKdcRep.checkReply. field and seq read and build SEQUENCEs of explicit [n] fields,
 * and request and reply make a request and a reply whose names match and whose nonces come from
 * their arguments. TILL is a fixed time used both as the requested till and as the reply times.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbKdcRep;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * The encoding and decoding rules of the AS exchange, the krb5.conf reader and the
 * reply check.
 */
public class AsExchangeTest {
    private static final Date TILL = new Date(1700000000000L);

    /** The value inside field [n] of a SEQUENCE, or null. */
    private static DerValue field(DerValue seq, int n) throws IOException {
        // All elements are scanned, so absent fields are allowed and the first element tagged n
        // wins.
        for (DerValue v : seq.getData().getSequence()) {
            if (v.isContextSpecific(n)) {
                return v.getExplicit();
            }
        }
        return null;
    }

    /** A SEQUENCE whose i-th argument, unless null, is field [i]. */
    private static byte[] seq(byte[]... values) {
        byte[][] fields = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            fields[i] = DerValue.explicit(i, values[i]);
        }
        return DerValue.sequence(fields);
    }

    private static ASReq request(int nonce) throws Exception {
        KDCOptions options = new KDCOptions();
        // Bit 1 is forwardable in the RFC 4120 numbering; the encoding is later checked for bit 1
        // set and bit 0 clear.
        options.set(1, true);
        PrincipalName cname = new PrincipalName("user@EXAMPLE.COM", 1);
        KDCReqBody body = new KDCReqBody(options, cname, cname.getRealm(),
                new PrincipalName("krbtgt/EXAMPLE.COM", 2), null, new KerberosTime(TILL), null, nonce,
                new int[] {18, 3}, null, null, null);
        // The trailing null PA-DATA is expected to be dropped, since the encoded padata holds one
        // element.
        return new ASReq(new PAData[] {new PAData(2, new byte[] {1, 2}), null}, body);
    }

    @Test
    public void asReqEncodesEveryField() throws Exception {
        // AS-REQ is APPLICATION 10; fields 1 and 2 carry pvno 5 and msg-type 10.
        DerValue req = new DerValue(request(-2).asn1Encode());
        assertTrue(req.isApplication(10));
        DerValue kdcReq = req.getExplicit();
        assertEquals(5, field(kdcReq, 1).getInteger());
        assertEquals(10, field(kdcReq, 2).getInteger());
        DerValue[] padata = field(kdcReq, 3).getData().getSequence();
        assertEquals(1, padata.length);
        assertEquals(2, field(padata[0], 1).getInteger());
        assertArrayEquals(new byte[] {1, 2}, field(padata[0], 2).getOctetString());

        DerValue body = field(kdcReq, 4);
        boolean[] options = field(body, 0).getBitString();
        // KDCOptions is expected to encode as a full 32-bit string even though only bit 1 is set.
        assertEquals(32, options.length);
        assertTrue(options[1]);
        assertFalse(options[0]);
        DerValue cname = field(body, 1);
        assertEquals(1, field(cname, 0).getInteger());
        assertEquals("user", field(cname, 1).getData().getDerValue().getGeneralString());
        assertEquals("EXAMPLE.COM", field(body, 2).getGeneralString());
        DerValue[] sname = field(field(body, 3), 1).getData().getSequence();
        assertEquals("krbtgt", sname[0].getGeneralString());
        assertEquals("EXAMPLE.COM", sname[1].getGeneralString());
        // from and rtime are null in request and must be absent from the encoding, like the three
        // fields after etype.
        assertNull(field(body, 4));
        assertEquals(TILL, field(body, 5).getGeneralizedTime());
        assertNull(field(body, 6));
        // the nonce is a UInt32: -2 goes out as 4294967294
        assertArrayEquals(new byte[] {0, -1, -1, -1, -2}, field(body, 7).getDataBytes());
        DerValue[] etypes = field(body, 8).getData().getSequence();
        assertEquals(18, etypes[0].getInteger());
        assertEquals(3, etypes[1].getInteger());
        for (int n = 9; n <= 11; n++) {
            assertNull(field(body, n));
        }
    }

    @Test
    public void krbErrorIsReadAndIsNoAsRep() throws Exception {
        byte[] realm = DerValue.generalString("EXAMPLE.COM");
        byte[] sname = new PrincipalName("krbtgt/EXAMPLE.COM", 2).asn1Encode();
        byte[] time = DerValue.generalizedTime(TILL);
        // KRB-ERROR is APPLICATION 30; field 6 holds error-code 25 and field 11 the e-text, while
        // ctime, cusec, crealm and cname are left out.
        DerValue error = new DerValue(DerValue.application(30, seq(DerValue.integer(5), DerValue.integer(30),
                null, null, time, DerValue.integer(0), DerValue.integer(25), null, null, realm, sname,
                DerValue.generalString("preauth required"))));
        KRBError e = new KRBError(error);
        assertEquals(25, e.getErrorCode());
        assertEquals("preauth required", e.eText);
        // Without field 11, eText is expected to be null rather than empty.
        assertNull(new KRBError(new DerValue(DerValue.application(30, seq(DerValue.integer(5),
                DerValue.integer(30), null, null, time, DerValue.integer(0), DerValue.integer(6), null,
                null, realm, sname)))).eText);
        try {
            // ASRep must refuse the KRB-ERROR's application tag with Asn1Exception.
            new ASRep(error);
            fail();
        } catch (Asn1Exception expected) {
            // KrbAsRep then reads the KRB-ERROR
        }
    }

    @Test
    public void principalNameParsingAndSalt() throws Exception {
        PrincipalName p = new PrincipalName("host/a.example.com@EXAMPLE.COM", 3);
        assertArrayEquals(new String[] {"host", "a.example.com"}, p.getNameStrings());
        assertEquals("host/a.example.com", p.getNameString());
        assertEquals("EXAMPLE.COM", p.getRealmString());
        assertEquals("host/a.example.com@EXAMPLE.COM", p.toString());
        // The salt is the realm followed by the name components, with no separator.
        assertEquals("EXAMPLE.COMhosta.example.com", p.getSalt());
        p.setSalt("other");
        assertEquals("other", p.getSalt());

        PrincipalName noRealm = new PrincipalName("a/b", 1);
        assertNull(noRealm.getRealm());
        // Without a realm the salt is just the joined components.
        assertEquals("ab", noRealm.getSalt());
        assertFalse(noRealm.equals(new PrincipalName("a/b@R", 1)));
        noRealm.setRealm(new Realm("R"));
        // The realm counts for equality, but the name type is expected not to, since type 1 here
        // equals type 2.
        assertEquals(new PrincipalName("a/b@R", 2), noRealm);

        // The encoding carries no realm, so it is passed in separately.
        PrincipalName read = new PrincipalName(new DerValue(p.asn1Encode()), new Realm("EXAMPLE.COM"));
        assertEquals(3, read.getNameType());
        assertEquals(p, read);
    }

    @Test
    public void configReadsKrb5Conf() throws Exception {
        File conf = File.createTempFile("krb5", ".conf");
        // The file mixes a comment line, commas and spaces between etypes, a numeric etype, and
        // two KDCs, one with a port.
        Files.write(conf.toPath(), ("# comment = x\n[libdefaults]\n default_realm = EXAMPLE.COM\n"
                + " default_tkt_enctypes = aes256-cts-hmac-sha1-96 des-cbc-md5, 23\n"
                + "[realms]\n EXAMPLE.COM = {\n  kdc = kdc1.example.com:750\n  kdc = kdc2.example.com\n"
                + "  admin_server = kdc1.example.com\n }\n OTHER = {\n  kdc = other\n }\n")
                .getBytes(StandardCharsets.UTF_8));
        String old = System.getProperty("java.security.krb5.conf");
        try {
            System.setProperty("java.security.krb5.conf", conf.getPath());
            Config config = Config.getInstance();
            assertEquals("EXAMPLE.COM", config.getDefaultRealm());
            assertEquals(Arrays.asList("kdc1.example.com:750", "kdc2.example.com"), config.getKdcs("EXAMPLE.COM"));
            assertEquals(Arrays.asList("other"), config.getKdcs("OTHER"));
            // Names map to numbers, aes256-cts-hmac-sha1-96 to 18 and des-cbc-md5 to 3, while 23
            // is kept as written.
            assertArrayEquals(new int[] {18, 3, 23}, config.defaultEtype("default_tkt_enctypes"));
            // A key absent from the file gives null, which getDefaults turns into its built-in
            // list.
            assertNull(config.defaultEtype("default_tgs_enctypes"));

            // getInstance is expected to read the property again on each call, since this missing
            // path must make it fail.
            System.setProperty("java.security.krb5.conf", conf.getPath() + ".missing");
            try {
                Config.getInstance();
                fail();
            } catch (KrbException expected) {
                // no file
            }
        } finally {
            // The property is restored exactly, cleared if it was unset, so later tests read their
            // own configuration.
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", old);
            }
            conf.delete();
        }
    }

    /** An AS-REP for user@EXAMPLE.COM from krbtgt/EXAMPLE.COM, its encrypted part carrying the nonce. */
    private static ASRep reply(int nonce) throws Exception {
        byte[] realm = DerValue.generalString("EXAMPLE.COM");
        byte[] sname = new PrincipalName("krbtgt/EXAMPLE.COM", 2).asn1Encode();
        // EncryptedData of etype 18, with no kvno and 16 zero bytes; it is used for both ticket
        // and enc-part and is never decrypted here.
        byte[] encData = seq(DerValue.integer(18), null, DerValue.octetString(new byte[16]));
        byte[] ticket = DerValue.application(1, seq(DerValue.integer(5), realm, sname, encData));
        // AS-REP is APPLICATION 11: pvno 5, msg-type 11, no padata, then crealm, cname, ticket and
        // enc-part.
        ASRep rep = new ASRep(new DerValue(DerValue.application(11, seq(DerValue.integer(5),
                DerValue.integer(11), null, realm, new PrincipalName("user", 1).asn1Encode(), ticket, encData))));
        byte[] key = seq(DerValue.integer(18), DerValue.octetString(new byte[32]));
        byte[] time = DerValue.generalizedTime(TILL);
        // EncASRepPart is APPLICATION 25 with an empty last-req; the nonce goes out unsigned, -2
        // becoming 4294967294, authtime and endtime are both TILL, and starttime, renew-till and
        // caddr are absent.
        rep.encKDCRepPart = new EncASRepPart(new DerValue(DerValue.application(25, seq(key, DerValue.sequence(),
                DerValue.integer(nonce & 0xFFFFFFFFL), null, new TicketFlags().asn1Encode(), time, null, time,
                null, realm, sname))));
        return rep;
    }

    @Test
    public void checkReplyMatchesTheRequest() throws Exception {
        ASRep rep = reply(-2);
        // Reading gives -2 back, so the decoder folds the unsigned value into an int.
        assertEquals(-2, rep.encKDCRepPart.nonce);
        // Matching nonces pass; reply(7) differs only by its nonce and is refused with code 41.
        new KrbKdcRep().checkReply(request(-2), rep);
        try {
            new KrbKdcRep().checkReply(request(-2), reply(7));
            fail();
        } catch (KrbApErrException e) {
            assertEquals(41, e.returnCode());
        }
    }
}
