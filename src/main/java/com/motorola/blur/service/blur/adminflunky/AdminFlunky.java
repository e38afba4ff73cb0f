/*
 * Receives an administrative feed from the sync framework and fans its messages out to the apps
 * that registered for them. The sync engine calls AdminFlunkySyncAdapter. Its updateClient hands
 * the server bytes to dealWithData. That method parses a FeedBag and turns each grain into an
 * AdminMessage sorted by type. Each registered app then gets one Intent holding the types its
 * bitmask asks for. Registration goes through the IAdminFlunky binder, and sendMotherMessage
 * pushes single messages to apps holding bit 0x20. All access to the registry is serialized on
 * mLock, and the sync anchor is kept as a string config value under one key.
 */
package com.motorola.blur.service.blur.adminflunky;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.apps.adminfeed.protocol.gpb.AdminFeedProtocol;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.sync.adapter.ConflictStrategy;
import com.motorola.blur.service.blur.sync.adapter.IClientDiffs;
import com.motorola.blur.service.blur.sync.adapter.IServerDiffs;
import com.motorola.blur.service.blur.sync.adapter.ISyncAdapter;
import com.motorola.blur.service.blur.sync.adapter.ISyncUpdateResult;
import com.motorola.blur.service.blur.sync.adapter.SyncAdapterStatus;
import com.motorola.blur.service.feed.protocol.FeedProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns the app registry and the sync adapter instance; a host service constructs it and exposes
 * getSyncAdapter() and getBinder() to clients.
 */
public final class AdminFlunky {
    private static final String LOG_TAG = "AdminFlunky";

    /**
     * Config key under which the last server anchor is stored as a decimal string; commit,
     * resetService and dealWithData write it, and both anchor getters read it back.
     */
    private static final String ADMINFLUNKY_SYNC_ANCHOR = "blur.service.adminflunky.sequenceNum";

    /* the feed bag version we expect */
    private static final int FEEDBAG_VERSION = 1;

    /**
     * Context used both for sending broadcasts and for starting services when delivering messages
     * to registered apps.
     */
    private final Service mParent;
    /**
     * Guards mRegisteredApps: binder threads call register/unregister while dealWithData and
     * sendMotherMessage iterate the map, so every access holds this lock to avoid concurrent
     * modification during iteration.
     */
    private Object mLock = new Object();


    /**
     * Sync adapter that only ever receives data: the device never reports changes, every server
     * update is accepted, and the anchor config value is the only state it keeps.
     */
    public class AdminFlunkySyncAdapter extends ISyncAdapter.Stub {

        private static final String LOG_TAG = "AdminFlunkySyncAdapter";

        public AdminFlunkySyncAdapter() {
            super();
        }

        public IBinder getBinder() {
            return this;
        }

        /**
         * Persists the new server anchor without acting on the data; the boolean from
         * setConfigValue is passed straight back, so a failed save reports false to the sync
         * engine.
         */
        public boolean commit(String syncAdapter, long newServerAnchor) throws RemoteException {
            Log.d(LOG_TAG, "commit(): for service " + syncAdapter + ", new server anchor: " + newServerAnchor);
            boolean status = BlurServiceMother.setConfigValue(ADMINFLUNKY_SYNC_ANCHOR,
                                            String.valueOf(newServerAnchor),
                                            false);
            return status;
        }

        /**
         * No action string is advertised; callers always get an empty string.
         */
        public String getAction() throws RemoteException {
            return "";
        }

        /**
         * Nothing to prepare, because the only state is the anchor config value, which
         * resetService and commit manage.
         */
        public void initializeService(String syncAdapter, long initialAnchor)
            throws RemoteException
        {
        }

        /**
         * Always false, since the admin values are only pushed from the server and never edited
         * locally.
         */
        public boolean areClientChanges(String syncAdapter)
            throws RemoteException
        {
            return false;
        }

        /**
         * Returns a diff object that carries no payload, reports S_OK and answers the anchor
         * question from the stored config value.
         */
        public IClientDiffs getClientChangelist(String syncAdapter)
            throws RemoteException
        {
            Log.d(LOG_TAG, "getClientChangelist() for service " + syncAdapter);
            return new IClientDiffs.Stub() {
                public SyncAdapterStatus statusInfo() throws RemoteException {
                    return SyncAdapterStatus.create(SyncAdapterStatus.StatusCode.S_OK,
                                                    "Empty client changelist, since values can't change on device");
                }

                public byte[] getByteArray() throws RemoteException {
                    /* don't implement this */
                    return null;
                }

                // Same parse rule as the outer getLastClientAnchor: a missing value or one that is
                // not a number yields 0, e.g. "abc" is logged and 0 is returned.
                public long getLastClientAnchor() {
                    long localStamp = 0;
                    String strSyncAnchor = BlurServiceMother.getConfigValue(ADMINFLUNKY_SYNC_ANCHOR);
                    if (strSyncAnchor != null) {
                        try {
                            localStamp = Long.parseLong(strSyncAnchor);
                        } catch (NumberFormatException ex) {
                            Log.e(LOG_TAG, "getClientChangelist(): got exception when trying to convert: " + strSyncAnchor + " ex: " + ex);
                        }
                    }
                    return localStamp;
                }
            };
        }

        /**
         * Full-data and paged requests are answered with the same empty changelist because there
         * is never client data to send; maxEntries is not consulted.
         */
        public IClientDiffs getAllClientData(String syncAdapter)
            throws RemoteException
        {
            return getClientChangelist(syncAdapter);
        }

        public IClientDiffs getClientChangelistPaged(String syncAdapter,
                                                     int maxEntries)
            throws RemoteException
        {
            return getClientChangelist(syncAdapter);
        }

        /**
         * The client anchor and server anchor are the same stored value here, so this just reuses
         * getLastClientAnchor.
         */
        public long getLastKnownServerAnchor(String syncAdapter) throws RemoteException {
            return getLastClientAnchor(syncAdapter);
        }

        /**
         * Reads the anchor string; null (never stored) or unparsable text falls back to 0, and
         * "12345" yields 12345L.
         */
        public long getLastClientAnchor(String syncAdapter) throws RemoteException {
            Log.d(LOG_TAG, "getLastClientAnchor() for service " + syncAdapter);
            long localStamp = 0;
            String strSyncAnchor = BlurServiceMother.getConfigValue(ADMINFLUNKY_SYNC_ANCHOR);
            if (strSyncAnchor != null) {
                try {
                    localStamp = Long.parseLong(strSyncAnchor);
                } catch (NumberFormatException ex) {
                    Log.e(LOG_TAG, "getLastClientAnchor(): got exception when trying to convert: " + strSyncAnchor + " ex: " + ex);
                }
            }
            return localStamp;
        }

        /**
         * Resets the anchor to "0" so the next update is treated as starting from the beginning;
         * the result of the save is not checked and true is always returned.
         */
        public boolean resetService(String syncAdapter, long initialAnchor)
            throws RemoteException
        {
            Log.d(LOG_TAG, "resetService(): for service " + syncAdapter);
            String anchorValue = "0";
            BlurServiceMother.setConfigValue(ADMINFLUNKY_SYNC_ANCHOR,
                                             anchorValue, false);
            return true;
        }

        /**
         * Applies whatever the server sends, whatever the conflict strategy; the strategy is only
         * read for logging.
         */
        public ISyncUpdateResult updateClient(String syncAdapter,
                                              IServerDiffs update,
                                              ConflictStrategy strategy)

            throws RemoteException
        {
            ISyncUpdateResult returnValue = null;
            Log.d(LOG_TAG, "update(): for service " + syncAdapter + ", conflict strategy: " + strategy.getType().name());
            // Processing happens synchronously before the result object is built, and the server's
            // current anchor is passed along so dealWithData can store it after delivery.
            dealWithData(update.getByteArray(), update.getCurrentServerAnchor());
            // Result always reports S_OK with no conflicts and a null conflict payload.
            returnValue = new ISyncUpdateResult.Stub () {
                public SyncAdapterStatus statusInfo() throws RemoteException {
                    return SyncAdapterStatus.create(SyncAdapterStatus.StatusCode.S_OK,
                                                    "taking what the server gives us");
                }

                public boolean areConflicts() throws RemoteException {
                    return false;
                }

                public byte[] getConflicts() throws RemoteException {
                    return null;
                }
            };
            return returnValue;
        }
    }

    /**
     * Immutable registration record: the secret checked on unregister and sent with every
     * delivery, the Intent action to deliver on, broadcast versus startService, and the
     * message-type bitmask.
     */
    private static final class AdminFlunkyApp {
        private final String mAppSecret;
        private final String mCbAction;
        private final boolean mSendBroadcast;
        /**
         * Bitmask matched against the per-type bits in dealWithData (1, 2, 4, 8, 0x10, 0x40, 0x80)
         * and sendMotherMessage (0x20).
         */
        private final int mMessageTypes;

        AdminFlunkyApp(String appName, String appSecret, String action, boolean sendBroadcast, int messageTypes) {
            mAppSecret = appSecret;
            mCbAction = action;
            mSendBroadcast = sendBroadcast;
            mMessageTypes = messageTypes;
        }
        final String getAppSecret() { return mAppSecret; }
        final String getAction() { return mCbAction; }
        final boolean getSendBroadcast() { return mSendBroadcast; }
        final int getMessageTypes() { return mMessageTypes; }
    }

    /* set of registered admin flunky apps */
    private HashMap<String, AdminFlunkyApp>mRegisteredApps;

    /**
     * Single adapter instance created in the constructor and handed out unchanged by
     * getSyncAdapter.
     */
    private AdminFlunkySyncAdapter mSyncAdapter;

    /**
     * The registry starts empty, so until an app registers, dealWithData delivers nothing and
     * leaves the stored anchor untouched.
     */
    public AdminFlunky(Service parent) {
        mRegisteredApps = new HashMap<String, AdminFlunkyApp>();
        mParent = parent;
        mSyncAdapter = new AdminFlunkySyncAdapter();
        Log.d(LOG_TAG, "AdminFlunky()");
    }

    public ISyncAdapter.Stub getSyncAdapter() {
        return mSyncAdapter;
    }

    /**
     * Converts a time-to-live in hours to milliseconds; the cast to long comes before the
     * multiplications so large values don't overflow int, e.g. 24 -> 24*3,600,000 = 86,400,000 ms.
     */
    private long ttlToMS(int ttl) {
        return (long)ttl*60*60*1000;
    }

    /**
     * Maps protocol priority to AdminMessage priority one to one; any other value, including null,
     * becomes NONE.
     */
    private AdminMessage.Priority toPriority(AdminFeedProtocol.NotificationMessage.Priority p) {
        return (AdminFeedProtocol.NotificationMessage.Priority.NONE == p ? AdminMessage.Priority.NONE :
                (AdminFeedProtocol.NotificationMessage.Priority.LOW == p ? AdminMessage.Priority.LOW :
                 (AdminFeedProtocol.NotificationMessage.Priority.MEDIUM == p ? AdminMessage.Priority.MEDIUM :
                  (AdminFeedProtocol.NotificationMessage.Priority.HIGH == p ? AdminMessage.Priority.HIGH :
                   AdminMessage.Priority.NONE))));
    }

    /**
     * Builds a message from an optional notification payload; wipe and lock pass null, which
     * leaves body, icon, summary and the other display fields unset while the timing and type
     * fields are still filled.
     */
    private AdminMessage toAdminMessage(AdminFeedProtocol.NotificationMessage n, int type, long postedTime, long ttl) {
        AdminMessage msg = new AdminMessage();
        if (n != null) {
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

        // A ttl of 0 means the message never expires; otherwise expiry is postedTime plus the
        // already-converted ttl in ms, e.g. posted 1,000 with ttl 3,600,000 gives 3,601,000.
        msg.setGoodUntil(ttl == 0 ? Long.MAX_VALUE : postedTime + ttl);
        msg.setPostedTime(postedTime);
        msg.setType(type);
        return msg;
    }

    /**
     * Parses the whole feed bag and drops it silently, after a log line, on a version mismatch, an
     * error flag, zero feeds or a parse failure; in those cases no app is contacted and the anchor
     * is not saved.
     */
    void dealWithData(byte[] data, long serverAnchor) {
        Log.i(LOG_TAG, "dealWithData(): processing admin feed");
        try {
            // A parse failure here is caught by the outer handler at the end of the method,
            // abandoning the whole update.
            FeedProtocol.FeedBag feedBag = FeedProtocol.FeedBag.parseFrom(data);
            // check version
            if (feedBag.getVersion() != FEEDBAG_VERSION) {
                Log.i(LOG_TAG, "dealWithData(): got a feed bag version: " + feedBag.getVersion() + " I don't know how to deal with, ignoring...");
                return;
            }
            if (feedBag.hasError()) {
                Log.i(LOG_TAG, "dealWithData(): got a feed bag with an error in it, error: " + feedBag.getError() + " msg: " + feedBag.getErrorMsg());
                return;
            }
            if (feedBag.getFeedsCount() == 0) {
                Log.i(LOG_TAG, "dealWithData(): no feeds in feedbag...");
                return;
            }
            // since we're only interested in the first feed, may as well only get the 1st.
            FeedProtocol.FeedBag.FeedPelletData adminFeed = feedBag.getFeeds(0);
            // Only the first feed's grains are processed; any further feeds in the bag are
            // ignored.
            List<FeedProtocol.FeedBag.FeedGrain> adminFeedList = adminFeed.getDataList();
            if (adminFeedList == null) {
                Log.i(LOG_TAG, "dealWithData(): got admin feed with no data!");
                return;
            }
            // One timestamp taken before the loop, so every grain in this batch is judged for
            // expiry against the same instant.
            long now = System.currentTimeMillis();

            synchronized (mLock) {
                // Build up the messages from the admin feed
                ArrayList<AdminMessage> notifyMsgs = new ArrayList<AdminMessage>(adminFeedList.size());
                // One list per message type; each list is later appended to the outgoing list of
                // every app whose bitmask includes that type, so a message can go to several apps.
                ArrayList<AdminMessage> resetMsgs = new ArrayList<AdminMessage>(adminFeedList.size());
                ArrayList<AdminMessage> otaMsgs = new ArrayList<AdminMessage>(adminFeedList.size());
                ArrayList<AdminMessage> wipeMsgs = new ArrayList<AdminMessage>(adminFeedList.size());
                ArrayList<AdminMessage> lockMsgs = new ArrayList<AdminMessage>(adminFeedList.size());

                ArrayList<AdminMessage> nagMsgs = new ArrayList<AdminMessage>(adminFeedList.size());
                ArrayList<AdminMessage> emailVerifyMsgs = new ArrayList<AdminMessage>(adminFeedList.size());

                // Each grain is parsed independently, and the inner catch means one malformed
                // grain is logged and skipped without losing the others.
                for (FeedProtocol.FeedBag.FeedGrain fg : adminFeedList) {
                    try {
                        // Each grain's bytes hold an AdminFeedPacket whose header says how to
                        // decode its inner data.
                        AdminFeedProtocol.AdminFeedPacket adminData = AdminFeedProtocol.AdminFeedPacket.parseFrom(fg.getData());
                        AdminFeedProtocol.Header hdr = adminData.getHeader();
                        long postedTime = hdr.getPostedTime();
                        long ttl = hdr.getTimeToLive();
                        // ttl is converted to ms only when positive; a zero ttl stays 0 and so
                        // means "no expiry" in toAdminMessage. Example: posted 1,000, ttl 1 hour,
                        // now 4,000,000 -> 3,601,000 < now, so the grain is skipped.
                        if (ttl > 0) {
                            ttl = ttlToMS(hdr.getTimeToLive());
                            /* make sure message hasn't passed it's use-by-date */
                            if (postedTime + ttl < now) {
                                // Expired grains are skipped before their type is examined, so no
                                // message of any type, including a locate request, is acted on.
                                Log.i(LOG_TAG, "dealWithData(): got admin feed that's passed it's prime, expired on: " + new Date(postedTime + ttl));
                                continue;
                            }
                        }
                        Log.d(LOG_TAG, "dealWithData(): got header: " + hdr.toString().replace('\n',' '));
                        AdminFeedProtocol.MessageType type = hdr.getType();
                        AdminFeedProtocol.NotificationMessage notifyMsg;
                        // When type2 is present it takes precedence and the older type field is
                        // not examined at all.
                        if (hdr.hasType2()) {
                            AdminFeedProtocol.MessageType2 type2 = hdr.getType2();
                            switch (type2) {
                                // A locate request is not queued for registered apps; it triggers
                                // an immediate broadcast and produces no AdminMessage.
                                case LOCATE_DEVICE:
                                    Intent locateMsg = new Intent("com.motorola.blur.service.blur.location.littleSister.reportLocation");
                                    BSUtils.sendBroadcast(mParent, locateMsg);
                                    break;
                                case BLUR_ACCOUNT_VERIFY_NAG:
                                    // The nag payload carries its own notification plus nag data;
                                    // type 0x40 lines up with the 0x40 mask used when distributing
                                    // nagMsgs.
                                    AdminFeedProtocol.BlurAccountVerifyNag t2 = AdminFeedProtocol.BlurAccountVerifyNag.parseFrom(adminData.getData());
                                    notifyMsg = t2.getNotificationMessage();
                                    AdminMessage newMsg = toAdminMessage(notifyMsg, 0x40, postedTime, ttl);
                                    newMsg.setNag(t2.getNag());
                                    nagMsgs.add(newMsg);
                                    break;
                                case EMAIL_VERIFICATION:
                                    AdminFeedProtocol.EmailVerificationNotify t3 = AdminFeedProtocol.EmailVerificationNotify.parseFrom(adminData.getData());
                                    notifyMsg = t3.getNotificationMessage();
                                    newMsg = toAdminMessage(notifyMsg, 0x80, postedTime, ttl);
                                    newMsg.setEmailVerifyAppId(t3.getAppId());
                                    newMsg.setEmailVerifyEmail(t3.getEmail());
                                    newMsg.setEmailVerifyStatusCode(t3.getStatusCode());
                                    emailVerifyMsgs.add(newMsg);
                                    break;
                                default:
                                    Log.e(LOG_TAG, "dealWithData(): got unknown message type: " + type2);
                                    break;
                            }
                        } else if (AdminFeedProtocol.MessageType.NOTIFY == type) {
                            // Classic types are decoded from the packet's data field with a
                            // type-specific parser, and each message's type value (1, 2, 4, 8,
                            // 0x10) matches the mask bit that later selects its list.
                            AdminFeedProtocol.Notify t = AdminFeedProtocol.Notify.parseFrom(adminData.getData());
                            notifyMsg = t.getNotificationMessage();
                            notifyMsgs.add(toAdminMessage(notifyMsg, 1, postedTime, ttl));
                        } else if (AdminFeedProtocol.MessageType.RESET_PASSWD == type) {
                            AdminFeedProtocol.ResetPassword t = AdminFeedProtocol.ResetPassword.parseFrom(adminData.getData());
                            notifyMsg = t.getNotificationMessage();
                            AdminMessage newMsg = toAdminMessage(notifyMsg, 2, postedTime, ttl);
                            newMsg.setResetPasswordServiceName(t.getServiceName());
                            resetMsgs.add(newMsg);
                        } else if (AdminFeedProtocol.MessageType.OTA_UPDATE == type) {
                            AdminFeedProtocol.OTAUpdate t = AdminFeedProtocol.OTAUpdate.parseFrom(adminData.getData());
                            notifyMsg = t.getNotificationMessage();
                            AdminMessage newMsg = toAdminMessage(notifyMsg, 4, postedTime, ttl);
                            // OTA messages carry the raw update bytes and, only when present, the
                            // extra OTA information blob.
                            newMsg.setBytes(t.getData().toByteArray());
                            if (t.hasAdditionalOTAInformation()) {
                                newMsg.setAdditionalOTAInformation(t.getAdditionalOTAInformation().toByteArray());
                            }
                            otaMsgs.add(newMsg);
                        } else if (AdminFeedProtocol.MessageType.WIPE_DEVICE == type) {
                            // A wipe has no payload to parse; only the timing and type fields are
                            // set.
                            wipeMsgs.add(toAdminMessage(null, 8, postedTime, ttl));
                        } else if (AdminFeedProtocol.MessageType.LOCK_DEVICE == type) {
                            AdminFeedProtocol.LockDevice t = AdminFeedProtocol.LockDevice.parseFrom(adminData.getData());
                            // A lock message has no notification text, only the PIN taken from the
                            // parsed LockDevice payload.
                            AdminMessage newMsg = toAdminMessage(null, 0x10, postedTime, ttl);
                            newMsg.setPin(t.getPin());
                            lockMsgs.add(newMsg);
                        } else {
                            Log.e(LOG_TAG, "dealWithData(): got unknown message type: " + type);
                        }
                    } catch (InvalidProtocolBufferException ex) {
                        // Only this grain is lost; processing continues with the next grain.
                        Log.e(LOG_TAG, "dealWithData(): got error working on admin feed, ex: " + ex);
                    }
                }
                /* now send the messages out */
                // Walk the app list and send out the appropriate messages
                Set<Map.Entry<String,AdminFlunkyApp>> appSet = mRegisteredApps.entrySet();
                // Each app's list is assembled in a fixed order: notify, OTA, reset, wipe, lock,
                // nag, email verification. It does not follow the order the grains arrived in.
                for (Map.Entry<String,AdminFlunkyApp> entry : appSet) {
                    AdminFlunkyApp app = entry.getValue();
                    ArrayList<AdminMessage> appList = new ArrayList<AdminMessage>();
                    // Example: an app registered with mask 0x05 (1|4) receives notify messages
                    // followed by OTA messages and nothing else.
                    if ((app.getMessageTypes() & 1) != 0) {
                        appList.addAll(notifyMsgs);
                    }
                    if ((app.getMessageTypes() & 4) != 0) {
                        appList.addAll(otaMsgs);
                    }
                    if ((app.getMessageTypes() & 2) != 0) {
                        appList.addAll(resetMsgs);
                    }
                    if ((app.getMessageTypes() & 8) != 0) {
                        appList.addAll(wipeMsgs);
                    }
                    if ((app.getMessageTypes() & 0x10) != 0) {
                        appList.addAll(lockMsgs);
                    }
                    if ((app.getMessageTypes() & 0x40) != 0) {
                        appList.addAll(nagMsgs);
                    }
                    if ((app.getMessageTypes() & 0x80) != 0) {
                        appList.addAll(emailVerifyMsgs);
                    }

                    // Apps whose bits match no message in this batch are not contacted at all;
                    // others get one Intent carrying their secret and the message list.
                    if (appList.size() != 0) {
                        Intent newMsg = new Intent(app.getAction());
                        newMsg.putExtra("com.motorola.blur.service.blur.adminflunky.appsecret", app.getAppSecret());
                        newMsg.putParcelableArrayListExtra(AdminUtils.KEY_DATA, appList);
                        // Broadcast or service start is fixed per app at registration time.
                        if (app.getSendBroadcast()) {
                            BSUtils.sendBroadcast(mParent, newMsg);
                        } else {
                            mParent.startService(newMsg);
                        }
                    }
                }
                /* if any apps are registered, then update the sequence number */
                if ((mRegisteredApps.size() != 0) && !BlurServiceMother.setConfigValue(AdminFlunky.ADMINFLUNKY_SYNC_ANCHOR,
                                                 String.valueOf(serverAnchor), false)) {
                        // Delivery already happened, so a failed save only means the stored anchor
                        // stays at the older value reported by getLastClientAnchor.
                        Log.e(LOG_TAG, "dealWithData(): failed to save sequence number: " + serverAnchor);

                }
            }
        } catch (InvalidProtocolBufferException ex) {
            Log.e(LOG_TAG, "dealWithData(): got protocol buffer exception ex: " + ex);
        }
    }

    /**
     * Delivers a single message, immediately and under the same lock, to every app whose mask
     * includes 0x20, using the same Intent layout as dealWithData.
     */
    public void sendMotherMessage(AdminMessage msg) {
        synchronized (mLock) {
            // Walk the app list and send out the appropriate messages
            Set<Map.Entry<String,AdminFlunkyApp>> appSet = mRegisteredApps.entrySet();
            for (Map.Entry<String,AdminFlunkyApp> entry : appSet) {
                AdminFlunkyApp app = entry.getValue();
                ArrayList<AdminMessage> appList = new ArrayList<AdminMessage>();
                // Only bit 0x20 is checked, so apps registered for feed types alone never see
                // these messages.
                if ((app.getMessageTypes() & 0x20) != 0) {
                    appList.add(msg);
                }
                if (appList.size() != 0) {
                    Intent newMsg = new Intent(app.getAction());
                    newMsg.putExtra("com.motorola.blur.service.blur.adminflunky.appsecret", app.getAppSecret());
                    newMsg.putParcelableArrayListExtra(AdminUtils.KEY_DATA, appList);
                    if (app.getSendBroadcast()) {
                        BSUtils.sendBroadcast(mParent, newMsg);
                    } else {
                        mParent.startService(newMsg);
                    }
                }
            }
        }
    }

    /**
     * Binder for the registration interface; separate from the sync adapter's binder.
     */
    public IBinder getBinder() {
        return mBinder;
    }

    /**
     * Registration endpoint; every method holds mLock so changes to the registry never overlap
     * iteration in dealWithData or sendMotherMessage.
     */
    private final IAdminFlunky.Stub mBinder = new IAdminFlunky.Stub() {
        /* note: we require a service to be unregistered (by calling unregister()) before
           allowing them to re-register.  Additionally, a service can only be unregistered if the
           secret matches */
        public int register(String appName, String appSecret, String action, boolean sendBroadcast, int messageTypes) throws RemoteException {
            // Return codes: 0 registered, -1 name already present, -3 a null argument, -8 no
            // recognized type bit.
            int retVal = -1;
            synchronized (mLock) {
                Log.d(LOG_TAG, "register()");
                // The null check is done before anything else, so later code can rely on the name,
                // secret and action being non-null.
                if ((appName == null) || (appSecret == null) || (action == null)) {
                    /* invalid params */
                    return -3;
                }

                // At least one of the eight known bits must be set; unknown extra bits are
                // accepted and stored but never matched, e.g. 0x100 alone is rejected while 0x101
                // registers for notify.
                if (((messageTypes & 1) == 0) &&
                    ((messageTypes & 4) == 0) &&
                    ((messageTypes & 2) == 0) &&
                    ((messageTypes & 8) == 0) &&
                    ((messageTypes & 0x10) == 0) &&
                    ((messageTypes & 0x20) == 0) &&
                    ((messageTypes & 0x40) == 0) &&
                    ((messageTypes & 0x80) == 0)) {
                    /* invalid message type */
                    Log.e(LOG_TAG, "register(): " + appName + " invalid message types: " + messageTypes);
                    return -8;
                }

                // Names are unique: re-registering an existing name fails with -1 even with the
                // same secret, so changing settings requires unregister first.
                AdminFlunkyApp a = mRegisteredApps.get(appName);
                if (a == null) {
                    a = new AdminFlunkyApp(appName, appSecret, action, sendBroadcast, messageTypes);
                    if (a != null) {
                        mRegisteredApps.put(appName, a);
                        retVal = 0;
                    } else {
                        Log.e(LOG_TAG, "register(): couldn't create new app!");
                        retVal = -6;
                    }
                } else {
                    /* already registered */
                    retVal = -1;
                }
            }
            return retVal;
        }
        // Return codes: 0 removed, -2 wrong secret, -3 a null argument, -4 name not registered.
        public int  unregister(String appName, String appSecret) throws RemoteException {
            int retVal = -1;
            synchronized (mLock) {
                Log.d(LOG_TAG, "unregister()");
                if ((appName == null) || (appSecret == null)) {
                    /* invalid params */
                    return -3;
                }
                AdminFlunkyApp a = mRegisteredApps.get(appName);
                if (a == null) {
                    /* app not registered */
                    retVal = -4;
                } else {
                    // The stored secret is non-null because register rejects null, so equals can
                    // be called on it directly.
                    if (!a.getAppSecret().equals(appSecret)) {
                        /* app secret doesn't match */
                        retVal = -2;
                    } else {
                        // Once removed, the app receives nothing further, and the name is free to
                        // register again.
                        mRegisteredApps.remove(appName);
                        retVal = 0;
                    }
                }
            }
            return retVal;
        }
    };
}
