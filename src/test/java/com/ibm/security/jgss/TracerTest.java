/*
 * Tests the two tracers, Debug switched by category and Krb5Debug switched by level, both printing
 * to System.out, and the GSSException built by I18NException. Before each test System.out is
 * swapped for a buffer, and after it the saved stream is put back, so other tests print normally.
 * taken returns the buffer's text and empties it, so each check sees only the output since the
 * last one.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.ietf.jgss.GSSException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TracerTest {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;

    @Before
    public void capture() {
        original = System.out;
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void restore() {
        System.setOut(original);
    }

    private String taken() {
        String text = captured.toString();
        captured.reset();
        return text;
    }

    @Test
    public void debugPrintsOnlyCategoriesThatAreOn() {
        Debug debug = new Debug();
        // With no property set, a fresh Debug is expected to have the application category on
        // already.
        assertTrue("no property: the application category is on", debug.on(Debug.OPTS_CAT_APPLICATION));
        debug.set(Debug.OPTS_CAT_WRAP);
        debug.out(Debug.OPTS_CAT_WRAP, "wrapped");
        // Byte arrays are expected as hex, 0x41 and 0x0F printing as "41 0F".
        debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x41, 0x0F });
        debug.out(Debug.OPTS_CAT_MIC, "mic");
        debug.unset(Debug.OPTS_CAT_WRAP);
        debug.out(Debug.OPTS_CAT_WRAP, "after unset");
        String out = taken();
        assertTrue(out.contains("wrapped"));
        assertTrue(out.contains("41 0F"));
        assertFalse(out.contains("mic"));
        assertFalse(out.contains("after unset"));
    }

    @Test
    public void krb5DebugPrintsWithPrefixOnlyWhileLevelIsOn() {
        // The constructor argument is the prefix put before each printed line, as the "<t> "
        // assertions show.
        Krb5Debug debug = new Krb5Debug("<t> ");
        debug.set(Krb5Debug.CRYPTO);
        try {
            debug.out(Krb5Debug.CRYPTO, "cipher");
            debug.out(Krb5Debug.CRYPTO, new byte[] { 0x7F });
            debug.out(Krb5Debug.TGS, "tgs");
        } finally {
            // Krb5Debug.on is called on the class, so levels outlive this instance; unsetting in
            // finally keeps CRYPTO from staying on for other tests even if an out call throws.
            debug.unset(Krb5Debug.CRYPTO);
        }
        debug.out(Krb5Debug.CRYPTO, "after unset");
        String out = taken();
        assertTrue(out.contains("<t> cipher"));
        // Byte output is expected as a dump whose lines start with a four-digit offset, here 0000.
        assertTrue(out.contains("<t> 0000: 7F"));
        assertFalse(out.contains("tgs"));
        assertFalse(out.contains("after unset"));
    }

    @Test
    public void switchesAndErrorPaths() throws Exception {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        // OPTS_ALL and OPTS_OFF are switch values, not categories, so out with either prints
        // nothing, which the empty buffer then confirms.
        debug.out(Debug.OPTS_ALL, "all is no category");
        debug.out(Debug.OPTS_OFF, "off is no category");
        assertEquals("", taken());
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_MIC);
        // Unsetting OPTS_ALL is expected to clear every category, including MIC set just before.
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on(Debug.OPTS_CAT_MIC));

        Krb5Debug krb5 = new Krb5Debug();
        // A level past LAST is expected to be ignored rather than switched on.
        krb5.set(Krb5Debug.LAST + 1);
        assertFalse(Krb5Debug.on(Krb5Debug.LAST + 1));
        assertFalse(Krb5Debug.on(Krb5Debug.EXCEPTION));
        // EXCEPTION output is expected to print even while that level is off, unlike TOOL output,
        // which stays silent.
        krb5.out(Krb5Debug.EXCEPTION, new IllegalStateException("always traced"));
        krb5.out(Krb5Debug.TOOL, new IllegalStateException("tool is off"));
        String out = taken();
        assertTrue(out.contains("always traced"));
        assertFalse(out.contains("tool is off"));

        try {
            // The {0} placeholder is filled from the argument array, and the major and minor codes
            // reach the thrown GSSException unchanged.
            I18NException.throwGSSException(GSSException.NO_CRED, 7, "no key for {0}", new Object[] { "svc" });
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.NO_CRED, e.getMajor());
            assertEquals(7, e.getMinor());
            assertTrue(e.getMessage().contains("no key for svc"));
        }
    }
}
