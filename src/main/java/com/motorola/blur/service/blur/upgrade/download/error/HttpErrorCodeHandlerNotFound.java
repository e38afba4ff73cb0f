package com.motorola.blur.service.blur.upgrade.download.error;

/**
 * Error thrown when a handler for error Code is not found for 
 * retry client.
 */
public class HttpErrorCodeHandlerNotFound extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpErrorCodeHandlerNotFound(int errorCode) {
		// The message names the unmatched code, for example "Error Code :404 does not have
		// registered error handler".
		super("Error Code :"+errorCode+" does not have registered error handler");
	}
}
