/*
 * Marks an HTTP error code that ends the download at once. shouldRetry always returns false and
 * does not read the response or change any state.
 */
package com.motorola.blur.service.blur.upgrade.download.error;

import com.motorola.blur.service.blur.upgrade.download.HttpFileDownloadException;

import org.apache.http.HttpResponse;

public class ClientErrorWithNoRetry extends HttpErrorCodeHandler {

	public ClientErrorWithNoRetry(int errorCode,String reason) {
		super(errorCode,reason);
	}

	@Override
	public boolean shouldRetry(HttpResponse httpResponse) throws HttpFileDownloadException {
		return false;
	}

}
