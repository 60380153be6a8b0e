/*
 * Registers a WINDOWS-MY keystore that wraps a file-based PKCS#12 keystore and a SHA1withRSA
 * signer that forwards each call to SunRsaSign.
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * STAND-IN for the JDK's SunMSCAPI provider, which exists on Windows only. Its "WINDOWS-MY"
 * keystore stands in for the Windows current-user certificate store: load(null, null) reads the
 * PKCS#12 file named by the system property sunmscapi.store (its password in sunmscapi.password),
 * and keys are given without a password, as the Windows store gives them.
 */
public final class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate store");
        // Only these two services exist here; the JDK's SunMSCAPI also offers others, such as a
        // WINDOWS-ROOT keystore and SHA-256 RSA signatures, which cannot be found through this
        // stub.
        put("KeyStore.WINDOWS-MY", WindowsMy.class.getName());
        put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
    }

    /**
     * Signs with the store's keys. The JDK's own SHA1withRSA does the work.
     */
    public static final class SHA1withRSA extends SignatureSpi {

        private final Signature signature;

        public SHA1withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            signature = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            signature.initSign(privateKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException(param);
        }
    }

    /**
     * The current-user store, read from the PKCS#12 file. It is read only.
     */
    public static final class WindowsMy extends KeyStoreSpi {

        private KeyStore store;
        private char[] password;

        @Override
        public void engineLoad(InputStream stream, char[] ignored) throws IOException, NoSuchAlgorithmException, CertificateException {
            password = System.getProperty("sunmscapi.password", "").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("sunmscapi.store", ""))) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] ignored) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                // The key comes back as an ordinary PKCS#12 private key that any RSA signer
                // accepts, whereas keys from the Windows store can be used only through
                // SunMSCAPI's own signers.
                return store.getKey(alias, password);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            try {
                return store.getCertificateChain(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            try {
                return store.getCertificate(alias);
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return store.aliases();
            } catch (KeyStoreException e) {
                return null;
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public int engineSize() {
            try {
                return store.size();
            } catch (KeyStoreException e) {
                return 0;
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            try {
                return store.isKeyEntry(alias);
            } catch (KeyStoreException e) {
                return false;
            }
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // Always null here, whereas SunMSCAPI returns the alias of an entry holding the
            // certificate.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Every write is refused here, though SunMSCAPI can add and delete entries in the
            // Windows store.
            throw new KeyStoreException("read only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("read only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("read only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("read only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("read only");
        }
    }
}
