/*
 * Base type for per-status-code download error handlers. Each handler keeps the error code and
 * reason phrase it was built with. Each subclass decides in shouldRetry whether the failed request
 * is sent again, and may act on the response first.
 */
package com.motorola.blur.service.blur.upgrade.download.error;

import com.motorola.blur.service.blur.upgrade.download.HttpFileDownloadException;

import org.apache.http.HttpResponse;

public abstract class HttpErrorCodeHandler {
	
	private String reasonPhrase;
	private int errCode;

	public HttpErrorCodeHandler(int errCode,String reasonPhrase) {
		this.errCode =errCode; 
		this.reasonPhrase= reasonPhrase;
	}
	
	public int getErrCode() {
		return errCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}


	/**
	 * @param httpResponse
	 * @return true should retry the request or false otherwise.
	 * @throws HttpFileDownloadException
	 */
	abstract public boolean shouldRetry(HttpResponse httpResponse) throws HttpFileDownloadException;

}
