/*
 * Accepts a Kerberos AP-REQ, either raw or inside a GSS initial context token, and returns the
 * keys it carries to the caller through a map. It decrypts the ticket with a service key, then
 * decrypts and checks the authenticator. A caller first passes settings and the token through
 * init, which fills the instance fields. It then calls invoke, which may log in through JAAS for a
 * Subject, parses and decrypts the token, and ends in exportContext writing results into the
 * caller's map. Service keys come from the Subject through privileged actions in loadCredentials,
 * or else from a credential cache file or the default lookup in Credentials. Each invoke keeps its
 * working state in unsynchronized instance fields.
 */
package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Consumer of an Application Request (AP-REQ).
 * This can consume both GSS and raw tokens.
 */
public class KerberosTokenConsumer {


    /**
     * Text placed between a name and its domain or realm when principal strings are built, and put
     * before the static block's debug message. It is computed through the same decode chain as the
     * strings table.
     */
    private static final String hiddenLabel = decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt(""))));

    /**
     * Message texts and map keys, indexed by the number after each entry. Each literal passes
     * through toXorCharsAlt, decodeCharsAlt, toXorChars and decodeChars in that order. The static
     * block below reads entry 67, which works because this array is initialized earlier in textual
     * order.
     */
    private static String[] strings = new String[] {
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),           //0
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),          //1
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),     //2
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),     //3
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),           //4
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),         //5
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),      //6
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),        //7
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),          //8
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),            //9
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),   //10
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),        //11
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),           //12
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),              //13
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),              //14
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),              //15
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))), //16
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))), //17
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),  //18
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),            //19
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),               //20
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),                  //21
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),               //22
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),                  //23
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),    //24
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),   //25
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),      //26
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),      //27
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),   //28
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),           //29
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),        //30
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),    //31
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),          //32
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),     //33
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),               //34
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),               //35
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),               //36
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),               //37
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),     //38
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),      //39
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),           //40
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),                   //41
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),   //42
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),         //43
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),               //44
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),        //45
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),    //46
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),    //47
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),          //48
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),          //49
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),             //50
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),         //51
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),               //52
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),     //53
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),    //54
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),           //55
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))), //56
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),    //57
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),   //58
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),           //59
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),   //60
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),          //61
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),             //62
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),            //63
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),           //64
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),                   //65
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt("")))),         //66
            decodeChars(toXorChars(decodeCharsAlt(toXorCharsAlt(""))))                 //67
    };


  /**
   * Credential cache file path from init; consulted only when no credentials were loaded from the
   * Subject.
   */
  private String credentialCachePath;

  /**
   * Subject from the init map, or the one a JAAS login in invoke produces; exportContext hands it
   * back to the caller.
   */
  private Subject subject;

  /**
   * True when a Subject was supplied or the login succeeded; decides whether loadCredentials is
   * tried first.
   */
  private boolean useSubjectCreds;

  /**
   * Charset used to turn tokenText into base64 text; when null, the charset named by strings[60]
   * is used.
   */
  private String charsetName;

  /**
   * Public, but invoke overwrites this whenever a Subject is present or a login is attempted, so
   * an earlier call only survives when neither happens.
   */
  public void setUseSubjectCreds(boolean useSubjectCreds) {
      this.useSubjectCreds = useSubjectCreds;
  }

  private boolean getUseSubjectCreds() {
      return useSubjectCreds;
  }

  /**
   * The three accepted token forms. invoke prefers tokenText, then tokenBytes, then base64Token.
   */
  private byte[] tokenText;
  private byte[] tokenBytes;
  /**
   * Comes from the decrypted ticket part, or from the loaded credentials when the AP options
   * request use-session-key.
   */
  private EncryptionKey sessionKey;
  /**
   * Subkey from the authenticator; stays null when the authenticator has none.
   */
  private EncryptionKey subKey;
  /**
   * Bytes after the length field of a GSS checksum; null when the checksum is not the GSS type or
   * ends after its fixed 24 bytes.
   */
  private byte[] extraChecksumData;
  /**
   * Raw key bytes copied at the end of a successful invoke so that exportContext can export them.
   */
  private byte[] sessionKeyBytes;
  private byte[] subKeyBytes;
  /**
   * Key chosen from the credentials by the ticket's encryption type; it decrypts the ticket and
   * becomes the exported KerberosKey.
   */
  private EncryptionKey serviceKey;
  private String userName;
  private String password;
  private String domain;
  /**
   * JAAS configuration entry name; a login is attempted only when this is set and no Subject was
   * given.
   */
  private String loginConfigName;
  /**
   * Server name and realm taken from the ticket, joined with hiddenLabel to name the service
   * principal.
   */
  private String serverName;
  private String realm;

  /**
   * RFC 4121 token identifier for an AP-REQ; it must start the mechanism part of a GSS token and
   * is removed before parsing.
   */
  private static final byte[] mechPrefix = { (byte)1, (byte)0 };

  private static final int KEY_USAGE_TICKET = 2;
  /**
   * Values exported under the wrapped flag key: 1 for a token that arrived in a GSS header, 0 for
   * a raw AP-REQ.
   */
  private static final int GSS_WRAPPED = 1;
  private static final int NOT_GSS_WRAPPED = 0;

  /**
   * Key usage numbers passed to decrypt. The ticket uses 2 for each named encryption type and the
   * authenticator uses 11; 8 is tried for the ticket only when the default attempt throws a
   * KrbException.
   */
  private static final int KEY_USAGE_TICKET_DES = 2;
  private static final int KEY_USAGE_TICKET_AES128 = 2;
  private static final int KEY_USAGE_TICKET_AES256 = 2;
  private static final int KEY_USAGE_TICKET_DEFAULT = 2;
  private static final int KEY_USAGE_AUTH_DES = 11;
  private static final int KEY_USAGE_AUTH_AES128 = 11;
  private static final int KEY_USAGE_AUTH_AES256 = 11;
  private static final int KEY_USAGE_AUTH_DEFAULT = 11;
  private static final int KEY_USAGE_FALLBACK = 8;

  private String base64Token;

  /**
   * Set by the static block below; if building the Oid throws, the failure is only logged and this
   * stays null.
   */
  public static Oid MECH_TYPE_KRB5;

  /**
   * Reset at the start of each token parse and exported as GSS_WRAPPED or NOT_GSS_WRAPPED.
   */
  private boolean gssWrapped = false;

  private Authenticator authenticator = null;

  static {
      // The OID text comes from strings[67], which is already filled because the table is declared
      // above this block.
      try {
          MECH_TYPE_KRB5 = new Oid(strings[67]);
      } catch (Exception e) {
          new Debug().out(Debug.OPTS_CAT_CREDENTIAL, hiddenLabel + e);
      }

  }
  /**
   * Length of the channel binding field in a GSS checksum; any other stated length is rejected.
   */
  public static final int CB_SIZE = 16;

  /**
   * Checksum type of the GSS checksum; only this type has its bytes parsed for bindings and extra
   * data.
   */
  public static final int CKSUMTYPE_KRB = 0x8003;

  /**
   * 24 bytes: a 4-byte length, 16 binding bytes and 4 further bytes, the least a GSS checksum may
   * hold.
   */
  public static final int CKSUM_SIZE_MIN = CB_SIZE + 8;

  private Debug debug = new Debug();

  /**
   * Copies settings from the map under keys strings[6] to strings[16]. Entries of another type
   * fail with ClassCastException.
   */
  public void init(Map map)
	throws Exception {

	credentialCachePath = (String)map.get(strings[16]);

	subject = (Subject)map.get(strings[15]);

 	charsetName = (String)map.get(strings[14]);

	tokenText = (byte[])map.get(strings[13]);

	// Cleared first so a token from an earlier init is not reused. tokenBytes is read only when
	// tokenText is absent; base64Token is read whenever tokenBytes is null, even when tokenText is
	// set.
	tokenBytes = null;

	if (tokenText == null) {
		tokenBytes = (byte[])map.get(strings[12]);
	}

	base64Token = null;

	if (tokenBytes == null) {
		base64Token = (String)map.get(strings[11]);
	}

	// Fails before any parsing when no token form was supplied.
	if (tokenText == null && tokenBytes == null && base64Token == null) {
		throw new RuntimeException(strings[10]);
	}
	// These four fields are used only to build a JAAS login in invoke.
	userName = (String)map.get(strings[9]);

	password = (String)map.get(strings[8]);

	domain = (String)map.get(strings[7]);

	loginConfigName = (String)map.get(strings[6]);
  }

 /**
  * The key information is returned in the passed in map.
  */

  public void invoke(Map<String, Object> map)
    throws Exception {

    // The map is the only output channel, so a null map is rejected before any work is done.
    if (map == null) {
      throw new RuntimeException(strings[52]);
    }

    String userNameDomain = null;

    // The login name is built only when both user and domain are present, as user, hiddenLabel and
    // domain joined.
    if (userName != null && domain != null) {
      userNameDomain = userName + hiddenLabel + domain;
    }

    // A login needs no Subject, a config name, the built name and a password. A failed login is
    // logged and processing continues without Subject credentials, falling back to the cache or
    // the default lookup.
    if (subject == null && loginConfigName != null) {
      if (userNameDomain != null && password != null) {
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[63] + userNameDomain);
        try {
          // The callback handler supplies the joined name and the password characters to the login
          // modules.
          LoginContext loginContext = new LoginContext(loginConfigName,
              new UserPasswordCallbackHandler(this, userNameDomain, password.toCharArray()));
          loginContext.login();
          subject = loginContext.getSubject();
          setUseSubjectCreds(true);
        } catch (Exception e) {
          debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[42] + userNameDomain);
          setUseSubjectCreds(false);
        }
      }
    } else if (subject != null) {
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[48]);
      setUseSubjectCreds(true);
    }

    try {

      byte[] token = null;

      if (tokenText != null) {

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[55]);

        String text = null;

        // tokenText holds base64 characters as bytes; they become a String in the given or default
        // charset and are then decoded to the binary token.
        if (charsetName != null) {
	  text = new String(tokenText, charsetName);
        } else {
	  text = new String(tokenText, strings[60]);
        }

        token = new BASE64Decoder().decodeBuffer(text);

      } else if (tokenBytes != null) {

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[66]);

        token = tokenBytes;

      } else if (base64Token != null) {

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[45]);

        token = new BASE64Decoder().decodeBuffer(base64Token);
      }

      // Dumps the binary token for debugging; init guarantees one of the three sources was set.
      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[51] + new HexDumpEncoder().encodeBuffer(token));

      APReq apReq = null;

      // Cleared so that a raw token after an earlier GSS token is not exported as wrapped.
      gssWrapped = false;

      // 0x6E: raw AP-REQ, 0x60: GSS initial context token
      if (token[0] == 110) {

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[57]);

        // A raw token is the AP-REQ itself and is parsed whole.
        apReq = new APReq(token);

      } else if (token[0] == 96) {

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[62]);

        // Recorded before the header is checked, so it is exported only if parsing below succeeds.
        gssWrapped = true;

        // Token is GSS wrapped, so strip off mech-specific stuff
        ByteArrayInputStream bais = new ByteArrayInputStream(token);
        // TokenHeader consumes the GSS framing and mechanism OID from bais and leaves the stream
        // at the mechanism part, so readFully must read from this same stream afterwards.
        TokenHeader mechToken = new TokenHeader(bais);

        Oid tokenOid = mechToken.getMechanism();
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[41] + tokenOid.toString());
        /*
         * Validate the mechanism OID
         */
        if (!tokenOid.equals(MECH_TYPE_KRB5)) {
           // A token for any other mechanism fails with BAD_MECH, reporting the received and
           // expected OIDs.
           I18NException.throwGSSException(GSSException.BAD_MECH, 0,strings[47], new String[] { tokenOid.toString(), MECH_TYPE_KRB5.toString() });
        }

        /*
         * Get AP_REQ from the mechanism-specific portion of the GSS token
         */
        int apReqLen = mechToken.getMechTokenLen();
        // Reads exactly the mechanism part length announced by the header; a short stream raises
        // DEFECTIVE_TOKEN.
        byte[] apReqBytes = readFully(bais, apReqLen);

         /*
          * Verify the AP-REQ prefix
          */
        if (apReqBytes.length < mechPrefix.length) {
          // Fewer than two bytes cannot hold the prefix; this check also keeps the copies below
          // within bounds.
          throw new RuntimeException(strings[54]);
        }
        // Splits off the first two bytes. For a 300-byte part starting 01 00, prefix is {1,0} and
        // trimmedReq holds the remaining 298 bytes.
        byte[] prefix = new byte[2];
        System.arraycopy(apReqBytes, 0, prefix, 0, 2);
        byte[] trimmedReq = new byte[apReqBytes.length - 2];
        System.arraycopy(apReqBytes, 2, trimmedReq, 0, trimmedReq.length);

        if (!Arrays.equals(prefix, mechPrefix)) {
          throw new RuntimeException(strings[54]);
        }

        apReq = new APReq(trimmedReq);
      } else {
        // Only the two leading bytes above are accepted; any other first byte rejects the token.
        throw new RuntimeException(strings[59]);
      }

      Ticket ticket = apReq.getTicket();

      APOptions options = apReq.getOptions();

      EncryptedData encryptedTicketData = ticket.getEncryptedPart();

      // The ticket's realm and server name identify which service key must decrypt it.
      realm = ticket.getRealm().toString();

      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[65] + realm);

      serverName = ticket.getServer().getNameString();

      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[44] + serverName);

      String serviceName = serverName + hiddenLabel + realm;

      // Cleared so that credentials from an earlier invoke are never reused for a different
      // service.
      credentials = null;

      try {
        // Subject credentials are tried first. Any exception is printed and swallowed, leaving
        // credentials null so that the lookups below run.
        if (getUseSubjectCreds()) {
		credentials = loadCredentials(serviceName);
                if (credentials != null) {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[50] + serviceName);
                }
	}
      } catch (Exception e) {
	e.printStackTrace();
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[56]);
	credentials = null;
      }

      // Without Subject credentials, the cache file is used when a path is set; otherwise
      // Credentials.getServiceCreds runs with a null file.
      if (credentials == null && credentialCachePath != null) {

	debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[61]);

	credentials = Credentials.getServiceCreds(serviceName, new File(credentialCachePath));

      } else if (credentials == null) {

        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[40]);

	credentials = Credentials.getServiceCreds(serviceName, null);
      }

      // The service key must match the ticket's encryption type, since decryption uses it
      // directly.
      serviceKey = credentials.getServiceKey(encryptedTicketData.getEType());

      byte[] ticketBytes  = null;

      // The three named types pass the plaintext through reset(..., true). Other types use the raw
      // decrypt output, trying usage 2 and retrying with 8 only when 2 throws.
      if (encryptedTicketData.isDesEncType()) {
        ticketBytes = encryptedTicketData.reset(encryptedTicketData.decrypt(serviceKey, KEY_USAGE_TICKET_DES), true);
      } else if (encryptedTicketData.isAES128EncType()) {
        ticketBytes = encryptedTicketData.reset(encryptedTicketData.decrypt(serviceKey, KEY_USAGE_TICKET_AES128), true);
      } else if (encryptedTicketData.isAES256EncType()) {
        ticketBytes = encryptedTicketData.reset(encryptedTicketData.decrypt(serviceKey, KEY_USAGE_TICKET_AES256), true);
      } else {
        try {
            //Default key usage comes first
            ticketBytes = encryptedTicketData.decrypt(serviceKey, KEY_USAGE_TICKET_DEFAULT /*2*/ );
        } catch (KrbException ke) {
            //Let's try falling back to our secondary one
            ticketBytes = encryptedTicketData.decrypt(serviceKey, KEY_USAGE_FALLBACK /*8*/ );

        }
      }

      // The decrypted ticket part supplies the session key and the client, time and flag data
      // checked later.
      EncTicketPart encPart = new EncTicketPart(ticketBytes);
      sessionKey = encPart.getEncryptionKey();

      // use-session-key option
      if (options.get(1)) {
        // The authenticator is then decrypted with the session key of the credentials' own ticket
        // instead of the one inside this ticket.
        sessionKey = credentials.getSessionKey();
      }

      debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[46]);

      // The authenticator branch is chosen by the session key's encryption type, not by the type
      // stated in the encrypted data.
      EncryptedData encryptedAuthenticatorData = apReq.getEncryptedAuthenticator();

      subKey = null;

      byte[] authenticatorBytes  = null;

      if (EncryptedData.isDesEncType(sessionKey.getEType())) {
        authenticatorBytes  = encryptedAuthenticatorData.reset(encryptedAuthenticatorData.decrypt(sessionKey, KEY_USAGE_AUTH_DES /*11*/ ), true);
      } else if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
        authenticatorBytes  = encryptedAuthenticatorData.reset(encryptedAuthenticatorData.decrypt(sessionKey, KEY_USAGE_AUTH_AES128 /*11*/ ), true);
      } else if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
        authenticatorBytes  = encryptedAuthenticatorData.reset(encryptedAuthenticatorData.decrypt(sessionKey, KEY_USAGE_AUTH_AES256 /*11*/ ), true);
      } else {
        authenticatorBytes  = encryptedAuthenticatorData.decrypt(sessionKey, KEY_USAGE_AUTH_DEFAULT /*11*/);
      }

      // The authenticator may carry a subkey, which is exported if present.
      authenticator = new Authenticator(authenticatorBytes);
      subKey = authenticator.getSubKey();

      // Throws GSSException on a client mismatch, clock skew, a bad ticket time window or the
      // invalid flag; the catch below wraps it and exportContext never runs.
      verifyAuthenticator(authenticator, encPart);

      // Cleared so that data from an earlier checksum is not exported.
      extraChecksumData = null;

      // only the GSS checksum (RFC 4121 4.1.1) carries channel bindings and delegation data
      if (authenticator.getChecksum() != null && authenticator.getChecksum().getType() == CKSUMTYPE_KRB) {

        // Layout: [0..3] binding length, [4..19] bindings, [20..23] four bytes, optionally
        // [24..25] skipped, [26..27] data length, [28..] data. For a 40-byte checksum the data
        // length must read 12, copied from offset 28.
        int offSet = 0;
        int bytesCopied = 0;

        int cbSize = 0;

        byte[] cbBytes = null;
        byte[] dlenBytes = null;

	byte[] cBytes = authenticator.getChecksum().getBytes();

        // Rejected before any indexing, so the fixed reads below stay in bounds.
        if (cBytes.length < CKSUM_SIZE_MIN) {
                throw new RuntimeException(strings[64]);
        }

        //
	// [0..3] cb size == 16, little endian integer
	//
        cbSize = readIntLE(cBytes);

	// For bytes 10 00 00 00, readIntLE gives 16 and the check passes; any other value is rejected
	// with the value and the expected 16 in the message.
	if (cbSize != CB_SIZE) {

		throw new RuntimeException(strings[53] + 
				                      cbSize + strings[58] + CB_SIZE);
	}

        offSet = offSet + 4;

        //
	// [4..19] channel binding bytes
	//
 	cbBytes = new byte[cbSize];

        bytesCopied = cbSize;

        System.arraycopy(cBytes, offSet, cbBytes, 0, bytesCopied);

        offSet = offSet + bytesCopied;

        //
	// [20..23] four bytes, not evaluated
	//
 	byte[] ctBytes = new byte[4];

        bytesCopied = ctBytes.length;

        System.arraycopy(cBytes, offSet, ctBytes, 0, bytesCopied);

        offSet = offSet + bytesCopied;

        // Exactly 24 bytes ends the checksum; 25 to 27 bytes cannot hold the length field and are
        // rejected.
        if (cBytes.length == CKSUM_SIZE_MIN) {
          // no further data follows
        } else if (cBytes.length < CKSUM_SIZE_MIN + 4) {
                throw new RuntimeException(strings[64]);
	} else {
          //
	  // skip [24..25], then read [26..27] as the length of the remaining data, little endian
	  //
          dlenBytes = new byte[2];

          // Moves the offset from 24 to 26, skipping two bytes that are never read.
          offSet = offSet + 2;

          bytesCopied = dlenBytes.length;

          System.arraycopy(cBytes, offSet, dlenBytes, 0, bytesCopied);

          offSet = offSet + bytesCopied;

          // Two bytes read little endian: {0x0C, 0x00} gives 12.
          int dLen = readIntLEBounded(dlenBytes, dlenBytes.length);

          // The length must account for every remaining byte; a 40-byte checksum needs 40 - 24 - 4
          // = 12.
          if (dLen != cBytes.length - CKSUM_SIZE_MIN - 4) {
                  throw new RuntimeException(strings[43]);
          }

          extraChecksumData = new byte[dLen];

   	  System.arraycopy(cBytes, offSet, extraChecksumData, 0, extraChecksumData.length);
        }

      }

      // now copy session key bytes and subkey bytes
      sessionKeyBytes = sessionKey.getBytes();

      // Cleared so that a missing subkey exports nothing rather than an earlier subkey.
      subKeyBytes = null;

      if (subKey != null) {
        subKeyBytes = subKey.getBytes();
	debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[49]);
      }

    } catch (Exception e) {
      // Every failure in parsing, decryption or checking is printed and rethrown as a
      // RuntimeException wrapping the cause.
      e.printStackTrace();
      throw new RuntimeException(e);
    }

    // Reached only when the whole token was accepted.
    exportContext(map);
  }

  //return crucial content of the context to the map
  private void exportContext(Map<String, Object> map) {

    // Most values are written together with a second key holding their class name, so readers can
    // check the type; extraChecksumData gets no such entry.
    if (isGssWrapped()) {
      Integer val = new Integer(GSS_WRAPPED);
      map.put(strings[18], val);
      map.put(strings[31], val.getClass().getName());
    } else {
      Integer val = new Integer(NOT_GSS_WRAPPED);
      map.put(strings[18], val);
      map.put(strings[31], val.getClass().getName());
    }

    // Only non-null results are written; keys left unset keep whatever value the caller's map
    // already held.
    if (sessionKeyBytes != null) {
      map.put(strings[30], sessionKeyBytes);
      map.put(strings[29],
          sessionKeyBytes.getClass().getName());
    }
    if (subKeyBytes != null) {
      map.put(strings[28], subKeyBytes);
      map.put(strings[27],
          subKeyBytes.getClass().getName());
    }
    if (extraChecksumData != null) {
      map.put(strings[26], extraChecksumData);
    }

    // Build the Key object for the service key
    KerberosKey key = buildKerberosKey();

    if (key != null) {
      map.put(strings[25], key);
      map.put(strings[24], key
          .getClass().getName());
    }

    if (sessionKey != null) {
      Integer val = new Integer(getSessionKeyEType());
      map.put(strings[23], val);
      map.put(strings[22],
          val.getClass().getName());
    }

    if (subKey != null) {
      Integer val = new Integer(getSubKeyEType());
      map.put(strings[21], val);
      map.put(strings[20], val
          .getClass().getName());
    }

    // Exports the supplied Subject or the one created by the JAAS login.
    if (subject != null) {
      map.put(strings[19], subject);
      map.put(strings[17], subject
          .getClass().getName());
    }
  }

  private boolean isGssWrapped() {
    return gssWrapped;
  }

  /*
   * Read a 4 byte integer in little endian format
   */
  static int readIntLE(byte[] bytes) {
    // Reads bytes[0] to bytes[3], with bytes[3] most significant; {0x10, 0, 0, 0} gives 16. The
    // array needs at least four bytes.
    int size = 4;
    int b = 0;
    while (--size >= 0)
        b = (b << 8 | bytes[size] & 0xFF);
    return b;
  }

  /*
   * Read an integer up to 4 bytes in little endian format
   */
  static int readIntLEBounded(byte[] bytes, int size) {
    // Reads the first size bytes as a little-endian value. Size is capped at 4, and a negative or
    // zero size gives 0. With four bytes and the top bit set the result is negative, for example
    // {0, 0, 0, 0x80} gives Integer.MIN_VALUE.
    int b = 0;
    if (size > 4) {
        size = 4;
    } else if (size < 0) {
        return 0;
    }
    while (--size >= 0)
        b = (b << 8 | bytes[size] & 0xFF);
    return b;
  }

  // build the KerberosKey object from the service key and the server principal
  private KerberosKey buildKerberosKey() {
    // The principal is server name, hiddenLabel and realm; a service key without a version number
    // gets version 0. Any exception is printed and yields null.
    KerberosKey krbKey = null;

    try {
      if (serviceKey != null) {
        Integer version = serviceKey.getKeyVersionNumber();
        krbKey = new KerberosKey(new KerberosPrincipal(serverName + hiddenLabel + realm),
            serviceKey.getBytes(), serviceKey.getEType(), (version != null ? version.intValue() : 0));
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    return krbKey;
  }

  /**
   * 0 when no session key is set; exportContext only calls this after checking for a session key.
   */
  private int getSessionKeyEType() {
    if (sessionKey != null) {
      return sessionKey.getEType();
    } else {
      return 0;
    }
  }

  private int getSubKeyEType() {
    if (subKey != null) {
      return subKey.getEType();
    } else {
      return 0;
    }
  }

  /*
   * Verify authenticator contents
   */
  private void verifyAuthenticator(Authenticator authenticator, EncTicketPart ticketPart)
      throws GSSException {

    // Microseconds are added to the authenticator time before it is checked against the clock
    // skew.
    KerberosTime authtime = authenticator.getTime();
    PrincipalName aname = authenticator.getClient();

    // check client principal name in the ticket matches
    // the one in the authenticator
    PrincipalName tktClient = ticketPart.getClient();
    try {
      // add authtime microsecond info
      authtime.setMicroSeconds(authenticator.getMicroSeconds());
      // fill in missing client realms from the authenticator
      // and from the ticket
      if (aname.getRealm() == null) {
        // Look to the authenticator.
        aname.setRealm(authenticator.getRealm());
      }
      // Missing realms are filled from the authenticator and the ticket part so that the principal
      // comparison below covers the realm too.
      if (tktClient.getRealm() == null) {
        // Look to the EncryptedTicketPart.
        tktClient.setRealm(ticketPart.getClientRealm());
      }
    } catch (KrbException e) {
      // A KrbException keeps its return code in the GSSException; other exceptions report code 0.
      I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), strings[36], new String[] { e.toString()});
    } catch (Exception e) {
      I18NException
          .throwGSSException(GSSException.FAILURE, 0,strings[32], new String[] { e.toString()});
    }

    // Principal in authenticator does not match principal in ticket
    if (!aname.equals(tktClient)) {
      // The mismatch is reported with code 36; the message names both principals when the ticket
      // client is known.
      String tName = null;
      if (tktClient != null) {
        tName = tktClient.toString();
      }

      if (tName != null) {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 36 /* KRB_AP_ERR_BADMATCH */, strings[37], new String[] { aname.toString(), tName });
      } else {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 36 /* KRB_AP_ERR_BADMATCH */, strings[33], new String[] { aname.toString() });
      }
    }

    // The authenticator time must lie within the allowed clock skew.
    if (!authtime.inClockSkew()) {
    	I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 37 /* KRB_AP_ERR_SKEW */, strings[38], new Date[] { authtime.toDate()});
    }

    // fall back to the authtime when the ticket has no starttime
    KerberosTime startTime = ticketPart.getStartTime();
    // A ticket without a start time is treated as starting at its authentication time.
    if (startTime == null) {
      startTime = ticketPart.getAuthTime();
    }
    KerberosTime rightNow = new KerberosTime(true);

    // Fails with code 33 when the start time is later than rightNow by more than the skew allowed
    // by greaterThanWRTClockSkew, and with code 32 when rightNow is past the end time by more than
    // that skew.
    if (startTime.greaterThanWRTClockSkew(rightNow)) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
    		  33 /* KRB_AP_ERR_TKT_NYV */, strings[34], new Date[] { startTime.toDate(),
          rightNow.toDate() });
    }
    if (rightNow.greaterThanWRTClockSkew(ticketPart.getEndTime())) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
    		  32 /* KRB_AP_ERR_TKT_EXPIRED */, strings[39], new Date[] {rightNow.toDate(), ticketPart.getEndTime().toDate() });
    }

    // With no flags present, the flag check is skipped.
    TicketFlags ticketBits = ticketPart.getTicketFlags();
    if (ticketBits != null) {
      // invalid flag
      if (ticketBits.get(7)) {
    	  // Bit 7 rejects the ticket with code 33 even when its times are acceptable.
    	  I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
    			  33 /* KRB_AP_ERR_TKT_NYV */, strings[35]);
      }
    }
  }

  /*
   * Read the given number of bytes from an input stream
   */
  private byte[] readFully(InputStream ipStr, int size)
      throws GSSException {
    // A single read must return exactly size bytes; for size 100 with 60 returned, DEFECTIVE_TOKEN
    // reports both numbers.
    byte[] msg = new byte[size];
    int readIn = 0;
    try {
      readIn = ipStr.read(msg, 0, size);
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,  strings[0],
          new String[] { e.toString()});
    }
    if (readIn != size) {
      I18NException
           .throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, 
            strings[1],
            new Integer[] { new Integer(size), new Integer(readIn) });
    }
    return msg;
  }

  /**
   * Credentials chosen in the current invoke; they supply the service key and, for
   * use-session-key, the session key.
   */
  private Credentials credentials = null;

    /**
     * Fetches service keys and a service ticket through two privileged actions, each built with
     * this instance and the principal name. A checked failure is rethrown as the GSSException it
     * is cast to.
     */
    private Credentials loadCredentials(String serverNamePrincipal) throws GSSException {
      Credentials cred = null;

      KerberosTicket kerbTkt = null;
      KerberosKey[] kerbKeys = null;

      try {
            kerbKeys = AccessController.doPrivileged(
                     new ServiceKeysAction(this,serverNamePrincipal));
      } catch (PrivilegedActionException e) {
            throw (GSSException)e.getException();
      }

      try {
           kerbTkt = AccessController.doPrivileged(
                       new ServiceTicketAction(this, serverNamePrincipal));
      } catch (PrivilegedActionException e) {
          throw (GSSException)e.getException();
      }


      // With a ticket, Credentials are built from its fields and any keys are attached. With keys
      // only, the first key's principal names the credentials. With neither, NO_CRED is thrown.
      if (kerbTkt != null) {

        EncryptionKey[] srvKeys = null;

        if (kerbKeys != null) {
          srvKeys = new EncryptionKey[kerbKeys.length];

          // Each KerberosKey becomes an EncryptionKey holding its encoded bytes, key type and
          // version number.
          for (int j = 0; j < kerbKeys.length; j++) {

            srvKeys[j] = new EncryptionKey(kerbKeys[j].getEncoded(),
                kerbKeys[j].getKeyType(), new Integer(kerbKeys[j].getVersionNumber()));

          }
        }

        try {
          cred = new Credentials(
            kerbTkt.getEncoded(),
            kerbTkt.getClient().getName(),
            kerbTkt.getServer().getName(),
            kerbTkt.getSessionKey().getEncoded(),
            kerbTkt.getSessionKeyType(),
            kerbTkt.getFlags(),
            kerbTkt.getAuthTime(),
            kerbTkt.getStartTime(),
            kerbTkt.getEndTime(),
            kerbTkt.getRenewTill(),
            kerbTkt.getClientAddresses());
        } catch (KrbException ke) {
          I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[2],
              new String[] { ke.toString() });
        } catch (Exception e) {
          I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[4],
                  new String[] { e.toString() });
        }

        // Keys are attached only after the ticket-based credentials were built; a failure here is
        // reported as FAILURE.
        if (cred != null && srvKeys != null) {
          try {
            cred.setServiceKeys(srvKeys);
          } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3],
                new String[] { e.toString() });
          }
        }
      } else if (kerbKeys != null) {

        EncryptionKey[] srvKeys = new EncryptionKey[kerbKeys.length];

        for (int j = 0; j < kerbKeys.length; j++) {

          srvKeys[j] = new EncryptionKey(kerbKeys[j].getEncoded(),
              kerbKeys[j].getKeyType(), new Integer(kerbKeys[j].getVersionNumber()));

        }

        try {
          cred = new Credentials(kerbKeys[0].getPrincipal().getName(), srvKeys);
        } catch (KrbException ke) {
          I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[2],
              new String[] { ke.toString() });
        }
      }

      // Reached with null when neither keys nor a ticket were found for the principal.
      if (cred == null) {
        I18NException.throwGSSException(GSSException.NO_CRED, 0, strings[5], new String[] { serverNamePrincipal });
      }

    return cred;
  }


    /**
     * Package-level access to the private subject, flag and debug fields for code outside this
     * class.
     */
    static Subject getSubjectOf(KerberosTokenConsumer acceptor) {
      return acceptor.subject;
    }

    static boolean getUseSubjectCredsOf(KerberosTokenConsumer acceptor) {

      return acceptor.useSubjectCreds;
    }

    /**
     * Replaces the instance's Subject and returns the value passed in.
     */
    static Subject setSubjectOf(KerberosTokenConsumer acceptor, Subject subject) {
      acceptor.subject = subject;
      return subject;
    }

    static Debug getDebugOf(KerberosTokenConsumer acceptor) {
      return acceptor.debug;
    }

    // masks the first character of a single-character string; longer or empty strings are returned as they are
    private static char[] toXorChars(String s)
    {
      // Only a one-character input is changed, by XOR of its character with 0x7e; any other length
      // returns inside the loop, so the body runs once.
      char[] charArray = s.toCharArray();
      int length;
      do
      {
        length = charArray.length;
        if (length != 1) {
          return charArray;
        }
      }
      while (length == 0);

      charArray[0] ^= 0x7e;
      return charArray;
    }

    private static String decodeChars(char[] ca) {
      // XORs each character with a key picked by its position modulo 5, so positions 0 and 5 share
      // a key, as do 1 and 6. Applying it twice restores the input. The result is interned, so
      // equal texts share one String.
      int i = 0;
      while (i < ca.length) {
        int k;
        switch (i % 5) { case 0:
          k = 1;
          break;
        case 1:
          k = 80;
          break;
        case 2:
          k = 57;
          break;
        case 3:
          k = 43;
          break;
        default:
          k = 126;
        }

        ca[i] = (char)(ca[i] ^ k);

        i++;
      }

      return new String(ca).intern();
    }

    // masks the first character of a single-character string; longer or empty strings are returned as they are
    private static char[] toXorCharsAlt(String s)
    {
      // Same as toXorChars but with mask 0x36.
      char[] charArray = s.toCharArray();
      int length;
      do
      {
        length = charArray.length;
        if (length != 1) {
          return charArray;
        }
      }
      while (length == 0);

      charArray[0] ^= 0x36;
      return charArray;
    }

    private static String decodeCharsAlt(char[] ca) {
      // Same scheme as decodeChars with its own five position keys; the output is interned too.
      int i = 0;
      while (i < ca.length) {
        int k;
        switch (i % 5) { case 0:
          k = 55;
          break;
        case 1:
          k = 15;
          break;
        case 2:
          k = 40;
          break;
        case 3:
          k = 97;
          break;
        default:
          k = 54;
        }

        ca[i] = (char)(ca[i] ^ k);

        i++;
      }

      return new String(ca).intern();
    }
}
