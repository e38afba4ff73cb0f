/*
 * Checked exception carrying only a message string, with a fixed serial version.
 */
package com.motorola.blur.service.blur.upgrade.download;

public class HttpFileDownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpFileDownloadException(String msg) {
        super(msg);
    }
}
