/*
 * Stand-in for the platform's base64 decoder (com.ibm.misc), which is not served by any
 * package registry. It hands the work on to java.util.Base64.
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

/**
 * Decodes base64 text, line breaks allowed.
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
