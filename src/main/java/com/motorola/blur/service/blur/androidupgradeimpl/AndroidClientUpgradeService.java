/*
 * Receives upgrade-related broadcasts and forwards each one to a CusSM state machine on a single
 * worker thread. init registers this receiver for many groups of actions, builds the environment
 * and state machine over the "cus.db" database, and then queues a START action through onReceive.
 * onReceive wraps every intent in a WorkItem and queues it on a one-thread pool, so handleIntent
 * calls run one at a time in arrival order. shutdown unregisters some receivers and queues STOP,
 * which destroys the state machine and clears _sm, and then shuts the pool down so later
 * broadcasts are only logged.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.upgrade.CusENV;
import com.motorola.blur.service.blur.upgrade.CusSM;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilMethods;

import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AndroidClientUpgradeService
extends BroadcastReceiver
{
    private static final String                 CUS_HANDLE = "cUs";
    
    /**
     * Action used only internally: init feeds it to onReceive so that CusSM.onStart runs on the
     * worker thread.
     */
    private static final String                 START_ACTION = "com.motorola.blur.service.blur.upgrade.AndroidClientUpgradeService.START_ACTION";
    
    /**
     * Action used only internally: shutdown feeds it to onReceive so that CusSM.onDestroy runs on
     * the worker thread.
     */
    private static final String                 STOP_ACTION = "com.motorola.blur.service.blur.upgrade.AndroidClientUpgradeService.STOP_ACTION";
    
    private static final String                 DB_LOC = "cus.db";
    
    /**
     * With core and maximum size both 1, exactly one worker thread handles intents, so
     * handleIntent never runs concurrently with itself.
     */
    private static final int                    THREAD_MAX = 1;
    
    /**
     * The keep-alive only affects threads above the core size; with core equal to maximum, the
     * single worker stays alive (core threads do not time out by default).
     */
    private static final long                   THREAD_TIMEOUT = 0L;
    
    private final Service                       _mom;
    private final ThreadPoolExecutor            _threadPool;
    /**
     * _env and _sm stay null until init builds them; handleIntent uses the null _sm to detect
     * calls made before init or after STOP.
     */
    private CusENV                            _env;
    private CusSM                             _sm;
    private IPlatform                           _platformENV;
    
    public AndroidClientUpgradeService(Service mom, IPlatform platform)
    {
        _mom = mom;
        // The LinkedBlockingQueue is unbounded, so execute never rejects work while the pool is
        // running; intents pile up in order behind the one that is being handled.
        _threadPool = new ThreadPoolExecutor(THREAD_MAX, THREAD_MAX, THREAD_TIMEOUT, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        Log.d(CUS_HANDLE, "AndroidClientUpgradeService.AndroidClientUpgradeService(mom)");
        _platformENV = platform;
    }
    
    public void init()
    {
        Log.i(CUS_HANDLE, "AndroidClientUpgradeService.init()");
        // Receivers are registered before _sm is assigned at the lines below. An intent that the
        // worker handles before that assignment returns early at the null check in handleIntent.
        UpgradeUtilMethods.registerService(_mom, this);
        UpgradeUtilMethods.registerReceiver(_mom, this);
        
        AndroidFotaInterface.registerFotaInterfaceClient(_mom, this);
        AndroidTetheredInterface.registerTetheredInterfaceServer(_mom, this);
        CusAndroidUtils.registerMediaActions(_mom, this);
        CusAndroidUtils.registerRadioActions(_mom, this);
        CusAndroidUtils.registerAdminActions(_mom, this);
        CusAndroidUtils.registerMMApiAdminActions(_mom, this);
        CusAndroidUtils.registerInternalNotification(_mom, this);
        CusAndroidUtils.registerInternalTimeout(_mom, this);
        CusAndroidUtils.registerZeroRatedActions(_mom, this);
        
        _env = new CusAndroidENV(DB_LOC, _mom, _platformENV);
        _sm = new CusSM(_env, _platformENV);
        
        Intent i = new Intent(START_ACTION);
        // START goes through the queue instead of calling onStart directly. It therefore runs on
        // the worker thread, after any intents that were queued earlier.
        onReceive(_mom, i);
    }
    
    public void shutdown()
    {
        Log.d(CUS_HANDLE, "AndroidClientUpgradeService.shutdown()");
        UpgradeUtilMethods.unregisterService(_mom, this);
        UpgradeUtilMethods.unregisterReceiver(_mom, this);
        CusAndroidUtils.unregisterAdminActions(_mom, this);
        CusAndroidUtils.unregisterMMApiAdminActions(_mom, this);

        // STOP is queued before the pool is shut down. ThreadPoolExecutor.shutdown still runs
        // tasks that are already queued, so STOP and the intents ahead of it finish while new
        // tasks are refused.
        Intent i = new Intent(STOP_ACTION);
        onReceive(_mom, i);
        _threadPool.shutdown();
    }
    
    public void onReceive(Context context, Intent intent)
    {
        // Intents are handled one at a time on the worker thread
        WorkItem w = new WorkItem(this, intent);
        // Once shutdown has been called, execute would reject the task (the default handler
        // throws), so late broadcasts are logged instead.
        if(!_threadPool.isShutdown())
        {
            _threadPool.execute(w);
        }
        else
        {
            Log.w(CUS_HANDLE, "onReceive: trying to execute workitem after I've been killed:" + w);
        }
    }

    /**
     * Static holder that binds one intent to the service, so the pool thread can call handleIntent
     * with it.
     */
    private static class WorkItem
    implements Runnable
    {
        private final Intent                        _intent;
        private final AndroidClientUpgradeService   _service;
        
        public WorkItem(AndroidClientUpgradeService s, Intent i)
        {
            _intent = i;
            _service = s;
        }
        
        public void run()
        {
            _service.handleIntent(_intent);
        }
    }

    public void handleIntent(Intent i)
    {
        Log.d(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: " + i.getAction());
        // _sm is null before init and after a STOP has been handled, so every intent that reaches
        // the worker in either state is dropped here.
        if(_sm == null)
        {
            Log.e(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent failed: called before init");
            return;
        }

        if (i.getAction().equals(START_ACTION))
        {
            Log.i(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: starting CusSM");
            _sm.onStart();    
            // The polling manager is created only when global device provisioning is enabled. No
            // reference is kept here; its teardown goes through the static onDestroy in the STOP
            // branch.
            if (BlurServiceMother.useGlobalDeviceProvisioning())
            {
                new CusAndroidPollingManager(_mom, _sm);
            }
        }
        else if (i.getAction().equals(STOP_ACTION))
        {
            _sm.onDestroy();
            // Clearing _sm makes every intent queued after STOP stop at the null check above.
            _sm = null;
            Log.i(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: CusSM destroyed");
            
            if (BlurServiceMother.useGlobalDeviceProvisioning())
            {
                CusAndroidPollingManager.onDestroy();
            }
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.Actions.UPGRADE_CHECK_FOR_UPDATE"))
        {
            Log.d(CUS_HANDLE, String.format("AndroidClientUpgradeService.handleIntent: %s : bootstrap %s interactive %s id (%s)",
                                            "com.motorola.blur.service.blur.Actions.UPGRADE_CHECK_FOR_UPDATE",
                                            UpgradeUtilMethods.isBootstrap(i),
                                            UpgradeUtilMethods.isInteractive(i),
                                            UpgradeUtilMethods.getRequestId(i)));
            _sm.onIntentCheckForUpdate(UpgradeUtilMethods.isBootstrap(i), UpgradeUtilMethods.getRequestId(i), UpgradeUtilMethods.isInteractive(i));
        }
        else if (i.getAction().equals("com.motorola.app.action.SYSTEM_UPDATE_MAX_VERSION_CHANGED"))
        {
            // The logged values false, true and 0 match the arguments passed to
            // onIntentCheckForUpdate below, because this action carries no such extras.
            Log.d(CUS_HANDLE, String.format("AndroidClientUpgradeService.handleIntent: %s : bootstrap %s interactive %s id (%s)",
                "com.motorola.app.action.SYSTEM_UPDATE_MAX_VERSION_CHANGED",
                false,
                true,
                0));
            // The server-side enterprise OTA switch from the environment's services gates this
            // action; when it is off the request is logged and dropped.
            if (!_env.getServices().getEnterpriseOtaFeature())
            {
                Log.i(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: Server has disabled eOTA feature, rejecting the check for update request.");
            }
            else
            {
                _sm.onIntentCheckForUpdate(false, 0, true);
            }
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.Actions.UPGRADE_UPDATE_NOTIFICATION_RESPONSE"))
        {
            _sm.onIntentUpdateNotificationResponse(UpgradeUtilMethods.versionFromIntent(i),
                                                 UpgradeUtilMethods.responseActionFromIntent(i),
                                                 UpgradeUtilMethods.responseFlavourFromIntent(i));
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.Actions.UPGRADE_UPDATE_RESULT"))
        {
            _sm.onIntentUpdateResponse(UpgradeUtilMethods.versionFromIntent(i),
                                       UpgradeUtilMethods.resultFlavourFromIntent(i));
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.Actions.UPGRADE_LAUNCH_UPGRADE"))
        {
            _sm.onIntentLaunchUpgrade(UpgradeUtilMethods.versionFromIntent(i),
                                       UpgradeUtilMethods.proceedFromIntent(i));
        }
        else if (i.getAction().equals("com.motorola.android.tethered.TETHERED_CHECK_UPDATE"))
        {
            long id = AndroidTetheredInterface.getIdFromIntent(i);
            Log.d(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: " + i.getAction() + " Request id: " + id);
            _sm.onIntentTetheredCheckForUpdate(id);
        }
        else if (i.getAction().equals("com.motorola.android.tethered.TETHERED_UPDATE_NOTIFICATION"))
        {
            Log.d(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: " + i.getAction());
            int size = AndroidTetheredInterface.getSizeFromIntent(i);
            String dest = AndroidTetheredInterface.getVersionFromIntent(i);
            // -1 means the intent had no size. Unlike the FOTA branch further down, which
            // substitutes 1024, this branch passes -1 on unchanged.
            if (size == -1)
            {
                Log.e(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent " + i.getAction() + " no size for action setting default");
            }
            Log.d(CUS_HANDLE, " Size: " + size + " target version: " + dest);
            _sm.onIntentTetheredUpdateNotification(dest, size);
        }
        else if (i.getAction().equals("com.motorola.android.tethered.TETHERED_UPDATE_UPLOAD_STATUS"))
        {
            Log.d(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: " + i.getAction());
            _sm.onIntentTetheredUpdateUploadStatus(AndroidTetheredInterface.getErrorFromIntent(i));
        }
        else if (i.getAction().equals("com.motorola.android.tethered.TETHERED_UPDATE_STATUS_CALL"))
        {
            Log.d(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: " + i.getAction());
            _sm.onIntentTetheredUpdateStatusCall(AndroidTetheredInterface.getErrorFromIntent(i));
        }
        else if (i.getAction().equals("android.intent.action.MEDIA_MOUNTED"))
        {
            Log.d(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: " + i.getDataString() + " mounted");
            _sm.onSDCardInserted(i.getDataString());
        }
        else if (i.getAction().equals("android.intent.action.MEDIA_EJECT"))
        {
            Log.d(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: " + i.getDataString() + " ejected");
            _sm.onSDCardRemoved(i.getDataString());
        }
        else if (i.getAction().equals("android.intent.action.MEDIA_REMOVED") || 
                 i.getAction().equals("android.intent.action.MEDIA_UNMOUNTED"))
        {
            // Removal and unmount are only logged; only mounted and eject reach the state machine.
            Log.d(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent: " + i.getAction() + " " + i.getDataString());
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY"))
        {
            if (CusAndroidUtils.isRadioUp(i))
            {
                _sm.onRadioUp();
            }
            else
            {
                _sm.onRadioDown();
            }
        }
        // A second if-chain starts here, so the actions in this chain are tested even after a
        // branch above has matched. Each comparison uses a distinct action string, so at most one
        // branch per chain runs.
        if(i.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE"))
        {
            boolean roaming = CusAndroidUtils.isRoaming(i);
            if ( roaming )
            {
                _sm.onRoaming();
            }
            else
            {
                _sm.onNotRoaming();
            }
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.upgrade.admin_flunky"))
        {
            // onAdminFeedNotification is called once for each metadata entry in the intent, in
            // list order. An empty list produces no calls.
            List<CusAndroidUtils.MetaInformation> mdl = CusAndroidUtils.metaInformationFromIntent(i);
            for (CusAndroidUtils.MetaInformation info : mdl)
            {
                _sm.onAdminFeedNotification(info.getMetaData(), info.getTrackingID());
            }
        }
        else if (i.getAction().equals("com.motorola.notification.REGISTRATION_COMPLETE"))
        {
            Set<String> categories = i.getCategories();
            if (categories != null)
            {
                for (String s : categories)
                {
                    // Completion is reported once for each category that equals the registration
                    // placeholder; intents without categories do nothing.
                    if (s.equals("NOTIFICATION_REGISTRATION_ID_PLACEHOLDER"))
                    {
                        Log.i(CUS_HANDLE, "Notification registration successful");
                        CusAndroidUtils.resgistrationComplete();
                    }
                }
            }
        }
        else if (i.getAction().equals("com.motorola.notification.NEW_NOTIFICATION"))
        {
            // isProcessed decides whether the notification is handled; when it returns false the
            // intent is dropped without reaching the state machine.
            if (CusAndroidUtils.isProcessed(_mom, i))
            {
                Log.i(CUS_HANDLE, "AndroidClientUpgradeService: New notification arrived, processing it.");
                _sm.onPushNotification(false, 3, false);
            }
            else
            {
                Log.i(CUS_HANDLE, "AndroidClientUpgradeService: Notification database told  no entry or already processed... dropping it to floor.");
            }
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.upgrade.CusAndroidUtils.INTERNAL_NOTIFICATION"))
        {
            _sm.onInternalNotification(CusAndroidUtils.versionFromIntent(i),
                                       CusAndroidUtils.typeFromIntent(i),
                                       CusAndroidUtils.resultFromIntent(i));
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.upgrade.CusAndroidUtils.START_DOWNLOAD_NOTIFICATION"))
        {
            _sm.onStartDownloadNotification(CusAndroidUtils.versionFromIntent(i));
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.upgrade.CusAndroidUtils.ACTION_GET_DESCRIPTOR"))
        {
            _sm.onActionGetDescriptor(CusAndroidUtils.versionFromIntent(i),
                                      CusAndroidUtils.reportStatusFromIntent(i));
        }
        else if (i.getAction().equals("com.motorola.blur.service.mmapi.trynow"))
        {
            String appName = CusAndroidUtils.getAppNameFromIntent(i);
            // The app name selects which retry runs. The two check-for-update cases differ only in
            // the second argument (2 or 3). Unknown names fall through with no call.
            if ("cuspollinginitiatedRequest".equals(appName))
            {
                _sm.onCheckForUpdateRetryRequest(false, 2, false);
            }
            else if ("cusserverinitiatedRequest".equals(appName))
            {
                _sm.onCheckForUpdateRetryRequest(false, 3, false);
            }
            else if ("cusupdatestateRequest".equals(appName))
            {
                _sm.onUpdateStateRetryRequest();
            }
            else if ("cusDDRequest".equals(appName))
            {
                _sm.onCheckForDescriptorRetryRequest();
            }
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.upgrade.deferred.timeout"))
        {
            _sm.onTimeout();
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.upgrade.zerorated_channel_active"))
        {
            _sm.onAdminApnActive();
        }
        else if (i.getAction().equals("com.motorola.blur.service.blur.upgrade.zerorated.cleanup"))
        {
            _sm.onCleanUP();
        }
        // A third if-chain for the FOTA response actions, tested independently of the two chains
        // above.
        if (i.getAction().equals("com.motorola.android.fota.FOTA_REQUEST_UPDATE_RESPONSE"))
        {
            long id = AndroidFotaInterface.getIdFromIntent(i);
            int ec = AndroidFotaInterface.getErrorFromIntent(i);
            _sm.onIntentFotaRequestUpdateResponse(id,ec);
        }
        else if (i.getAction().equals("com.motorola.android.fota.FOTA_UPDATE_AVAILABLE"))
        {
            long id = AndroidFotaInterface.getIdFromIntent(i);
            long size = AndroidFotaInterface.getSizeFromIntent(i);
            // A missing size comes back as -1 and is replaced with 1024. For example, an
            // update-available intent without a size reaches onIntentFotaUpdateAvailable with size
            // 1024.
            if (size == -1)
            {
                Log.e(CUS_HANDLE, "AndroidClientUpgradeService.handleIntent " + i.getAction() + " no size for action setting default");
                size = 1024;
            }
            String ddDescription = AndroidFotaInterface.getDDDescriptionFromIntent(i);
            boolean isForced = AndroidFotaInterface.getIsForcedFromIntent(i);
            Log.d(CUS_HANDLE, "Description: " + ddDescription + " Forced: " + isForced + " Size: " + size);
            _sm.onIntentFotaUpdateAvailable(id, size, ddDescription, isForced);
        }
        else if (i.getAction().equals("com.motorola.android.fota.FOTA_DOWNLOAD_COMPLETE"))
        {
            long id = AndroidFotaInterface.getIdFromIntent(i);
            int status = AndroidFotaInterface.getErrorFromIntent(i);
            _sm.onIntentFotaDownloadCompleted(id,status);
        }
    }
}
