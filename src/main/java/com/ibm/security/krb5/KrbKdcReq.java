package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.util.DerValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/**
 * A KDC request, the base of the AS request: sends the encoded request (obuf) to a KDC
 * and keeps the reply (ibuf), RFC 4120 7.2.
 */
public class KrbKdcReq {
    /** Milliseconds to wait for a KDC to connect or answer. */
    private static final int TIMEOUT = 3000;

    protected byte[] obuf;
    protected byte[] ibuf;

    public KrbKdcReq() {
    }

    /**
     * Sends obuf to the KDCs of the realm (null: the default realm) that krb5.conf lists,
     * in turn, over UDP, then TCP, until one answers; TCP also when the UDP answer is
     * KRB_ERR_RESPONSE_TOO_BIG (52).
     *
     * @return the "host[:port]" of the KDC that answered
     * @throws IOException the failure of the last try, when no KDC answered
     * @throws KrbException when the realm has no KDC
     */
    public String send(String realm) throws IOException, KrbException {
        Config config = Config.getInstance();
        List<String> kdcs = config.getKdcs(realm == null ? config.getDefaultRealm() : realm);
        if (kdcs.isEmpty()) {
            throw new KrbException(60);
        }
        IOException failure = null;
        for (String kdc : kdcs) {
            int colon = kdc.lastIndexOf(':');
            boolean hasPort = colon > 0 && kdc.indexOf(':') == colon;
            String host = hasPort ? kdc.substring(0, colon) : kdc;
            int port = hasPort ? Integer.parseInt(kdc.substring(colon + 1)) : 88;
            try {
                ibuf = sendUdp(host, port);
                if (!tooBig(ibuf)) {
                    return kdc;
                }
            } catch (IOException e) {
                failure = e;
            }
            try {
                ibuf = sendTcp(host, port);
                return kdc;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private byte[] sendUdp(String host, int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            socket.connect(InetAddress.getByName(host), port);
            socket.send(new DatagramPacket(obuf, obuf.length));
            DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        }
    }

    /** TCP: each message is preceded by its length, four bytes big-endian. */
    private byte[] sendTcp(String host, int port) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(obuf.length);
            out.write(obuf);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("reply length " + length);
            }
            byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
        }
    }

    private static boolean tooBig(byte[] reply) {
        try {
            return new KRBError(new DerValue(reply)).getErrorCode() == 52;
        } catch (IOException | KrbException e) {
            return false;
        }
    }
}
