/*
 * Builds a CMS (PKCS#7) SignedData structure with Bouncy Castle, signing with a SHA-1 digest
 * through a caller-supplied provider and returning its encoded bytes. The alias and certificate
 * are checked first, then any signatures already carried in the input are merged, the signer's
 * chain is added through a collection CertStore, and the generator runs. Failures surface as the
 * declared checked exceptions.
 */
package zalreza.sign;

import emas.common.Logger;
import emas.sign.exception.CertificateRetrievalFault;
import emas.sign.exception.InvalidArgumentPassing;
import emas.sign.exception.PrivateKeyRetrievalFault;
import emas.sign.exception.SignatureGenerationFault;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509Store;

public class PKCS7Signer {

    private static emas.common.Logger logger = emas.common.Logger.getLogger();

    /**
     * Method to generate the PKCS7 signed structure for the given to-be-signed
     * data. If the tbs is base64 encoded CMS signed data, its signers and
     * certificates are carried over and the new signer is added to them.
     *
     * @param alias alias of the private key and the certificate corresponding
     * to it
     * @param privateKey private key used for signing
     * @param tbs to-be-signed data
     * @param certificate signer certificate
     * @param certificateChain certificate chain of the signer
     * @param provider provider used for signing
     * @param encapsulate whether the content is included in the signed data
     * @return pkcs7 signed data
     * @throws CertificateRetrievalFault Exception thrown when the certificate
     * or the certificate chain is missing
     * @throws CertStoreException Exception while building the cert store
     * @throws SignatureGenerationFault Exception while generating the signed data
     * @throws InvalidArgumentPassing Exception thrown when alias or tbs is empty
     */
    public byte[] generatePKCS7(String alias, PrivateKey privateKey, String tbs,
            X509Certificate certificate, Certificate[] certificateChain,Provider provider,
            boolean encapsulate) throws PrivateKeyRetrievalFault,
            CertificateRetrievalFault, CertStoreException,
            SignatureGenerationFault, InvalidArgumentPassing {

        logger.debug("Checking for loaded Keystore...");
        
        logger.debug("Checking for alias...");
        // Rejects null and whitespace-only aliases, e.g. "  " trims to length 0; past this check
        // the alias is only logged.
        if ((alias == null) || (alias != null && alias.trim().length() == 0)) {
            logger.error(" Alias is null");
            throw new InvalidArgumentPassing("alias is null");
        }
        logger.debug("Alias is " + alias);

        logger.info("Alias OK");
        logger
                .info("Retrieving Private Key from the keystore with the specified alias...");

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        logger.info("Retrieving certificate...");
        try {
            // A null certificate becomes CertificateRetrievalFault, and an
            // IllegalArgumentException from reading its subject name is turned into the same
            // fault.
            if (certificate == null) {
                logger.error("Certificate is null");
                throw new CertificateRetrievalFault(
                        "certificate is null");
            } else {
                logger.info("Certificate retrieved is "
                        + certificate.getSubjectDN()
                        .getName());
            }
        } catch (IllegalArgumentException e) {
            logger.error("Error in retrieving the certificate" + e);
            throw new CertificateRetrievalFault("Illegal Argument" + e);
        }
        logger.info("Certificate Retrieval OK");

        // add the signer with the retrived key and certificate
        logger
                .debug("Adding the signer with the retrived key and certificate..");
        logger.debug("Algorithm to use for hashing "+CMSSignedDataGenerator.DIGEST_SHA1);
        // Only registers the signer; nothing is signed until generate runs below.
        gen.addSigner(privateKey, certificate,
                CMSSignedDataGenerator.DIGEST_SHA1);
        logger.info("Adding the signer OK");

        CMSSignedData existingCMSSignedData = null;
        CMSProcessable msg = null;

        try {
            // If tbs is Base64 of an existing SignedData, parsing succeeds and the new signer is
            // added beside the old ones with the old content and certificates kept. Any parse
            // failure, including plain text that is not CMS, is taken as a first signature.
            existingCMSSignedData = new CMSSignedData(Base64.decodeBase64(tbs));
        } catch (Exception ex) {
            logger.info("Could not get cms signed data. Continuing signing for the first time");
        }

        if (existingCMSSignedData != null) {
            // The new signer covers the content inside the existing structure, not the Base64 text
            // passed in.
            msg = existingCMSSignedData.getSignedContent();
            try {
                SignerInformationStore sinfos = existingCMSSignedData.getSignerInfos();
                
                // The lookups below name the "BC" provider, so it has to be registered; adding an
                // already installed provider leaves the list unchanged.
                Security.addProvider(new BouncyCastleProvider());
                // get the certificate chain and crls from existing cmssigneddata
                CertStore certs = existingCMSSignedData.getCertificatesAndCRLs("Collection", "BC");
                
                X509Store attCerts = existingCMSSignedData.getAttributeCertificates("Collection", "BC");

                gen.addCertificatesAndCRLs(certs);
                gen.addAttributeCertificates(attCerts);
                // If any merge step throws, the exception is swallowed and signing goes on with
                // whatever was added before the failure.
                gen.addSigners(sinfos);
            } catch (Exception exe) {
                logger.info("Tbs is getting signed for the first time");
            }
        } else {
            // First signature: the raw tbs string is signed, converted with the platform default
            // charset.
            msg = new CMSProcessableByteArray(tbs.getBytes());
        }

        // retrieve the certificate chain as a list of certificates
        logger.info("Adding the certificate chain..");
        ArrayList certList = new ArrayList();
        // The chain entries are copied as they are; an empty array passes and adds no
        // certificates.
        if (certificateChain == null) {
            logger.error("Certificate chain is null");
            throw new CertificateRetrievalFault("Certificate chain is null");
        }
        logger.info("Total number of certificates in the chain is"
                + certificateChain.length);
            logger.info("Adding the certificate chain OK");
        
            int certsLen = certificateChain == null ? 0
                    : certificateChain.length;
            for (int i = 0; i < certsLen; i++) {
                certList.add(certificateChain[i]);
            }
        
        logger.info("Adding the certificate chain into the certstore...");

        // add the derived certstore to signed data generator
        CertStore certstore = null;
        try {

            CollectionCertStoreParameters ccs = new CollectionCertStoreParameters(
                       certList);
            // A collection CertStore exposes the chain list to the generator; parameter or
            // algorithm errors are rethrown as a bare CertStoreException.
            certstore = CertStore.getInstance("Collection", ccs);

            if (certstore == null) {
                logger.error("Cert Store is null");
                 throw new CertStoreException();
            } else {
                logger.debug("Cert Store OK");
            }
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("Error while generating the certstore"+e);
            throw new CertStoreException();
        } catch (NoSuchAlgorithmException e) {
            logger.error("Error while generating the certstore"+e);
            throw new CertStoreException();
        }

        logger.debug("Adding the cert store...");
        try {
            // Chain certificates are added after any carried-over ones.
            gen.addCertificatesAndCRLs(certstore);
            logger.info("Adding the cert store OK");
        } catch (CMSException e) {
            logger.error("Error while adding the cert store"+e);
            throw new CertStoreException();
        }

        logger.info("Checking for to-be-signed(tbs) parameter");

        // Example: a tbs of "   " decodes to no bytes, fails CMS parsing, is wrapped as raw bytes
        // above and is rejected here with InvalidArgumentPassing.
        if (tbs == null || (tbs != null && tbs.trim().length() == 0)) {
            logger.info("tbs is null or length is 0");
            throw new InvalidArgumentPassing("tbs is null or length is 0");
        }
        logger.info("Tbs is OK");
        CMSSignedData signed = null;
        try {
            logger.info("Generating the signed data...");
            // The signing provider is looked up by name, so a name that is not registered raises
            // NoSuchProviderException; encapsulate decides whether the content is embedded. Each
            // checked failure becomes SignatureGenerationFault.
            signed = gen.generate(msg, encapsulate,provider.getName());
            if (signed == null) {
                logger.error("Signed is null");
                throw new SignatureGenerationFault("Signed Data is null");
            }
            logger.info("Successfully generated signed data");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Could not generate signed Data"+e);
            throw new SignatureGenerationFault("No such algorithm", e);
        } catch (CMSException e) {
            logger.error("Could not generate signed Data"+e);
            throw new SignatureGenerationFault("CMS Exception", e);
        } catch (NoSuchProviderException e) {
            logger.error("Could not generate signed Data, provider not found"+e);
            throw new SignatureGenerationFault(
                    "provider not found"+e);
        }

        logger.info("Signing OK");

        logger.info("Getting the pkcs7 signed bytes..");

        byte[] p7signature = null;
        try {
            // Serialises the whole SignedData, including any carried-over signers, into the bytes
            // returned; an IOException becomes SignatureGenerationFault.
            p7signature = signed.getEncoded();
            if (p7signature == null) {
                logger.error("pkcs7 data is null");
                throw new SignatureGenerationFault(
                        "pkcs7 data is null");
            }
            logger.info("length of the pkcs7 data is "
                    + p7signature.length);

        } catch (IOException ex) {
            logger.error("errror while getting pkcs7 bytes from signed data"+ex);
            throw new SignatureGenerationFault("IO Exception", ex);
        }
        

        return p7signature;

    }
    
}
