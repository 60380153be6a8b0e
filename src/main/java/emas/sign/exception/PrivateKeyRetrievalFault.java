/*
 * Checked exception with only the default constructor, so it carries no message and no cause.
 */
package emas.sign.exception;

public class PrivateKeyRetrievalFault extends Exception {
}
