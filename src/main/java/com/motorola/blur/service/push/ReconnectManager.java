/*
 * Contract for whatever drives reconnection. A ReconnectListener's onReconnect tries to connect
 * and signals a failed attempt by throwing FailedToConnectException with the cause.
 * pendingReconnect tells whether an attempt is still outstanding.
 */
package com.motorola.blur.service.push;

/**
 * Runs a registered ReconnectListener until it connects.
 */
public interface ReconnectManager {
	public boolean pendingReconnect();
	public void registerReconnectListener(ReconnectListener listener);

	public interface ReconnectListener {
		public void onReconnect() throws FailedToConnectException;
	}

	public class FailedToConnectException extends Exception {
		public FailedToConnectException(Throwable cause) {
			super(cause);
		}
	}
}
