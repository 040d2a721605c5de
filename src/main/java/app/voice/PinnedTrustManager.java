/*
 * Trust manager for the voice TLS connection. It accepts a server only when the SHA-256 of its
 * leaf certificate equals the session's configured pin, and it always refuses client certificates.
 */
package app.voice;

import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {
    public final VoiceSession session;

    public PinnedTrustManager(VoiceSession session) {
        this.session = session;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificate not accepted");
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            if (chain == null || chain.length == 0) throw new CertificateException("Missing certificate");
            // The first chain entry is hashed in its encoded form and compared with the 32-byte
            // pin through MessageDigest.isEqual.
            if (!MessageDigest.isEqual(
                    MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()),
                    this.session.config.certificatePin)) {
                throw new CertificateException("Voice certificate pin mismatch");
            }
        } catch (CertificateException x) {
            // Pin and missing-chain errors pass through unchanged; anything else, such as a failed
            // encoding or unavailable digest, is wrapped so callers only ever see
            // CertificateException.
            throw x;
        } catch (Exception x) {
            throw new CertificateException(x);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised, since acceptance depends only on the pin.
        return new X509Certificate[0];
    }
}
