/*
 * An IOException with only a message, so that callers can catch this case apart from other I/O
 * failures.
 */
package com.motorola.blur.service.blur;

import java.io.IOException;

/** A reply the web-service layer could not accept (see ErrorCodes in WSResponse._getError). */
public class BlurBadSignatureException extends IOException {
    public BlurBadSignatureException(String msg) {
        super(msg);
    }
}
