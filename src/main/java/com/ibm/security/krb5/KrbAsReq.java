package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ETypeInfo;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.PAEtypeInfo2;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.Nonce;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Represents a KRB_AS_REQ message that a client sends to KDC to obtain the
 * initial ticket.
 * 
 * Expmple usage:
 * 
 * <pre>
 * KrbAsReq asReq = new KrbAsReq(principal, password, preAuthEnabled, preAuthData);
 * asReq.send();
 * KrbAsRep asRep = asReq.getReply(password);
 * </pre>
 * 
 */

public class KrbAsReq extends KrbKdcReq {
	// private variables
	private PrincipalName principal; // client who wants the ticket
	private ASReq asReq;
	private boolean preauth = false; // pre-authentication enabled?
	private boolean paInfoPresent = false; // pa-info is present in KDC error?

	private int paEType = 0;
	private byte[] salt = null;
	private byte[] s2kParams = null;

	private static KDCOptions defaultOptions = new KDCOptions();

	private static int[] defaultEtypes;

	private static final Charset charset = Charset
			.forName(fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))));

	private static String[] strings = {
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))),
			fromXorChars(toXorChars(fromXorCharsAlt(toXorCharsAlt("")))) };

	// initialization for static variables
	static {
		int i;

		i = 0;
		defaultEtypes = new int[3];
		defaultEtypes[i++] = 16;
		defaultEtypes[i++] = 3;
		defaultEtypes[i++] = 1;
	}

	/**
	 * Constructor creates a KrbAsReq
	 * 
	 * @param p
	 *            the principal name of the client
	 */
	public KrbAsReq(PrincipalName p) throws KrbException, IOException {
		this((EncryptionKey) null, defaultOptions, p, null, null, null, null,
				null, null, null, true, null);
	}

	/**
	 * Constructor takes a key, a client name and a list of PAData. The default
	 * KDCOptions are used.
	 * 
	 * @param key
	 *            the EncryptionKey to be used for pre-authentication
	 * @param clientName
	 *            the PrincipalName of the client
	 * @param withPA
	 *            whether or not pre-authentication is used
	 * @param paData
	 *            <code>PAData</code> if it is received from a preauthentication
	 *            required error. This includes all the information from the
	 *            previous attempt.
	 */
	public KrbAsReq(PrincipalName clientName, EncryptionKey key,
			boolean withPA, PAData[] paData) throws KrbException, IOException {
		this(key, defaultOptions, clientName, null, null, null, null, null,
				null, null, withPA, paData);
	}

	/**
	 * Constructor takes a password, a client name and a list of PAData. The
	 * default KDCOptions are used.
	 * 
	 * @param password
	 *            the password
	 * @param clientName
	 *            the PrincipalName of the client
	 * @param withPA
	 *            whether or not pre-authentication is used
	 * @param paData
	 *            <code>PAData</code> if it is received from a preauthentication
	 *            required error. This includes all the information from the
	 *            previous attempt.
	 */
	public KrbAsReq(PrincipalName clientName, StringBuffer password,
			boolean withPA, PAData[] paData) throws KrbException, IOException {
		this(password, defaultOptions, clientName, null, null, null, null,
				null, null, null, withPA, paData);
	}

	/**
	 * Constructor takes a list of ekeys
	 * 
	 * @param ekeys
	 *            the keys from which the pre-authentication key is chosen
	 * @param withPA
	 *            whether or not pre-authentication is used
	 * @param paEType
	 *            the etype that the KDC's pre-authentication info names
	 * @param salt
	 *            salt for the key
	 * @param s2kParams
	 *            parameters for the s2k algorithm
	 * @param options
	 *            <code>KDCOptions</code> flags for the asReq.
	 * @param cname
	 *            <code>PrincipalName</code> of client
	 * @param sname
	 *            <code>PrincipalName</code> of server, or null if the default
	 *            is to be used.
	 * @param from
	 *            time from which may postdate.
	 * @param till
	 *            the expiration time for the ticket requested
	 * @param rTill
	 *            time until which the ticket may be renewed. Used only if the
	 *            renewable option is selected in "options"
	 * @param eTypes
	 *            <code>int[]</code> of <code>ETypes</code> to use, or null if
	 *            the ones derived from the keys are to be used.
	 * @param addresses
	 *            <code>HostAddresses</code> of client.
	 * @param tickets
	 *            <code>Ticket[]</code> to send over.
	 * 
	 * @exception KrbException
	 *                if error occurs
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public KrbAsReq(EncryptionKey[] ekeys, boolean withPA, int paEType,
			byte[] salt, byte[] s2kParams, KDCOptions options,
			PrincipalName cname, PrincipalName sname, KerberosTime from,
			KerberosTime till, KerberosTime rTill, int[] eTypes,
			HostAddresses addresses, Ticket[] tickets) throws KrbException,
			IOException {
		if (withPA) {
			updatePA(paEType, salt, s2kParams, cname);

			Krb5Debug asDebug = new Krb5Debug(strings[1]
					+ Thread.currentThread().getName() + strings[0]);
			asDebug.out(Krb5Debug.AS, strings[2] + cname.getSalt());
		}
		initFromKeys(ekeys, options, cname, sname, from, till, rTill, eTypes,
				addresses, tickets);
	}

	/**
	 * Constructor takes a password from which the keys are derived
	 * 
	 * @param passwd
	 *            the password
	 * @param withPA
	 *            whether or not pre-authentication is used
	 * @param paEType
	 *            the etype that the KDC's pre-authentication info names
	 * @param salt
	 *            salt for the key
	 * @param s2kParams
	 *            parameters for the s2k algorithm
	 * @param options
	 *            <code>KDCOptions</code> flags for the asReq.
	 * @param cname
	 *            <code>PrincipalName</code> of client
	 * @param sname
	 *            <code>PrincipalName</code> of server
	 * @param from
	 *            time from which may postdate.
	 * @param till
	 *            the expiration time for the ticket requested
	 * @param rTill
	 *            time until which the ticket may be renewed.
	 * @param eTypes
	 *            <code>int[]</code> of <code>ETypes</code> to use.
	 * @param addresses
	 *            host addresses <code>HostAddresses</code> of client.
	 * @param tickets
	 *            <code>Ticket[]</code> to send over.
	 * 
	 * @exception KrbException
	 *                if error occurs
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public KrbAsReq(String passwd, boolean withPA, int paEType, byte[] salt,
			byte[] s2kParams, KDCOptions options, PrincipalName cname,
			PrincipalName sname, KerberosTime from, KerberosTime till,
			KerberosTime rTill, int[] eTypes, HostAddresses addresses,
			Ticket[] tickets) throws KrbException, IOException {

		EncryptionKey[] ekeys = null;
		if (withPA)
			updatePA(paEType, salt, s2kParams, cname);

		if (passwd != null)
			ekeys = EncryptionKey.acquireSecretKeys(passwd,
					cname.getSalt(), withPA, this.paEType, this.s2kParams);
		initFromKeys(ekeys, options, cname, sname, from, till, rTill, eTypes,
				addresses, tickets);
	}

	/**
	 * Constructor takes a key, a client name and a list of PAData.
	 * 
	 * @param key
	 *            the EncryptionKey to be used for pre-authentication
	 * @param options
	 *            the <code>KDCOptions</code>.
	 * @param clientName
	 *            the <code>PrincipalName</code> of the client
	 * @param serverName
	 *            the <code>PrincipalName</code> of the server, or null if the
	 *            default is to be used.
	 * @param from
	 *            the from time for the ticket requested
	 * @param till
	 *            the expiration time for the ticket requested
	 * @param rtime
	 *            the renew-till time to be specified in the ticket requested
	 * @param eTypes
	 *            an <code>int[]</code> of requested encryption types, or null
	 *            if the default ones are to be used.
	 * @param addresses
	 *            <code>HostAddresses</code> of client.
	 * @param tickets
	 *            <code>Ticket[]</code> to send over.
	 * @param withPA
	 *            whether or not pre-authentication is used
	 * @param paData
	 *            <code>PAData</code> if it is received from a preauthentication
	 *            required error. This includes all the information from the
	 *            previous attempt.
	 */
	public KrbAsReq(EncryptionKey key, KDCOptions options,
			PrincipalName clientName, PrincipalName serverName,
			KerberosTime from, KerberosTime till, KerberosTime rtime,
			int[] eTypes, HostAddresses addresses, Ticket[] tickets,
			boolean withPA, PAData[] paData) throws KrbException, IOException {
		initFromPassword(null, key, options, clientName, serverName, from,
				till, rtime, eTypes, addresses, tickets, withPA, paData);
	}

	KrbAsReq(KDCOptions options, PrincipalName clientName,
			PrincipalName serverName, KerberosTime from, KerberosTime till,
			KerberosTime rtime, int[] eTypes, HostAddresses addresses,
			Ticket[] tickets, boolean withPA, PAData[] paData)
			throws KrbException, IOException {
		initFromPassword(null, null, options, clientName, serverName, from,
				till, rtime, eTypes, addresses, tickets, withPA, paData);
	}

	/**
	 * Constructor takes a password, a client name and a list of PAData.
	 * 
	 * @param passwd
	 *            a StringBuffer to be used for pre-authentication
	 * @param options
	 *            the <code>KDCOptions</code>.
	 * @param clientName
	 *            the <code>PrincipalName</code> of the client
	 * @param serverName
	 *            the <code>PrincipalName</code> of the server, or null if the
	 *            default is to be used.
	 * @param from
	 *            the from time for the ticket requested
	 * @param till
	 *            the expiration time for the ticket requested
	 * @param rtime
	 *            the renew-till time to be specified in the ticket requested
	 * @param eTypes
	 *            an <code>int[]</code> of requested encryption types, or null
	 *            if the default ones are to be used.
	 * @param addresses
	 *            <code>HostAddresses</code> of client.
	 * @param tickets
	 *            <code>Ticket[]</code> to send over.
	 * @param withPA
	 *            whether or not pre-authentication is used
	 * @param paData
	 *            <code>PAData</code> if it is received from a preauthentication
	 *            required error. This includes all the information from the
	 *            previous attempt.
	 */
	public KrbAsReq(StringBuffer passwd, KDCOptions options,
			PrincipalName clientName, PrincipalName serverName,
			KerberosTime from, KerberosTime till, KerberosTime rtime,
			int[] eTypes, HostAddresses addresses, Ticket[] tickets,
			boolean withPA, PAData[] paData) throws KrbException, IOException {
		EncryptionKey key = null;
		if (passwd != null)
			key = new EncryptionKey(new String(passwd), clientName.getSalt());
		Krb5Debug asDebug = new Krb5Debug(strings[1]
				+ Thread.currentThread().getName() + strings[0]);
		asDebug.out(Krb5Debug.AS, strings[2] + clientName.getSalt());
		try {
			initFromPassword(passwd, key, options, clientName, serverName,
					from, till, rtime, eTypes, addresses, tickets, withPA,
					paData);
		} finally {
			if (key != null) {
				key.destroy();
			}
		}
	}

	/**
	 * Update the information to be sent to KDC as pre-authentication info
	 * 
	 * @param paEType
	 *            the etype that the KDC's pre-authentication info names
	 * @param salt
	 *            salt for the key
	 * @param s2kParams
	 *            parameters for s2k algorithm
	 * @param clientName
	 *            client name whose salt is set if the salt is not empty.
	 */
	public void updatePA(int paEType, byte[] salt, byte[] s2kParams,
			PrincipalName clientName) {
		paInfoPresent = true;
		this.paEType = paEType;
		this.salt = salt;
		this.s2kParams = s2kParams;
		if (salt != null && salt.length > 0)
			clientName.setSalt(new String(salt, charset));
		preauth = true;
	}

	/**
	 * Constructs pre-authentication data using the key (long term secret
	 * instead of password), and encodes the request.
	 * 
	 */
	private void initFromKeys(EncryptionKey[] ekeys, KDCOptions options,
			PrincipalName clientName, PrincipalName serverName,
			KerberosTime from, KerberosTime till, KerberosTime rtime,
			int[] eTypes, HostAddresses addresses, Ticket[] tickets)
			throws KrbException, IOException {
		Krb5Debug asDebug = new Krb5Debug(strings[1]
				+ Thread.currentThread().getName() + strings[0]);

		// forwarded, proxy, enc-tkt-in-skey, renew and validate are rejected
		if (options.get(2)
				|| options.get(4)
				|| options.get(28)
				|| options.get(30)
				|| options.get(31)) {
			throw new KrbException(101);
		}

		// from is kept only if postdated is set
		if (!options.get(6) && from != null) {
			from = null;
		}
		// rtime is kept only if renewable is set
		if (!options.get(8) && rtime != null) {
			rtime = null;
		}
		// Construct an AS_REQ
		principal = clientName;
		EncryptionKey ekey = null;
		int[] etypes = null;

		// add if there is pa-info in the error
		if (paInfoPresent && paEType != 0) {
			asDebug.out(Krb5Debug.AS, strings[3] + paEType);
			ekey = EncryptionKey.findKey(paEType, ekeys);
			etypes = new int[1];
			etypes[0] = paEType;
		} else {
			etypes = EType.getDefaults(strings[5], ekeys);
			ekey = EncryptionKey.findKey(etypes[0], ekeys);
		}

		PAData[] paData = null;

		if (preauth) {
			asDebug.out(Krb5Debug.AS, strings[4]);
			PAEncTSEnc pa_ts = new PAEncTSEnc();
			byte[] temp_asn1_encoding = null;
			temp_asn1_encoding = pa_ts.asn1Encode();

			if (ekey != null) {
				EncryptedData paEncData = null;
				paEncData = new EncryptedData(ekey, temp_asn1_encoding, 1);
				paData = new PAData[1];
				paData[0] = new PAData(2, paEncData.asn1Encode());
			}
		}
		asDebug.out(Krb5Debug.AS, strings[6]);
		if (eTypes == null)
			eTypes = etypes;
		Realm clientRealm = clientName.getRealm();
		asReq = buildAsReq(paData, options, clientName, clientRealm,
				serverName, from, till, rtime, eTypes, addresses, tickets);
		obuf = asReq.asn1Encode();
	}

	/**
	 * Constructs pre-authentication data using the key or the password by
	 * encrypting a timestamp, and encodes the request. If withPA is false, no
	 * pre-authentication is used.
	 * 
	 */
	private void initFromPassword(StringBuffer passwd, EncryptionKey rckey,
			KDCOptions options, PrincipalName clientName,
			PrincipalName serverName, KerberosTime from, KerberosTime till,
			KerberosTime rtime, int[] eTypes, HostAddresses addresses,
			Ticket[] tickets, boolean withPA, PAData[] paData)
			throws KrbException, IOException {
		EncryptionKey dkey;
		// forwarded, proxy, enc-tkt-in-skey, renew and validate are rejected
		if (options.get(2)
				|| options.get(4)
				|| options.get(28)
				|| options.get(30)
				|| options.get(31)) {
			throw new KrbException(101);
		}

		// from is kept only if postdated is set
		if (!options.get(6) && from != null) {
			from = null;
		}
		// rtime is kept only if renewable is set
		if (!options.get(8) && rtime != null) {
			rtime = null;
		}
		// Construct an AS_REQ
		principal = clientName;
		PAData[] pas = null;

		if (withPA) {
			if (paData == null) {
				PAEncTSEnc pa_ts = new PAEncTSEnc();
				byte[] temp_asn1_encoding = null;
				temp_asn1_encoding = pa_ts.asn1Encode();

				if (rckey != null) {
					EncryptedData temp = null;

					if (EncryptedData.isDesEncType(rckey.getEType())) {
						temp = new EncryptedData(rckey, temp_asn1_encoding, 1);
					} else if (EncryptedData
							.isAES128EncType(rckey.getEType())) {
						temp = new EncryptedData(rckey, temp_asn1_encoding, 1);
					} else if (EncryptedData
							.isAES256EncType(rckey.getEType())) {
						temp = new EncryptedData(rckey, temp_asn1_encoding, 1);
					} else {
						temp = new EncryptedData(rckey, temp_asn1_encoding, 1);
					}
					pas = new PAData[1];
					pas[0] = new PAData(2, temp.asn1Encode());

				}
			} else {
				pas = new PAData[paData.length];
				for (int i = 0; i < paData.length; i++) {
					switch (paData[i].getType()) {
					case 2:
						PAEncTSEnc pa_ts = new PAEncTSEnc();
						byte[] temp_asn1_encoding = null;
						temp_asn1_encoding = pa_ts.asn1Encode();

						if (rckey != null) {
							EncryptedData temp = null;

							if (EncryptedData.isDesEncType(rckey.getEType())) {
								temp = new EncryptedData(rckey,
										temp_asn1_encoding, 1);
							} else if (EncryptedData.isAES128EncType(rckey
									.getEType())) {
								temp = new EncryptedData(rckey,
										temp_asn1_encoding, 1);
							} else if (EncryptedData.isAES256EncType(rckey
									.getEType())) {
								temp = new EncryptedData(rckey,
										temp_asn1_encoding, 1);
							} else {
								temp = new EncryptedData(rckey,
										temp_asn1_encoding, 1);
							}
							pas[i] = new PAData(2, temp.asn1Encode());

						}
						break;
					case 3:
						if (passwd != null && rckey != null) {
							String pwd = new String(passwd);
							pa_ts = new PAEncTSEnc();
							temp_asn1_encoding = pa_ts.asn1Encode();
							dkey = null;
							charset.newEncoder()
									.onMalformedInput(CodingErrorAction.REPLACE)
									.onUnmappableCharacter(CodingErrorAction.REPLACE);

							try {
								// the value carries the salt itself
								byte[] saltBytes = paData[i].getValue();
								String saltString = new String(saltBytes, charset);
								dkey = new EncryptionKey(pwd, saltString,
										rckey.getEType());
							} catch (Exception ex) {
								ex.printStackTrace();
								throw new KrbException(24);
							}

							EncryptedData temp = null;

							if (EncryptedData.isDesEncType(dkey.getEType())) {
								temp = new EncryptedData(dkey,
										temp_asn1_encoding, 1);
							} else {
								if (EncryptedData.isAES128EncType(dkey.getEType())) {
									throw new KrbException(24);
								}
								if (EncryptedData.isAES256EncType(dkey.getEType())) {
									throw new KrbException(24);
								}
								temp = new EncryptedData(dkey,
										temp_asn1_encoding, 1);
							}
							pas[i] = new PAData(2, temp.asn1Encode());
						}
						break;
					case 19:
						if (passwd != null) {
							String pwd = new String(passwd);
							pa_ts = new PAEncTSEnc();
							temp_asn1_encoding = pa_ts.asn1Encode();
							dkey = null;

							try {
								DerValue derValue = new DerValue(paData[i]
										.getValue());
								PAEtypeInfo2 pa = new PAEtypeInfo2(derValue);

								dkey = new EncryptionKey(pwd, pa.getSalt(),
										pa.getEtype(), pa.s2kparams());
							} catch (Exception ex) {
								ex.printStackTrace();
								throw new KrbException(24);
							}

							if (dkey != null) {
								EncryptedData temp = null;

								if (EncryptedData.isAES128EncType(dkey
										.getEType())) {
									temp = new EncryptedData(dkey,
											temp_asn1_encoding, 1);
								} else if (EncryptedData.isAES256EncType(dkey
										.getEType())) {
									temp = new EncryptedData(dkey,
											temp_asn1_encoding, 1);
								} else {
									throw new KrbException(24);
								}
								pas[i] = new PAData(2, temp.asn1Encode());

							}
						}
						break;
					case 11:
						if (passwd != null) {
							String pwd = new String(passwd);
							pa_ts = new PAEncTSEnc();
							temp_asn1_encoding = pa_ts.asn1Encode();
							dkey = null;

							try {
								DerValue derValue = new DerValue(paData[i]
										.getValue()).getData().getDerValue();
								ETypeInfo pa = new ETypeInfo(derValue);

								String saltString = new String(pa.getSalt());
								dkey = new EncryptionKey(pwd, saltString,
										pa.getEType());
							} catch (Exception ex) {
								ex.printStackTrace();
								throw new KrbException(24);
							}

							if (dkey != null) {
								EncryptedData temp = null;

								if (EncryptedData.isDesEncType(dkey
										.getEType())) {
									temp = new EncryptedData(dkey,
											temp_asn1_encoding, 1);
								} else {
									if (EncryptedData.isAES128EncType(dkey.getEType())) {
										throw new KrbException(24);
									}
									if (EncryptedData.isAES256EncType(dkey.getEType())) {
										throw new KrbException(24);
									} else {
									temp = new EncryptedData(dkey,
											temp_asn1_encoding, 1);
									}
								}
								pas[i] = new PAData(2, temp.asn1Encode());
							}
						}
						break;
					default:
						throw new KrbException(24);
					}
				}

			}
		}
		if (Krb5Debug.on(Krb5Debug.AS)) {
			Krb5Debug asDebug = new Krb5Debug(strings[1]
					+ Thread.currentThread().getName() + strings[0]);
			asDebug.out(Krb5Debug.AS, strings[6]);
		}

		Realm clientRealm = clientName.getRealm();
		asReq = buildAsReq(pas, options, clientName, clientRealm, serverName,
				from, till, rtime, eTypes, addresses, tickets);
		obuf = asReq.asn1Encode();
	}

	/**
	 * Gets the reply to this KrbAsReq, trying a key derived from the password
	 * for each default etype. The caller is expected to catch a
	 * KrbErrException, which when returned from the KDC is delivered as an
	 * exception.
	 * 
	 * @param key
	 *            the password from which the decryption keys are derived.
	 * @exception KrbException
	 * @exception IOException
	 */
	public KrbAsRep getReply(StringBuffer key) throws KrbException, IOException {
		if (key == null) {
			I18NException.throwIllegalArgumentException(strings[11]);
		}

		EncryptionKey ekey = null;
		KrbException ke = null;
		int[] defEtypes = getDefaultEtypes();

		KrbAsRep rep = null;

		for (int i = 0; i < defEtypes.length; i++) {
			try {
				ekey = new EncryptionKey(new String(key), principal.getSalt(),
						defEtypes[i]);

				rep = getReply(ekey, new String(key));
			} catch (KrbException e) {
				ke = e;
				continue;
			} finally {
				if (ekey != null) {
					ekey.destroy();
				}
			}
			break;
		}

		if (rep != null) {
			return rep;
		} else {
			if (ke != null)
				throw ke;
			else
				return null;
		}
	}

	/**
	 * Sends the KrbAsReq message to a KDC of the client's realm.
	 * 
	 * @return the result of sending to the client's realm.
	 * @exception KrbException
	 *                if error occurs
	 * @exception IOException
	 *                if an I/O error occurs
	 */
	public String send() throws IOException, KrbException {
		String realm = null;
		if (principal != null) {
			realm = principal.getRealmString();
		}
		return send(realm);
	}

	/**
	 * Builds the reply from the message received from the KDC. The caller is
	 * expected to catch a KrbErrException, which when returned from the KDC is
	 * delivered as an exception.
	 * 
	 * @param ekey
	 *            the EncryptionKey used for decryption.
	 * @exception KrbException
	 * @exception IOException
	 */
	public KrbAsRep getReply(EncryptionKey ekey, String password)
			throws KrbException, IOException {
		return new KrbAsRep(ibuf, ekey, this, password);
	}

	/**
	 * Builds the KRB_AS_REQ ASN.1 sequence.
	 */
	ASReq buildAsReq(PAData[] pas, KDCOptions options,
			PrincipalName clientName, Realm clientRealm,
			PrincipalName serverName, KerberosTime from, KerberosTime till,
			KerberosTime rtime, int[] eTypes, HostAddresses addresses,
			Ticket[] tickets) throws Asn1Exception, KrbApErrException,
			RealmException, UnknownHostException, IOException {
		if (Krb5Debug.on(Krb5Debug.AS)) {
			Krb5Debug asDebug = new Krb5Debug(strings[1]
					+ Thread.currentThread().getName() + strings[0]);
			asDebug.out(Krb5Debug.AS, strings[9]);
		}
		PrincipalName realServer = null;
		if (serverName == null) {
			realServer = new PrincipalName(strings[8]
					+ clientRealm.toString(), 0);
		} else {
			realServer = serverName;
		}
		KerberosTime realTill = null;
		if (till == null) {
			realTill = new KerberosTime();
		} else {
			realTill = till;
		}
		int[] realETypes = null;
		if (eTypes == null) {
			realETypes = getDefaultEtypes();
		} else {
			realETypes = eTypes;
		}
		if (Krb5Debug.on(Krb5Debug.AS)) {
			if (realETypes != null) {
				StringBuffer interim = new StringBuffer(strings[10]);
				Krb5Debug dbg = new Krb5Debug(strings[1]
						+ Thread.currentThread().getName() + strings[0]);
				for (int i = 0; i < realETypes.length; i++) {
					interim.append("" + (i + 1) + strings[7]
							+ EncryptedData.encTypeToString(realETypes[i]));
				}
				dbg.out(Krb5Debug.AS, interim.toString());
			}
		}
		KDCReqBody reqBody = new KDCReqBody(options, clientName, clientRealm,
				realServer, from, realTill, rtime, Nonce.value(), realETypes,
				addresses, null, tickets);
		return new ASReq(pas, reqBody);
	}

	ASReq getAsReq() {
		return asReq;
	}

	private int[] getDefaultEtypes() {
		int[] etypes = null;
		try {
			String realm = strings[5];
			etypes = Config.getInstance().defaultEtype(realm);
		} catch (KrbException exception) {
			if (Krb5Debug.on(Krb5Debug.EXCEPTION)) {
				Krb5Debug asDebug = new Krb5Debug(strings[1]
						+ Thread.currentThread().getName() + strings[0]);
				asDebug.out(Krb5Debug.AS, strings[12] + exception.getMessage());
			}
		}
		if (etypes == null)
			etypes = defaultEtypes;
		return etypes;
	}

	// used to decode strings
	private static char[] toXorChars(String s) {
		char[] array = s.toCharArray();
		if (array.length < 2 && array.length != 0) {
			array[0] = (char) (array[0] ^ 107);
		}
		return array;
	}

	private static String fromXorChars(char[] c) {
		int l = 0;
		while (c.length > l) {
			int key;
			switch (l % 5) {
			case 0:
				key = 61;
				break;
			case 1:
				key = 111;
				break;
			case 2:
				key = 84;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 107;
				break;
			}
			c[l] = (char) (c[l] ^ key);
			l++;
		}
		return new String(c).intern();
	}

	private static char[] toXorCharsAlt(String s) {
		char[] array = s.toCharArray();
		if (array.length < 2 && array.length != 0) {
			array[0] = (char) (array[0] ^ 1);
		}
		return array;
	}

	private static String fromXorCharsAlt(char[] c) {
		int l = 0;
		while (c.length > l) {
			int key;
			switch (l % 5) {
			case 0:
				key = 91;
				break;
			case 1:
				key = 126;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 1;
				break;
			}
			c[l] = (char) (c[l] ^ key);
			l++;
		}
		return new String(c).intern();
	}

}
