/*
 * Defines the broadcast protocol between an update server and its clients. It holds the action
 * strings and extra keys, helpers that build and send reply broadcasts, receiver registration for
 * each side, and readers for the extras. The server side listens for the four request actions, and
 * each client listens for the three reply actions. Each reply carries an int error code, plus
 * either the request id or a failure log where that applies.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.blur.Manifest;

public final class AndroidTetheredInterface {
	
    /**
     * Extra keys; size and version are only read here, never written by any sender in this class.
     */
    public static final String EXTRA_SIZE 			= "com.motoroal.android.tethered.tetheredinterface.EXTRA_SIZE";
    public static final String EXTRA_REQUEST_ID 	= "com.motorola.android.tethered.tetheredinterface.TETHERED_EXTRA_REQUEST_ID";
    public static final String EXTRA_ERROR 			= "com.motorola.android.tethered.tetheredinterface.TETHERED_EXTRA_ERROR";
    public static final String EXTRA_KEY_VERSION 	= "com.motorola.android.tethered.tetheredinterface.TETHERED_EXTRA_KEY_VERSION";
    public static final String EXTRA_UPDATE_RESULT_ERROR_LOG = "com.motorola.android.tethered.tetheredinterface.TETHERED_UPDATE_RESULT_ERROR_LOG";
    
    /**
     * The check, notification, status-call and upload-status actions go to the server; the two
     * response actions and the result action go back to clients.
     */
    public static final String ACTION_TETHERED_CHECK_UPDATE 			 = "com.motorola.android.tethered.TETHERED_CHECK_UPDATE";
    public static final String ACTION_TETHERED_CHECK_UPDATE_RESPONSE 	 = "com.motorola.android.tethered.TETHERED_CHECK_UPDATE_RESPONSE";
    public static final String ACTION_TETHERED_UPDATE_STATUS_CALL 		 = "com.motorola.android.tethered.TETHERED_UPDATE_STATUS_CALL";
    public static final String ACTION_TETHERED_UPDATE_NOTIFICATION 		 = "com.motorola.android.tethered.TETHERED_UPDATE_NOTIFICATION";
    public static final String ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE = "com.motorola.android.tethered.TETHERED_UPDATE_NOTIFICATION_RESPONSE";
    public static final String ACTION_TETHERED_UPDATE_UPLOAD_STATUS 	 = "com.motorola.android.tethered.TETHERED_UPDATE_UPLOAD_STATUS";
    public static final String ACTION_TETHERED_UPDATE_RESULT			 = "com.motorola.android.tethered.TETHERED_UPDATE_RESULT";
    
    /**
     * Echoing the request id lets a client match this reply to its check request through
     * getIdFromIntent.
     */
    private static Intent getIntent(String action, long requestId, int error) {
    	Intent i = new Intent(action);
    	i.putExtra(EXTRA_REQUEST_ID, requestId);
    	i.putExtra(EXTRA_ERROR, error);
    	return i;
    }
    
    /**
     * Adds the failure log next to the error so a client can show why an update failed.
     */
    private static Intent getIntent(String action, int error, String failLogs) {
    	Intent i = new Intent(action);
    	i.putExtra(EXTRA_ERROR, error);
    	i.putExtra(EXTRA_UPDATE_RESULT_ERROR_LOG, failLogs);
    	return i;
    }

    private static Intent getIntent(String action, int error) {
    	Intent i = new Intent(action);
    	i.putExtra(EXTRA_ERROR, error);
    	return i;
    }
    
    /**
     * Sent without a receiver permission, but a client registered through
     * registerTetheredInterfaceClient accepts it only if this sender holds INTERACT_BLUR_SERVICE.
     */
    public static void sendCheckUpdateResponse(Context context, long requestId, int error) {
    	Intent i = getIntent(ACTION_TETHERED_CHECK_UPDATE_RESPONSE, requestId, error);
    	context.sendBroadcast(i);
    }

    public static void sendUpdateNotificationResponse(Context context, int error) {
    	Intent i = getIntent(ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE, error);
    	context.sendBroadcast(i);
    }

    /**
     * Unlike the two response senders, update results reach only receivers that hold
     * INTERACT_BLUR_SERVICE.
     */
    public static void sendUpdateResult(Context context, int error) {
    	Intent i = getIntent(ACTION_TETHERED_UPDATE_RESULT, error);
    	context.sendBroadcast(i, Manifest.permission.INTERACT_BLUR_SERVICE);
    }
    
    public static void sendUpdateResult(Context context, int error, String failLogs) {
    	Intent i = getIntent(ACTION_TETHERED_UPDATE_RESULT, error, failLogs);
    	context.sendBroadcast(i, Manifest.permission.INTERACT_BLUR_SERVICE);
    }
    
    /**
     * The caller owns the receiver and must unregister it on its own Context when done.
     */
    public static void registerTetheredInterfaceClient(Context context,
    		BroadcastReceiver rec) {
    	IntentFilter fi = new IntentFilter();
    	fi.addAction(ACTION_TETHERED_CHECK_UPDATE_RESPONSE);
    	fi.addAction(ACTION_TETHERED_UPDATE_NOTIFICATION_RESPONSE);
    	fi.addAction(ACTION_TETHERED_UPDATE_RESULT);
    	// Exported so other apps can deliver to it, limited to senders holding the permission; a
    	// null scheduler runs onReceive on the main thread.
    	context.registerReceiver(rec, fi, Manifest.permission.INTERACT_BLUR_SERVICE, null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Mirror of the client registration, covering the request actions instead of the replies.
     */
    public static void registerTetheredInterfaceServer(Context context, 
    		BroadcastReceiver rec) {
    	IntentFilter fi = new IntentFilter();
    	fi.addAction(ACTION_TETHERED_CHECK_UPDATE);
    	fi.addAction(ACTION_TETHERED_UPDATE_NOTIFICATION);
    	fi.addAction(ACTION_TETHERED_UPDATE_UPLOAD_STATUS);
    	fi.addAction(ACTION_TETHERED_UPDATE_STATUS_CALL);
    	context.registerReceiver(rec, fi, Manifest.permission.INTERACT_BLUR_SERVICE, null, Context.RECEIVER_EXPORTED);
    }
    
    /**
     * Returns -1 when the extra is absent, so a real id or error of -1 cannot be told apart from a
     * missing one.
     */
    public static long getIdFromIntent(Intent i) {
    	return i.getLongExtra(EXTRA_REQUEST_ID, -1);
    }
    
    public static int getErrorFromIntent(Intent i) {
    	return i.getIntExtra(EXTRA_ERROR, -1);
    }
    
    public static int getSizeFromIntent(Intent i) {
    	return i.getIntExtra(EXTRA_SIZE, -1);
    }

    /**
     * Returns null when no version extra was sent.
     */
    public static String getVersionFromIntent(Intent i) {
    	return i.getStringExtra(EXTRA_KEY_VERSION);
    }
    
}
