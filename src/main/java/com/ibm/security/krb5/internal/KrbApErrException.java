package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;

/**
 * An application-message error (KRB_AP_ERR_*), such as a failed integrity check.
 */
public class KrbApErrException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbApErrException(int code) {
        super(code);
    }

    public KrbApErrException(int code, String key, Object[] args) {
        super(code, I18NException.format(key, args), true);
    }
}
