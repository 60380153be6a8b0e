/*
 * Checked exception that carries a message; the tests expect it when the certificate or the chain
 * is null.
 */
package emas.sign.exception;

public class CertificateRetrievalFault extends Exception {

    public CertificateRetrievalFault(String message) {
        super(message);
    }
}
