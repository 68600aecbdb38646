/*
 * Turns a message key into text through the general PropertyResource and throws GSSException,
 * IllegalArgumentException or UnsupportedOperationException with that text; every throw method
 * goes through format.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose text is the message for a key, formatted with its arguments.
 */
public final class I18NException {

    private I18NException() {
    }

    public static String format(String key, Object[] args) {
        String text = PropertyResource.getGeneralInstance().getString(key);
        // Null args return the text untouched, so braces and apostrophes in it are not read as
        // MessageFormat syntax; with args, "{0} failed" and {"init"} give "init failed".
        return args == null ? text : MessageFormat.format(text, args);
    }

    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException {
        throw new GSSException(major, minor, format(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(format(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(format(key, null));
    }
}
