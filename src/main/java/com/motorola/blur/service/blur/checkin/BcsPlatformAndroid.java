/*
 * Android side of the checkin service: it builds the config, timer, network-state tracker, an
 * uploader and two data sources, exposes them through the IBcsPlatform getters, and converts
 * broadcasts into IEventHandler events. The constructor picks BcsMMApiWSGpb or BcsNetWS from the
 * config. init then registers the checkin sink, starts the timer and registers for broadcasts;
 * shutdown stops the timer, unregisters the sink and destroys the timer. Each broadcast is passed
 * to a queued task and handled in the synchronized onReceiveActions. That method first lets the
 * network-state tracker see the intent, then raises the matching event on the registered handler.
 */
package com.motorola.blur.service.blur.checkin;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;

final class BcsPlatformAndroid extends BroadcastReceiver implements IBcsPlatform {

    private final BcsConfigAndroid _config;
    private final IBcsNet _network;
    private final IBcsDS[] _sources;

    private final BcsTimer _timer;

    private final BcsNetStateAndroid _netState;

    private final Service _mom;

    private static final String LOG_TAG = "global frequency";

    private static final String PRIVACY_PROFILE_CHANGED = "com.motorola.analytics.ada_accepted";

    private static final String PRIVACY_PROFILE_NAME_KEY = "privacy_profile_name";
    private static final String PRIVACY_PROFILE_TAG_BLACKLIST_KEY = "privacy_profile_tag_blacklist";
    private static final String PRIVACY_PROFILE_KERNEL_LOG = "kernel_log";
    private static final String PRIVACY_PROFILE_CRASH_LOG = "crash_log";
    private static final String PRIVACY_PROFILE_MISC_LOG = "misc_log";

    public BcsPlatformAndroid() {
        Log.d(LOG_TAG, "BcsPlatformAndroid");

        BlurServiceMother mom = BlurServiceMother.getInstance();
        _mom = mom;

        _config = new BcsConfigAndroid();
        _timer = new BcsTimer(_mom, _config);

        // The config decides the uploader once, at construction; _network is final, so a later
        // config change does not swap it.
        if (_config.uploadToGlobalMMApi()) {
            Log.i(LOG_TAG, "Checkin being configured for global MM Api (Indigo)" );
            _network = new BcsMMApiWSGpb(this);
        } else {
            Log.i(LOG_TAG, "Checkin being configured for legacy Blur");
            _network = new BcsNetWS(this);
        }

        // The network-state tracker gets the chosen uploader and later sees every received intent
        // before it is dispatched.
        _netState = new BcsNetStateAndroid(_network);

        // Two fixed slots: index 0 holds the checkin source and index 1 the drop box source, and
        // BcsNetWS concatenates metadata in this order.
        _sources = new IBcsDS[2];

        initDataSources();
    }

    private IEventHandler _handler;
    /**
     * Must be set before any broadcast is processed, since onReceiveActions calls the handler
     * without a check.
     */
    public void registerHandler(IEventHandler handler)
     {
        _handler = handler;
    }

    private void initDataSources() {

        Log.d(LOG_TAG, "BcsPlatformAndroid.initDataSources - BcsDSCheckin");
        _sources[0] = new BcsDSCheckin(_config, _mom, this);
        _sources[1] = new BcsDSDropBox(_config, _mom);
    }

    /**
     * Only CALL_HOME completions are answered with a checkin response carrying the request id;
     * fast-tracked and other events send nothing.
     */
    public void eventDone(IEventHandler.Event event, int id, CheckinUtils.Error error) {
        if (event.equals(IEventHandler.Event.CALL_HOME)) {
            CheckinUtils.sendCheckinResponse(_mom, id, error);
        }
    }

    /**
     * The order is: register the sink, start the timer (which may post an immediate checkin when
     * one is overdue), then listen for broadcasts.
     */
    public void init() {
        BlurMotherFrameworkDeps.registerTag(LOG_TAG);
        Log.d(LOG_TAG, "BcsPlatformAndroid.init()" +
                " - there are 1001 people on the global frequency - but not me");

        CheckinUtils.registerSink(_mom, this);
        _timer.onStart();
        registerReceivers();
    }

    /**
     * Stops the polling schedule before unregistering the sink, then releases the timer's own
     * receiver.
     */
    public void shutdown() {

        Log.d(LOG_TAG, "BcsPlatformAndroid.shutdown()");

        _timer.onStop();

        CheckinUtils.unregisterSink(_mom, this);
        _timer.destroy();
    }

    public IBcsConfig getConfig() {
        return _config;
    }

    public IBcsNetState getNetworkState() {
        return _netState;
    }

    public IBcsNet getNetwork() {
        return _network;
    }
    public IBcsDS[] getDataSources() {
        return _sources;
    }

    @Override
    public String getDeviceProperties() {
        return _network.getDeviceProperties();
    }

    @Override
    public void logDS(String msgtag, String data) {
        BlurMotherFrameworkDeps.logEvent(_mom, msgtag, data);
    }

    private void registerReceivers() {
        IntentFilter fi = new IntentFilter();
        fi.addAction("com.motorola.blur.service.mother.config.updated");
        fi.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
        fi.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");
        fi.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");
        fi.addAction("android.intent.action.ACTION_SHUTDOWN");
        fi.addAction(PRIVACY_PROFILE_CHANGED);

        BSUtils.registerReceiver(_mom, this, fi);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(LOG_TAG, "BcsPlatformAndroid.onReceive() " + intent.getAction());

        // The work leaves the receiver callback through runTask, and the final context and intent
        // are captured by the task.
        BlurServiceMother.runTask(new Runnable() {
            public void run() {
                onReceiveActions(context, intent);
            }
        });
    }

    /**
     * Synchronized so queued tasks handle intents one at a time; the network-state tracker sees
     * every intent first, including ones that raise no event below.
     */
    private synchronized void onReceiveActions(Context context, Intent intent) {
        Log.d(LOG_TAG, "BcsPlatformAndroid.onReceiveActions() " + intent.getAction());

        _netState.handleMessage(intent);

        // A fast-tracked checkin maps to CALL_HOME_FT and any other to CALL_HOME, both carrying
        // the intent's request id; every other event below uses id 0.
        if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CHECKIN")) {
            if(CheckinUtils.isCheckinFastTracked(intent)){
                Log.d(LOG_TAG, "BcsPlatformAndroid.onReceiveActions() FAST_TRACKED_CHECKIN");

                _handler.handleEvent(IEventHandler.Event.CALL_HOME_FT,
                        CheckinUtils.getRequestId(intent));
            }
            else {
                _handler.handleEvent(IEventHandler.Event.CALL_HOME,
                        CheckinUtils.getRequestId(intent));

            }
        } else if (intent.getAction().equals("com.motorola.blur.service.mother.config.updated") ||
                intent.getAction().equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
            _handler.handleEvent(IEventHandler.Event.CONFIG,0);
        } else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
            _handler.handleEvent(IEventHandler.Event.PERIODIC,0);
        } else if (intent.getAction().equals(PRIVACY_PROFILE_CHANGED)) {
            String privacyProfile = intent.getStringExtra(PRIVACY_PROFILE_NAME_KEY);
            String privacyProfileTagBlacklist = intent.getStringExtra(PRIVACY_PROFILE_TAG_BLACKLIST_KEY);

            // Absent flags default to true, so a profile intent without them allows all three log
            // kinds.
            boolean kernelLogSubmission = intent.getBooleanExtra(PRIVACY_PROFILE_KERNEL_LOG, true);
            boolean crashLogSubmission = intent.getBooleanExtra(PRIVACY_PROFILE_CRASH_LOG, true);
            boolean miscLogSubmission = intent.getBooleanExtra(PRIVACY_PROFILE_MISC_LOG, true);

            // The config is updated before PROFILE fires, so the handler reads the new profile.
            _config.updatePrivacyProfile(privacyProfile,
                            privacyProfileTagBlacklist, crashLogSubmission, kernelLogSubmission,
                            miscLogSubmission);
                _handler.handleEvent(IEventHandler.Event.PROFILE,0);
        } else if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
           // Shutdown reuses the PERIODIC event, as a roaming change does.
           _handler.handleEvent(IEventHandler.Event.PERIODIC,0);
        }
    }

    @Override
    public void handleConfigChanges() {
        // Reschedules the timer with the full new interval, counted from now.
        _timer.onConfigChange();
    }
}
