/*
 * Checked exception for crypto failures, with or without a message.
 */
package com.gn.codebase.storage;

public class CryptoException extends Exception {
    public CryptoException() {
        super();
    }

    public CryptoException(final String message) {
        super(message);
    }
}
