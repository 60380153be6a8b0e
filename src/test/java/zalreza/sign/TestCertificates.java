/*
 * Makes one 2048-bit RSA key pair when the class loads and uses it in every certificate, both as
 * the public key and as the signing key, while the issuer name is set freely. certificate builds
 * v3 certificates with BC, store puts them into PKCS#12 key entries, and verify decodes a base64
 * PKCS#7 and checks its content and each signer.
 */
package zalreza.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Certificates and keystores made for the tests, and the check of a PKCS#7 signature.
 */
final class TestCertificates {

    /**
     * The password for every key entry that store writes and that the tests read back.
     */
    static final char[] PASSWORD = "test".toCharArray();
    static final KeyPair KEYS;

    static {
        // BC has to be registered before any lookup by the name "BC", both in certificate
        // generation and in the stores.
        Security.addProvider(new BouncyCastleProvider());
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            // A failure here shows up as an ExceptionInInitializerError at the first use of the
            // class.
            throw new IllegalStateException(e);
        }
    }

    /** A certificate valid from fromDays to toDays from now, with optional key usage and policy. */
    static X509Certificate certificate(String subject, String issuer, Number serial, int fromDays, int toDays,
            Integer keyUsage, String policy) throws Exception {
        // An int times a long is computed as a long, so it cannot overflow; fromDays -30 with
        // toDays -1 gives a certificate that expired a day ago.
        long day = 86400000L, now = System.currentTimeMillis();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // Going through toString accepts any Number, including a BigInteger longer than 64 bits;
        // 0x123 becomes serial 291.
        generator.setSerialNumber(new BigInteger(serial.toString()));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setIssuerDN(new X500Principal(issuer));
        generator.setNotBefore(new Date(now + fromDays * day));
        generator.setNotAfter(new Date(now + toDays * day));
        generator.setPublicKey(KEYS.getPublic());
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        if (keyUsage != null) {
            // The key usage is marked critical, and its int holds KeyUsage bit flags such as
            // KeyUsage.nonRepudiation.
            generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        }
        if (policy != null) {
            // A non-critical policies extension with a single PolicyInformation that holds the
            // given OID.
            generator.addExtension(X509Extensions.CertificatePolicies, false,
                    new DERSequence(new PolicyInformation(new DERObjectIdentifier(policy))));
        }
        return generator.generate(KEYS.getPrivate(), "BC");
    }

    static X509Certificate certificate(String subject) throws Exception {
        // Issuer CN=Test CA, serial 1, valid from a day ago to 30 days ahead, no extensions; two
        // certificates made this way share issuer and serial.
        return certificate(subject, "CN=Test CA", 1, -1, 30, null, null);
    }

    /** A PKCS#12 keystore of the given provider with a key entry "alias" + i for each certificate. */
    static KeyStore store(String provider, X509Certificate... certificates) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
        // Loading with null creates an empty store, which has to happen before any entry is set.
        keyStore.load(null, null);
        for (int i = 0; i < certificates.length; i++) {
            // Certificate i becomes alias i, and each entry's chain holds only that certificate.
            keyStore.setKeyEntry("alias" + i, KEYS.getPrivate(), PASSWORD, new Certificate[]{certificates[i]});
        }
        return keyStore;
    }

    /** Decodes a base64 PKCS#7, checks that it holds the content and that every signer verifies. */
    static CMSSignedData verify(String base64, String content) throws Exception {
        CMSSignedData signed = new CMSSignedData(Base64.decodeBase64(base64));
        // The content has to be encapsulated, and it is turned into a String with the platform's
        // default charset.
        assertEquals(content, new String((byte[]) signed.getSignedContent().getContent()));
        for (Object o : signed.getSignerInfos().getSigners()) {
            SignerInformation signer = (SignerInformation) o;
            // Takes the first certificate whose issuer and serial match the signer's ID; if none
            // matches, next throws NoSuchElementException.
            X509Certificate cert = (X509Certificate) signed.getCertificatesAndCRLs("Collection", "BC")
                    .getCertificates(signer.getSID()).iterator().next();
            assertTrue(signer.verify(cert, "BC"));
        }
        return signed;
    }
}
