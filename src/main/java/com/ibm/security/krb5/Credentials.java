/*
 * Holds a Kerberos ticket with its client, server, session key, flags, times and client addresses,
 * or just the long-term keys of one service. The full constructor sets every ticket field, the
 * KerberosTicket-style constructor first converts raw bytes, strings and Dates into those types,
 * and the keys-only constructor leaves them null and stores the keys. getServiceCreds reads an MIT
 * keytab into such a keys-only instance, and getServiceKey then picks a key by etype.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * A ticket with its session key and times, together with the keys of a service: from
 * an AS reply, from a Subject's ticket and keys, or from a keytab.
 */
public class Credentials {
    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final TicketFlags flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    private final HostAddresses cAddr;
    /**
     * Not final because the keys-only constructor fills it after this(...) and setServiceKeys
     * replaces it; it stays null for ticket-based instances until then.
     */
    private EncryptionKey[] serviceKeys;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
            TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    /** From the parts of a javax.security.auth.kerberos.KerberosTicket. */
    public Credentials(byte[] ticket, String client, String server, byte[] key, int keyType, boolean[] flags,
            Date authTime, Date startTime, Date endTime, Date renewTill, InetAddress[] cAddr) throws KrbException {
        // Client names get KRB_NT_PRINCIPAL, server names KRB_NT_SRV_INST; null Dates stay null
        // through time, and null addresses give a null cAddr.
        this(decodeTicket(ticket), new PrincipalName(client, KerberosPrincipal.KRB_NT_PRINCIPAL),
                new PrincipalName(server, KerberosPrincipal.KRB_NT_SRV_INST), new EncryptionKey(key, keyType, null),
                new TicketFlags(flags), time(authTime), time(startTime), time(endTime), time(renewTill),
                cAddr == null ? null : new HostAddresses(cAddr));
    }

    /** The keys of a service, without a ticket. */
    public Credentials(String principal, EncryptionKey[] keys) throws KrbException {
        this(null, null, new PrincipalName(principal, KerberosPrincipal.KRB_NT_SRV_INST), null, null, null, null,
                null, null, null);
        serviceKeys = keys;
    }

    private static Ticket decodeTicket(byte[] encoding) throws KrbException {
        try {
            return new Ticket(encoding);
        } catch (IOException e) {
            // A bad ticket encoding surfaces as Asn1Exception 906, so callers only handle
            // KrbException.
            throw new Asn1Exception(906);
        }
    }

    private static KerberosTime time(Date date) {
        return date == null ? null : new KerberosTime(date);
    }

    /**
     * Reads the keys of the service ("name/instance@REALM") from an MIT keytab (version
     * 0x0502), the newest key of each etype. A null file means the default keytab: the
     * KRB5_KTNAME environment variable (an optional "FILE:" prefix dropped), else
     * /etc/krb5.keytab.
     */
    public static Credentials getServiceCreds(String service, File keytab) throws KrbException, IOException {
        if (keytab == null) {
            String name = System.getenv("KRB5_KTNAME");
            // A KRB5_KTNAME of FILE:/tmp/k.tab gives /tmp/k.tab; only a leading FILE: is removed.
            keytab = new File(name == null ? "/etc/krb5.keytab" : name.replaceFirst("^FILE:", ""));
        }
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(keytab.toPath()));
        Map<Integer, EncryptionKey> keys = new LinkedHashMap<Integer, EncryptionKey>();
        try {
            if (in.getShort() != 0x0502) {
                throw new IOException("not a keytab of version 0x0502: " + keytab);
            }
            // Records follow the version, each led by a signed 32-bit big-endian size; fewer than
            // 4 bytes left ends the loop.
            while (in.remaining() >= 4) {
                int size = in.getInt();
                // end is fixed before parsing so the jump to it skips any fields not read; a size
                // of -40 skips a 40-byte hole.
                int end = in.position() + Math.abs(size);
                if (size > 0) {
                    // count excludes the realm: HTTP/host@R has count 2 and is rebuilt as
                    // HTTP/host for the comparison.
                    int count = in.getShort() & 0xFFFF;
                    String realm = string(in);
                    StringBuilder name = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        name.append(i == 0 ? "" : "/").append(string(in));
                    }
                    in.position(in.position() + 8);  // name_type, timestamp
                    int kvno = in.get() & 0xFF;
                    int etype = in.getShort() & 0xFFFF;
                    byte[] key = new byte[in.getShort() & 0xFFFF];
                    in.get(key);
                    // A non-zero 32-bit kvno after the key, when the record still has 4 bytes,
                    // overrides the 8-bit one; the indexed getInt does not move the position.
                    if (end - in.position() >= 4 && in.getInt(in.position()) != 0) {
                        kvno = in.getInt(in.position());
                    }
                    EncryptionKey old = keys.get(etype);
                    // Per etype the highest kvno of the wanted principal wins: kvnos 3, 5, 4 of
                    // etype 18 keep 5; LinkedHashMap keeps etypes in first-seen order.
                    if (service.equals(name + "@" + realm)
                            && (old == null || old.getKeyVersionNumber().intValue() < kvno)) {
                        keys.put(etype, new EncryptionKey(key, etype, kvno));
                    }
                }
                in.position(end);  // a negative size is a hole left by a deleted entry
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            // BufferUnderflowException comes from reading past the data, IllegalArgumentException
            // from positioning past the limit, such as an end beyond the file.
            throw new IOException("truncated keytab: " + keytab);
        }
        if (keys.isEmpty()) {
            // Code 60 with the text used literally; reached also when the keytab holds only other
            // principals.
            throw new KrbException(60, "no key for " + service + " in " + keytab, true);
        }
        return new Credentials(service, keys.values().toArray(new EncryptionKey[keys.size()]));
    }

    /** A counted_octet_string: a 16-bit length and the bytes. */
    private static String string(ByteBuffer in) {
        // The 16-bit length is read unsigned, so 0xFFFF means 65535 bytes.
        byte[] bytes = new byte[in.getShort() & 0xFFFF];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The service's key of the etype, or null. */
    public EncryptionKey getServiceKey(int etype) {
        // findKey returns null when serviceKeys is null, as for ticket-based instances.
        return EncryptionKey.findKey(etype, serviceKeys);
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public void setServiceKeys(EncryptionKey[] keys) {
        serviceKeys = keys;
    }
}
