package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cipher, MAC or key derivation, reported as KRB_ERR_GENERIC (60).
 */
public class KrbCryptoException extends KrbException {
    private static final long serialVersionUID = 1L;

    public KrbCryptoException(String text, boolean literal) {
        super(60, text, literal);
    }

    public KrbCryptoException(String key, Object[] args) {
        super(60, I18NException.format(key, args), true);
    }
}
