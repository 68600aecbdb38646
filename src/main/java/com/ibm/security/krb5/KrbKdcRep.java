package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * A KDC reply, the base of the AS reply: checks that the reply answers the request.
 */
public class KrbKdcRep {

    /**
     * Checks the decrypted reply against the request (RFC 4120 3.1.5): the cname and
     * crealm, the sname and srealm, and the nonce must be the ones requested.
     *
     * @throws KrbApErrException KRB_AP_ERR_MODIFIED (41) where they differ
     */
    public void checkReply(ASReq req, ASRep rep) throws KrbApErrException {
        KDCReqBody body = req.getRequestBody();
        EncASRepPart part = rep.encKDCRepPart;
        if (!Arrays.equals(body.cname.getNameStrings(), rep.cname.getNameStrings())
                || !body.realm.equals(rep.crealm)
                || !Arrays.equals(body.sname.getNameStrings(), part.sname.getNameStrings())
                || !body.realm.equals(part.srealm) || body.nonce != part.nonce) {
            throw new KrbApErrException(41);
        }
    }
}
