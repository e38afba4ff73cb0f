/*
 * Thrown when a reply breaks the protocol; WSResponse._getError maps it to
 * ErrorCodes.ProtocolError.
 */
package com.motorola.blur.service.blur;

/** A server reply that breaks the protocol. */
public class ProtocolErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProtocolErrorException() {
        super();
    }
}
