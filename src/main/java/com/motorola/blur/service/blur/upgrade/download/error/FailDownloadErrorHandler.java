/*
 * Handles a failed download by deleting the downloaded file and reporting the failure for its
 * version to the CusSM instance. It never asks for a retry.
 */
package com.motorola.blur.service.blur.upgrade.download.error;

import com.motorola.blur.service.blur.upgrade.CusSM;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilConstants;

import java.io.File;

import org.apache.http.HttpResponse;

public class FailDownloadErrorHandler extends HttpErrorCodeHandler {

	final private CusSM sm;
	private final String version;
	final File downloadFile;

	public FailDownloadErrorHandler(CusSM sm, String version, File downloadFile) {
		// This handler is not bound to one status code, so the base class gets -1 and an empty
		// reason phrase.
		super(-1,"");
		this.version = version;
		this.sm = sm;
		this.downloadFile = downloadFile;
	}

	@Override
	public boolean shouldRetry(HttpResponse httpResponse) {
		downloadFile.delete();
		sm.failDownload(this.version,UpgradeUtilConstants.DownloadStatus.STATUS_FAIL);
		return false;
	}

}
