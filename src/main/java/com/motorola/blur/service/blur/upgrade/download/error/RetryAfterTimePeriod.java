/*
 * Retries a failed download after a delay taken from Retry-After, or else a random delay.
 * shouldRetry sleeps on the calling thread before returning true. The attempt count belongs to the
 * instance, so sharing one handler shares its retry budget.
 */
package com.motorola.blur.service.blur.upgrade.download.error;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class RetryAfterTimePeriod extends HttpErrorCodeHandler {

	public static final int MAX_RETRY_COUNT = 5;
	private final static int FIXED_RETRY_SECONDS= 5;
	/**
	 * Starts at 1 and is incremented before the check. Calls 1 to 4 return true, and the fifth
	 * call (count 6) returns false; the count is never reset.
	 */
	private int retryCount;
	private Random randomRetrySeconds;

	public RetryAfterTimePeriod(int errCode,String errTitle) {
		super(errCode,errTitle);
		this.retryCount=1;
		this.randomRetrySeconds = new Random();
	}

	@Override
	public boolean shouldRetry(HttpResponse httpResponse){
		boolean shouldRetry;
		Header header = this.isRetryAfterAvailable(httpResponse);
		if( ++retryCount > MAX_RETRY_COUNT ){
			shouldRetry = false;
		}
		else{
			long retryTimeMillis;
			if(header != null){
				// Retry-After is either an HTTP date or a number of seconds
				try {
				    // A past date gives a negative wait, which TimeUnit.sleep treats as no wait.
				    retryTimeMillis = DateUtils.parseDate(header.getValue()).getTime() - System.currentTimeMillis();
				} catch (DateParseException e) {
				    retryTimeMillis = TimeUnit.SECONDS.toMillis(Long.parseLong(header.getValue()));
				}
			}
			else{
				// nextInt(10) yields 0 to 9, so the wait is 5 to 14 s, e.g. 5 + 7 = 12 s.
				retryTimeMillis = TimeUnit.SECONDS.toMillis(FIXED_RETRY_SECONDS + this.randomRetrySeconds.nextInt(10));
			}
			try {
				TimeUnit.MILLISECONDS.sleep(retryTimeMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag and gives up rather than retrying.
				Thread.currentThread().interrupt();
				return false;
			}
			shouldRetry = true;
		}
		return shouldRetry;
	}

	/**
	 * Returns the first Retry-After header, or null when the response has none.
	 */
	public Header isRetryAfterAvailable(HttpResponse httpResponse) {
		Header[] headers = httpResponse.getHeaders("Retry-After");
		for (Header header : headers) {
			return header;
		}

		return null;
	}
}
