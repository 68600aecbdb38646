/*
 * Stand-in for the platform's DER value class (com.ibm.security.util), which is not
 * served by any package registry. It reads and writes the single-byte-tag DER that
 * the Kerberos messages of this library use (X.690).
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DER-encoded value: its identifier octet and its content octets.
 */
public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    public final byte tag;
    private final byte[] content;

    public DerValue(byte[] encoding) throws IOException {
        this(new ByteArrayInputStream(encoding));
    }

    public DerValue(InputStream in) throws IOException {
        tag = (byte) readByte(in);
        int length = readLength(in);
        content = new byte[length];
        for (int done = 0; done < length; ) {
            int n = in.read(content, done, length - done);
            if (n < 0) {
                throw new EOFException("truncated DER value");
            }
            done += n;
        }
    }

    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content.clone();
    }

    /** Reads a definite DER length of at most four octets. */
    public static int readLength(InputStream in) throws IOException {
        int length = readByte(in);
        if (length > 0x80) {
            int count = length & 0x7F;
            if (count > 4) {
                throw new IOException("DER length too long");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | readByte(in);
            }
        } else if (length == 0x80) {
            throw new IOException("indefinite DER length");
        }
        if (length < 0) {
            throw new IOException("DER length too long");
        }
        return length;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("truncated DER value");
        }
        return b;
    }

    public byte[] getDataBytes() {
        return content.clone();
    }

    public DerInputStream getData() {
        return new DerInputStream(content);
    }

    public byte[] toByteArray() {
        return encode(tag, content);
    }

    public boolean isContextSpecific(int n) {
        return tag == (byte) (0xA0 | n);
    }

    public boolean isApplication(int n) {
        return tag == (byte) (0x60 | n);
    }

    public DerValue getExplicit() throws IOException {
        return getData().getDerValue();
    }

    private void expect(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + (tag & 0xFF) + ", expected " + expected);
        }
    }

    public int getInteger() throws IOException {
        expect(tag_Integer);
        if (content.length == 0 || content.length > 5) {
            throw new IOException("bad DER integer length " + content.length);
        }
        long value = content[0];
        for (int i = 1; i < content.length; i++) {
            value = (value << 8) | (content[i] & 0xFF);
        }
        return (int) value;
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return content.clone();
    }

    public String getGeneralString() throws IOException {
        expect(tag_GeneralString);
        return new String(content, StandardCharsets.UTF_8);
    }

    public Date getGeneralizedTime() throws IOException {
        expect(tag_GeneralizedTime);
        try {
            return timeFormat().parse(new String(content, StandardCharsets.US_ASCII));
        } catch (ParseException e) {
            throw new IOException("bad GeneralizedTime", e);
        }
    }

    public boolean[] getBitString() throws IOException {
        expect(tag_BitString);
        if (content.length == 0) {
            throw new IOException("empty BIT STRING");
        }
        boolean[] bits = new boolean[(content.length - 1) * 8 - content[0]];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (content[1 + i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return bits;
    }

    private static SimpleDateFormat timeFormat() {
        // Only yyyyMMddHHmmss followed by a literal Z parses here, and the time is always read and
        // written as UTC; the platform's DerValue also accepts fractional seconds and numeric zone
        // offsets.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public static byte[] encode(byte tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, length);
        return out.toByteArray();
    }

    public static byte[] sequence(byte[]... encodedParts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : encodedParts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return encode(tag_Sequence, out.toByteArray());
    }

    public static byte[] explicit(int n, byte[] encoded) {
        return encoded == null ? null : encode((byte) (0xA0 | n), encoded);
    }

    public static byte[] application(int n, byte[] encoded) {
        return encode((byte) (0x60 | n), encoded);
    }

    public static byte[] integer(long v) {
        int count = 1;
        while (count < 8 && (v >> (8 * count - 1)) != 0 && (v >> (8 * count - 1)) != -1) {
            count++;
        }
        byte[] content = new byte[count];
        for (int i = 0; i < count; i++) {
            content[i] = (byte) (v >> (8 * (count - 1 - i)));
        }
        return encode(tag_Integer, content);
    }

    public static byte[] octetString(byte[] v) {
        return encode(tag_OctetString, v);
    }

    public static byte[] generalString(String v) {
        return encode(tag_GeneralString, v.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] generalizedTime(Date v) {
        return encode(tag_GeneralizedTime, timeFormat().format(v).getBytes(StandardCharsets.US_ASCII));
    }

    public static byte[] bitString(boolean[] bits) {
        byte[] content = new byte[1 + Math.max(32, bits.length + 7) / 8];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                content[1 + i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return encode(tag_BitString, content);
    }
}
