/*
 * Checked wrapper that carries the I/O failure of a connection request up to callers as its cause.
 */
package com.ys.trgback.exception;

/**
 * The connection request could not be sent to the device.
 */
public class ReconnectException extends Exception {

    public ReconnectException(Throwable cause) {
        super(cause);
    }
}
