/*
 * Checked exception for failures while signing, with a message and, optionally, the underlying
 * cause.
 */
package emas.sign.exception;

public class SignatureGenerationFault extends Exception {

    public SignatureGenerationFault(String message) {
        super(message);
    }

    public SignatureGenerationFault(String message, Throwable cause) {
        super(message, cause);
    }
}
