/*
 * Turns a FriendFeed SYNC push into a PUSH_ACTION broadcast typed
 * com.motorola.blur.push.signal/FriendFeed, sent through BSUtils.sendBroadcast; the payload itself
 * is not read.
 */
package com.motorola.blur.service.blur.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.push.PushDataListener;

public class FriendFeedDataListener implements PushDataListener{
    private static final String LOG_TAG = FriendFeedDataListener.class.getSimpleName();
    private static final String FRIENDFEED_APPID = "FriendFeed";
    private static final String SYNC_DATATYPE = "SYNC";
    
    private Context context;
    
    public FriendFeedDataListener(Context ctxt) {
    	context = ctxt;
    }
    
    @Override
    public void onPushDataReceived(PushDataParser.AppData appData) {
    	Log.i(LOG_TAG, "Received FriendFeed.SYNC message");
		// Checked only when assertions are enabled; otherwise any appData is broadcast the same
		// way.
		assert FRIENDFEED_APPID.equals(appData.appId) && SYNC_DATATYPE.equals(appData.dataType);

	    Intent pushIntent = new Intent("com.motorola.blur.service.blur.Actions.PUSH_ACTION");
	    // Receivers can match this MIME type to pick out FriendFeed signals.
	    pushIntent.setType(String.format("com.motorola.blur.push.signal/%s", FRIENDFEED_APPID));
	    BSUtils.sendBroadcast(context, pushIntent);
		Log.i(LOG_TAG, "Completed sending intent for FriendFeed.SYNC message");
    }
}
