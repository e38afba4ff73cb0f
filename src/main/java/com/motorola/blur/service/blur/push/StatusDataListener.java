/*
 * Turns each Status push into a broadcast. The receive callback takes the shared wake lock for the
 * configured time, sends a typed PUSH_ACTION intent through BSUtils, and records a stat. The
 * context, the wake lock and its timeout are fixed at construction and reused for every push.
 */
package com.motorola.blur.service.blur.push;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.push.PushDataListener;

/**
 * Forwards Status DATA pushes as a PUSH_ACTION broadcast of type
 * com.motorola.blur.push.signal/Status, holding a timed partial wake lock while receivers start.
 */
public class StatusDataListener implements PushDataListener {
	private static final String LOG_TAG = StatusDataListener.class.getSimpleName();
	private static final String STATUS_APPID = "Status";
	private static final String STATUS_DATATYPE = "DATA";

    /**
     * Passed to WakeLock.acquire(long), so it is in milliseconds; the lock lapses by itself once
     * this time is up.
     */
    private final long wakeLockTimeout;
    private final PowerManager.WakeLock wakeLock;
    private Stat.Single pushRecvd;
	private Context context;

	public StatusDataListener(Context ctxt, long timeout) {
		context = ctxt;
		pushRecvd = Stat.Single.newInstance("StatusDataListener.pushRecvd", BlurServiceMother.StatLevels.HIGH);
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // One lock is made per listener, tagged with the class's simple name, and every push
        // reuses it.
        wakeLock  = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        wakeLockTimeout = timeout;
	}

	@Override
	public void onPushDataReceived(PushDataParser.AppData appData) {
		Log.i(LOG_TAG, "Received " + STATUS_DATATYPE + " Signal");
        // The lock is taken before the broadcast so the device stays awake while receivers start;
        // the timed acquire lets it lapse after wakeLockTimeout.
        wakeLock.acquire(wakeLockTimeout);
		Intent pushIntent = new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION");
		// The MIME type becomes com.motorola.blur.push.signal/Status, so receivers of PUSH_ACTION
		// that filter on this type get Status pushes only.
		pushIntent.setType(String.format("com.motorola.blur.push.signal/%s", STATUS_APPID));
		BSUtils.sendBroadcast(context, pushIntent);
		Log.i(LOG_TAG, "Completed sending intent for Status.DATA message");
		pushRecvd.set("Push received for " + STATUS_DATATYPE);
	}
}
