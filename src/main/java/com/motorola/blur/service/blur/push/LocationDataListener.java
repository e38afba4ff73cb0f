/*
 * Relays a Loc/LOC push as a PUSH_ACTION broadcast typed com.motorola.blur.push.signal/Loc. The
 * constructor creates a partial wake lock and a statistic. Each onPushDataReceived call acquires
 * the lock with the stored timeout, broadcasts, and then records the receipt in the statistic.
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

public class LocationDataListener implements PushDataListener {
	private static final String LOG_TAG = LocationDataListener.class.getSimpleName();
	private static final String LOC_APPID = "Loc";
	private static final String LOC_DATATYPE = "LOC";
	
    private final long wakeLockTimeout;
    private final PowerManager.WakeLock wakeLock;
    private Stat.Single pushRecvd;
	private Context context;

	public LocationDataListener(Context ctxt, long timeout) {
		context = ctxt;
		pushRecvd = Stat.Single.newInstance("LocationDataListener.pushRecvd", BlurServiceMother.StatLevels.HIGH);
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock  = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        wakeLockTimeout = timeout;
	} 

	@Override
	public void onPushDataReceived(PushDataParser.AppData appData) {
		Log.i(LOG_TAG, "Received " + appData.appId + " signal");
        // A timed acquire: the lock releases itself after wakeLockTimeout ms, and this class never
        // releases it.
        wakeLock.acquire(wakeLockTimeout);
		// Checked only when assertions are enabled; a mismatching appData is still broadcast.
		assert LOC_APPID.equals(appData.appId) && LOC_DATATYPE.equals(appData.dataType);

		Intent pushIntent = new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION");
		pushIntent.setType(String.format("com.motorola.blur.push.signal/%s", LOC_APPID));
		BSUtils.sendBroadcast(context, pushIntent);
		Log.i(LOG_TAG, "Completed sending intent for Loc.LOC message");
		pushRecvd.set("Push received for " + LOC_DATATYPE);
	}
}
