/*
 * Stand-in for the platform's DER input stream (com.ibm.security.util), which is not
 * served by any package registry: it hands out the DER values that follow each other
 * in a run of content octets.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads consecutive DER values from a byte array.
 */
public class DerInputStream {
    private final ByteArrayInputStream in;

    public DerInputStream(byte[] data) {
        in = new ByteArrayInputStream(data);
    }

    public DerValue getDerValue() throws IOException {
        return new DerValue(in);
    }

    public int available() {
        return in.available();
    }

    public DerValue[] getSequence() throws IOException {
        List<DerValue> values = new ArrayList<DerValue>();
        while (available() > 0) {
            values.add(getDerValue());
        }
        return values.toArray(new DerValue[values.size()]);
    }
}
