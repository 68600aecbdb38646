/*
 * Tests the init guard of KerberosTokenConsumer, its little-endian integer readers, and
 * Credentials.getServiceCreds reading a keytab. The keytab is written byte by byte with
 * DataOutputStream into a file in a TemporaryFolder, which JUnit deletes after each test.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenConsumerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(expected = RuntimeException.class)
    public void initRefusesMapWithoutToken() throws Exception {
        new KerberosTokenConsumer().init(new HashMap<String, Object>());
    }

    @Test
    public void readsLittleEndianIntegers() {
        byte[] b = {1, 2, 3, 4, 5, 6};
        assertEquals(0x04030201, KerberosTokenConsumer.readIntLE(b));
        // The bound is a byte count: 2 reads 0x0201, 6 still yields the four-byte value, and a
        // negative count yields 0.
        assertEquals(0x0201, KerberosTokenConsumer.readIntLEBounded(b, 2));
        assertEquals(0x04030201, KerberosTokenConsumer.readIntLEBounded(b, 6));
        assertEquals(0, KerberosTokenConsumer.readIntLEBounded(b, -1));
    }

    /** The newest key (kvno32 overriding kvno8) of the service; another service and a hole are skipped. */
    @Test
    public void readsServiceKeysFromKeytab() throws Exception {
        byte[] newest = {7, 7, 7, 7};
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(0x0502);
        entry(out, "EX.COM", "HTTP/host", 17, 300, newest);
        entry(out, "EX.COM", "other/host", 18, 1, new byte[] {2});
        // A negative record size marks a hole, and its five bytes are expected to be skipped
        // before the next entry.
        out.writeInt(-5);
        out.write(new byte[5]);
        entry(out, "EX.COM", "HTTP/host", 17, 100, new byte[] {3});
        File keytab = tmp.newFile();
        try (FileOutputStream f = new FileOutputStream(keytab)) {
            file.writeTo(f);
        }
        // The kvno 100 entry comes after the kvno 300 one yet must not replace it, and the
        // other/host key of etype 18 belongs to another service, so getServiceKey(18) is null.
        Credentials creds = Credentials.getServiceCreds("HTTP/host@EX.COM", keytab);
        assertArrayEquals(newest, creds.getServiceKey(17).getBytes());
        assertEquals(300, creds.getServiceKey(17).getKeyVersionNumber().intValue());
        assertNull(creds.getServiceKey(18));
    }

    /** One keytab entry; a kvno above 255 is also written as the trailing 32-bit kvno. */
    private static void entry(DataOutputStream out, String realm, String name, int etype, int kvno, byte[] key)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(bytes);
        String[] components = name.split("/");
        // The count excludes the realm, but the loop writes the realm and then each component,
        // each as a 16-bit length and its bytes.
        e.writeShort(components.length);
        for (String s : (realm + "/" + name).split("/")) {
            e.writeShort(s.length());
            e.write(s.getBytes(StandardCharsets.UTF_8));
        }
        // Name type 1, then a timestamp of 0.
        e.writeInt(1);
        e.writeInt(0);
        // writeByte keeps only the low 8 bits, so 300 goes out as 44 and only the trailing 32-bit
        // kvno carries 300.
        e.writeByte(kvno);
        e.writeShort(etype);
        e.writeShort(key.length);
        e.write(key);
        if (kvno > 255) {
            e.writeInt(kvno);
        }
        // Each record is preceded by its byte length, which is why it is built in a separate
        // buffer first.
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }
}
