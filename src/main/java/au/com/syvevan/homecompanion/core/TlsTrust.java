/*
 * Reads the certificate a controller presents and compares it with an enrolled pin. inspect only
 * completes a TLS handshake, trusting whatever the controller shows, and sends nothing else; the
 * caller decides trust by showing or comparing the SHA-256 fingerprint. An expired or not yet
 * valid certificate throws CertificateException.
 */
package au.com.syvevan.homecompanion.core;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Certificate reading and pin comparison. */
public final class TlsTrust {
    private TlsTrust() {}

    /** Accepts any chain during the handshake only; nothing is sent after it. */
    private static final X509TrustManager READ_ONLY = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException { throw new CertificateException("No client certificates"); }
        @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    public static X509Certificate inspect(Endpoint endpoint) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{READ_ONLY}, null);
        Socket plain = new Socket();
        try {
            plain.connect(new InetSocketAddress(endpoint.host, endpoint.port), 5000); plain.setSoTimeout(8000);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, endpoint.host, endpoint.port, true)) {
                socket.startHandshake();
                X509Certificate leaf = (X509Certificate) socket.getSession().getPeerCertificates()[0];
                leaf.checkValidity();
                return leaf;
            }
        } finally { plain.close(); }
    }

    /** SHA-256 of the DER encoding as uppercase hex pairs joined by colons. */
    public static String fingerprint(X509Certificate certificate) throws CertificateException {
        byte[] digest;
        try { digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        StringBuilder text = new StringBuilder();
        for (byte b : digest) text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
        return text.toString();
    }

    /** An empty pin matches nothing; MessageDigest.isEqual does not stop at the first difference. */
    public static boolean matches(X509Certificate live, String expected) throws CertificateException {
        if (live == null || expected == null || expected.isEmpty()) return false;
        return MessageDigest.isEqual(fingerprint(live).getBytes(StandardCharsets.US_ASCII),
                expected.getBytes(StandardCharsets.US_ASCII));
    }
}
