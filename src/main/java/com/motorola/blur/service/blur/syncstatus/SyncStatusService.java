/*
 * Tracks whether any sync is running and broadcasts the combined state. onStartCommand reads the
 * action of each delivered intent and posts the matching update onto a background WorkHandler
 * thread, so mWorkHandler from onCreate must exist first. The update methods are synchronized and
 * share mAppSet and mIsGoogleSyncOn. Each one ends in broadcastSyncIntent, which sends
 * SYNC_STATE_CHANGED marked with syncservice=true.
 */
package com.motorola.blur.service.blur.syncstatus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.util.Logger;
import com.motorola.blur.util.os.WorkHandler;

import java.util.HashSet;

public class SyncStatusService extends Service {

    public static final String TAG = "SyncStatusService";

    private static final String ACTION_SYNC_STATE_CHANGED =
        "android.intent.action.SYNC_STATE_CHANGED";

    // Combination of list of all the apps which are currently showing sync
    // activity
    private HashSet<String> mAppSet = new HashSet<String>();
    /**
     * Holds the last active value from a SYNC_STATE_CHANGED intent that this service did not send.
     */
    private boolean mIsGoogleSyncOn;
    private WorkHandler mWorkHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "onCreate ");
        mWorkHandler = new WorkHandler("SyncStatusWorker", Process.THREAD_PRIORITY_BACKGROUND);
    }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      if (intent != null) {

         String action = intent.getAction();
         Logger.i(TAG, "onStart: " + action);

         if (action.equals(ACTION_SYNC_STATE_CHANGED)) {
            // This service's own broadcasts carry syncservice=true; skipping them stops its
            // rebroadcast from coming back and overwriting mIsGoogleSyncOn in a loop.
            boolean isSS = intent.getBooleanExtra("syncservice", false);
            if (isSS == false) {
                // Extras are read here, on the calling thread, and captured as finals for the
                // posted Runnable.
                final boolean turnOn = intent.getBooleanExtra("active", false);
                mWorkHandler.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateGoogleSync(turnOn);
                    }
                });
            }
         }
         else if (action.equals("com.motorola.blur.util.SyncState.BLUR_SYNC_STATE_CHANGED")) {
             final boolean turnOn = intent.getBooleanExtra("active", false);
             final String motoApp = intent.getStringExtra("motoapp");
             mWorkHandler.getHandler().post(new Runnable() {
                 @Override
                 public void run() {
                     updateSyncCount(turnOn, motoApp);
                 }
             });
         } else if (action.equals("com.motorola.blur.service.blur.Actions.SERVICES_STARTED")) {
             Logger.i(TAG, "Service Started Received");
             mWorkHandler.getHandler().post(new Runnable() {
                 @Override
                 public void run() {
                     clearSyncStatus();
                 }
             });
         }
      } else {
         Logger.i(TAG, "onStart: called with null intent, flags = " + flags);
      }

      // START_STICKY asks the system to restart the service after it is killed, which can deliver
      // a null intent; the else branch above handles that case.
      return START_STICKY;
   }

    @Override
    public void onDestroy() {
        mWorkHandler.close();
        mAppSet.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * The set counts each app once, so repeated active=true from one app needs only one
     * active=false to clear it, and removing an absent app changes nothing; the combined state is
     * broadcast either way.
     */
    private synchronized void updateSyncCount(boolean active, String motoApp) {
        Logger.i(TAG, "Active: "+ active + motoApp);
        if (active) {
            mAppSet.add(motoApp);
        }
        else {
            mAppSet.remove(motoApp);
        }

        broadcastSyncIntent();
    }

    private synchronized void updateGoogleSync(boolean isGoogleSyncOn) {
        mIsGoogleSyncOn = isGoogleSyncOn;

        broadcastSyncIntent();
    }

    private synchronized void broadcastSyncIntent() {
        Intent syncStateIntent = new Intent(ACTION_SYNC_STATE_CHANGED);

        // The state is active when any app is syncing or the platform sync is on. For example,
        // {"email"} with the flag off gives true, and an empty set with the flag off gives false.
        if (mAppSet.size() > 0 || mIsGoogleSyncOn) {
            syncStateIntent.putExtra("active", true);
        }
        else {
            syncStateIntent.putExtra("active", false);
        }

        syncStateIntent.putExtra("syncservice", true);
        BSUtils.sendBroadcast(this, syncStateIntent);
    }

    private synchronized void clearSyncStatus() {
        mAppSet.clear();
        Intent syncStateIntent = new Intent(ACTION_SYNC_STATE_CHANGED);
        // The apps are forgotten, but while the platform sync flag is on the combined state stays
        // active, so no inactive broadcast is sent.
        if (!mIsGoogleSyncOn) {
            syncStateIntent.putExtra("active", false);
            syncStateIntent.putExtra("syncservice", true);
            BSUtils.sendBroadcast(this, syncStateIntent);
        }
    }

}
