package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A realm name that cannot be used.
 */
public class RealmException extends KrbException {
    private static final long serialVersionUID = 1L;

    public RealmException(int code) {
        super(code);
    }
}
