package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KRB-ERROR (RFC 4120 5.9.1): [APPLICATION 30] SEQUENCE {pvno [0], msg-type [1], ctime [2],
 * cusec [3], stime [4], susec [5], error-code [6], crealm [7], cname [8], realm [9],
 * sname [10], e-text [11] OPTIONAL, e-data [12]}. The error code and text are read.
 */
public class KRBError {
    public final int errorCode;
    /** The e-text, or null. */
    public final String eText;

    public KRBError(DerValue value) throws Asn1Exception, IOException {
        DerValue[] f = Asn1Fields.ofApplication(value, 30, 13);
        errorCode = f[6].getInteger();
        eText = f[11] == null ? null : f[11].getGeneralString();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
