/*
 * Runs a background service that receives administrative push notifications and acts on them: it
 * shows configurable dialogs, locks, locates or wipes the device, and triggers checkins. Every
 * start intent is queued onto one HandlerThread and dispatched by action in onHandleIntent, so all
 * handling runs one message at a time on that thread. Per-application handlers in
 * sAppHandlerLookup register with the notification service, read pending rows from the
 * notification content provider, decode Base64 protobuf payloads and turn them into AdminMessage
 * objects for postAdminMessage, which routes by message type. Registration flags and wipe state
 * live in one preferences file, so a wipe that was started survives a restart and resumes when
 * services start. Results go back as Base64 status broadcasts or through the flunky client, and
 * each step is logged as a checkin event.
 */
package com.motorola.blur.adminfeed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.motorola.blur.provider.DeviceSetup;
import com.motorola.blur.service.apps.adminfeed.protocol.gpb.AdminFeedProtocol;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.R;
import com.motorola.blur.service.blur.adminflunky.AdminMessage;
import com.motorola.blur.service.blur.adminflunky.AdminUtils;
import com.motorola.blur.service.blur.adminflunky.client.AdminFlunkyClientFactory;
import com.motorola.blur.service.blur.adminflunky.client.IAdminFlunkyClient;
import com.motorola.blur.service.blur.devicesetup.ProviderCredentialsWS;
import com.motorola.blur.service.blur.devicesetup.UpdatePasswordProviderCredentialsWS;
import com.motorola.blur.service.lockdevice.protocol.LockDeviceProtocol;
import com.motorola.blur.service.snpsettings.protocol.SnpErrors;
import com.motorola.blur.service.snpsettings.protocol.SnpSettingsProtocol;
import com.motorola.blur.util.CheckinEventWrapper;
import com.motorola.blur.util.Logger;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;
import com.motorola.moto_notification.NotificationContentProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AdminFeedNotifierService extends Service
{
    private static final String TAG = "AFNS";

    private static final String NOTIFICATION_ID        = "notification_id";
    /**
     * Fixed notification ids for account-state dialogs; motherToUserMsg picks one of these so that
     * a later EVERYTHING_IS_PEACHY or repeated message replaces or cancels the same entry instead
     * of stacking new ones.
     */
    private static final int WRONG_DEVICE_NOTIFICATION_ID_BASE  = 1001;
    private static final int ACCOUNT_DISABLED_NOTIFICATION_ID_BASE = 1002;
    private static final int PASSWORD_MISMATCH_NOTIFICATION_ID_BASE = 1003;
    private static final int NEED_UPGRADE_NOTIFICATION_ID_BASE = 1004;
    private static final int ACCOUNT_DELETED_NOTIFICATION_ID_BASE = 1005;
    /**
     * Fixed id for the hard-reset-failed notification, used both as the notification id and as the
     * PendingIntent request code in showFailureMessage.
     */
    private static final int HARD_RESET_FAILED = 1007;
    /**
     * Base for per-account password notifications: the id is this base plus the account id, e.g.
     * account 5 gives 1013. getNextNotificationId wraps before reaching past it, so counter ids
     * stay at or below this value.
     */
    private static final int PASSWORD_NOTIFICATION_ID_BASE = 1008;

    private static final String ADMIN_APP_NAME   = "ADMIN";
    private static final String ADMIN_APP_SECRET = "ADMIN_APP_SECRET_PLACEHOLDER";
    private static final String ADMIN_APP_ACTION = "com.motorola.blur.adminfeeds.INCOMING";

    private static final int REQUEST_CODE = 4;

    /**
     * Static and lazily filled by getPrefs, so every instance of the service shares one
     * preferences object; it holds the per-app registration flags, the notification id counter and
     * the wipe flags.
     */
    private static SharedPreferences mPrefs = null;

    /**
     * These three keys form the persisted wipe state: DOOMED marks a wipe in progress, and the
     * other two keep the options that wipeIfNecessary passes back to hardResetDevice after a
     * restart.
     */
    private static final String DOOMED   				   = "doomed";
    private static final String WIPESILENT               = "wipesilent";
    private static final String WIPESD                   = "wipesd";
    /**
     * Broadcast action set on the delete intent of dialogs that carry a push notification id;
     * onHandleIntent routes it to handleFFADismissed so the dismissal is reported back as a
     * status.
     */
    private static final String FFA_DISMISSED_ACTION = "com.motorola.blur.adminfeeds.FFA_DISMISSED";

    private static final String PREFS_FILE = "prefs.xml";

    private static final String PROVIDER_SELECTION = "provider=?";
    static final String LOGEVENT_TAG_CCESTATS = "MOT_CCE_STATS";
    static final String LOGEVENT_VERSION = "0.01";
    static final String LOGEVENT_KEY_REQUEST = "request";
    static final String LOGEVENT_VAL_ATTEMPTING = "attempting";
    static final String LOGEVENT_VAL_SUCCESSFUL = "successful";
    static final String LOGEVENT_VAL_FAILED = "failed";
    static final String LOGEVENT_KEY_REASON = "reason";
    static final String LOGEVENT_VAL_UNKNOWN_MSG = "unknown_msg";
    static final String LOGEVENT_VAL_NO_PERMISSION = "no_permission";
    static final String LOGEVENT_VAL_NO_TYPE2 = "no_type2";
    static final String LOGEVENT_VAL_UNKNOWN_TYPE2 = "unknown_type2";
    static final String LOGEVENT_EVENT_LOCKDEVICE = "CS_Notif_Lock";
    static final String LOGEVENT_EVENT_WIPEDEVICE = "CS_Notif_Wipe";
    static final String LOGEVENT_EVENT_FFA = "CS_Notif_FFA";
    static final String LOGEVENT_EVENT_BASICNOTIF = "CS_Notif_Basic";
    static final String LOGEVENT_EVENT_LOCATEDEVICE = "CS_Notif_Locate";
    static final String LOGEVENT_EVENT_CHECKINLOGS = "CS_Notif_Checkin";

    /**
     * Used as both the first delay and the repeat period of the backup wipe timer.
     */
    private static final long WIPE_TIMER_LENGTH = 5 * 60 * 1000; //5 Mins.

    /**
     * Handler bound to mAdminLooper; onStartCommand posts each intent here so onHandleIntent
     * always runs on the background thread, never on the main thread.
     */
    private AdminFeedHandler mAdminFeedHandler;
    private Looper mAdminLooper;

    /**
     * Created in registerAdminFeed and closed in onDestroy; stays null until the first
     * SERVICES_STARTED intent, so code that calls it checks for null first.
     */
    private IAdminFlunkyClient mFlunky;
    /**
     * Set once a phone-state listener has been installed by userNotOnPhone and never cleared, so
     * at most one listener is registered per service instance.
     */
    private boolean mListeningToPhone = false;
    /**
     * Becomes true on SERVICES_STARTED; handleConfigUpdate does nothing until then, so config
     * changes that arrive earlier are ignored.
     */
    private boolean mServicesStarted = false;
    /**
     * Last seen value of DeviceAdmin.isAlwaysAllowed; handleConfigUpdate compares against it so
     * the reminder is refreshed only when the value actually flips.
     */
    private boolean mDeviceAdminAlwaysAllowed = false;

    private static final Uri ADMINFEED_URI = Uri.parse("content://adminfeed");

    /**
     * Projection for the active-services-by-account query; the *_IDX constants are the positions
     * of the columns in PROJECTION, so reordering one array without the other makes getString read
     * the wrong column.
     */
    private final static class AccountInfoProjection {
        public final static String[] PROJECTION = new String[] {
            "provider",
            "email_address",
            "password",
            "account",
            "pwd_storage_policy",
            "providers.pretty_name AS pretty_name"
        };

        public final static int PROVIDER_IDX       = 0;
        public final static int EMAIL_ADDRESS_IDX  = 1;
        public final static int PASSWORD_IDX       = 2;
        public final static int ACCOUNT_ID_IDX     = 3;
        public final static int PWD_STORAGE_POLICY_IDX = 4;
        public final static int PRETTY_NAME_IDX = 5;
    }

    private static final String[] PASSWORD_PROJECTION =
    {
        "password",
    };

    private static final String[] ID_PROJECTION =
    {
        "_id",
    };

    /**
     * Holds the result parsed from a credentials web-service response; the defaults (no error,
     * SUCCESS) stand until getResponseInfo or setSNPError overwrite them.
     */
    private class BlurCredsRespInfo {
        long reqId = 0;
        ErrorTranslator.ErrorCodes error = ErrorTranslator.ErrorCodes.None;
        SnpErrors.SNPError snpError = SnpErrors.SNPError.SUCCESS;
        boolean isCloudChanged = false;
    }

    /**
     * Starts at -1 and is only changed as a side effect of motherToUserMsg, which postAdminMessage
     * calls just before reading this field for the account-error dialog id.
     */
    private int mNotificationId = -1;

    // App ID mapped to their corresponding notification handler
    private static HashMap<String, NotifHandler> sAppHandlerLookup = new HashMap<String, NotifHandler>();

    private static HashMap<String, Integer> sMap;
    private static final String sActiveServicesSelection = "account=?";

    /**
     * One shared handler instance per push app id; handlerRegistrationComplete,
     * handleNewNotifications, reportStatus and the checkin and dismiss paths all find their
     * handler by the app id carried in the intent category or passed in.
     */
    static
    {
        sAppHandlerLookup.put(CheckinHandler.APPID,   new CheckinHandler());
        sAppHandlerLookup.put(FFAHandler.APPID,       new FFAHandler());
        sAppHandlerLookup.put(LockHandler.APPID,      new LockHandler());
        sAppHandlerLookup.put(LocateHandler.APPID,    new LocateHandler());
        sAppHandlerLookup.put(WipeHandler.APPID,      new WipeHandler());
    }

    /**
     * Contract for one push application: identity (app id and secret), the registration handshake,
     * status reporting, and draining pending notifications from the provider.
     */
    public interface NotifHandler {
        String getAppid();
        String getAppSecret();
        void   registerComplete(AdminFeedNotifierService context, SharedPreferences prefs);
        void   register(AdminFeedNotifierService context, SharedPreferences prefs);
        void   reportStatus(Context context, Long appNotifID, String status, String statusMsgInStr);
        void   handleNewNotifs(AdminFeedNotifierService context, Intent intent);
    }

    /**
     * Common flow for push apps: register with the notification service once, then on each
     * new-notification signal read all unprocessed rows, hand each decoded packet to
     * processAdminFeed, and mark the rows processed.
     */
    private static abstract class BasicNotifhandler implements NotifHandler {

        @Override
        public void register(AdminFeedNotifierService context, SharedPreferences prefs) {

            //append category to intent
            IntentFilter filter = new IntentFilter();
            // The category limits the receiver to NEW_NOTIFICATION broadcasts for this one app id,
            // which is also how handleNewNotifications later finds the handler.
            filter.addAction("com.motorola.notification.NEW_NOTIFICATION");
            filter.addCategory(getAppid());

            // The preference keyed by app id records a finished registration; until
            // registerComplete sets it, the receiver also listens for REGISTRATION_COMPLETE and a
            // REGISTRATION request with id and secret is broadcast.
            if (!prefs.getBoolean(getAppid(), false)) {
                filter.addAction("com.motorola.notification.REGISTRATION_COMPLETE");
                BSUtils.registerReceiver(context, new AdminFeedPushReceiver(), filter);

                Intent intent = new Intent("com.motorola.notification.REGISTRATION");
                intent.putExtra("appid", getAppid());
                intent.putExtra("appSecret", getAppSecret());
                BSUtils.sendBroadcast(context, intent);
            } else {
                BSUtils.registerReceiver(context, new AdminFeedPushReceiver(), filter);
            }

            // Once registered, anything that arrived while the service was not running is drained
            // right away; before registration this waits for registerComplete.
            if (prefs.getBoolean(getAppid(), false)) {
                handleNewNotifs(context, null);
            }
        }

        @Override
        public void registerComplete(AdminFeedNotifierService context, SharedPreferences prefs) {
            // The flag is committed before draining, so a later register call skips the handshake
            // even if handleNewNotifs throws.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getAppid(), true);
            editor.commit();

            handleNewNotifs(context, null);
        }

        //mark records in cursor c to be processed, assuming column is the column that holds ID
        protected void markProcessed(Uri uri, Context context, Cursor c, int column) {
            markProcessed(uri, context, c, column, null);
        }

        /**
         * Builds one UPDATE with an IN list of the cursor's ids; for rows with ids 3, 7 and 9 and
         * condition "_ID < 9" the selection is "_ID IN (3, 7, 9) AND _ID < 9", which leaves row 9
         * untouched. An empty cursor issues no update at all.
         */
        protected void markProcessed(Uri uri, Context context, Cursor c, int column, String condition) {

            // moveToFirst rewinds a cursor that the caller has already walked to the end, so every
            // row is included.
            if (c.moveToFirst()) {
                // Set every row of the cursor to the processed state (2).

                ContentValues cv = new ContentValues();
                cv.put("NOTIFICATION_PROCESS_STATE", 2);

                StringBuilder selection = new StringBuilder("_ID");
                selection.append(" IN (");
                boolean first = true;

                do {
                    if (!first) {
                        selection.append(", ");
                    } else {
                        first = false;
                    }

                    // Ids are read with getInt, so the column given must hold the row id that
                    // matches _ID in the selection.
                    selection.append(c.getInt(column));
                } while (c.moveToNext());

                selection.append(")");
                if (condition != null) {
                    selection.append(" AND ").append(condition);
                }

                context.getContentResolver().update(
                        uri,
                        cv,
                        selection.toString(),
                        null);
            }
        }

        @Override
        public void reportStatus(Context context, Long appNotifID, String status, String statusMsgInStr)
        {
            // Status goes back to the notification service as a broadcast keyed by this handler's
            // app id; callers pass the status Base64-encoded plus a readable text.
            Intent intent = new Intent("com.motorola.notification.SEND_STATUS");
            intent.putExtra("appid", getAppid());
            intent.putExtra("notificationId", appNotifID);
            intent.putExtra("status", status);
            intent.putExtra("statusText", statusMsgInStr);
            BSUtils.sendBroadcast(context, intent);
        }

        protected abstract void processAdminFeed(AdminFeedNotifierService context, Long appNotifId, AdminFeedProtocol.AdminFeedPacket msg);

        /**
         * The intent is not read, so callers pass null to drain pending rows on demand. Rows
         * already in state 2 are skipped, and the rest are handled in NOTIFICATION_ID order.
         */
        @Override
        public void handleNewNotifs(AdminFeedNotifierService context, Intent intent) {

            Uri.Builder builder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("appid",      getAppid());
            builder.appendQueryParameter("appSecret",  getAppSecret());

            Cursor c = context.getContentResolver().query(
                    builder.build(),
                    new String[] { "_ID", "NOTIFICATION_ID", "NOTIFICATION_PAYLOAD", },
                    "NOTIFICATION_PROCESS_STATE != ?",
                    new String[] { Integer.toString(2) },
                    "NOTIFICATION_ID ASC");

            if (c != null)
            {
                Logger.d(TAG, "get " + c.getCount()+" notifications for app " + getAppid());
                long now = System.currentTimeMillis();
                while(c.moveToNext()) {
                    try {
                        // Column 1 is the push NOTIFICATION_ID, which is what reportStatus and
                        // dialogs carry, not the local _ID.
                        Long appNotifId = c.getLong(1);
                        // The stored payload is Base64 text; it is decoded and then parsed as an
                        // AdminFeedPacket, and any parse failure lands in the catch below for this
                        // row only.
                        AdminFeedProtocol.AdminFeedPacket adminData = AdminFeedProtocol.AdminFeedPacket.parseFrom(Base64.decode(c.getBlob(2), 0));
                        AdminFeedProtocol.Header hdr = adminData.getHeader();
                        long postedTime = hdr.getPostedTime();
                        long ttl = hdr.getTimeToLive();

                        // An expired header is only logged here; the packet is still passed on,
                        // and postAdminMessage applies its own good-until check.
                        if (ttl > 0 && (postedTime + ttl < now)) {
                            Logger.i(TAG, "got admin feed that's passed it's prime, id: " + appNotifId + ", expired on: " + new Date(postedTime + ttl));
                        }

                        Logger.d(TAG, "msg " + appNotifId + " got header: " + hdr.toString().replace('\n', ' '));
                        processAdminFeed(context, appNotifId, adminData);
                    } catch (Exception ex) {
                        // A failing row is logged and the loop moves on to the next row.
                        logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_BASICNOTIF, ex.getClass().getName());
                        Logger.e(TAG, ex, "got error working on admin feed for app:" + getAppid());
                    }
                }

                // Every row in the cursor is marked processed, including rows that threw above, so
                // a payload that fails to parse is not retried on the next drain.
                markProcessed(builder.build(), context, c, 0);

                c.close();
            }
        }
    }

    /**
     * Handles notify-type pushes, shown as dialogs; besides draining new rows it re-shows earlier
     * ones whose stored status is still "received".
     */
    public static class FFAHandler extends BasicNotifhandler {
        public static final String APPID = "RCEAZODHQBX3UTIE62BUQ6T6TXXI6JSR";
        private static final String APPSECRET     = "cjwDf7fO5OqFKlb";

        /**
         * STATUS_RECEIVED is sent Base64-encoded after a dialog is posted, and showUnreadFFA
         * selects on that same encoding, so changing the text or encoding changes which dialogs
         * come back.
         */
        public static final String STATUS_RECEIVED = "FFA Received";
        public static final String STATUS_LAUNCHED = "FFA Launched";
        public static final String STATUS_CLICKED  = "FFA Clicked: ";
        public static final String STATUS_DISMISSED = "FFA Dismissed";

        @Override
        public String getAppid() {
            return APPID;
        }

        @Override
        public String getAppSecret() {
            return APPSECRET;
        }

        /**
         * super.register already drains unprocessed rows; this then re-posts earlier received
         * dialogs, which a restart or reboot would otherwise have cleared from the status bar.
         */
        @Override
        public void register(AdminFeedNotifierService context, SharedPreferences prefs) {
            super.register(context, prefs);
            if (prefs.getBoolean(getAppid(), false)) {
                showUnreadFFA(context);
            }
        }

        @Override
        public void registerComplete(AdminFeedNotifierService context, SharedPreferences prefs) {
            super.registerComplete(context, prefs);
            showUnreadFFA(context);
        }

        @Override
        protected void processAdminFeed(AdminFeedNotifierService context, Long appNotifID, AdminFeedProtocol.AdminFeedPacket msg) {
            AdminFeedProtocol.Header hdr = msg.getHeader();
            AdminFeedProtocol.MessageType type = hdr.getType();
            long postedTime = hdr.getPostedTime();
            long ttl = hdr.getTimeToLive();

            // Only NOTIFY packets are accepted; the inner Notify message is parsed from the packet
            // data and posted as a type 1 dialog, then "received" is reported so showUnreadFFA can
            // find it again.
            if (AdminFeedProtocol.MessageType.NOTIFY == type) {
                try {
                    logEventAttempt(context.getContentResolver(), LOGEVENT_EVENT_FFA);
                    AdminFeedProtocol.Notify t = AdminFeedProtocol.Notify.parseFrom(msg.getData());
                    AdminFeedProtocol.NotificationMessage notifyMsg = t.getNotificationMessage();
                    context.postAdminMessage(appNotifID, context.toAdminMessage(notifyMsg, 1, postedTime, ttl));

                    String statusEncoded = Base64.encodeToString(STATUS_RECEIVED.getBytes() , Base64.DEFAULT);
                    reportStatus(context, appNotifID, statusEncoded, STATUS_RECEIVED);
                } catch (Exception e) {
                    logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_FFA, e.getClass().getName());
                    Logger.e(TAG, e, "failed to parse FFA message: " + appNotifID);
                }
            } else {
                logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_FFA, LOGEVENT_VAL_UNKNOWN_MSG);
                Logger.e(TAG, "Got unknown message type expected (" + "FFA): " + type);
            }
        }

        /**
         * Reached through handleFFADismissed when a dialog with a push id is swiped away; a
         * missing extra gives -1, which is still reported.
         */
        private void handleUserDismiss(Context context, Intent intent) {
            long notifiId = intent.getLongExtra("notificationId", -1);
            String statusEncoded = Base64.encodeToString(STATUS_DISMISSED.getBytes() , Base64.DEFAULT);
            reportStatus(context, notifiId, statusEncoded, STATUS_DISMISSED);
        }

        /**
         * Re-posts every dialog whose provider STATUS equals the encoded "received" text, skipping
         * those whose ttl, read as hours, has run out.
         */
        private void showUnreadFFA(AdminFeedNotifierService context) {
            Uri.Builder builder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("appid",      getAppid());
            builder.appendQueryParameter("appSecret",  getAppSecret());

            String[] projection =
                new String[] {  "_ID",
                                "NOTIFICATION_ID",
                                "NOTIFICATION_PAYLOAD" };

            String selection = "STATUS == ?";
            String statusEncoded = Base64.encodeToString(STATUS_RECEIVED.getBytes(), Base64.DEFAULT);
            String[] selectionArgs = new String[] { statusEncoded };

            String order = "NOTIFICATION_ID ASC";

            // Show again every FFA whose stored status is still "received".
            Cursor c = context.getContentResolver().query(builder.build(), projection, selection,
                    selectionArgs, order);

            if (c != null) {
                Logger.d(TAG, "get "+ c.getCount() + " notifications for FFA");

                long now = System.currentTimeMillis();
                while(c.moveToNext()) {
                    try {
                        Long appNotifID = c.getLong(1);
                        AdminFeedProtocol.AdminFeedPacket adminData = AdminFeedProtocol.AdminFeedPacket.parseFrom(Base64.decode(c.getBlob(2), 0));
                        AdminFeedProtocol.Header hdr = adminData.getHeader();
                        long postedTime = hdr.getPostedTime();
                        long ttl = hdr.getTimeToLive();

                        // ttl is in hours here: posted at 0 with ttl 2 the cut-off is 0 + 2 *
                        // 3,600,000 = 7,200,000 ms. A ttl of 0 never expires.
                        if (ttl > 0 && (postedTime + ttl * 60 * 60 * 1000 < now)) {
                            Logger.i(TAG, "got FFA that's passed it's prime, id: " + appNotifID + ", expired on: " + new Date(postedTime + ttl));
                        } else {
                            AdminFeedProtocol.Notify t = AdminFeedProtocol.Notify.parseFrom(adminData.getData());
                            AdminFeedProtocol.NotificationMessage notifyMsg = t.getNotificationMessage();
                            context.postAdminMessage(appNotifID, context.toAdminMessage(notifyMsg, 1, postedTime, ttl));
                        }
                    } catch (Exception ex) {
                        logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_BASICNOTIF, ex.getClass().getName());
                        Logger.e(TAG, ex, "got error working on FFA");
                    }
                }
                c.close();
            }
        }
    }

    /**
     * Handles locate pushes, which are identified by the optional type2 field of the header rather
     * than by type.
     */
    public static class LocateHandler extends BasicNotifhandler {
        public static final String APPID = "QZYSBKU4MGE71O1PLTE8HAT11SWL5M6E";
        private static final String APPSECRET     = "EEwnW2rRMRlAs4b";

        @Override
        public String getAppid() {
            return APPID;
        }

        @Override
        public String getAppSecret() {
            return APPSECRET;
        }

        @Override
        protected void processAdminFeed(AdminFeedNotifierService context, Long appNotifId, AdminFeedProtocol.AdminFeedPacket msg) {

            AdminFeedProtocol.Header hdr = msg.getHeader();
            AdminFeedProtocol.MessageType type = hdr.getType();
            long postedTime = hdr.getPostedTime();
            long ttl        = hdr.getTimeToLive();
            // A header without type2 cannot be routed and is logged as no_type2.
            if (hdr.hasType2()) {
                AdminFeedProtocol.MessageType2 type2 = hdr.getType2();
                switch(type2) {
                    case LOCATE_DEVICE:
                        DeviceAdmin admin = new DeviceAdmin(context);
                        // reportLocation returning false is logged as a missing permission; the
                        // attempt is logged only when it returns true.
                        if(admin.reportLocation(appNotifId)) {
                            logEventAttempt(context.getContentResolver(), LOGEVENT_EVENT_LOCATEDEVICE);
                        } else {
                            logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_LOCATEDEVICE, LOGEVENT_VAL_NO_PERMISSION);
                        }
                        break;
                    default:
                        logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_LOCATEDEVICE, LOGEVENT_VAL_UNKNOWN_TYPE2);
                        Logger.e(TAG, "Got unknown message type expected (" + "LOCATE): " + type2);
                        break;
                }
            } else {
                logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_LOCATEDEVICE, LOGEVENT_VAL_NO_TYPE2);
                Logger.e(TAG, "Got unknown message type expected (" + "LOCATE): " + type);
            }
        }
    }

    /**
     * Handles checkin pushes: the payload is ignored and only the newest pending row starts a
     * checkin, whose request id ties the later response back to that row.
     */
    private static class CheckinHandler extends BasicNotifhandler {
        public static final String APPID = "XX274VEJBOVSSPHDKHSPURVRQ1YT5VEM";
        private static final String APPSECRET     = "Zcb8lqSTMSwiozA";

        public static final String PRIVACY_PROFILE_NAME_KEY = "privacy_profile_name";
        public static final String MOT_PRIVACY_PROFILE = "MOT_PRIVACY_PROFILE";
        private static final String version = "1.0";
        
        @Override
        public String getAppid() {
            return APPID;
        }

        @Override
        public String getAppSecret() {
            return APPSECRET;
        }

        @Override
        public void handleNewNotifs(AdminFeedNotifierService context, Intent intent) {
            Log.d(TAG, ">>>CheckinHandler received new notif ");
            // Unlike the base class, payloads are not parsed: the newest pending
            // notification only triggers a checkin.
            Uri.Builder builder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("appid",      getAppid());
            builder.appendQueryParameter("appSecret",  getAppSecret());
            Cursor c = context.getContentResolver().query(
                    builder.build(),
                    new String[] { "_ID", "NOTIFICATION_PAYLOAD", },
                    "NOTIFICATION_PROCESS_STATE != ?",
                    new String[] { Integer.toString(2) },
                    "_ID ASC");

            if (c != null) {
                // Only the row with the highest _ID triggers a checkin; an empty result does
                // nothing.
                if (c.moveToLast()) {
                    //get last notif id
                    int lastId = c.getInt(0);

                    //before broadcasting intent, log cpe privacy log
                    String profileName = Settings.Secure.getString(context.getContentResolver(), PRIVACY_PROFILE_NAME_KEY);
                    // A privacy-profile event is logged before every checkin, with the profile
                    // name from secure settings or a note that it is missing.
                    if (profileName != null) {
                        String eventLog = String.format("[ID=PRIVACY;ver=%s;time=%s;ProfileName=%s;]",
                                        version, System.currentTimeMillis(), profileName);
                        BlurMotherFrameworkDeps.logEvent(context, MOT_PRIVACY_PROFILE, eventLog);
                    } else {
                        String eventLog = String.format("[ID=PRIVACY;ver=%s;time=%s;ProfileName is null;]",
                                        version, System.currentTimeMillis());
                        BlurMotherFrameworkDeps.logEvent(context, MOT_PRIVACY_PROFILE, eventLog);
                    }

                    //start checkin
                    Intent theIntent = new Intent("com.motorola.android.server.ccecheckin.FAST_TRACK_INITIATED");
                    // The row's _ID is sent as the request id, so handleCheckinResponse can mark
                    // exactly this row once the checkin succeeds.
                    theIntent.putExtra("com.motorola.blur.service.blur.checkin.request_id", lastId);
                    BSUtils.sendBroadcast(context, theIntent);

                    // Older pending rows are marked processed with the "_ID < lastId" condition,
                    // while the newest stays pending; if the checkin fails it is picked up again
                    // on the next drain.
                    Log.d(TAG, ">>>CheckinHandler sent out intent FAST_TRACK_INITIATED, notif id = " + lastId);

                    //mark everything older as processed
                    markProcessed(builder.build(), context, c, 0, "_ID < " + lastId);
                }

                c.close();
            }
        }

        /**
         * Never called for this handler, since handleNewNotifs is overridden and does not parse
         * payloads.
         */
        @Override
        protected void processAdminFeed(AdminFeedNotifierService context, Long appNotifId, AdminFeedProtocol.AdminFeedPacket msg) {
        }

        /**
         * Only an ERROR_OK response marks the row with the returned request id as processed and
         * logs success; any other value, including a missing error, is logged as the failure
         * reason.
         */
        public void handleCheckinResponse(AdminFeedNotifierService context, Intent intent) {
            String error = intent.getStringExtra("com.motorola.blur.service.blur.checkin.error");

            if (error != null && error.equals("ERROR_OK")) {
                int id = intent.getIntExtra("com.motorola.blur.service.blur.checkin.request_id", 0);
                Uri.Builder builder = NotificationContentProvider.NotificationDatabaseHelper.Notifications.CONTENT_URI.buildUpon();
                builder.appendQueryParameter("appid",      getAppid());
                builder.appendQueryParameter("appSecret",  getAppSecret());
                ContentValues cv = new ContentValues();
                cv.put("NOTIFICATION_PROCESS_STATE", 2);
                context.getContentResolver().update(builder.build(), cv, "_ID = " + id, null);
                logEventSuccess(context.getContentResolver(), LOGEVENT_EVENT_CHECKINLOGS);
            } else {
                logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_CHECKINLOGS, error);
            }
        }
    }

    /**
     * Handles wipe pushes by posting a type 8 message, which postAdminMessage routes to
     * initiateWipe with the push id.
     */
    private static class WipeHandler extends BasicNotifhandler {
        public static final String APPID = "L71KGK4CCWOW658MGESIRYO2428ODW11";
        private static final String APPSECRET     = "56nhsFwtjmcMXc2";

        /**
         * Status text reported on receipt of a wipe, Base64-encoded in
         * confirmResetReceivedToService.
         */
        private static final String STATUS = "WIPE";

        @Override
        public String getAppid() {
            return APPID;
        }

        @Override
        public String getAppSecret() {
            return APPSECRET;
        }

        @Override
        protected void processAdminFeed(AdminFeedNotifierService context, Long appNotifId, AdminFeedProtocol.AdminFeedPacket msg) {

            AdminFeedProtocol.Header hdr = msg.getHeader();
            AdminFeedProtocol.MessageType type = hdr.getType();
            long postedTime = hdr.getPostedTime();
            long ttl = hdr.getTimeToLive();

            if (AdminFeedProtocol.MessageType.WIPE_DEVICE == type) {
                logEventAttempt(context.getContentResolver(), LOGEVENT_EVENT_WIPEDEVICE);
                context.postAdminMessage(appNotifId, context.toAdminMessage(null, 8, postedTime, ttl));
            } else {
                logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_WIPEDEVICE, LOGEVENT_VAL_UNKNOWN_MSG);
                Logger.e(TAG, "Got unknown message type expected(" +"WIPE): " + type);
            }
        }
    }

    /**
     * Handles lock pushes: the PIN from the LockDevice payload goes into a type 16 message, which
     * postAdminMessage passes to lockDevice.
     */
    private static class LockHandler extends BasicNotifhandler {
        public static final String APPID = "LX6TJJI6F2MILF1NPZW6A3HBAKK8W44Z";
        private static final String APPSECRET     = "fHzbXSL1bIkYkS6";

        @Override
        public String getAppid() {
            return APPID;
        }

        @Override
        public String getAppSecret() {
            return APPSECRET;
        }

        @Override
        protected void processAdminFeed(AdminFeedNotifierService context, Long appNotifId, AdminFeedProtocol.AdminFeedPacket msg) {
            AdminFeedProtocol.Header hdr = msg.getHeader();
            AdminFeedProtocol.MessageType type = hdr.getType();
            long postedTime = hdr.getPostedTime();
            long ttl = hdr.getTimeToLive();

            // Any other message type is logged as unknown_msg and nothing is posted.
            if (AdminFeedProtocol.MessageType.LOCK_DEVICE == type) {
                try {
                    logEventAttempt(context.getContentResolver(), LOGEVENT_EVENT_LOCKDEVICE);
                    AdminFeedProtocol.LockDevice t = AdminFeedProtocol.LockDevice.parseFrom(msg.getData());
                    AdminMessage newMsg = (context.toAdminMessage(null, 16, postedTime, ttl));
                    newMsg.setPin(t.getPin());
                    context.postAdminMessage(appNotifId, newMsg);
                } catch (Exception e) {
                    logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_LOCKDEVICE, e.getClass().getName());
                    Logger.e(TAG, e, "failed to parse lock message: " + appNotifId);
                }
            } else {
                logEventFailure(context.getContentResolver(), LOGEVENT_EVENT_LOCKDEVICE, LOGEVENT_VAL_UNKNOWN_MSG);
                Logger.e(TAG, "Got unknown message type expected(" +"LOCK): " + type);
            }
        }
    }

    /**
     * Looks up the provider row named in the query, then starts a terms dialog only if at least
     * one account uses that provider.
     */
    private void showPrivacyPolicy() {
        final String[] PROJECTION = new String[] {
            "_id",
        };

        ContentResolver cr = getContentResolver();
        Cursor c;
        Logger.w(TAG, "Checking policy");

        c = cr.query(DeviceSetup.Providers.CONTENT_URI, PROJECTION, PROVIDER_SELECTION,
                new String[] { "google" }, null);
        if (c != null) {
            // Stays 0 when no provider row exists, and the check below then skips the account
            // query.
            Long googleId = Long.valueOf(0);
            if (c.moveToFirst()) {
                googleId = Long.valueOf(c.getLong(0));
            }
            c.close();

            if (googleId > 0) {
                c = cr.query(DeviceSetup.Accounts.CONTENT_URI, PROJECTION, "provider_id=?",
                        new String[] { googleId.toString() }, null);
                if (c != null) {
                    if (c.getCount() > 0) { // An account with this provider exists, so show the Google privacy policy.
                        Logger.e(TAG, "Showing Privacy Policy Splash");

                        // AdminFeedNotification gets the package and class of the terms activity
                        // to open from its button, plus the text to show; NEW_TASK is needed
                        // because a Service has no activity task.
                        Intent intent = new Intent();
                        intent.setClass(this, AdminFeedNotification.class);
                        intent.putExtra("summary", getString(R.string.google_privacy_summary));
                        intent.putExtra("body", getString(R.string.google_privacy_body));
                        intent.putExtra("package", "com.google.android.googleapps");
                        intent.putExtra("class", "com.google.android.googleapps.SettingsTosActivity");
                        intent.putExtra("buttonText", getString(R.string.view_terms));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.startActivity(intent);
                    }
                    c.close();
                }
            }
        }
    }

    /**
     * Cancels the password notification for a deleted account, using the same base-plus-account-id
     * formula as notifyPasswordChange; a missing account_id extra reads as 0 and cancels id 1008.
     */
    private void handleAccountUpdate(Intent intent) {
        NotificationManager nm = 
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle extras = intent.getExtras();
        
        if (extras != null) {
            int notificationId = (int)(PASSWORD_NOTIFICATION_ID_BASE + extras.getLong("account_id"));
            nm.cancel(notificationId);
        }        
    }

    /**
     * Turns one of two credentials-response broadcasts into a BlurCredsRespInfo. The plain
     * credentials response sets isCloudChanged, the password-update response does not. A missing
     * parcel gives NullPointerError, and any other action or a null intent returns null.
     */
    private BlurCredsRespInfo getResponseInfo(Intent intent) {
        BlurCredsRespInfo info = null;
        
        if (intent != null) {
            String action = intent.getAction();

            if("com.motorola.blur.service.blur.devicesetup.updatepasswordprovidercredentials.resp".equals(action)) {
                UpdatePasswordProviderCredentialsWS.Response response;
                // The parcel is stored under a key that is itself carried in an extra, so the key
                // is read first.
                String resKey = intent.getStringExtra("com.motorola.blur.service.ws.key.responsedata");
                response = intent.getParcelableExtra(resKey);

                info = new BlurCredsRespInfo();
                if (response != null) {
                    info.isCloudChanged = false;
                    info.error = response.getError();
                    info.reqId = response.getReqId();
                    // Only an SNPError result carries an SNP response with a more detailed code;
                    // other errors keep snpError at SUCCESS.
                    if (info.error.equals(ErrorTranslator.ErrorCodes.SNPError)) {
                        SnpSettingsProtocol.SNPResponse res = response.getSNPResponse();
                        setSNPError(res, info);
                        Logger.d(TAG, "Failure to update password - prompt user:", response.getErrorMsg(), " SNP:", info.snpError);
                    }
                } else {
                    info.error = ErrorTranslator.ErrorCodes.NullPointerError;
                }
            } else if("com.motorola.blur.service.blur.devicesetup.providercredentials.resp".equals(action)) {
                ProviderCredentialsWS.Response response;
                String resKey = intent.getStringExtra("com.motorola.blur.service.ws.key.responsedata");
                response = intent.getParcelableExtra(resKey);

                info = new BlurCredsRespInfo();
                if (response != null) {
                    info.isCloudChanged = true;
                    info.error = response.getError();
                    info.reqId = response.getReqId();
                    if (info.error.equals(ErrorTranslator.ErrorCodes.SNPError)) {
                        SnpSettingsProtocol.SNPResponse res = response.getSNPResponse();
                        setSNPError(res, info);
                        Logger.d(TAG, "Failure to update password - prompt user:", response.getErrorMsg(), " SNP:", 
                                (info.snpError != null ? info.snpError.toString() : " no snp error"));
                    }
                } else {
                    info.error = ErrorTranslator.ErrorCodes.NullPointerError;
                }
            }
        }
        
        return info;
    }
    
    /**
     * A missing SNP response is recorded as INTERNAL_SERVER_ERROR; otherwise the extended error is
     * converted with valueOf.
     */
    private void setSNPError(SnpSettingsProtocol.SNPResponse res, BlurCredsRespInfo info) {
        if (res != null) {
            info.snpError = SnpErrors.SNPError.valueOf(res.getSnpExtendedError());            
        } else {
            info.snpError = SnpErrors.SNPError.INTERNAL_SERVER_ERROR;
        }  
    }

    /**
     * Returns the cursor already on its first row, or null; the caller must check getCount before
     * reading columns and must close it.
     */
    private static Cursor getAccountInfo(Context context, long account_id) {
        Uri uri = ContentUris.withAppendedId(DeviceSetup.ActiveServices.BY_ACCOUNT_CONTENT_URI, account_id);
        Cursor c = context.getContentResolver().query(uri, AccountInfoProjection.PROJECTION, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Same contract as the account-id overload, but it selects every active service of the named
     * provider.
     */
    private static Cursor getAccountInfo(Context context, String providerName) {
        Cursor c = context.getContentResolver().query(DeviceSetup.ActiveServices.BY_ACCOUNT_CONTENT_URI, AccountInfoProjection.PROJECTION, "provider=?",
                new String []{ providerName }, null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    private final class AdminFeedHandler extends Handler {
        public AdminFeedHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Background priority keeps the handling off the UI thread; the looper is quit in
        // onDestroy.
        HandlerThread thread = new HandlerThread(AdminFeedHandler.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mAdminLooper = thread.getLooper();
        mAdminFeedHandler = new AdminFeedHandler(mAdminLooper);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

   @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base Service decides the restart mode; a null intent, as on a restart, is not
        // queued.
        int ret = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // Intents are queued rather than handled here, so onHandleIntent runs one intent at a
            // time in arrival order on the background thread.
            Message msg = mAdminFeedHandler.obtainMessage();
            msg.obj = intent;
            mAdminFeedHandler.sendMessage(msg);
        }

        return ret;
    }

    /**
     * Ignored before SERVICES_STARTED; afterwards the reminder is refreshed only when
     * always-allowed actually changes.
     */
    private void handleConfigUpdate() {
        if (mServicesStarted) {
            boolean alwaysAllow = DeviceAdmin.isAlwaysAllowed();
            if (mDeviceAdminAlwaysAllowed != alwaysAllow) {
                mDeviceAdminAlwaysAllowed = alwaysAllow;
                updateDeviceAdminReminder();
            }
        }
    }

    private void updateDeviceAdminReminder() {
        // The reminder receiver component is only ever enabled here, never disabled, and the
        // update broadcast is limited to this package.
        if (DeviceAdminReminderReceiver.isNeeded()) {
            DeviceAdminReminderReceiver.setEnabled(this, true);
        }
        sendBroadcast(new Intent("com.motorola.blur.adminfeed.DEVICE_ADMIN_UPDATE_REMINDER").setPackage(getPackageName()));
    }

    protected void onHandleIntent(Intent intent) {
        Logger.i(TAG, intent.getAction());
        String action = intent.getAction();

        // Order matters: a persisted wipe is resumed before registration, so on the first start
        // mFlunky is still null and only the backup timer leads to the wipe; registration then
        // drains pending pushes.
        if(action.equals("com.motorola.blur.service.blur.Actions.SERVICES_STARTED")) {
            mServicesStarted = true;
            mDeviceAdminAlwaysAllowed = DeviceAdmin.isAlwaysAllowed();
            wipeIfNecessary();
            registerAdminFeed();
            updateDeviceAdminReminder();
        } else if(action.equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
            handleConfigUpdate();
        } else if (action.equals("com.motorola.blur.service.blur.adminflunky.wipe.resp")) {
            // During a call the wipe is postponed and userNotOnPhone arranges a new wipe.resp for
            // when the call ends. The failure notice is posted only if hardResetDevice returns,
            // which means the wipe did not take effect.
            if (userNotOnPhone()) {
                // User not on the phone, so wipe device NOW
                hardResetDevice();
                
                // Update the user that the hard reset failed
                showFailureMessage();
            }
        } else if(action.equals("com.motorola.blur.ACTION_WIPE_DEVICE")) {
            logEventAttempt(getContentResolver(), LOGEVENT_EVENT_WIPEDEVICE);
            // Extras are ints where 1 means true; a silent wipe persists its options and resets at
            // once, and any other wipe goes through the permission check and server confirmation
            // in initiateWipe.
            boolean wipeSilent = intent.getIntExtra("wipeSilent", 0) == 1;
            if (wipeSilent) {
                boolean wipeSd = intent.getIntExtra("wipeSd", 0) == 1;
                setWipePrefs(wipeSd, wipeSilent);
                hardResetDevice(wipeSd, wipeSilent);
            } else {
                initiateWipe(null);
            }
        } else if(action.equals("com.motorola.blur.setupprovider.VIEW_POLICY")) {
            showPrivacyPolicy();
        } else if(action.equals("com.motorola.blur.setup.changes.ACTION_DELETED")) {
            handleAccountUpdate(intent);
        } else if (action.equals("com.motorola.notification.REGISTRATION_COMPLETE")) {
            Logger.i(TAG, "registration completed");
            handlerRegistrationComplete(intent);
        } else if(action.equals("com.motorola.notification.NEW_NOTIFICATION")) {
            Logger.d(TAG, "receive new notification");
            handleNewNotifications(intent);
        } else if(action.equals(ADMIN_APP_ACTION)) {
            String secret = intent.getStringExtra("com.motorola.blur.service.blur.adminflunky.appsecret");

            // Flunky messages are accepted only when the secret extra matches; they are posted
            // with a null push id, so their lock and wipe results go back through mFlunky.
            if(ADMIN_APP_SECRET.equals(secret)) {
                ArrayList<AdminMessage> messages =
                    intent.getParcelableArrayListExtra(AdminUtils.KEY_DATA);

                for(AdminMessage msg:messages) {
                    postAdminMessage(null, msg);
                }
            } else {
                Logger.e(TAG, "Didn't like the admin message!");
            }
        } else if (action.equals("com.motorola.blur.service.blur.Actions.CHECKIN_RESPONSE")) {
            handleCheckinResponse(intent);
        } else if (action.equals(FFA_DISMISSED_ACTION)) {
            handleFFADismissed(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops queued intents that have not yet been handled.
        mAdminLooper.quit();

        if(mFlunky != null) {
            mFlunky.close();
        }
    }

    private void registerAdminFeed() {
        Logger.i(TAG, "registering for AdminFeed");
        mFlunky = AdminFlunkyClientFactory.getClient(this);
        // The flunky client is created on every registration and replaces any earlier one.
        mFlunky.register(ADMIN_APP_NAME, ADMIN_APP_SECRET, ADMIN_APP_ACTION, true, 59);

        // Each push handler either starts its registration handshake or, if already registered,
        // drains its pending rows.
        for (Map.Entry<String, NotifHandler> handlerEntry: sAppHandlerLookup.entrySet()) {
            handlerEntry.getValue().register(this, getPrefs());
        }
    }

    /**
     * Routes an AdminMessage by type: 1 shows a dialog, 16 locks, 32 shows account-state dialogs,
     * 8 starts a wipe. A good-until of 0 means no expiry; exceptions are logged and not rethrown.
     */
    private void postAdminMessage(Long appNotifId, AdminMessage msg) {
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        final long currentSystemTime = System.currentTimeMillis();
        try
        {
            AdminMessage.MotherMessages m;
            long goodUntil = msg.getGoodUntil();
            int type = msg.getType();

            if ((goodUntil != 0L) && (goodUntil <= currentSystemTime)) {
                Logger.e(TAG, "message is expired");
            }
            else {
                // Account-state messages always use the account-error title string instead of the
                // message's own summary.
                String summary = (type == 32)
                               ? getString(R.string.blur_account_error)
                               : msg.getSummary();

                switch(type)
                {
                    // Each dialog gets a fresh id from the counter so dialogs do not replace each
                    // other; appNotifId is non-null only for pushes, enabling the dismissal
                    // report.
                    case 1:
                        notifyDialog(this, nm, 
                                    summary,
                                    msg.getBody(),
                                    getNextNotificationId(),
                                    msg.getUrl(),
                                    msg.getAction(),
                                    msg.isHtml(),
                                    msg.getButtonText(),
                                    appNotifId);
                    break;

                    case 16:
                        lockDevice(msg.getPin(), appNotifId);
                    break;

                    case 32:
                        // Account-state dialogs are shown only for one setup type returned by
                        // getSetupTypeFromBuild; for other types the message is dropped.
                        if (DeviceSetup.getSetupTypeFromBuild(this) == 1) {
                            m = msg.getMotherMessage();
                            // EVERYTHING_IS_PEACHY clears an earlier password mismatch
                            // notification; PASSWORD_MISMATCH shows nothing. Other states show a
                            // dialog whose id motherToUserMsg sets while it builds the body, which
                            // Java evaluates before reading mNotificationId in the next argument.
                            if (m.equals(AdminMessage.MotherMessages.EVERYTHING_IS_PEACHY)) {
                                //clean up
                                nm.cancel(PASSWORD_MISMATCH_NOTIFICATION_ID_BASE);
                            } else if (m.equals(AdminMessage.MotherMessages.PASSWORD_MISMATCH)) {
                                // no dialog for a password mismatch
                            } else {
                                notifyDialog(this, nm,
                                        summary,
                                        motherToUserMsg(msg.getMotherMessage()),
                                        mNotificationId,
                                        msg.getUrl(),
                                        msg.getAction(),
                                        msg.isHtml(),
                                        msg.getButtonText(),
                                        null);
                           }
                        }
                    break;

                    case 8:
                        initiateWipe(appNotifId);
                    break;

                    default:
                        Logger.e(TAG, "Unknown message type: ", type);
                    break;
                }
            }
        }
        catch(Exception exception)
        {
            Logger.e(TAG,exception,"postAdminMessages: ",exception.getMessage());
        }
    }

    /**
     * Advances a persisted counter from 1 up to PASSWORD_NOTIFICATION_ID_BASE and wraps: with
     * nothing stored it returns 2, and once the stored value reaches 1008 it restarts and returns
     * 1.
     */
    private int getNextNotificationId() {
        SharedPreferences prefs = getPrefs();
        int notVal = prefs.getInt(NOTIFICATION_ID, 1);

        if(notVal >= PASSWORD_NOTIFICATION_ID_BASE) {
            notVal = 0;
        }

        notVal++;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NOTIFICATION_ID, notVal);
        editor.commit();

        return notVal;
    }

    /**
     * A wipe goes ahead only if device admin is always allowed or active. The DOOMED flag is saved
     * first so a restart resumes the wipe, then receipt is confirmed and the backup timer started.
     * If denied, any saved wipe state is cleared so startup does not retry.
     */
    private void initiateWipe(Long appNotifId) {
        DeviceAdmin admin = new DeviceAdmin(this);

        if(DeviceAdmin.isAlwaysAllowed() || admin.isActive()) {
            setWipePrefs();
            confirmResetReceivedToService(appNotifId);
            setBackupWipeTimer();
        } else {
            Logger.e(TAG, "Wipe data is not permitted by user");
            resetWipePrefs();
            logEventFailure(getContentResolver(), LOGEVENT_EVENT_WIPEDEVICE, LOGEVENT_VAL_NO_PERMISSION);
        }
    }

    /**
     * Each call starts a new Timer thread that sends wipe.resp to this service five minutes later
     * and every five minutes after that; the wipe itself still waits for the phone to be idle.
     */
    private void setBackupWipeTimer() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               Logger.e(TAG, "Backup wipe timer fired!");
                               // If we have not gotten a response from admin flunky we still need to wipe at this point.
                               Intent intent = new Intent("com.motorola.blur.service.blur.adminflunky.wipe.resp");
                               // The explicit class makes this intent reach onStartCommand of this
                               // service.
                               intent.setClass(AdminFeedNotifierService.this, AdminFeedNotifierService.class);
                               startService(intent);
                           }
                       }, WIPE_TIMER_LENGTH, WIPE_TIMER_LENGTH);
    }

    /**
     * Synchronized because the timer and the handler thread can both reach it; the instance is
     * stored in a static field and reused by all later calls.
     */
    private synchronized SharedPreferences getPrefs() {
        if(mPrefs == null) {
            mPrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        }

        return mPrefs;
    }

    /**
     * Default wipe options: not silent and without wiping the SD card.
     */
    private void setWipePrefs() {
        setWipePrefs(false, false);
    }

    /**
     * Committed synchronously so the wipe state is on disk before a reset or restart can
     * interrupt.
     */
    private void setWipePrefs(boolean wipeSd, boolean wipeSilent) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DOOMED, true);
        editor.putBoolean(WIPESILENT, wipeSilent);
        editor.putBoolean(WIPESD, wipeSd);
        editor.commit();
    }

    private void resetWipePrefs() {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DOOMED, false);
        editor.putBoolean(WIPESILENT, false);
        editor.putBoolean(WIPESD, false);
        editor.commit();
    }

    /**
     * Called on SERVICES_STARTED. A pending silent wipe is redone directly with its stored SD
     * option, while any other wipe goes back through initiateWipe, which checks permission again.
     */
    private void wipeIfNecessary() {
        SharedPreferences prefs = getPrefs();
        boolean doomed = prefs.getBoolean(DOOMED, false);
        if(true == doomed) {
            boolean wipeSilent = prefs.getBoolean(WIPESILENT, false);
            if (true == wipeSilent) {
                boolean wipeSd = prefs.getBoolean(WIPESD, false);
                hardResetDevice(wipeSd, true);
            } else {
               initiateWipe(null);
            }
        }
    }
    
    /**
     * Posts an error notification under the fixed HARD_RESET_FAILED id with the failure text; it
     * has no delete intent.
     */
    private void showFailureMessage() {
        String message = this.getString(R.string.hard_reset_failed);
        Intent intent = new Intent();
        intent.setClass(this, AdminFeedNotification.class);
        intent.putExtra("summary", getString(R.string.error));
        intent.putExtra("body", message);
        intent.putExtra(NOTIFICATION_ID, HARD_RESET_FAILED);
        NotificationManager notificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
        notify(this, notificationManager, message, intent, null, HARD_RESET_FAILED, null);            
    }

    private void hardResetDevice() {
        hardResetDevice(false, false);
    }

    /**
     * wipeData returning false clears the wipe state so startup does not retry it, and logs a
     * missing permission.
     */
    private void hardResetDevice(boolean wipeSd, boolean wipeSilent) {
        Logger.e(TAG, "Buh bye");
        DeviceAdmin admin = new DeviceAdmin(this);
        if (!admin.wipeData(wipeSd, wipeSilent)) {
            resetWipePrefs();
            logEventFailure(getContentResolver(), LOGEVENT_EVENT_WIPEDEVICE, 
                            LOGEVENT_VAL_NO_PERMISSION);
        }
}

    /**
     * Returns true only when the call state is idle. If getSystemService throws a
     * NullPointerException, state stays 0, which equals CALL_STATE_IDLE, so the wipe goes ahead. A
     * non-idle state installs one listener that re-sends wipe.resp when the call ends.
     */
    private boolean userNotOnPhone() {
        int state = 0;
        TelephonyManager tm = null;
        try {
            tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            state = tm.getCallState();
        } catch (NullPointerException e) {
            Logger.e(TAG, "NPE on telephony manager when it was time to wipe!  Ignoring.");
        }
        
        // The flag prevents a second listener when wipe.resp arrives again during the same call,
        // for example from the backup timer.
        if (state != TelephonyManager.CALL_STATE_IDLE && mListeningToPhone == false) {
            tm.listen(new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, 
                                               String incomingNumber) {
                    Logger.w(TAG, "WIPE NEXT IDLE: Call state changed to ", state);
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        // Call has ended, perform notify service now.
                        Intent serviceIntent = new Intent("com.motorola.blur.service.blur.adminflunky.wipe.resp");
                        serviceIntent.setClass(AdminFeedNotifierService.this, AdminFeedNotifierService.class);
                        startService(serviceIntent);
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
            mListeningToPhone = true;
        }
        
        return state == TelephonyManager.CALL_STATE_IDLE;
    }

    private void confirmResetReceivedToService(Long appNotifId) {
        // Tell the server that the wipe command was received before wiping; the wipe itself
        // happens when the wipe response arrives or when the backup timer fires.
        IntentFilter filter = new IntentFilter();
        // A receiver for the wipe response is registered on every call, so a repeated wipe adds
        // another receiver.
        filter.addAction("com.motorola.blur.service.blur.adminflunky.wipe.resp");
        BSUtils.registerReceiver(this, new AdminFeedPushReceiver(), filter);

        // A null id means the wipe came from flunky messages or a local intent, so the flunky
        // client is told; a push id is answered with the encoded WIPE status for the wipe app.
        if (appNotifId == null) {
            if(mFlunky != null) {
                mFlunky.wipe();
            }
        } else {
            String statusEncoded = Base64.encodeToString(WipeHandler.STATUS.getBytes() , Base64.DEFAULT);
            reportStatus(WipeHandler.APPID, appNotifId, statusEncoded, WipeHandler.STATUS);
        }
    }

    /**
     * Builds the intent for AdminFeedNotification and posts it. The content URI with the id keeps
     * each dialog's intent distinct; with a push id the delete intent sends FFA_DISMISSED_ACTION
     * back so the dismissal can be reported.
     */
    private static void notifyDialog(Context context, NotificationManager nm, String summary,
            String body, int notification_id, String url, String action, boolean isHtml, String buttonText,
            Long appNotifId) {
        Intent intent = new Intent();

        intent.setClass(context, AdminFeedNotification.class);
        intent.setData(ContentUris.withAppendedId(ADMINFEED_URI, notification_id));
        intent.putExtra("summary", summary);
        intent.putExtra("body", body);
        intent.putExtra(NOTIFICATION_ID, notification_id);
        intent.putExtra("url", url);
        intent.putExtra("action", action);
        intent.putExtra("isHtml", isHtml);
        intent.putExtra("buttonText", buttonText);

        Intent deleteIntent = null;
        if (appNotifId != null) {
            intent.putExtra("notificationId", appNotifId);
            deleteIntent = new Intent(FFA_DISMISSED_ACTION).setPackage(context.getPackageName());
            deleteIntent.putExtra("notificationId", appNotifId);
        }

        Logger.d(TAG, "Configurable Notifications: ACTION:" + action+ ", ISHTML:"+isHtml+",BUTTONTEXT:"+buttonText);

        notify(context, nm, summary, intent, null, notification_id, deleteIntent);
    }

    /**
     * The notification id doubles as the PendingIntent request code, so each id gets its own
     * intent; ONE_SHOT lets it fire only once, and auto-cancel removes the entry when tapped. A
     * null manager posts nothing.
     */
    private static void notify(Context context, NotificationManager nm, String text, Intent intent, String title, int notification_id, Intent deleteIntent) {
        if(nm != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notification_id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification();

            // Callers such as notifyDialog pass a null title, so the summary becomes the title and
            // the ticker text is null.
            if (title == null && text != null) {
                // if no title is set, move the text to title
                title = text;
                text = null;
            }

            notification.tickerText = text;
            notification.contentIntent = pendingIntent;
            notification.icon = R.drawable.stat_notify_admin_alert;
            notification.setLatestEventInfo(context, title, text, pendingIntent);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            if (deleteIntent != null) {
                notification.deleteIntent = PendingIntent.getBroadcast(context, notification_id, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
            }

            nm.notify(notification_id, notification);
        }
    }

    /**
     * Posts a notification for an account with id base plus account id that opens the account,
     * with the provider's display name as title, and then flags the account's active services with
     * error 1. Accounts with id 0 or below get nothing.
     */
    private static void notifyPasswordChange(Context context, NotificationManager nm, Long account_id) {
        Intent intent = new Intent();
        Cursor c = getAccountInfo(context, account_id.longValue());
        if (c == null) {
            Logger.e(TAG,"Can't notify with null");
        }
        else {
            if (c.getCount() < 1) {
                Logger.e(TAG,"Can't notify with no rows!");
                c.close();
            }
            else {
                // "{0}" in the subject string is replaced with the provider's display name from
                // the first row.
                String summary = context.getResources().getString(R.string.wrong_password_subject).replace("{0}", c.getString(AccountInfoProjection.PRETTY_NAME_IDX));

                if (account_id > 0) {
                    int notification_id = PASSWORD_NOTIFICATION_ID_BASE + account_id.intValue();

                    intent.setData(ContentUris.withAppendedId(DeviceSetup.Accounts.CONTENT_URI, account_id));
                    intent.setAction(Intent.ACTION_VIEW);

                    notify(context, nm, summary, intent, c.getString(AccountInfoProjection.PRETTY_NAME_IDX), notification_id, null);

                    // Flag the account's active services with a password error.
                    ContentValues values = new ContentValues();
                    values.put("error", 1);
                    context.getContentResolver().update(
                            DeviceSetup.ActiveServices.CONTENT_URI,
                            values,
                            sActiveServicesSelection,
                            new String[]{ account_id.toString() });
                }
                c.close();
            }
        }
    }

    /**
     * Maps the message to user text and, as a side effect, sets mNotificationId to that state's
     * fixed id. Any other value returns an empty string and leaves mNotificationId unchanged.
     */
    private String motherToUserMsg(AdminMessage.MotherMessages momMsg) {
        String userMsg = "";

        switch(momMsg) {
            case ACCOUNT_DELETED:
                mNotificationId = ACCOUNT_DELETED_NOTIFICATION_ID_BASE;
                userMsg = getText(R.string.accountDeleted).toString();
                break;
            case NEED_UPGRADE_NONE_FOUND:
                mNotificationId = NEED_UPGRADE_NOTIFICATION_ID_BASE;
                userMsg = getText(R.string.needUpgradeNoneFound).toString();
                break;
            case ACCOUNT_DISABLED:
                mNotificationId = ACCOUNT_DISABLED_NOTIFICATION_ID_BASE;
                userMsg = getText(R.string.accountDisabled).toString();
                break;
            case WRONG_DEVICE:
                mNotificationId = WRONG_DEVICE_NOTIFICATION_ID_BASE;
                userMsg = getText(R.string.wrongDevice).toString();
                break;
        }

        return userMsg;
    }

    /**
     * DeviceAdmin reports 0 for locked, 1 for locked without the PIN set, and anything else for
     * not locked; both lock results log success, and the status is then reported through
     * doFlunkyLock.
     */
    private void lockDevice(String password, Long appNotifId) {
        DeviceAdmin admin = new DeviceAdmin(this);
        LockDeviceProtocol.LockDeviceRequest.Status status;

        int result = admin.lockDevice(password, hasActiveSyncAccount());

        switch(result) {
            case 0:
                status = LockDeviceProtocol.LockDeviceRequest.Status.OK;
                logEventSuccess(getContentResolver(), LOGEVENT_EVENT_LOCKDEVICE);
                break;
            case 1:
                status = LockDeviceProtocol.LockDeviceRequest.Status.LOCKED_BUT_PIN_NOT_SET;
                logEventSuccess(getContentResolver(), LOGEVENT_EVENT_LOCKDEVICE);
                break;
            default:
                status = LockDeviceProtocol.LockDeviceRequest.Status.NOT_LOCKED;
                logEventFailure(getContentResolver(), LOGEVENT_EVENT_LOCKDEVICE, LOGEVENT_VAL_NO_PERMISSION);
                break;
        }
        doFlunkyLock(status, appNotifId);
    }

    private void doFlunkyLock(LockDeviceProtocol.LockDeviceRequest.Status status, Long appNotifId) {
        // Report the lock result through the flunky client, or as a notification status.
        if (mFlunky != null && appNotifId == null) {
            // Only flunky-originated requests (null push id) go back through mFlunky; otherwise
            // the status is packed into a LockDeviceRequest, encoded in Base64 and reported for
            // the lock app.
            mFlunky.lock(status);
        } else {
            LockDeviceProtocol.LockDeviceRequest.Builder req = LockDeviceProtocol.LockDeviceRequest.newBuilder();

            req.setStatus(status);

            String statusEncoded = Base64.encodeToString(req.build().toByteArray() , Base64.DEFAULT);
            reportStatus(LockHandler.APPID, appNotifId, statusEncoded, status.toString());
        }
    }

    /**
     * True when the provider row named in the query exists and at least one account references its
     * id; a missing provider or an empty account query gives false.
     */
    private boolean hasActiveSyncAccount() {
        boolean hasIt = false;
        ContentResolver cr = getContentResolver();
        Cursor c =
            cr.query(
                DeviceSetup.Providers.CONTENT_URI,
                ID_PROJECTION,
                PROVIDER_SELECTION,
                new String[] { "activesync" }, null);

        if(c != null) {
            if(c.moveToFirst()) {
                long asyncId = c.getLong(0);
                Cursor ac =
                    cr.query(
                        DeviceSetup.Accounts.CONTENT_URI,
                        ID_PROJECTION,
                        "provider_id=?",
                        new String[] { String.valueOf(asyncId) }, null);
                if(ac != null) {
                    hasIt = ac.moveToFirst();
                    ac.close();
                }
            }
            c.close();
        }

        Logger.i(TAG, "hasActiveSyncAccount(): " + hasIt);

        return hasIt;
    }

    /**
     * The category carries the app id; exactly one category is required, and anything else is
     * logged and ignored.
     */
    private void handlerRegistrationComplete(Intent intent) {
        Set<String> categories =  intent.getCategories();
        String appid;

        if(categories != null && categories.size() == 1) {
            appid = (String) categories.toArray()[0];
            if (sAppHandlerLookup.containsKey(appid)) {
                sAppHandlerLookup.get(appid).registerComplete(this, getPrefs());
            } else {
                Logger.e(TAG, "Handler not found for app:" + appid);
            }

        } else {
            Logger.e(TAG, "Found multiple or no category");
        }
    }

    /**
     * Routes a checkin response to the shared CheckinHandler so it can mark the request's row
     * processed.
     */
    private void handleCheckinResponse(Intent intent) {
        CheckinHandler checkinHandler = (CheckinHandler) sAppHandlerLookup.get(CheckinHandler.APPID);
        if (checkinHandler != null) {
            checkinHandler.handleCheckinResponse(this, intent);
        }
    }

    /**
     * Same single-category rule as registration completion; the matching handler drains its
     * pending rows.
     */
    private void handleNewNotifications(Intent intent) {
        Set<String> categories =  intent.getCategories();
        String appid;

        if(categories != null && categories.size() == 1) {
            appid = (String) categories.toArray()[0];
            if (sAppHandlerLookup.containsKey(appid)) {
                sAppHandlerLookup.get(appid).handleNewNotifs(this, intent);
            } else {
                Logger.e(TAG, "Handler not found for app:" + appid);
            }

        } else {
            Logger.e(TAG, "Found multiple or no category");
        }
    }

    /**
     * Copies the display fields when a notification message is given, then sets the expiry: with
     * ttl in hours, posted 1,000,000 ms with ttl 2 gives good-until 8,200,000, while ttl 0 gives
     * Long.MAX_VALUE, which never expires.
     */
    private AdminMessage toAdminMessage(AdminFeedProtocol.NotificationMessage n, int type, long postedTime, long ttl) {
        AdminMessage msg = new AdminMessage();
        if(n != null)
        {
            msg.setBody(n.getBody());
            msg.setIcon(n.getIcon().getUrl());
            msg.setPriority(toPriority(n.getPriority()));
            msg.setProvider(n.getProvider());
            msg.setSummary(n.getSummary());
            msg.setUrl(n.getUrl());
            msg.setAction(n.getAction());
            msg.setHtml(n.getIsHtml());
            msg.setButtonText(n.getButtonText());
        }

        // ttl comes in hours, as AdminFlunky.ttlToMS reads it
        msg.setGoodUntil(ttl == 0 ? Long.MAX_VALUE : postedTime + ttl * 60 * 60 * 1000);
        msg.setPostedTime(postedTime);
        msg.setType(type);

        return msg;
    }

    /**
     * Maps priorities one to one; any value not listed, including null, becomes NONE.
     */
    private AdminMessage.Priority toPriority(AdminFeedProtocol.NotificationMessage.Priority p) {
        return
            (AdminFeedProtocol.NotificationMessage.Priority.NONE == p)
                ? AdminMessage.Priority.NONE
                : (AdminFeedProtocol.NotificationMessage.Priority.LOW == p)
                    ? AdminMessage.Priority.LOW
                    : (AdminFeedProtocol.NotificationMessage.Priority.MEDIUM == p)
                        ? AdminMessage.Priority.MEDIUM
                        : (AdminFeedProtocol.NotificationMessage.Priority.HIGH == p)
                            ? AdminMessage.Priority.HIGH
                            : AdminMessage.Priority.NONE;
    }

    /**
     * Status reports from service code are routed by app id to the matching handler's broadcast;
     * an unknown id is only logged.
     */
    private void reportStatus(String appid, Long notifId, String statusEncoded, String statusStr)
    {
        if (sAppHandlerLookup.containsKey(appid)) {
            sAppHandlerLookup.get(appid).reportStatus(this, notifId, statusEncoded, statusStr);
        } else {
            Logger.e(TAG, "Handler not found for app:" + appid);
        }
    }

    private static void logEventSuccess(ContentResolver cr, String eventName) {
        logEventRequest(cr, eventName, LOGEVENT_VAL_SUCCESSFUL, null);
    }
    private static void logEventAttempt(ContentResolver cr, String eventName) {
        logEventRequest(cr, eventName, LOGEVENT_VAL_ATTEMPTING, null);
    }
    private static void logEventFailure(ContentResolver cr, String eventName, String reason) {
        logEventRequest(cr, eventName, LOGEVENT_VAL_FAILED, reason);
    }

    /**
     * Each outcome is logged as one stats event under the fixed tag and version, with the request
     * state and, for failures only, a reason.
     */
    private static void logEventRequest(ContentResolver cr, String eventName, String reqStatus, String reason) {
        CheckinEventWrapper.log(cr, LOGEVENT_TAG_CCESTATS, eventName, LOGEVENT_VERSION,
             LOGEVENT_KEY_REQUEST, reqStatus, LOGEVENT_KEY_REASON, reason);
    }
    
    /**
     * The dismissal intent carries the push notification id that notifyDialog put in its delete
     * intent.
     */
    private void handleFFADismissed(Intent intent) {
        FFAHandler ffaHandler = (FFAHandler) sAppHandlerLookup.get(FFAHandler.APPID);
        if (ffaHandler != null) {
            ffaHandler.handleUserDismiss(this, intent);
        }
    }
}
