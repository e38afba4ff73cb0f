/*
 * Turns a notif push into a delayed RETREIVE_NOTIFICATIONS broadcast, with a SharedPreferences
 * flag marking that a broadcast is pending. onPushDataReceived sets the flag and reposts
 * mSendBroadcastRunnable on mHandler for one second later. The runnable broadcasts and clears the
 * flag. Pushes arriving inside that second merge into one broadcast, because each one first
 * removes the pending callback. If the runnable never ran, the flag is still true when the next
 * instance is constructed, and that constructor posts the broadcast again.
 */
package com.motorola.blur.service.blur.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.blur.push.PushData;
import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.push.PushDataListener;
import com.motorola.blur.util.CheckinEventWrapper;

public class NotifDataListener implements PushDataListener{
    private static final String LOG_TAG = NotifDataListener.class.getSimpleName();
    
    /**
     * Delay in ms before broadcasting; it is also the window in which repeated pushes merge.
     */
    private static final int SENDBROADCAST_DELAY = 1000;
    private static final String PREF_SENDBROADCAST_SCHEDULED = "SendBroadCastScheduled";
		
	private Context context;
		
    private final long wakeLockTimeout;
    private final PowerManager.WakeLock wakeLock;
    /**
     * Created without a Looper argument, so it is bound to the constructing thread's Looper, and
     * the runnable runs on that thread.
     */
    private final Handler mHandler = new Handler();
    private Stat.Single pushRecvd;
    
    private SharedPreferences mPrefs;
    
    /**
     * Tag, event name, version and keys for the check-in event logged for each handled payload.
     */
    static final String LOGEVENT_TAG_CCESTATS = "MOT_CCE_STATS";
    static final String LOGEVENT_EVENT_SHOULDERTAP = "CS_Notif_ShoulderTap";
    static final String LOGEVENT_VERSION = "0.01";
    static final String LOGEVENT_KEY_APPID = "appid";
    static final String LOGEVENT_KEY_PAYLOAD = "payload";
    
    private Intent mRetrieveNotificationsIntent = new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS");
    private final Runnable mSendBroadcastRunnable = new Runnable() {

		@Override
		public void run() {
			BSUtils.sendBroadcast(context, mRetrieveNotificationsIntent);
			
			SharedPreferences.Editor ed=mPrefs.edit();
			ed.putBoolean(PREF_SENDBROADCAST_SCHEDULED, false);
			ed.apply();
			Log.i(LOG_TAG, "Finished broadcasting notification intent");	
		}
    	
    };
	
	public NotifDataListener(Context ctxt, long timeout) {
		context = ctxt;
		pushRecvd = Stat.Single.newInstance("NotifDataListener.pushRecvd", BlurServiceMother.StatLevels.HIGH);
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock  = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
        wakeLockTimeout = timeout;
        
        mPrefs=context.getSharedPreferences(NotifDataListener.class.getSimpleName(),Context.MODE_PRIVATE);
        boolean sendbroadcastScheduled=mPrefs.getBoolean(PREF_SENDBROADCAST_SCHEDULED, false);
        if (sendbroadcastScheduled) {
        	Log.i(LOG_TAG, "re-send lost broadcast");
        	mHandler.postDelayed(mSendBroadcastRunnable, SENDBROADCAST_DELAY);
        }
	} 

	@Override
    public void onPushDataReceived(PushDataParser.AppData appData) {
	    assert "notif".equals(appData.appId);
	    
	    Log.i(LOG_TAG, "Received notif message");
	    // A timed acquire; it releases itself after wakeLockTimeout ms, and nothing here releases
	    // it.
	    wakeLock.acquire(wakeLockTimeout);

	    if (appData.pushDataList != null) {
	        // Only the first PushData is used. A null list or a null first entry skips scheduling,
	        // the check-in event and the statistic.
	        PushData pushData = appData.pushDataList.get(0);
	        if (pushData != null) {
	            // Cancels any pending broadcast, so a burst of pushes yields one broadcast one
	            // second after the last push.
	            mHandler.removeCallbacks(mSendBroadcastRunnable);
	            
	            SharedPreferences.Editor ed = mPrefs.edit();
	            // Written before posting, so a broadcast lost with the process can be replayed by
	            // the constructor.
	            ed.putBoolean(PREF_SENDBROADCAST_SCHEDULED, true);
	            ed.apply();
	            String pushDataString = pushData.getData();
	            // The dataType field is reported as the app id in the log and in the check-in
	            // event.
	            String pushAppId=appData.dataType;
	            Log.i(LOG_TAG, "Preparing to broadcast notification intent, pushData=" + pushDataString + " appId=" + pushAppId);
	            mHandler.postDelayed(mSendBroadcastRunnable, SENDBROADCAST_DELAY);
	            
	            CheckinEventWrapper.log(context.getContentResolver(),
	            						LOGEVENT_TAG_CCESTATS,
	            						LOGEVENT_EVENT_SHOULDERTAP,
	            						LOGEVENT_VERSION,
	            						LOGEVENT_KEY_APPID,
	            						pushAppId,
	            						LOGEVENT_KEY_PAYLOAD,
	            						pushDataString);
	            
	            pushRecvd.set("Push received for notification");
	        }
	    }
        Log.i(LOG_TAG, "Finished processing Notification.DATA message");	    
	}
}
