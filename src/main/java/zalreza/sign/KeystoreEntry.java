package zalreza.sign;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One alias of a keystore: its certificate, certificate chain and the keystore's provider, read
 * from the keystore, and the private key that the store sets.
 */
public class KeystoreEntry {

    private X509Certificate certificate;
    private Certificate[] certificateChain;
    private Provider provider;
    private PrivateKey privateKey;

    public KeystoreEntry(KeyStore keyStore, String alias) {
        // Read before the try, so the provider is set even when reading the certificate fails.
        this.provider = keyStore.getProvider();
        try {
            // Null when the alias has no certificate. A certificate that is not X.509 throws
            // ClassCastException, which is not caught here.
            this.certificate = (X509Certificate) keyStore.getCertificate(alias);
            this.certificateChain = keyStore.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
            // On failure the certificate and chain stay null, so isReady returns false.
            Logger.getLogger(KeystoreEntry.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public Provider getProvider() {
        return provider;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * The constructor never reads the key, so a caller must set it here before the entry can sign.
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * True when the entry holds both a private key and a certificate.
     */
    public boolean isReady() {
        return privateKey != null && certificate != null;
    }
}
