/*
 * Checked exception carrying only a message, catchable apart from other exception types.
 */
package com.motorola.blur.service.blur.upgrade.download;

public class MalformedHttpHeaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public MalformedHttpHeaderException(String msg) {
        super(msg);
    }
}
