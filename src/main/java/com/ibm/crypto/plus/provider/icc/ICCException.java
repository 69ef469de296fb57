package com.ibm.crypto.plus.provider.icc;

/**
 * This class represents an error reported by ICC.
 */
public class ICCException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause or error code.
     */
    public ICCException(String message) {
        super(message);
    }
}
