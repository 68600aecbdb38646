package com.ibm.security.jgss.i18n;

/**
 * The message texts of the GSS-API and Kerberos code. The library ships no message
 * catalogue, so each key is its own text.
 */
public class PropertyResource {
    private static final PropertyResource general = new PropertyResource();

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public String getString(String key) {
        return key;
    }
}
