/*
 * Runs one background retry loop that calls the registered ReconnectListener's onReconnect until
 * it returns without a FailedToConnectException, pausing whenever no network is connected. A
 * connectivity receiver, registered in the constructor and unregistered by dispose, updates the
 * shared connected flag under connectedLock and wakes the loop. registerReconnectListener starts
 * the thread only when no listener is set. The thread clears listener and reconnectThread on exit,
 * so a later registration can start a new loop.
 */
package com.motorola.blur.service.blur.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.push.ReconnectManager;

import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class DeviceReconnectManager implements ReconnectManager {
	private static final String LOG_TAG = "DeviceReconnectManager";
	private ReconnectListener listener;
	private ConnectivityManager connectivityManager;
	private Context context;

	private Object connectedLock = new Object();
	/**
	 * Starts true, but each reconnect run overwrites it from the active network before its first
	 * wait.
	 */
	private Boolean connected = true;
	private boolean disposed = false;

	/**
	 * Index backoffPos advances once per failure and stops at the last entry: failures 1–4 wait 15
	 * s, 5–6 wait 30 s, then 60 s, 300 s, 600 s, and 1200 s from then on.
	 */
	private final static int[] backoffs = {15 * 1000, 15 * 1000, 15 * 1000, 15 * 1000, 30 * 1000, 30 * 1000, 60 * 1000, 300 * 1000, 600 * 1000, 1200 * 1000};   // time in ms from failure to retry (incremental backoff)

	Thread reconnectThread = null;
	
	private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				return;
			}

			synchronized (connectedLock) {
				NetworkInfo netInfo = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				if (netInfo.getType() != ConnectivityManager.TYPE_MOBILE
						&& netInfo.getType() != ConnectivityManager.TYPE_WIFI
						&& netInfo.getType() != ConnectivityManager.TYPE_MOBILE_DUN) {
					Log.i(LOG_TAG, "Ignoring Connection State Changed since I don't like the type: " + netInfo);
					return;
				}

				Log.i(LOG_TAG, "Connection State Changed: " + netInfo);
				// double check that we really are connected or not...
				NetworkInfo activenetInfo = connectivityManager.getActiveNetworkInfo();
				
				if(activenetInfo == null || 
						!activenetInfo.isConnected() ||
						(activenetInfo.getState() == NetworkInfo.State.DISCONNECTED && 
								 activenetInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED)) {
					
					// No usable active network (missing, not connected, or disconnected and blocked):
					// leave the connected state unchanged.
					Log.i(LOG_TAG, "IP traffic not available: No action ");	
				}
				else {
					Log.d(LOG_TAG, "IP traffic available");	
					// The flag follows the active network, not the one named in the broadcast;
					// notifyAll wakes a reconnect thread blocked while disconnected.
					connected = activenetInfo.isConnected();
					connectedLock.notifyAll();					
				}
			}
		}
	};

	public DeviceReconnectManager(Context ctxt) {
		connectivityManager = (ConnectivityManager) ctxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		context = ctxt;

		context.registerReceiver(connectionStateReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void dispose() {
		disposed = true;
		context.unregisterReceiver(connectionStateReceiver);
	}

	/**
	 * Starts the runnable on a new daemon thread only when no live reconnect thread exists, so a
	 * call while one runs does nothing.
	 */
	public void reconnect() {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				int backoffPos = 0;
				try{
					// Seeds the flag from the current active network; a null network counts as
					// disconnected.
					synchronized (connectedLock) {
						NetworkInfo info = connectivityManager.getActiveNetworkInfo();
						
						connected = info == null ? false : info.isConnected();
					}

					while (!disposed) {
						backoffPos = waitUntilConnected(backoffPos);

						try {
							// A normal return from onReconnect ends the loop, and so does having
							// no listener.
							if (listener != null) listener.onReconnect();
							else return;
							return;
						} catch (FailedToConnectException e) {
							Log.w(LOG_TAG, "Failed to connect", e);
							Throwable cause  = e.getCause();
							if(cause instanceof XMPPException) {
								XMPPException xe = (XMPPException)cause;
								XMPPError xerror = xe.getXMPPError();
						        // An auth failure is either error text containing not-authorized
						        // or an XMPPError of type AUTH; both are reported to
						        // BlurServiceMother.
						        boolean authFailure = xe.toString().contains("not-authorized");

							    if(authFailure || xerror != null && xerror.getType() == XMPPError.Type.AUTH) {
							    	BlurServiceMother.pushAuthFailed();
							    }
								Throwable wrapThrowable = ((XMPPException)cause).getWrappedThrowable();
								if(wrapThrowable instanceof UnresolvedAddressException ||
										wrapThrowable instanceof ConnectException) {
									Log.i(
											LOG_TAG,
											"got (" + wrapThrowable + ") telling my mother...");
								}
							}
						}

						try {
							// An interrupt only cuts this sleep short; the loop still goes on to
							// the next attempt.
							Thread.sleep(backoffs[backoffPos]);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (backoffPos < backoffs.length - 1) {
							backoffPos++;
						}
					}
				} finally {
					// Runs on every exit, including exceptions, under the instance lock that
					// pendingReconnect and registerReconnectListener also use.
					synchronized (DeviceReconnectManager.this) {
						listener = null;
						reconnectThread = null;
					}
				}
			}
		};
		if (reconnectThread == null || !reconnectThread.isAlive()) {
			// Cleanup 
			reconnectThread = null;
			reconnectThread = new Thread(run, "DeviceReconnectManager - Thread");
			reconnectThread.setDaemon(true);
			reconnectThread.start();
		}
	}

	/**
	 * Blocks until the receiver sets the flag and calls notifyAll. Any wait resets backoffPos to
	 * 0, so the first failure after regaining a network waits only 15 s.
	 */
	private int waitUntilConnected(int backoffPos) {
		synchronized (connectedLock) {
			while (!connected) {
				backoffPos = 0;
				try {
					connectedLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return backoffPos;
	}

	@Override
	public synchronized boolean pendingReconnect() {
		return listener != null && reconnectThread != null && reconnectThread.isAlive() && !reconnectThread.isInterrupted();
	}

	@Override
	public synchronized void registerReconnectListener(ReconnectListener rl) {
		// A registration while a listener is still set is ignored and rl is dropped.
		if (listener == null) {
			listener = rl;
			reconnect();
		}
	}
}
