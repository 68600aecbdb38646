package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AS-REQ (RFC 4120 5.4.1): [APPLICATION 10] KDC-REQ {pvno [1] 5, msg-type [2] 10,
 * padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] KDC-REQ-BODY}.
 */
public class ASReq {
    private final PAData[] pAData;
    private final KDCReqBody reqBody;

    /** @param pAData the pre-authentication data, or null; null entries are left out */
    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        this.pAData = pAData;
        this.reqBody = reqBody;
    }

    public KDCReqBody getRequestBody() {
        return reqBody;
    }

    public byte[] asn1Encode() throws IOException {
        byte[] padata = null;
        if (pAData != null) {
            byte[][] parts = new byte[pAData.length][];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = pAData[i] == null ? null : pAData[i].asn1Encode();
            }
            padata = DerValue.sequence(parts);
        }
        return DerValue.application(10, DerValue.sequence(DerValue.explicit(1, DerValue.integer(5)),
                DerValue.explicit(2, DerValue.integer(10)), DerValue.explicit(3, padata),
                DerValue.explicit(4, reqBody.asn1Encode())));
    }
}
