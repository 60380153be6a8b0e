/*
 * Wraps PKCS7Signer for callers holding a KeystoreEntry: the constructor copies the key,
 * certificate, chain and provider out of the entry, and generator signs the stored text and
 * returns it as Base64.
 */
package zalreza.sign;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;

public class PKCS7Generator {

    private PrivateKey privateKey;
    private String alias;
    private String tbs;
    private X509Certificate certificate;
    private Certificate certificateChain[] ;
    private Provider provider;

    public PKCS7Generator(String alias, String tbs, KeystoreEntry kse) {
        this.alias = alias;
        this.privateKey = kse.getPrivateKey();
        this.tbs = tbs;
        this.certificate = kse.getCertificate();
        this.certificateChain = kse.getCertificateChain();
        this.provider = kse.getProvider();
    }

    public String generator() {
        
        PKCS7Signer pkcs7Signer = new PKCS7Signer();
        try {
            // Signs with the content encapsulated, then encodes without line chunking in the
            // URL-safe alphabet; any failure is logged and null is returned.
            return new String(Base64.encodeBase64(pkcs7Signer.generatePKCS7(alias, privateKey, tbs, certificate, certificateChain,provider, true),false, true));
        } catch (Exception ex) {
            Logger.getLogger(PKCS7Generator.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
