/*
 * Turns the raw bytes of a KDC reply into Credentials for an AS request. The constructor first
 * tries to parse an AS-REP; if that fails, it parses a KRB-ERROR and throws a KrbException built
 * from it. Otherwise it decrypts the encrypted part with the supplied key, parses it and validates
 * it against the original request through the inherited checkReply. It then stores the Credentials
 * and the reply, which getCreds and setCredentials return afterwards.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.EncASRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.Charset;

public class KrbAsRep extends KrbKdcRep
{
    private ASRep asRep;
    private Credentials creds;
    private boolean initialized;
    private static final Charset charset;
    private static String[] messages;

    /**
     * A null key is refused with code 400 before the reply is parsed.
     */
    KrbAsRep(final byte[] reply, final EncryptionKey pakeyAs, final KrbAsReq asReq, final String password) throws KrbException, Asn1Exception, IOException {
        this.initialized = false;
        if (pakeyAs == null) {
            throw new KrbException(400);
        }
        final DerValue encoding = new DerValue(reply);
        final ASReq request = asReq.getAsReq();
        ASRep rep = null;
        try {
            rep = new ASRep(encoding);
        }
        catch (Asn1Exception e) {
            // Not an AS-REP: the KDC answered with a KRB-ERROR
            final KRBError res = new KRBError(encoding);
            String encTextString = "";
            // For codes 24 and 25 the exception keeps the whole KRBError so callers can read its
            // fields. Other codes carry only the code and any error text.
            if (res.getErrorCode() == 24 || res.getErrorCode() == 25) {
                throw new KrbException(res.errorCode, res);
            }
            if (res.eText != null && res.eText.length() > 0) {
                // A trailing NUL is dropped; for example, text of length 6 ending in '\0' keeps
                // its first 5 chars. Empty text leads to the code-only exception.
                if (res.eText.charAt(res.eText.length() - 1) != '\0') {
                    encTextString = res.eText;
                }
                else {
                    encTextString = res.eText.substring(0, res.eText.length() - 1);
                }
            }
            if (encTextString.equals("")) {
                throw new KrbException(res.errorCode);
            }
            throw new KrbException(res.errorCode, encTextString, true);
        }

        // The key's encryption type decides the key usage number passed to decrypt.
        final int etype = pakeyAs.getEType();

        // The instance prefix puts the current thread name between two fixed fragments.
        final Krb5Debug debug = new Krb5Debug(KrbAsRep.messages[3] + Thread.currentThread().getName() + KrbAsRep.messages[0]);
        byte[] plainText = null;
        // DES and both AES types decrypt with usage 3 and then pass the plaintext through
        // reset(..., true). Every other type uses usage 8 and skips reset.
        if (EncryptedData.isDesEncType(etype)) {
            plainText = rep.encPart.decrypt(pakeyAs, 3);
            plainText = rep.encPart.reset(plainText, true);
        }
        else if (EncryptedData.isAES128EncType(etype)) {
            plainText = rep.encPart.decrypt(pakeyAs, 3);
            plainText = rep.encPart.reset(plainText, true);
        }
        else if (EncryptedData.isAES256EncType(etype)) {
            plainText = rep.encPart.decrypt(pakeyAs, 3);
            plainText = rep.encPart.reset(plainText, true);
        }
        else {
            plainText = rep.encPart.decrypt(pakeyAs, 8);
        }
        final DerValue dval = new DerValue(plainText);
        final EncASRepPart encRepPart = new EncASRepPart(dval);
        // The ticket's server principal takes the ticket realm before checkReply compares the
        // reply with the request.
        rep.ticket.getServer().setRealm(rep.ticket.getRealm());
        rep.encKDCRepPart = encRepPart;
        // Validation comes before the Credentials are built, so a reply that fails it throws and
        // produces no credentials.
        this.checkReply(request, rep);
        // The client principal is taken from the request body, not from the decrypted reply.
        this.creds = new Credentials(rep.ticket, request.getRequestBody().getClient(), rep.ticket.getServer(), encRepPart.key, encRepPart.flags, encRepPart.authtime, encRepPart.starttime, encRepPart.endtime, encRepPart.renewTill, encRepPart.caddr);
        // These lines are written only when AS or ALL is enabled.
        if (Krb5Debug.on(Krb5Debug.AS)) {
            debug.out(Krb5Debug.AS, KrbAsRep.messages[1] + request.getRequestBody().getClient().getNameString());
            debug.out(Krb5Debug.AS, KrbAsRep.messages[5] + EncryptedData.encTypeToString(encRepPart.key.getEType()));
        }
        this.asRep = rep;
    }

    public Credentials getCreds() {
        return this.creds;
    }

    /**
     * Wraps the stored reply in a new cache entry on each call.
     */
    public com.ibm.security.krb5.internal.ccache.CacheCredentials setCredentials() {
        return new com.ibm.security.krb5.internal.ccache.CacheCredentials(this.asRep);
    }

    // First decoding stage: only single-character strings have their first char flipped
    private static char[] toXorChars(final String inString) {
        final char[] inChars = inString.toCharArray();
        if (inChars.length != 1) {
            return inChars;
        }
        inChars[0] = (char)(inChars[0] ^ 0x3C);
        return inChars;
    }

    // Second decoding stage: rolling five-byte XOR key over every char
    private static String fromXorChars(final char[] inChars) {
        for (int i = 0; i < inChars.length; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0: {
                    key = 53;
                    break;
                }
                case 1: {
                    key = 96;
                    break;
                }
                case 2: {
                    key = 51;
                    break;
                }
                case 3: {
                    key = 18;
                    break;
                }
                default: {
                    key = 60;
                    break;
                }
            }
            inChars[i] ^= (char)key;
        }
        return new String(inChars).intern();
    }

    private static char[] toMaskedChars(final String inString) {
        final char[] inChars = inString.toCharArray();
        if (inChars.length != 1) {
            return inChars;
        }
        inChars[0] = (char)(inChars[0] ^ 0xE);
        return inChars;
    }

    private static String fromMaskedChars(final char[] inChars) {
        for (int i = 0; i < inChars.length; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0: {
                    key = 52;
                    break;
                }
                case 1: {
                    key = 109;
                    break;
                }
                case 2: {
                    key = 30;
                    break;
                }
                case 3: {
                    key = 44;
                    break;
                }
                default: {
                    key = 14;
                    break;
                }
            }
            inChars[i] ^= (char)key;
        }
        return new String(inChars).intern();
    }

    static {
        // The constructor reads messages indexes 0, 1, 3 and 5.
        KrbAsRep.messages = new String[] { fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))) };
        // Charset.forName throws for an unsupported name, which here would make class
        // initialization fail.
        charset = Charset.forName(fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))));
    }
}
