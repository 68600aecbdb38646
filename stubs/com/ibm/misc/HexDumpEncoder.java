/*
 * Stand-in for the platform's hex dump encoder (com.ibm.misc), which is not served by
 * any package registry: an offset, sixteen bytes in hex and their printable characters
 * on each line.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump for debug traces.
 */
public class HexDumpEncoder {

    public String encodeBuffer(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16) {
            out.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    out.append(String.format("%02X ", bytes[i] & 0xFF));
                    char c = (char) (bytes[i] & 0xFF);
                    text.append(c >= ' ' && c < 0x7F ? c : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append(' ').append(text).append(System.lineSeparator());
        }
        return out.toString();
    }
}
