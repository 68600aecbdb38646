package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KRBError;

/**
 * A Kerberos failure, carrying its RFC 4120 error code and, where the KDC sent one,
 * its KRB-ERROR.
 */
public class KrbException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int returnCode;
    private KRBError error;

    public KrbException(int code) {
        super("Kerberos error " + code);
        returnCode = code;
    }

    public KrbException(int code, KRBError error) {
        this(code);
        this.error = error;
    }

    /**
     * @param text the message, taken as it is (not a message key)
     */
    public KrbException(int code, String text, boolean literal) {
        super(text);
        returnCode = code;
    }

    public int returnCode() {
        return returnCode;
    }

    public KRBError getError() {
        return error;
    }
}
