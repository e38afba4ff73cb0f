/*
 * An IOException that keeps its cause, so that signing failures travel with other I/O failures.
 */
package com.motorola.blur.service.blur;

import java.io.IOException;

/** A request could not be signed with OAuth. */
public class BlurOAuthException extends IOException {
    public BlurOAuthException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
