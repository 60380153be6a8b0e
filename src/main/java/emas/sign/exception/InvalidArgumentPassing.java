/*
 * Checked exception that carries a message; the tests expect it for a blank alias or blank
 * content.
 */
package emas.sign.exception;

public class InvalidArgumentPassing extends Exception {

    public InvalidArgumentPassing(String message) {
        super(message);
    }
}
