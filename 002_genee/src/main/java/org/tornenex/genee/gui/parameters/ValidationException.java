package org.tornenex.genee.gui.parameters;

/**
 * Thrown when an input does not hold a valid value; the message says what is wrong.
 */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
