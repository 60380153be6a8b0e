/*
 * Tests PKCS7Generator and PKCS7Signer on BC PKCS#12 stores from TestCertificates. The tests cover
 * a single signature, a second signature over an existing PKCS#7, and the argument checks that
 * generatePKCS7 makes before it signs.
 */
package zalreza.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static zalreza.sign.TestCertificates.KEYS;
import static zalreza.sign.TestCertificates.certificate;
import static zalreza.sign.TestCertificates.store;
import static zalreza.sign.TestCertificates.verify;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;

import emas.sign.exception.CertificateRetrievalFault;
import emas.sign.exception.InvalidArgumentPassing;

public class PKCS7SignerTest {

    /**
     * The KeystoreEntry constructor reads only the certificate, the chain and the provider, so the
     * private key is read here with the password that store gives every entry.
     */
    private static KeystoreEntry entry(KeyStore keyStore, String alias) throws Exception {
        KeystoreEntry entry = new KeystoreEntry(keyStore, alias);
        entry.setPrivateKey((java.security.PrivateKey) keyStore.getKey(alias, TestCertificates.PASSWORD));
        return entry;
    }

    @Test
    public void generatorSignsTheContentWithTheEntrysKey() throws Exception {
        KeystoreEntry entry = entry(store("BC", certificate("CN=Signer")), "alias0");
        CMSSignedData signed = verify(new PKCS7Generator("alias0", "content to sign", entry).generator(), "content to sign");
        assertEquals(1, signed.getSignerInfos().size());
    }

    @Test
    public void contentThatIsAPkcs7IsCoSigned() throws Exception {
        // Serial 2 keeps the two certificates apart by issuer and serial, which is what verify
        // uses to match each signer to its certificate.
        KeyStore keyStore = store("BC", certificate("CN=First"), certificate("CN=Second", "CN=Test CA", 2, -1, 30, null, null));
        String first = new PKCS7Generator("alias0", "content to sign", entry(keyStore, "alias0")).generator();
        String both = new PKCS7Generator("alias1", first, entry(keyStore, "alias1")).generator();
        // The content check still passes on the second result, so the co-signature keeps the
        // original content and does not wrap the first PKCS#7 string.
        CMSSignedData signed = verify(both, "content to sign");
        assertEquals(2, signed.getSignerInfos().size());
        // A null selector returns every certificate in the collection, so both signers'
        // certificates travel in the result.
        assertEquals(2, signed.getCertificatesAndCRLs("Collection", "BC").getCertificates(null).size());
    }

    @Test
    public void argumentsAreChecked() throws Exception {
        X509Certificate cert = certificate("CN=Signer");
        Certificate[] chain = {cert};
        // Blank alias or blank content gives InvalidArgumentPassing; a null certificate or a null
        // chain gives CertificateRetrievalFault.
        expect(InvalidArgumentPassing.class, " ", cert, chain, "data");
        expect(CertificateRetrievalFault.class, "alias", null, chain, "data");
        expect(CertificateRetrievalFault.class, "alias", cert, null, "data");
        expect(InvalidArgumentPassing.class, "alias", cert, chain, "  ");
    }

    private static void expect(Class<? extends Exception> fault, String alias, X509Certificate cert, Certificate[] chain, String tbs) {
        try {
            // KEYS is read before the provider lookup, so TestCertificates is loaded and BC is
            // registered by the time getProvider runs.
            new PKCS7Signer().generatePKCS7(alias, KEYS.getPrivate(), tbs, cert, chain, Security.getProvider("BC"), true);
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("expected " + fault.getSimpleName());
        } catch (Exception e) {
            // The classes are compared exactly, so a subclass of the expected fault also fails the
            // test.
            assertEquals(fault, e.getClass());
        }
    }
}
