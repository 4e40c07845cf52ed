package com.sap.smp.client.supportability.e2e;

/**
 * Thrown when a business transaction can't be written as BTX XML.
 */
public class BTXSerializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public BTXSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
