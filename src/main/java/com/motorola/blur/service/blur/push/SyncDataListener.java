/*
 * Fans a Sync push out into one PUSH_ACTION broadcast per PushData. Each broadcast is typed
 * com.motorola.blur.push.signal/Sync and carries that entry's data in the SyncAppId extra. Each
 * call first takes a timed partial wake lock, and records the receipt in a statistic after all
 * broadcasts are sent.
 */
package com.motorola.blur.service.blur.push;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.blur.push.PushData;
import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.push.PushDataListener;

public class SyncDataListener implements PushDataListener {
	private static final String LOG_TAG = SyncDataListener.class.getSimpleName();
	private static final String SYNC_DATATYPE = "SYNC";
	private static final String SYNC_APPID = "Sync";
	
    private final long wakeLockTimeout;
    private final PowerManager.WakeLock wakeLock;
    private Stat.Single pushRecvd;
	
	private Context context;
	
	public SyncDataListener(Context ctxt, long timeout) {
		context = ctxt;
		pushRecvd = Stat.Single.newInstance("SyncDataListener.pushRecvd", BlurServiceMother.StatLevels.HIGH);
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock  = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        wakeLockTimeout = timeout;
	} 

	@Override
	public void onPushDataReceived(PushDataParser.AppData appData) {
		Log.i(LOG_TAG, "Received " + SYNC_DATATYPE + " Signal");
		// The lock times out by itself after wakeLockTimeout ms; this class never releases it.
		wakeLock.acquire(wakeLockTimeout);
		assert SYNC_APPID.equals(appData.appId);
		
		// A list of three entries sends three broadcasts; an empty list sends none but still sets
		// the statistic.
		for (PushData pd : appData.pushDataList) {
			Intent pushIntent = new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION");
			pushIntent.setType(String.format("com.motorola.blur.push.signal/%s", SYNC_APPID));
			// Only this extra differs between the broadcasts sent in one call.
			pushIntent.putExtra("SyncAppId", pd.getData());
			Log.i(LOG_TAG, "Preparing to send " + SYNC_DATATYPE + " intent");
	        BSUtils.sendBroadcast(context, pushIntent);	
	        Log.i(LOG_TAG, "Finished sending " + SYNC_DATATYPE + " intent");

		}
		pushRecvd.set("Push received for " + SYNC_DATATYPE);
	}
}
