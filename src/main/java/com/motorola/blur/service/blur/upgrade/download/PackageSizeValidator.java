package com.motorola.blur.service.blur.upgrade.download;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

/**
 * Accepts a response unless its size headers contradict the expected package size. Missing headers
 * count as valid.
 */
public class PackageSizeValidator implements HttpFileDownloader.HttpHeaderValidator {
    private final long expectedSize;

    public PackageSizeValidator(long expectedSize) {
        this.expectedSize = expectedSize;
    }

    @Override
    public boolean validateHeader(HttpResponse response) {
        boolean isValid = true;
        // only non-chunked transfers are checked against the size headers
        if (!response.getEntity().isChunked()) {
            // A present Content-Length of zero or less fails. A positive Content-Length skips the
            // Content-Range check and is never compared with expectedSize.
            if (response.containsHeader("Content-Length") &&
                    response.getEntity().getContentLength() <= 0) {
                Log.e("cUs", "PackageSizeValidator: "
                        + "Content-Length is less than 0.");              
                isValid = false;
            } else if (response.containsHeader("Content-Range")) {
                // The total after the slash, e.g. "bytes 0-99/200" gives 200.
                final long downloadFileSize = getLengthFromContentRange(response);
                if (downloadFileSize > 0L) {
                    if (!validateLength(expectedSize, downloadFileSize)) {
                        Log.e("cUs", 
                           "PackageSizeValidator: Filesize in Content-Range does not match expectedSize");
                        isValid = false;
                    }
                } else {
                    // A total that is unparseable, such as "*", fails.
                    isValid = false;
                }
            }
        }
        return isValid;
    }
    
    /* Try to extract the filesize of the file we're trying to download.
     * Do this by parsing the HTTP headers, if it contains a "Content-Range" field.
     * The HTTP response header may look like this:
     *   "Content-Range: bytes 0-6740478/12345678", which means that we're receiving bytes 0-6740478
     *   of a file with size 12345678
     *   
     *   Return the length, or -1 if we fail in extracting this value.
     */
    private long getLengthFromContentRange(HttpResponse response) {
        long fileSize = -1;
        String value = response.getFirstHeader("Content-Range").getValue();
        try {
            // Needs digits for the total and whitespace after "bytes". A total too large for a
            // long throws and is caught, returning -1.
            final Pattern rangePattern = Pattern.compile("^bytes(\\s+)(\\d+-\\d+)\\/(\\d+)$");
            final Matcher matcher = rangePattern.matcher(value);
            if (matcher.matches()) {
                fileSize = Long.parseLong(matcher.group(3));
            }
        } catch (Exception e) {
            Log.e("cUs", "PackageSizeValidator: Failed extracting filesize from Content-Range: " + e);
        }
        
        return fileSize;
    }
    
    /* Check that the file size reported by the download matches the expected size.
     */
    private boolean validateLength(long expectedSize, long downloadFileSize) {
        boolean isValid = false;
        
        if (expectedSize == downloadFileSize) {
            isValid = true;
        }
        return isValid;
    }
}
