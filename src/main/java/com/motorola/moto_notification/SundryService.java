/*
 * Receives work as intents whose action string travels in an extra, maps that string to a token in
 * onHandleIntent and runs one handler per token on the IntentService worker thread. The main path
 * fetches notifications from a web service page by page and bulk-inserts them through
 * NotificationContentProvider. It then broadcasts a new-notification intent per app and bumps each
 * row's send count, while a small SQLite table of Primary and Pending rows records how far that
 * path got so getToSteadyState can resume it after a boot. Registrations live in
 * mAppIdToRegistration, which onCreate loads and every fetch sends; status reports go back to the
 * web service, and rows whose send fails transiently get a send date of 0 for retryReportStatus.
 * onCreate must run before any handler, because every provider URI carries the access code it
 * obtains and the state helper it builds.
 */
package com.motorola.moto_notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.net.Uri.Builder;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.notifications.GetNotificationsWS;
import com.motorola.blur.service.blur.notifications.NotificationsWS.RegistrationData;
import com.motorola.blur.service.blur.notifications.NotificationsWS.WSNotificationMessageDetails;
import com.motorola.blur.service.blur.notifications.SetStatusWS;
import com.motorola.blur.service.blur.platform.IPlatform.Configurations;
import com.motorola.blur.service.blur.ws.MMApiWSBase;
import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.blur.util.CheckinSegmentWrapper;
import com.motorola.moto_notification.SundryService.RegistrationDatabaseHelper.ProcessState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * IntentService queues intents and hands them to onHandleIntent one at a time on a single worker
 * thread, so handlers never run concurrently with each other; onCreate and onDestroy run on the
 * main thread.
 */
public class SundryService extends IntentService{
    private static final String TAG = "SundryService";
    private static final String PREFS_NAME = "blur_services_config";

    /**
     * Keyed by app id. loadExistingRegistrations and registerNotificationClient fill it,
     * getUnProcessedApps reads app secrets from it, and GetNotificationsWS.Request receives it
     * whole; updateRegistration flags its entries and commitRegistrations flushes them.
     */
    private HashMap<String, RegistrationData> mAppIdToRegistration = new HashMap<String, RegistrationData>();

    /**
     * Column order here fixes the cursor indexes held in mId, mAppId and mNumSent below; change
     * both together.
     */
    private String[] mNotificationProjection = { "_ID",
            "APP_ID", "NOTIFICATION_NUM_SENT"};
    /**
     * Indexes into mNotificationProjection, not row values: mAppId is the position of APP_ID (1),
     * not an app id.
     */
    private int mId = 0;
    private int mAppId = 1;
    private int mNumSent = 2;

    /**
     * Picks rows in process state 0 (just stored) or 1 (already broadcast) whose send count is
     * under 3, with each number quoted by sqlEscapeString. Because updateNotificationDatabase sets
     * state 1 and adds one to the count after every broadcast, a row is announced on up to three
     * passes of handleDataFetched: counts 0, 1 and 2 qualify, and after the third pass the stored
     * count is 3 and the row drops out.
     */
    private String mNotificationSelection = "NOTIFICATION_PROCESS_STATE"
            + " IN ( " + DatabaseUtils.sqlEscapeString(Integer.toString(0))
            + ", " + DatabaseUtils.sqlEscapeString(Integer.toString(1))
            + ") AND " + "NOTIFICATION_NUM_SENT" + " < "
            + DatabaseUtils.sqlEscapeString(Integer.toString(3));
    /**
     * Ascending APP_ID keeps every app's rows adjacent, which the grouping loop in
     * getUnProcessedApps needs: it starts a new AppInfo only when the app id changes from the
     * previous row.
     */
    private String mNotificationAppSort = "APP_ID" + " ASC";

    private ReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Opens the local state table; built in onCreate and closed in onDestroy, and used only by
     * getState and the three-argument updateState.
     */
    private RegistrationDatabaseHelper mDbHelper;

    private static final int sDbVersion = 1;

    /**
     * Name of the string extra carrying the action; onHandleIntent reads this extra rather than
     * Intent.getAction().
     */
    public static String sAction = "ACTION";

    /**
     * Issued by NotificationContentProvider in onCreate and appended as a query parameter to every
     * provider URI this class builds; handed back through resetAccessCode in onDestroy.
     */
    private String mAccessCode = null;

    /**
     * Preference flag read with a default of true, so the first call of setDBCleanupTask schedules
     * the alarm and then stores false to keep later calls from rescheduling it.
     */
    private static final String sPrefSetDBCleanup = "DB_CLEANUP_SET";

    /**
     * Switch tokens for onHandleIntent; any action string absent from sActionMap leaves the token
     * at -1 and falls to the default branch.
     */
    private static final int sActionRegistrationCompleteValue = 1;
    private static final int sActionRegistrationValue = 2;
    private static final int sActionRetrieveNotificatonsValue = 3;
    private static final int sActionBootCompletedValue = 4;
    private static final int sActionSteadyStateValue = 5;
    private static final int sActionPackageInstalledValue = 6;
    private static final int sActionDBCleanupValue = 7;
    private static final int sActionInsertNotificationValue = 8;
    private static final int sActionSendStatusValue = 9;
    private static final int sActionConnectivyChanged = 10;

    /**
     * Filled once in the static block below; keys are the action strings, including two platform
     * broadcast actions and a connectivity action name, values are the tokens above.
     */
    private static HashMap<String, Integer> sActionMap = new HashMap<String, Integer>();

    static {
        sActionMap.put(Intents.sActionRetrieveNotificatons, sActionRetrieveNotificatonsValue);
        sActionMap.put(Intents.sActionRegistration, sActionRegistrationValue);
        sActionMap.put(Intent.ACTION_BOOT_COMPLETED, sActionBootCompletedValue);
        sActionMap.put(Intents.sActionSteadyState, sActionSteadyStateValue);
        sActionMap.put(Intent.ACTION_PACKAGE_FIRST_LAUNCH, sActionPackageInstalledValue);
        sActionMap.put(Intents.sActionDBCleanup, sActionDBCleanupValue);
        sActionMap.put(Intents.sActionInsertNotification, sActionInsertNotificationValue);
        sActionMap.put(Intents.sActionSendStatus, sActionSendStatusValue);
        sActionMap.put("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY", sActionConnectivyChanged);
    }

    public SundryService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives null; containsKey(null) is false here because no null key is ever
        // stored, so such intents fall through to the default branch and are ignored.
        String actionStr = intent.getStringExtra(sAction);
        int action_token = -1;

        if(sActionMap.containsKey(actionStr)) {
            action_token = sActionMap.get(actionStr);
        }

        switch(action_token) {
            // First launch of a package only schedules the daily cleanup alarm.
            case sActionPackageInstalledValue:
                // Doing this for new installs
                setDBCleanupTask();
                break;
            // After boot, or a STEADY_STATE broadcast sent by sendIntentToSteadyState, the
            // persisted Primary state decides which unfinished step to redo.
            case sActionBootCompletedValue:
            case sActionSteadyStateValue:
                setDBCleanupTask();
                getToSteadyState();
                break;
            case sActionRegistrationCompleteValue:
                break;
            case sActionRegistrationValue:
                setDBCleanupTask();
                onHandleRegisterIntent(intent);
                break;
            // The shoulder tap triggers the paged fetch; the intent is kept only so
            // retrieveNotifications can log the payload size.
            case sActionRetrieveNotificatonsValue:
                Log.i(TAG, "Received shoulder tap");
                setDBCleanupTask();
                onHandleRetrieveNotifications(intent);
                break;
            case sActionDBCleanupValue:
                Log.d(TAG, "Doing DB Cleanup");
                onHandleDBCleanup();
                break;
            case sActionInsertNotificationValue:
                // The state passed here is offered to the Pending row, not Primary;
                // handleDataFetched later moves Primary to steady state.
                onHandleInsertNotification(intent, ProcessState.sDataFetched);
                break;
            case sActionSendStatusValue:
                onHandleSendStatus(intent);
                break;
            case sActionConnectivyChanged:
                // Retries queued status reports only when the extra says the device is connected;
                // a missing extra counts as disconnected.
                boolean isConnected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);

                if (isConnected) {
                    retryReportStatus(); 
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Stores one notification handed over in the intent and announces it; nothing happens unless
     * the app id, message id and payload extras are all present. The Id argument is a process
     * state value, written to the Pending row through the three-argument updateState.
     */
    private void onHandleInsertNotification(Intent intent, int Id){
        boolean isValid = intent.hasExtra(Intents.sAppId)
                && intent.hasExtra(Intents.sMessageID)
                && intent.hasExtra(Intents.sPayloadString);

        if(isValid) {
            updateState(Id, System.currentTimeMillis(),
                    ProcessState.Type.Pending);

            ArrayList<WSNotificationMessageDetails> notifications = new ArrayList<WSNotificationMessageDetails>();
            WSNotificationMessageDetails notification = new WSNotificationMessageDetails();
            notification.setAppid(intent.getStringExtra(Intents.sAppId));
            // The messageID is put into the data field
            notification.setData(intent.getStringExtra(Intents.sMessageID).getBytes());
            // The payload extra is read as a long notif-store id here, defaulting to 0, whereas
            // retrieveNotifications reads the same key as a string.
            notification.setNotifStoreMessageId((intent.getLongExtra(Intents.sPayloadString, 0)));
            notifications.add(notification);

            // Also advances the app's registration anchor when the app id is registered; the
            // following handleDataFetched announces every qualifying row, not only this one.
            insertIntoNotificationDatabase(notifications);

            // This should probably be started a future date too, and not just
            // immediately
            handleDataFetched();
        }
    }

    /**
     * Addresses the provider's CLEANUP_URI with the access code and passes no selection, so which
     * rows go is decided by the provider.
     */
    private void onHandleDBCleanup() {
        Uri cleanupuri = NotificationContentProvider.NotificationDatabaseHelper.CLEANUP_URI.buildUpon()
                .appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode)
                .build();
        getContentResolver().delete(cleanupuri, null, null);
    }

    /**
     * Synchronized on the service instance. Scheduling is a one-time event recorded in preferences
     * named after the class's simple name, opened in private mode (0): once the flag is false,
     * every later call returns without touching AlarmManager. The flag is only cleared after the
     * alarm is set, so a null AlarmManager leaves it true and the next call tries again.
     */
    private synchronized void setDBCleanupTask() {
        SharedPreferences prefs = getSharedPreferences(SundryService.class.getSimpleName(),0);

        if((prefs == null)
                || (prefs.getBoolean(sPrefSetDBCleanup,true))) {
            Log.d(TAG, "Setting clean up alarms.");
            AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            if(am != null) {
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 and
                // the same action, and setPackage limits delivery of the DB_CLEANUP broadcast to
                // this package.
                PendingIntent intent = PendingIntent.getBroadcast(this, 0,
                        new Intent(SundryService.Intents.sActionDBCleanup).setPackage(getPackageName()),
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Inexact RTC_WAKEUP repetition: first delivery about one INTERVAL_DAY after now,
                // then roughly daily, waking the device if it is asleep.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                        AlarmManager.INTERVAL_DAY, intent);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(sPrefSetDBCleanup, false);
                // commit writes synchronously, so the flag is on disk before the next intent is
                // handled.
                editor.commit();
            }
        }
    }

    /**
     * Resumes from the persisted Primary state. Example: if the process died after a fetch stored
     * rows but before the broadcasts finished, Primary reads 2 (sDataFetched) and
     * handleDataFetched re-announces every qualifying row; a stored 1 reruns the paged fetch with
     * a null intent, which is logged as a recovery.
     */
    private void getToSteadyState() {
        int current_state = getState(ProcessState.Type.Primary);

        switch(current_state) {
        case ProcessState.sSteadyState:
            break;
        case ProcessState.sShoulderTap:
            onHandleRetrieveNotifications(null);
            break;
        case ProcessState.sDataFetched:
            handleDataFetched();
            break;
        case ProcessState.sReportStatus:
            // Resends every status whose send date is 0, then forces Primary back to steady state;
            // a leftover sReportStatus means a report was cut off midway.
            retryReportStatus();
            updateState(ProcessState.sSteadyState, System.currentTimeMillis());
            break;
        case ProcessState.sUnInitialized:
            // Reached only when getState found no row for Primary.
            recoverFromUninitializedState();
            break;
        default:
            break;
        }
    }

    /**
     * Order matters: rows are read before they are marked, so the counts written are the ones just
     * broadcast, and moving to steady state last lets updateState promote any shoulder tap queued
     * in Pending meanwhile.
     */
    private void handleDataFetched(){
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "handleDataFetched");
        }
        ArrayList<AppInfo> apps = getUnProcessedApps();
        sendNotificationIntents(apps);
        updateNotificationDatabase(apps);
        updateState(ProcessState.sSteadyState, System.currentTimeMillis());
    }

    /**
     * Each qualifying row gets state 1, the current time and its read count plus one. The single
     * ContentValues is reused across rows, with NOTIFICATION_NUM_SENT overwritten on every pass,
     * so each update carries that row's own count; rows are matched by _ID. Example: row 7 read
     * with count 1 is written with count 2.
     */
    private void updateNotificationDatabase(ArrayList<AppInfo> apps) {
        if((apps != null) && (apps.size() != 0)) {
            ContentValues values = new ContentValues();
            values.put("DATE_LAST_PROCESSED", Long.valueOf(System.currentTimeMillis()));
            values.put("NOTIFICATION_PROCESS_STATE", 1);
            Uri.Builder uriBuilder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
            uriBuilder.appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode);
            String selection = "_ID" + " = ?";
            String[] selectionArgs = new String[1];
            for(AppInfo app: apps) {
                for(AppInfo.NotifInfo id: app.mNotificationIds) {
                    selectionArgs[0] = Integer.toString(id.mNotifId);
                    values.put("NOTIFICATION_NUM_SENT", (id.mNumSent + 1));
                    // I'm not judging the result
                    getContentResolver().update(uriBuilder.build(), values, selection, selectionArgs);
                }
            }
        }
        else {
            Log.w(TAG, "No apps found to updates");
        }
    }

    /**
     * One NEW_NOTIFICATION broadcast per app, not per row, with the app id added as a category so
     * that only receivers whose filter lists that category match.
     */
    private void sendNotificationIntents(ArrayList<AppInfo> apps) {
        if((apps != null) && (apps.size() != 0)) {
            for(AppInfo app : apps) {
                Intent i = new Intent(Intents.sActionNewNotification);
                i.addCategory(app.mAppId);
                if(mAppIdToRegistration.containsKey(app.mAppId)) {
                    BSUtils.sendBroadcast(this, i);
                }
                else {
                    BSUtils.sendBroadcast(this, i);
                }
            }
        }
        else {
            Log.w(TAG, "No apps found to send notifications");
        }
    }

    /**
     * Walks the cursor once and groups consecutive rows by app id, relying on the APP_ID sort.
     * Example: rows (_ID 5, "a", 0), (7, "a", 1), (9, "b", 0) yield two AppInfo entries, "a"
     * holding ids 5 and 7 and "b" holding 9. An empty cursor is already after the last row
     * following moveToFirst, so the loop is skipped and an empty list returns. Apps missing from
     * the registration map get a null secret.
     */
    private ArrayList<AppInfo> getUnProcessedApps() {
        ArrayList<AppInfo> ret = new ArrayList<AppInfo>();

        Uri.Builder uriBuilder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode);
        Cursor c = getContentResolver().query(uriBuilder.build(), mNotificationProjection, mNotificationSelection, null, mNotificationAppSort);
        try {
            // find first notification that can still be sent
            c.moveToFirst();
            AppInfo currentApp = null;
            while(!c.isAfterLast()) {
                String appid = c.getString(mAppId);
                String secret = null;
                if(mAppIdToRegistration.containsKey(appid)) {
                    secret = mAppIdToRegistration.get(appid).getAppSecret();
                }
                if((currentApp == null)||(!currentApp.mAppId.equals(appid))) {
                    currentApp = new AppInfo(appid, secret);
                    ret.add(currentApp);
                }
                currentApp.addNotificationInfo(c.getInt(mId),c.getInt(mNumSent));
                c.moveToNext();
            }
        }
        finally {
            c.close();
        }

        return ret;
    }
    
    private void recoverFromUninitializedState(){
        //This is something we should never hit.
        Log.w(TAG, "recoverFromUninitializedState called");
    }

    /**
     * Fetch loop: each pass puts Primary at sShoulderTap and clears Pending, then calls
     * retrieveNotifications, repeating while the server reports more pages. The checks read the
     * cached mCurrent fields directly instead of calling getState, so before any write they still
     * hold sUnInitialized (-1) and the write happens. Since the two-argument updateState only
     * raises Primary, a Primary of 2 or 3 turns the shoulder-tap write into a Pending write.
     */
    private void onHandleRetrieveNotifications(Intent Shoulder_tap_intent) {

        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onHandleRetrieveNotifications");
        }
        long currentTime;

        // Insert or update state to be pending. if there is something already
        // in progress switch to "Pending"
        do {
            currentTime = System.currentTimeMillis();
            if(ProcessState.Type.Primary.mCurrent != ProcessState.sShoulderTap) {
                updateState(ProcessState.sShoulderTap, currentTime);
            }
            if(ProcessState.Type.Pending.mCurrent != ProcessState.sSteadyState) {
                updateState(ProcessState.sSteadyState, currentTime, ProcessState.Type.Pending);
            }
            // Retrieve all new notifications and save into db
        } while(retrieveNotifications(Shoulder_tap_intent));
    }
    
    /* return true if get notification from cloud is more */
    private boolean retrieveNotifications(Intent Shoulder_tap_intent) {
        // One page per call: rows are stored and announced before the check-in event is published,
        // and the server's more flag is returned whatever the page size, so an empty page with
        // more set still loops again.
        List<WSNotificationMessageDetails> newNotifications = new ArrayList<WSNotificationMessageDetails>();
        // connect to cloud and get new notifications
        boolean isMore  = getNotificationsFromCloud(newNotifications);
        Log.i(TAG, "retrieveNotifications() got " + newNotifications.size() + "; more=" + isMore);

        if (newNotifications.size() > 0) {
            // insert notifications into db
            insertIntoNotificationDatabase(newNotifications);

            // update state to be data fetched and then fire off intents to
            // apps
            updateState(ProcessState.sDataFetched, System.currentTimeMillis());

            handleDataFetched();
        }
        
        // Published only when the wrapper is initialized. The reason is recovery for a null intent
        // (the getToSteadyState path) and shoulderTap otherwise, and the payload size is the
        // length of the payload string extra or 0. Each notification adds one segment of five
        // fields, with "null" for any that is absent.
        if (CheckinEventWrapper.isInitialized()){
            CheckinEventWrapper event = new CheckinEventWrapper(LOGEVENT_TAG_CCESTATS, LOGEVENT_EVENT_RETRIEVENOTIFICATIONS,
                    LOGEVENT_VERSION, System.currentTimeMillis());
            event.setValue(LOGEVENT_KEY_REASON, ((Shoulder_tap_intent == null)? LOGEVENT_VAL_RECOVERY : LOGEVENT_VAL_SHOULDERTAP));
            int payloadLength = 0;
            if (Shoulder_tap_intent != null){
                String payload = Shoulder_tap_intent.getStringExtra(Intents.sPayloadString);
                if (payload != null && !payload.isEmpty()){
                    payloadLength = payload.length();
                }
            }
            event.setValue(LOGEVENT_KEY_PAYLOAD_SIZE, payloadLength);
            
            event.setValue(LOGEVENT_KEY_NOTIF_NUMBER, ((newNotifications == null)? 0 : newNotifications.size()));
            if (newNotifications != null && newNotifications.size() > 0){
                for (WSNotificationMessageDetails notif : newNotifications){
                    CheckinSegmentWrapper segment = new CheckinSegmentWrapper(LOGEVENT_SEG_NOTIFICATION);
                    segment.setValue(LOGEVENT_KEY_APPID, notif.hasAppid() ? notif.getAppid() : LOGEVENT_VAL_NULL);
                    segment.setValue(LOGEVENT_KEY_MSGID, notif.hasMessageId() ? notif.getMessageId() : LOGEVENT_VAL_NULL);
                    segment.setValue(LOGEVENT_KEY_CAMPAIGN_ID, notif.hasCampaignId() ? notif.getCampaignId() : LOGEVENT_VAL_NULL);
                    segment.setValue(LOGEVENT_KEY_CAMPAIGN_MSGID, notif.hasCampaignMessageId() ? notif.getCampaignMessageId() : LOGEVENT_VAL_NULL);
                    segment.setValue(LOGEVENT_KEY_LOCALE, notif.hasLocale() ? notif.getLocale() : LOGEVENT_VAL_NULL);
                    event.addSegment(segment);
                }
            }
            event.publish(getContentResolver());
        }
        return isMore;
    }

    /**
     * Builds one ContentValues per notification and inserts them in one bulkInsert. Optional
     * fields are copied only when present, while every row starts at process state 0, send count 0
     * and equal fetch and processed times, which makes it match mNotificationSelection.
     * updateRegistration runs per notification before the insert and commitRegistrations after it,
     * so anchors are written once per batch. An empty list does nothing.
     */
    private void insertIntoNotificationDatabase(List<WSNotificationMessageDetails> newNotifications) {
        int size = newNotifications.size();

        if(size >= 1) {
            ContentValues[] values = new ContentValues[size];
            int i = 0;

            for(WSNotificationMessageDetails notification: newNotifications) {
                values[i] = new ContentValues();

                // Fallbacks passed to updateRegistration when the notification lacks a notif-store
                // id (0) or an app id (null); a null app id finds no registration and is skipped.
                long notifMessageId = 0;
                String appId = null;
                if(notification.hasData()) {
                    values[i].put("NOTIFICATION_PAYLOAD", notification.getData());
                }
                if(notification.hasNotifStoreMessageId()) {
                    notifMessageId = notification.getNotifStoreMessageId();
                    values[i].put("NOTIFICATION_ID",
                            Long.valueOf(notifMessageId));
                }
                if(notification.hasAppid()) {
                    appId = notification.getAppid();
                    values[i].put("APP_ID", appId);
                }
                if(notification.hasCampaignId()) {
                    values[i].put("CAMPAIGN_ID", notification.getCampaignId());
                }
                if(notification.hasCampaignMessageId()) {
                    values[i].put("CAMPAIGN_MESSAGE_ID", notification.getCampaignMessageId());
                }
                if(notification.hasLocale()) {
                    values[i].put("LOCALE_COLUMN", notification.getLocale());
                }
                if(notification.hasMessageId()) {
                    values[i].put("MESSAGE_ID", notification.getMessageId());
                }
                if (notification.hasExtraString()) {
                    values[i].put("EXTRA_STRING", notification.getExtraString());
                }
                long time_processed = System.currentTimeMillis();
                values[i].put("DATE_FETCHED", Long.valueOf(time_processed));
                values[i].put("NOTIFICATION_PROCESS_STATE", 0);
                values[i].put("NOTIFICATION_NUM_SENT", 0);
                values[i].put("DATE_LAST_PROCESSED", Long.valueOf(time_processed));
                updateRegistration(appId, notifMessageId);
                i++;
            }
            Uri inserturi = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon()
                    .appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode)
                    .build();
            int numinserted = getContentResolver().bulkInsert(inserturi, values);
            commitRegistrations();

            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "updateNotificationDatabase : got - " + size + " inserted - "+ numinserted);
            }
        }
    }

    /**
     * Writes back only registrations flagged by isUpdated, matching on both APP_ID and APP_SECRET,
     * then clears the flag with resetUpdate so the next call skips them. The ContentValues and the
     * argument array are reused, and both keys are overwritten for every entry.
     */
    private void commitRegistrations() {
        Set<Entry<String, RegistrationData>> entries = mAppIdToRegistration.entrySet();
        Uri uri = NotificationContentProvider.NotificationDatabaseHelper.Registration.CONTENT_URI.buildUpon()
                .appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode)
                .build();
        ContentValues values = new ContentValues();
        String where = "APP_ID" + "=? AND "
                + "APP_SECRET" + "=?";
        String[] selectionArgs = new String[2];
        for(Entry<String, RegistrationData> entry : entries) {
            RegistrationData data = entry.getValue();
            if((data != null) && (data.isUpdated())) {
                selectionArgs[0] = data.getAppId();
                selectionArgs[1] = data.getAppSecret();
                values.put("DATE_PROCESSED", data.getDateProcessed());
                values.put("NOTIFICATION_ANCHOR", data.getNotificationAnchor());
                getContentResolver().update(uri, values, where, selectionArgs);
                data.resetUpdate();
            }
        }
    }

    /**
     * App ids absent from the map, including null, are ignored.
     */
    private void updateRegistration(String appId, long messageId) {
        RegistrationData data = mAppIdToRegistration.get(appId);
        if(data != null) {
            data.update(messageId);
        }
    }

    /**
     * Sends one GetNotificationsWS request built from the full registration map, with credentials
     * and device id from the platform configuration. A non-null response list is appended to the
     * caller's list, and the response's more flag is returned to drive the paging loop.
     */
    private boolean getNotificationsFromCloud(List<WSNotificationMessageDetails> newNotifications) {
        boolean ret = false;
        GetNotificationsWS.Request req = new GetNotificationsWS.Request(mAppIdToRegistration);

        BlurServiceMother bsm = BlurServiceMother.getInstance();
        Configurations config = bsm.getPlatform().getConfiguration();
        MMApiWSBase wsrequest = MMApiWSBase.getInstance(bsm.getPlatform(), bsm.getEnv());
        
        String appIdMMApi = config.getCCEAppId();
        String appSecret = config.getCCEAppSecret();
        String accountId = config.getMMApiDeviceID();
        String authToken = config.getMMApiSessionToken();
        
        GetNotificationsWS.Response res = (GetNotificationsWS.Response)wsrequest.executeRequest(req, accountId, appIdMMApi, appSecret, null, authToken);
        List<WSNotificationMessageDetails> notificationResponse = res.getResponse();
        if (notificationResponse != null) {
            newNotifications.addAll(notificationResponse);
        }
        ret = res.isMore();
        return ret;
    }

    /**
     * Forward-only transition for Primary: a higher state, or steady state, is written; a lower
     * shoulder tap is queued in Pending instead, and any other lower state is dropped. Example:
     * Primary is at 2 (sDataFetched) when a shoulder tap (1) arrives; 1 is not above 2, so Pending
     * becomes 1. When the fetch ends with steady state, that 1 moves to Primary, Pending is
     * cleared, and a STEADY_STATE broadcast makes getToSteadyState rerun the fetch.
     */
    private synchronized void updateState(int state, long date_time) {
        int currentState = getState(ProcessState.Type.Primary);

        if((state > currentState) || (state == ProcessState.sSteadyState)) {
            if (state == ProcessState.sSteadyState) {
                // we finished getting notifications
                int pendingState = getState(ProcessState.Type.Pending);
                if (pendingState == ProcessState.sShoulderTap) {
                    // there was an outstanding shouldertap
                    // move pending state to primary
                    updateState(ProcessState.sShoulderTap, date_time, ProcessState.Type.Primary);
                    // clear out pending
                    updateState(ProcessState.sSteadyState, date_time, ProcessState.Type.Pending);
                    // send ourselves an intent to get to steady state
                    sendIntentToSteadyState();
                } else {
                    // state transition as normal
                    updateState(state, date_time,ProcessState.Type.Primary);
                }
            } else {
                // state transition as normal
                updateState(state, date_time,ProcessState.Type.Primary);
            }
        }
        else if(state == ProcessState.sShoulderTap) {
            updateState(state, date_time, ProcessState.Type.Pending);
        }
    }

    /**
     * The resume is asynchronous: it happens when STEADY_STATE comes back to onHandleIntent as a
     * later intent, not during this call.
     */
    private void sendIntentToSteadyState() {
        Intent steadyState = new Intent(Intents.sActionSteadyState);
        BSUtils.sendBroadcast(this, steadyState);
    }

    /**
     * Writes the state row for the given type. Primary is always written; Pending only when the
     * new value is higher than the cached one or is steady state, so a queued shoulder tap is
     * never replaced by a lower non-steady value. The cache is set inside the transaction only
     * after update returns, so a thrown update leaves mCurrent unchanged. mSelection picks the row
     * by TYPE, e.g. TYPE='1' for Pending.
     */
    private synchronized void updateState(int state, long date_time, ProcessState.Type type) {
        if((type != ProcessState.Type.Pending) || (type.mCurrent < state) || (state == ProcessState.sSteadyState)) {
            SQLiteDatabase db =  mDbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(ProcessState.sStateColumn, state);
            cv.put(ProcessState.sDateProcessed, date_time);

            db.beginTransaction();
            try {
                db.update(ProcessState.sTable, cv, type.mSelection, null);
                db.setTransactionSuccessful();
                type.mCurrent = state;
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Reads the database only while the cached value is sUnInitialized and does not store what it
     * reads, so calls keep querying until updateState first writes that type. No row, or a null
     * cursor, yields -1.
     */
    private synchronized int getState(ProcessState.Type type) {
        if(type.mCurrent == ProcessState.sUnInitialized){
            SQLiteDatabase db =  mDbHelper.getReadableDatabase();

            String[] columns = { ProcessState.sStateColumn, ProcessState.sDateProcessed };
            Cursor c =  db.query(ProcessState.sTable, columns,
                    type.mSelection, null, null, null, null);
            if(c != null) {
                try {
                    if(c.moveToFirst()) {
                        return c.getInt(0);
                    }
                }
                finally {
                    c.close();
                }
            }
        }

        return type.mCurrent;
    }

    /**
     * Needs a non-empty app id and secret. A new app id is inserted and confirmed. A known one is
     * confirmed again only when the secret matches the stored one, so repeated registration with
     * the same secret repeats the confirmation; a different secret is logged as a failed check-in
     * and leaves the stored entry untouched.
     */
    private void onHandleRegisterIntent(Intent intent) {
        String appid = intent.getStringExtra(Intents.sAppId);
        String appSecret = intent.getStringExtra(Intents.sAppSecret);

        if(!(TextUtils.isEmpty(appid)) && !(TextUtils.isEmpty(appSecret))) {
            boolean isRegisteredApp = mAppIdToRegistration.containsKey(appid);

            // check to make sure if we already registered the app
            if(!isRegisteredApp) {
                registerNotificationClient(appid, appSecret);
                sendNotificationRegistrationComplete(appid, appSecret);
            } else {
                if(Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "App is already registered. Skipping processing registration request" + appid);
                }

                String storedSecret = mAppIdToRegistration.get(appid).getAppSecret();

                if(appSecret.equals(storedSecret)) {
                    sendNotificationRegistrationComplete(appid, appSecret);
                } else {
                    CheckinEventWrapper.log(getContentResolver(), LOGEVENT_TAG_CCESTATS, LOGEVENT_EVENT_REGISTRATION, LOGEVENT_VERSION, 
                            LOGEVENT_KEY_REQUEST, LOGEVENT_VAL_FAILED,
                            LOGEVENT_KEY_REASON, LOGEVENT_VAL_INCONSISTENT_APP);
                    Log.e(TAG, "Ignoring inconsistent app registration");
                }
            }
        }
        else {
            CheckinEventWrapper.log(getContentResolver(), LOGEVENT_TAG_CCESTATS, LOGEVENT_EVENT_REGISTRATION, LOGEVENT_VERSION, 
                    LOGEVENT_KEY_REQUEST, LOGEVENT_VAL_FAILED,
                    LOGEVENT_KEY_REASON, LOGEVENT_VAL_MISSING_APPID);
            Log.e(TAG, "Appid or appsecret missing in registration");
        }
    }

    /**
     * The confirmation is categorized by app id so only that app's receivers match; a successful
     * registration check-in follows.
     */
    private void sendNotificationRegistrationComplete(String appid, String secret) {
        Intent i = new Intent(Intents.sActionRegistrationComplete);
        i.addCategory(appid);
        BSUtils.sendBroadcast(this, i);
        CheckinEventWrapper.log(getContentResolver(), LOGEVENT_TAG_CCESTATS, LOGEVENT_EVENT_REGISTRATION, LOGEVENT_VERSION, 
                LOGEVENT_KEY_REQUEST, LOGEVENT_VAL_SUCCESSFUL, LOGEVENT_KEY_APPID, appid);
    }

    /**
     * Inserts the registration row with anchor 0 and the current time, then caches it under the
     * row id parsed from the last path segment of the returned URI; a null URI leaves the map
     * unchanged.
     */
    private void registerNotificationClient(String appid, String secret) {
        ContentValues cv = new ContentValues(4);
        long date_processed = System.currentTimeMillis();
        cv.put("APP_SECRET", secret);
        cv.put("APP_ID", appid);
        cv.put("DATE_PROCESSED", Long.valueOf(date_processed));
        cv.put("NOTIFICATION_ANCHOR", Integer.valueOf(0));

        Uri.Builder uriBuilder = NotificationContentProvider.NotificationDatabaseHelper.Registration.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode);

        Uri newApp = getContentResolver().insert(uriBuilder.build(), cv);

        if(newApp != null) {
            mAppIdToRegistration.put(appid, new RegistrationData(Long.parseLong(newApp.getLastPathSegment()), appid, secret, 0L, date_processed));
        }
    }

    @Override
    public void onCreate() {
        //connect to BSS during onCreate
        super.onCreate();
        // Starts a service by action, restricted to this package, before the local setup.
        Intent BSSintent = new Intent();
        BSSintent.setAction("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES");
        BSSintent.setPackage(getPackageName());
        startService(BSSintent);
        mDbHelper = new RegistrationDatabaseHelper(this, null,sDbVersion);
        // The access code must exist before loadExistingRegistrations, which builds a provider URI
        // with it.
        mAccessCode = NotificationContentProvider.generateAccessCode();

        loadExistingRegistrations();
    }

    /**
     * getWritableDatabase is called first so the helper's onCreate has made the state table and
     * its two seed rows before getState runs. Every registration row from the provider is then
     * loaded into the map by app id; a later duplicate app id replaces an earlier one. A null
     * cursor leaves the map empty.
     */
    private void loadExistingRegistrations() {
        mDbHelper.getWritableDatabase();

        String[] columns = { "_ID", "APP_ID",
                "APP_SECRET", "NOTIFICATION_ANCHOR",
                "DATE_PROCESSED" };

        Uri.Builder uriBuilder = NotificationContentProvider.NotificationDatabaseHelper.Registration.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode);

        Cursor c = getContentResolver().query(uriBuilder.build(), columns, null, null, null);

        if(c != null) {
            try {
                int count = c.getCount();
                c.moveToFirst();
                // Bounded by getCount rather than the cursor position; with 0 rows the cursor is
                // never read.
                while(count > 0) {
                    RegistrationData reg = new RegistrationData(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4));
                    mAppIdToRegistration.put(reg.getAppId(), reg);
                    c.moveToNext();
                    count--;
                }
            }
            finally {
                c.close();
            }
        }
    }

    /** Synchronized like updateState and getState: a transaction the worker has in hand ends before the database closes. */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        // The access code is returned to the provider and cleared before the helper closes.
        NotificationContentProvider.resetAccessCode(mAccessCode);
        mAccessCode = null;
        mDbHelper.close();
    }

    /**
     * Reports one app's action on a notification. The row matching NOTIFICATION_ID and APP_ID must
     * be unique, otherwise the method returns without reporting; its campaign, locale and message
     * fields fill the outgoing message. A lookup exception is logged and reporting continues with
     * whatever fields were set. A missing notification id extra becomes -1.
     */
    private void onHandleSendStatus(Intent i) {
        String appId = i.getStringExtra(Intents.sAppId);

        if(appId == null) {
            Log.e(TAG, "appid for report status is null, ignore");
            return;
        }

        Long id = i.getLongExtra(Intents.sNotificationId, -1);
        String status = i.getStringExtra(Intents.sStatus);
        String statusText = i.getStringExtra(Intents.sStatusText);
        WSNotificationMessageDetails msg = new WSNotificationMessageDetails();

        Builder builder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode);

        Cursor c = null;
        String[] columns = { "CAMPAIGN_ID",
                "CAMPAIGN_MESSAGE_ID",
                "LOCALE_COLUMN",
                "MESSAGE_ID" };
        String selection = "NOTIFICATION_ID" + " = ? and " + "APP_ID" + " = ? ";
        String[] selectionArgs = { id.toString(), appId };

        /* get correlated notification information for report status */
        try {
            c = getContentResolver().query(builder.build(), columns, selection, selectionArgs, null);
            if (c.getCount() != 1) {
                Log.e(TAG, "cannot get notification info appid(" + appId + "), id(" + id + ")");
                return;
            }
            c.moveToFirst();
            if (!c.isNull(0)) {
                msg.setCampaignid(c.getString(0));
            }
            if (!c.isNull(1)) {
                msg.setCampaignMessageid(c.getString(1));
            }
            if (!c.isNull(2)) {
                msg.setLocale(c.getString(2));
            }
            if (!c.isNull(3)) {
                msg.setMessageId(c.getString(3));
            }

            c.close();

        } catch (Exception e) {
            Log.e(TAG, "get notification info failed, appid(" + appId + "), id(" + id + ")", e);
        }
        
        if (CheckinEventWrapper.isInitialized()){
            CheckinEventWrapper event = new CheckinEventWrapper(LOGEVENT_TAG_CCESTATS, LOGEVENT_EVENT_NOTIFSTATUS, LOGEVENT_VERSION, System.currentTimeMillis());
            // The check-in action prefers the status text and falls back to the status.
            event.setValue(LOGEVENT_KEY_ACTION, statusText != null ? statusText : status);
            event.setValue(LOGEVENT_KEY_NOTIFID, id.longValue());
            event.setValue(LOGEVENT_KEY_APPID, appId);
            event.setValue(LOGEVENT_KEY_MSGID, msg.hasMessageId() ? msg.getMessageId() : LOGEVENT_VAL_NULL);
            event.publish(getContentResolver());
        }

        msg.setAppid(appId);
        msg.setNotifStoreMessageId(id);

        reportStatus(msg, status, statusText);
    }

    /**
     * Primary moves to sReportStatus before the network call, so a report cut off midway is
     * retried by getToSteadyState. Afterwards the row gets the status and a send date: the current
     * time when needRetry is false, along with a SEND_STATUS_RESPONSE broadcast carrying the error
     * value to the app's category, or 0 when it is true, which queues the row for
     * retryReportStatus. Primary returns to steady state at the end.
     */
    private void reportStatus(WSNotificationMessageDetails msg, String status, String statusText) {
        updateState(ProcessState.sReportStatus, System.currentTimeMillis());

        BlurServiceMother bsm = BlurServiceMother.getInstance();
        Configurations config = bsm.getPlatform().getConfiguration();
        MMApiWSBase wsrequest = MMApiWSBase.getInstance(bsm.getPlatform(), bsm.getEnv());
        
        String appIdMMApi = config.getCCEAppId();
        String appSecret = config.getCCEAppSecret();
        String accountId = config.getMMApiDeviceID();
        String authToken = config.getMMApiSessionToken();
        
        SetStatusWS.Request req = new SetStatusWS.Request(accountId, msg, status);
        SetStatusWS.Response res = (SetStatusWS.Response) wsrequest.executeRequest(req, accountId, appIdMMApi,
                appSecret, null, authToken);

        /* update db for the send date */
        Builder builder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode);
        String selection = "NOTIFICATION_ID" + " = ? and " + "APP_ID" + " = ? ";
        String appId = msg.getAppid();
        Long id = msg.getNotifStoreMessageId();
        String[] selectionArgs = { id.toString(), appId };

        ContentValues cv = new ContentValues();
        cv.put("STATUS", status);

        if (!needRetry(res.getError())) {
            cv.put("STATUS_SEND_DATE", System.currentTimeMillis());
            Intent i = new Intent(Intents.sActionSendStatusResp);
            i.addCategory(appId);
            i.putExtra(Intents.sError, res.getError().toValue());
            BSUtils.sendBroadcast(this, i);
        } else {
            // a send date of 0 marks the status for a retry
            cv.put("STATUS_SEND_DATE", 0);
        }
        getContentResolver().update(builder.build(), cv, selection, selectionArgs);

        updateState(ProcessState.sSteadyState, System.currentTimeMillis());

        Log.i(TAG,  "reportStatus() appid=" +appId 
                +", " 
                +LOGEVENT_KEY_MSGID
                +"=" 
                +(msg.hasMessageId() ? msg.getMessageId() : "null")
                +", status=" +statusText
                +", responseError=" +res.getError());
    }

    /**
     * True only for the ten listed transport, server and session codes; any other code is final,
     * so the status is stamped as sent and the app is told.
     */
    private boolean needRetry(ErrorCodes error) {
        switch (error) {
            case InternalError:
            case ConnectTimeoutError:
            case IOError:
            case SocketTimeoutError:
            case NoServerResponseError:
            case InternalServerError:
            case ServiceDownError:
            case ServiceBusyError:
            case RadioDownError:
            case SessionExpiredError:
                return true;
            default:
                return false;
        }
    }

    /**
     * Re-sends every row whose STATUS_SEND_DATE is 0 with its stored status and the text
     * retryReportStatus. Each reportStatus call rewrites the row, so a success stamps the time and
     * a fresh transient error writes 0 again, keeping the row for the next connectivity or boot
     * pass. Any exception is logged and stops the remaining rows.
     */
    private void retryReportStatus() {
        Builder builder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
        builder.appendQueryParameter("com.motorola.notification.ACCESS_CODE", mAccessCode);
        String[] columns = { "NOTIFICATION_ID",
                "APP_ID",
                "CAMPAIGN_ID",
                "CAMPAIGN_MESSAGE_ID",
                "LOCALE_COLUMN",
                "MESSAGE_ID",
                "STATUS"
            };
        Cursor c = null;
        try {
            String selection = "STATUS_SEND_DATE" + " == 0 ";
            c = getContentResolver().query(builder.build(), columns, selection, null, null);
            while (c != null && c.moveToNext()) {
                WSNotificationMessageDetails msg = new WSNotificationMessageDetails();
                msg.setNotifStoreMessageId(c.getLong(0));
                msg.setAppid(c.getString(1));
                if (!c.isNull(2)) {
                    msg.setCampaignid(c.getString(2));
                }
                if (!c.isNull(3)) {
                    msg.setCampaignMessageid(c.getString(3));
                }
                if (!c.isNull(4)) {
                    msg.setLocale(c.getString(4));
                }
                if (!c.isNull(5)) {
                    msg.setMessageId(c.getString(5));
                }
                reportStatus(msg, c.getString(6), "retryReportStatus");
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "retry send status failed", e);
        }
    }

    /**
     * Action names and extra keys shared with the senders and receivers of these intents; renaming
     * a constant leaves the string that crosses process boundaries alone, changing its value does
     * not.
     */
    public interface Intents {
        public static final String sActionRetrieveNotificatons=
                "com.motorola.notification.RETREIVE_NOTIFICATIONS";

        public static final String sActionRegistration=
                "com.motorola.notification.REGISTRATION";

        public static final String sActionRegistrationComplete=
                "com.motorola.notification.REGISTRATION_COMPLETE";

        public static final String sActionNewNotification =
                "com.motorola.notification.NEW_NOTIFICATION";

        public static final String sActionSteadyState=
                "com.motorola.notification.STEADY_STATE";

        public static final String sActionDBCleanup=
                "com.motorola.notification.DB_CLEANUP";

        public static final String sActionInsertNotification=
                "com.motorola.notification.INSERT_NOTIFICATION";

        /**
         * Extra key for the app id; the app id value itself is what gets added as a category on
         * reply broadcasts.
         */
        public static final String sAppId="appid";

        public static final String sAppSecret="appSecret";

        public static final String sActionSendStatus =
                "com.motorola.notification.SEND_STATUS";

        public static final String sStatus = "status";

        public static final String sStatusText = "statusText";

        public static final String sMessageID="messageId";

        /**
         * Read as a long in onHandleInsertNotification and as a string in retrieveNotifications.
         */
        public static final String sPayloadString="payload";

        public static final String sNotificationId = "notificationId";

        public static final String sActionSendStatusResp =
                "com.motorola.notification.SEND_STATUS_RESPONSE";

        public static final String sError = "error";
    }

    // Only State needs to be model in the database
    //This is how the notifications ws states:
    //  Notifications state
    //      State - Description
    //      0     - Steady state
    //      1     - Recieved
    //      2     - Data fetched
    //      3     - Report Status

    static final String LOGEVENT_TAG_CCESTATS = "MOT_CCE_STATS";
    
    /**
     * Event names, keys and values for check-in logging through CheckinEventWrapper; the tag and
     * version are passed with every event.
     */
    static final String LOGEVENT_EVENT_REGISTRATION = "Registration";
    static final String LOGEVENT_EVENT_RETRIEVENOTIFICATIONS = "RetrieveNotifications";
    static final String LOGEVENT_EVENT_NOTIFSTATUS = "NotifStatus";
    
    static final String LOGEVENT_SEG_NOTIFICATION = "notif";

    static final String LOGEVENT_VERSION = "0.01";

    static final String LOGEVENT_KEY_REQUEST = "request";
    static final String LOGEVENT_KEY_REASON = "reason";
    static final String LOGEVENT_KEY_NOTIF_NUMBER = "notif_number";
    static final String LOGEVENT_KEY_APPID = "appid";
    static final String LOGEVENT_KEY_MSGID = "msgid";
    static final String LOGEVENT_KEY_CAMPAIGN_ID = "campaign_id";
    static final String LOGEVENT_KEY_CAMPAIGN_MSGID = "campaign_msgid";
    static final String LOGEVENT_KEY_LOCALE = "locale";
    static final String LOGEVENT_KEY_ACTION = "action";
    static final String LOGEVENT_KEY_NOTIFID = "notifid";
    static final String LOGEVENT_KEY_PAYLOAD_SIZE = "payload_size";
    static final String LOGEVENT_VAL_NULL = "null";
    static final String LOGEVENT_VAL_SHOULDERTAP = "shoulderTap";
    static final String LOGEVENT_VAL_RECOVERY = "recovery";
    static final String LOGEVENT_VAL_SUCCESSFUL = "successful";
    static final String LOGEVENT_VAL_FAILED = "failed";
    static final String LOGEVENT_VAL_MISSING_APPID = "missing_appid";
    static final String LOGEVENT_VAL_INCONSISTENT_APP = "inconsistent_app";
    static final String LOGEVENT_VAL_RETRY_REPORT_STATUS = "retryReportStatus";

    /**
     * Owns the local database registrationDB, whose only table is state, with one Primary and one
     * Pending row; registrations and notifications go through NotificationContentProvider instead.
     */
    static class RegistrationDatabaseHelper extends SQLiteOpenHelper {

        // TODO: ProcessState table can be maintained in shared prefs or create a new object which contains state
        // and offer methods to return current correct state and updating the state
        // This can be saved to prefs everytime it is updated and read back when object is created
        static interface ProcessState {
            /**
             * Column and table names for the state table.
             */
            static final String sStateColumn = "STATE";
            static final String sIdColumn = "_ID";
            static final String sDateProcessed = "DATE_PROCESSED";
            static final String sTypeColumn = "TYPE";
            static final String sTable = "state";

            static final String SQL_CREATE = "CREATE TABLE " + sTable + " ( " +
                    sIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    sStateColumn + " INTEGER, " +
                    sTypeColumn + " INTEGER, " +
                    sDateProcessed + " DATE);";


            /**
             * Numeric order encodes progress: updateState lets Primary move only to a higher value
             * or back to sSteadyState, so a new state's number must match where it falls in the
             * flow. sUnInitialized (-1) is never stored; it marks an unread cache.
             */
            static final int sSteadyState = 0;
            static final int sShoulderTap = 1;
            static final int sDataFetched = 2;
            static final int sReportStatus = 3;
            static final int sUnInitialized = -1;

            /**
             * Seed rows giving both types steady state; the timestamp is fixed once, when these
             * fields are initialized, not each time the SQL runs.
             */
            static final String SQL_INSERT_INITIAL_PRIMARY = "INSERT INTO " + sTable +
                                                     "(" + sStateColumn + ", " + sDateProcessed + ", " + sTypeColumn + ") " +
                                                     "VALUES (" +
                                                     DatabaseUtils.sqlEscapeString(Integer.toString(sSteadyState)) + ", " +
                                                     DatabaseUtils.sqlEscapeString(Long.toString(System.currentTimeMillis())) + ", " +
                                                     DatabaseUtils.sqlEscapeString(Integer.toString(Type.Primary.mType)) +
                                                     ");";
            static final String SQL_INSERT_INITIAL_PENDING = "INSERT INTO " + sTable +
                    "(" + sStateColumn + ", " + sDateProcessed + ", " + sTypeColumn + ") " +
                    "VALUES (" +
                    DatabaseUtils.sqlEscapeString(Integer.toString(sSteadyState)) + ", " +
                    DatabaseUtils.sqlEscapeString(Long.toString(System.currentTimeMillis())) + ", " +
                    DatabaseUtils.sqlEscapeString(Integer.toString(Type.Pending.mType)) +
                    ");";

            /**
             * One constant per state row. mCurrent is a mutable field of the enum constant, so
             * every service instance in the process shares it and it keeps its value after
             * onDestroy while the process lives; mSelection picks the row by TYPE, e.g. TYPE='0'
             * for Primary.
             */
            static enum  Type {
                Primary (0, sTypeColumn, sUnInitialized),
                Pending (1, sTypeColumn, sUnInitialized);

                public int mCurrent;
                public final int mType;
                public final String mSelection;

                Type(int t, String column, int CurrentValue) {
                    mType = t;
                    mCurrent = CurrentValue;
                    StringBuilder buf = new StringBuilder(column);
                    buf.append("=");
                    buf.append(DatabaseUtils.sqlEscapeString(Integer.toString(t)));
                    mSelection = buf.toString();
                }
            }
        }

        private static final String sDbName = "registrationDB";

        public RegistrationDatabaseHelper(Context context, CursorFactory cursorFactory, int version) {
            super(context, sDbName , cursorFactory, version);
        }

        /**
         * Runs only when the database file is first created; the table and both seed rows are
         * committed in one transaction, so getState never sees the table without its rows.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                db.execSQL(ProcessState.SQL_CREATE);
                db.execSQL(ProcessState.SQL_INSERT_INITIAL_PRIMARY);
                db.execSQL(ProcessState.SQL_INSERT_INITIAL_PENDING);
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }   
        }

        /**
         * No upgrade steps: the database is opened with sDbVersion, which is 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //We have none yet
        }
    }

    /**
     * Per-app group for one handleDataFetched pass: the app id, the secret from the registration
     * map or null, and each qualifying row's id and send count in cursor order.
     */
    private static class AppInfo {
        public final String mAppId;
        public final String mAppSecret;
        public final ArrayList<NotifInfo> mNotificationIds = new ArrayList<NotifInfo>();

        public AppInfo(String id, String secret) {
            mAppId = id;
            mAppSecret = secret;
        }

        public void addNotificationInfo(int id, int numSent) {
            mNotificationIds.add(new NotifInfo(id, numSent));
        }

        /**
         * Builds an IN clause over the row ids, skipping null entries and adding a comma before
         * every id but the first. Example: ids 5 and 7 give _ID IN (5,7); an empty list gives _ID
         * IN (). no_first stays true until the first id is written.
         */
        public String getSelection() {
            // in (1,2,3)
            StringBuilder selection = new StringBuilder("_ID");
            selection.append(" IN (");
            boolean no_first = true;

            for(NotifInfo id: mNotificationIds) {
                if(id != null) {
                    if(!no_first) {
                        selection.append(",");
                    }
                    else {
                        no_first = false;
                    }
                    selection.append(id.mNotifId);
                }
            }
            selection.append(")");

            return selection.toString();
        }

        /**
         * Row id and the send count as read; updateNotificationDatabase writes mNumSent + 1.
         */
        static class NotifInfo {
            final int mNotifId;
            final int mNumSent;

            NotifInfo(int id, int numSent){
                mNotifId = id;
                mNumSent = numSent;
            }
        }

    }

}
