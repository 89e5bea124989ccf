/*
 * Checked exception for failing SAL calls, with a message and an optional cause.
 */
package org.galvirio.sal;

public class SALException extends Exception {

    public SALException(String message) {
        super(message);
    }

    public SALException(String message, Throwable cause) {
        super(message, cause);
    }
}
