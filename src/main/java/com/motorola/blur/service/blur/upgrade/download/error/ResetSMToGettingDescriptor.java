/*
 * Handles an error by optionally deleting the downloaded file and then asking
 * CusAndroidUtils.sendGetDescriptor to fetch the descriptor for this version again. It never asks
 * for the request to be resent.
 */
package com.motorola.blur.service.blur.upgrade.download.error;

import android.content.Context;

import com.motorola.blur.service.blur.androidupgradeimpl.CusAndroidUtils;

import java.io.File;

import org.apache.http.HttpResponse;

 public class ResetSMToGettingDescriptor extends HttpErrorCodeHandler{
	final private Context ctx;
	private final String version;
	private final File downloadFile;
	private final boolean deleteFile;

	public ResetSMToGettingDescriptor(Context ctx, int errCode, String errTitle, String version, File downloadFile, boolean deleteFile) {
		super(errCode, errTitle);
		this.ctx = ctx;
		this.version = version;
		this.downloadFile = downloadFile;
		this.deleteFile = deleteFile;
	}

	@Override
	public boolean shouldRetry(HttpResponse httpResponse){
		// The file is deleted before the descriptor request is sent; with deleteFile false it
		// stays on disk.
		if(this.deleteFile){
			downloadFile.delete();
		}
		CusAndroidUtils.sendGetDescriptor(this.ctx, this.version);
		return false;
	}

}
