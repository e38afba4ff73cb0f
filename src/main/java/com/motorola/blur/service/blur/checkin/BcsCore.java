/*
 * Drives the checkin cycle. Platform events fan out to every data source as update or configure
 * calls, and call-home events build a Call that gathers events and stats from each data source,
 * marshals them and starts an upload through the network object. The upload result arrives later
 * through status(). On success the sent data is cleared from the data sources and doCallHomeCore
 * runs another round. Any failure, a round limit or running out of data ends the call home in
 * cleanupCallHome, which reports eventDone. _request is the shared state marking a call home in
 * flight, and both handleEvent and status are synchronized on this core.
 */
package com.motorola.blur.service.blur.checkin;

import android.util.Log;

import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * Core that drives the reporting process. This is external interface to the Core
 */
final class BcsCore implements IBcsPlatform.IEventHandler, IBcsNet.IResultHandler {
    public static final String CHECKIN_LOG_TYPE = "handset_checkin";
    private final IBcsPlatform _platform;
    /**
     * Non-null only while a call home is in flight. doCallHome refuses a second one with
     * ERROR_ALREADY, and cleanupCallHome resets it to null.
     */
    private Call _request;
    /**
     * Payload size of the last marshalled request, kept so status() can add it to the mobile
     * upload-limit counter once the post succeeds.
     */
    private int _currentUploadSize;
    public BcsCore(IBcsPlatform platform) {
        _platform = platform;
        // Only platform events are registered here; the network result handler is passed to each
        // upload call instead.
        _platform.registerHandler(this);
    }

    // IBcsPlatform.IEventHandler
    public synchronized void handleEvent(IBcsPlatform.IEventHandler.Event event, int id) {
        switch(event) {
            case PERIODIC: doPeriodic(id); break;
            case PROFILE: doProfileUpdate(id); break;
            case CALL_HOME_FT: doPeriodic(id); doCallHome(id, true); break;
            case CALL_HOME: doPeriodic(id); doCallHome(id, false); break;
            case CONFIG: 
            {
                doConfig(id);
                // Check in only when the checkin config has changed or this is the first
                // config update after bootup; otherwise bail out without uploading.
                if (_platform.getConfig().updatedConfig()) {
                    Log.i("global frequency", "BcsCore.handleEvent:CONFIG Either the checkin config has changed or this is the first "
                            + "config update after bootup . Uploading checkin data.");
                    doPeriodic(id);
                    // Check and see if this new config has indicated that we need to register a new checkin
                    boolean forcedCheckin = _platform.getConfig().needCheckin();
                    // The config's needCheckin flag becomes the fast-track flag of this call home,
                    // and clearCheckin below resets it only after doCallHome has used it.
                    doCallHome(id, forcedCheckin);
                    _platform.handleConfigChanges();
                    _platform.getConfig().clearCheckin();
                } else {
                    Log.i("global frequency", "BcsCore.handleEvent:CONFIG: Either the checkin config has NOT changed " +
                            "or this is NOT the first config update after bootup. Bailing out, not uploading checkin data.");
                }
            }
            break;
        }
    }

    // The handler for the completion event from the net object when a post has completed. 
    public synchronized void status(CheckinUtils.Error error)
    {
        Log.d("global frequency", "BcsCore.status() called with error code=" + error);
        if (error != CheckinUtils.Error.ERROR_OK) {
            cleanupCallHome(error);
        }
        else {
            onUploadSuccess(_currentUploadSize);
            _request.clearEvents();
            _request.clearStats();
            doCallHomeCore();
        }
    }

    /**
     * The checks run in order, and every refusal reports eventDone for CALL_HOME with the caller's
     * id without creating a request. A maxCheckinsPerHour of 0 switches off the hourly cap, and
     * the cap is then not even evaluated.
     */
    private void doCallHome(int id, boolean isFastTracked) {
        if (_request != null) {
            _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, CheckinUtils.Error.ERROR_ALREADY);
        } else if (!_platform.getNetworkState().isHappy()) {
            _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, _platform.getNetworkState().why());
        } else if (_platform.getNetwork().inProgress()) {
            Log.wtf("global frequency", "BcsCore.doCallHome() - no request, but network in progress");
            _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, CheckinUtils.Error.ERROR_FAIL);
        } else if (_platform.getConfig().maxCheckinsPerHour()!=0 && maxCheckinsPerHourExceeded()) {
            Log.i("global frequency", "BcsCore.doCallHomeCore: " +
                    "Exceeded maximum number of checkins for one hour. Bailing out");
            _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, CheckinUtils.Error.ERROR_FAIL);
        } else {
            // The per-call event and size limits are fixed here for every round of this call home.
            _request = new Call(id, _platform.getConfig().eventsPerCall(), _platform.getConfig().maxUploadSize(), isFastTracked);
            doCallHomeCore();
        }
    }

    private void doCallHomeCore() {
        // The count goes up once per upload started. With maxCalls 3, rounds run at counts 0, 1, 2
        // and 3, giving four uploads, and the call home ends normally when the count reaches 4.
        if (_request.getCount() > _platform.getConfig().maxCalls()) {
            cleanupCallHome(CheckinUtils.Error.ERROR_OK);
        } else {
            
            // If checkin over wifi is enabled and we are NOT on WiFi network, then do not attempt to upload
            if (_platform.getConfig().uploadCheckinOverWifi()) {
                if (!_platform.getNetworkState().isWifiConnected()) {
                    Log.i("global frequency", "BcsCore.doCallHomeCore: " +
                            "Checkin upload over wifi is enabled but we are not on wifi network. Bailing out, not uploading checkin data.");
                    // In wifi-only mode a call home on a non-wifi network ends as a failure, even
                    // in a later round.
                    cleanupCallHome(CheckinUtils.Error.ERROR_FAIL);
                    return;
                }
                Log.i("global frequency", "BcsCore.doCallHomeCore: " +
                        "Since checkin upload over wifi is enabled, and we ARE on wifi network, uploading checkin data.");
            }
            final IBcsDS[] dataSources = _platform.getDataSources();
            for (IBcsDS ds : dataSources) {
                _request.addEvents(ds);
                // Stats are collected only in the first round, so they are sent once per call
                // home, while events are gathered again each round and replace the previous
                // round's list for that data source.
                if (_request.getCount() == 0)
                    _request.addStats(ds);
            }
            if (!_request.hasData()) {
                Log.d("global frequency","BcsCore.doCallHomeCore: request has no data");
                // The hourly counter is only raised here, when data runs out after at least one
                // upload. A call home ended by maxCalls or by an error does not count toward the
                // hourly cap.
                if (_platform.getConfig().maxCheckinsPerHour()!=0 && _request.getCount()>0) {
                    _platform.getConfig().incCheckinsForLastHour();
                }
                cleanupCallHome(CheckinUtils.Error.ERROR_OK);
            } else {
                // IF the feature has been enabled
                if (_platform.getConfig().uploadLimitRuleEnabled()) {
                    // Check if we are on wiFi. If we are, or the rules have not been exceeded, then we just post normally. 
                    // If we are on mobile and the the rule has been exceeded, then just upload a limit rule checkin instead. 
                    // Hence we need to clear out or current events and stats maps and only add the special type
                    if (!_platform.getNetworkState().isWifiConnected() && limitRuleExceeded()) {
                        Log.i("global frequency", "BcsCore.doCallHomeCore: Checkin UploadLimitRule BLOCKED CHECKIN!");
                        _request.clearEventMap();
                        _request.clearStatMap();
                        for (IBcsDS ds : dataSources) {
                            _request.addEvents(ds, SpecialCheckinType.UPLOAD_LIMIT);
                        }
                    }
                } else {
                    // Resetting the start time to 0 means that, if the rule is enabled again,
                    // limitRuleExceeded sees more than a full period elapsed and opens a fresh
                    // window with a zero size.
                    _platform.getConfig().updateUploadLimitStartTime(0);
                    _platform.getConfig().updateUploadLimitCurrentUploadedSize(0);
                }
                
                boolean successful = _platform.getNetwork().marshalRequestData(
                        _request.getEvents(), _request.getStats(), _request.isFastTracked());
                
                final CheckinUtils.Error error;
                if (successful) {       
                    // The size is read after marshalling, so it reflects the payload actually
                    // built for this round.
                    _currentUploadSize = (int) _platform.getNetwork().getCheckinPayloadSize();
                    Log.d("global frequency", "BcsCore.doCallHomeCore: bytes attempting to uploaded: " + _currentUploadSize);
                    error = _platform.getNetwork().upload(this);
                } else {
                    error = CheckinUtils.Error.ERROR_FAIL;
                }
                Log.d("global frequency", "BcsCore.doCallHomeCore.upload : " + error);
                // ERROR_OK only means the upload started. The final result comes through status(),
                // and incCount counts the round here.
                if (error != CheckinUtils.Error.ERROR_OK)
                    cleanupCallHome(error);
                else
                    _request.incCount();
            }
        }
    }

    /**
     * The id and count are read before _request is cleared, because they are needed for eventDone
     * and the success or failure log entry.
     */
    private void cleanupCallHome(CheckinUtils.Error error) {
        final int id = _request.getId();
        final int count = _request.getCount();
        _request = null;
        _platform.eventDone(IBcsPlatform.IEventHandler.Event.CALL_HOME, id, error);
        _platform.logDS(error == CheckinUtils.Error.ERROR_OK ? "CHECKIN_SUCCESS" : "CHECKIN_FAILURE", "call home count = " + count);
    }

    /**
     * Data sources are reconfigured only when update() reports a changed config.
     */
    private void doConfig(int id) {
        _platform.getConfig().update();
        if (_platform.getConfig().updatedConfig()) {
            final IBcsDS[] dss = _platform.getDataSources();
            for (IBcsDS ds : dss)
                ds.configure(_platform.getConfig());
        }
    }

    private void doPeriodic(int id) {
        final IBcsDS[] dss = _platform.getDataSources();
        for (IBcsDS ds : dss) {
            ds.update(_platform.getConfig());
        }
    }
    
    /**
     * Uses a one-hour window. If more than an hour separates now from the window start, in either
     * direction, the window restarts with a zero count and the check passes. Otherwise, with a cap
     * of 4 and 4 checkins recorded, the check reports exceeded.
     */
    private boolean maxCheckinsPerHourExceeded() {
        long currentTime = System.currentTimeMillis();
        long limitRulePeriod = 1 * 60 * 60 * 1000;
        if (Math.abs(currentTime - _platform.getConfig().maxCheckinCounterStartTime()) > limitRulePeriod) {
            _platform.getConfig().updateMaxCheckinCounterStartTime(currentTime);
            _platform.getConfig().resetCheckinsForLastHour();
            return false;
        } else if (_platform.getConfig().checkinsInLastHour() >= _platform.getConfig().maxCheckinsPerHour()) {
            return true;
        } else {
            return false;
        }
    }

    private void doProfileUpdate(int id) {
        final IBcsDS[] dss = _platform.getDataSources();
        for (IBcsDS ds : dss)
            ds.configure(_platform.getConfig());
    }

    /**
     * Marks a request that replaces normal data with upload-limit events, passed to IBcsDS.events.
     */
    enum SpecialCheckinType { UPLOAD_LIMIT }

    /**
     * Uploads over wifi are never counted. On mobile with the rule enabled, the size is added to
     * the stored total, for example 1000 plus 250 stored as 1250.
     */
    private void onUploadSuccess(int uploadedSize) {
        int currentUploadedSize = _platform.getConfig().uploadLimitCurrentUploadedSize();
        boolean isLimitRuleEnabled = _platform.getConfig().uploadLimitRuleEnabled();
        boolean wifiStatus = _platform.getNetworkState().isWifiConnected();
        if (wifiStatus) {
            Log.d("global frequency", "BcsCore.onUploadSuccess, WiFi is on, Checkin limit rule is not applied.");
            return;
        } else if (isLimitRuleEnabled) {
            int finalUploadSize = currentUploadedSize + uploadedSize;
            _platform.getConfig().updateUploadLimitCurrentUploadedSize(finalUploadSize);
            _platform.getConfig().update();
        }
    }
    
    /**
     * The rule period is in days. Multiplying by 24L keeps the arithmetic in long, because 30 days
     * is 2,592,000,000 ms, which is past the int range. After the period ends, the window and
     * stored size restart and the check passes. Within the period, the check reports exceeded only
     * when the stored size is strictly greater than the limit.
     */
    private boolean limitRuleExceeded(){
        int uploadedSize = _platform.getConfig().uploadLimitCurrentUploadedSize();
        long currentTime = System.currentTimeMillis();
        long limitRuleStartTime =  _platform.getConfig().uploadLimitRuleStartTime();
        int limitRuleSize =  _platform.getConfig().uploadLimitRuleSize();
        int rulePeriod =  _platform.getConfig().uploadLimitRulePeriod();
        long limitRulePeriod = rulePeriod *24L*60*60*1000;
        if (Math.abs(currentTime - limitRuleStartTime)> limitRulePeriod){
            limitRuleStartTime = currentTime;
            _platform.getConfig().updateUploadLimitStartTime(limitRuleStartTime);
            _platform.getConfig().updateUploadLimitCurrentUploadedSize(0);
            _platform.getConfig().update();
            return false;
        } else if (uploadedSize > limitRuleSize){
            return true;
        } else {
            return false;
        }
    }

    /*
     *  Keeps track of the current call home, including the events and stats added.
     *  The totals are limited by the max events per call and max size of the call.
     *  Also used to clean up sent data
     */
    private static final class Call {
        /**
         * Passed to every ds.events call, so all rounds of one call home use the same time taken
         * at creation.
         */
        private final long _startTime;
        private final int _maxEvents;
        private final int _maxSize;
        private final boolean _fastTracked;
        private final int _id;
        /**
         * Number of uploads started in this call home. It is compared against maxCalls and decides
         * whether stats are collected.
         */
        private int _count;
        private final Map<IBcsDS, IBcsDS.IStatList> _statMap;
        private final Map<IBcsDS, IBcsDS.IEventList> _eventMap;

        public Call(int id, int events, int size, boolean fastTracked) {
            _startTime = (new Date()).getTime();
            _count = 0;
            _statMap = new HashMap<IBcsDS, IBcsDS.IStatList>();
            _eventMap = new HashMap<IBcsDS, IBcsDS.IEventList>();
            _id = id;
            _maxEvents = events;
            _maxSize = size;
            _fastTracked = fastTracked;
        }

        public int getId() {
            return _id;
        }

        public int getCount() {
            return _count;
        }

        public void incCount() {
            ++_count;
        }

        public boolean isFastTracked() {
            return _fastTracked;
        }

         public void addEvents(IBcsDS ds) {
                                // A null list is logged and skipped. Because the map is keyed by
                                // data source, a later round replaces that source's earlier list.
                                final IBcsDS.IEventList lEvents = ds.events(_maxEvents, _maxSize, 0, _startTime);
                                if (lEvents == null)
                                        Log.e("global frequency", "BcsCore.Call.addEvents failed to read events from "
                                                        + ds.toString());
                                else
                                        _eventMap.put(ds, lEvents);
        }

        public void addEvents(IBcsDS ds, BcsCore.SpecialCheckinType ciType) {
                                final IBcsDS.IEventList lEvents = ds.events(ciType);
                                if (lEvents == null)
                                        Log.e("global frequency", "BcsCore.Call.addEvents(ds, BcsCore.SpecialCheckintype) failed to read events from "
                                                        + ds.toString());
                                else
                                        _eventMap.put(ds, lEvents);
        }

        public void addStats(IBcsDS ds) {
                                final IBcsDS.IStatList lStats = ds.stats();
                                if (lStats == null)
                                        Log.e("global frequency", "BcsCore.Call.addStats failed to read stats from "
                                                        + ds.toString());
                                else
                                        _statMap.put(ds, lStats);
        }

        /**
         * Each source is told to clear up to newest(), which for an empty list is the list's upper
         * limit. The local list is then emptied and the map cleared, so the next round starts
         * empty.
         */
        public void clearEvents() {
            for (IBcsDS ds : _eventMap.keySet()) {
                ds.clearEvents(_eventMap.get(ds).newest());
                _eventMap.get(ds).clearData();
            }
            _eventMap.clear();
        }
        
        public void clearEventMap() {
            _eventMap.clear();
        }

        /**
         * Hands each stat list back to its data source for clearing, then forgets all of them.
         */
        public void clearStats() {
            for (IBcsDS ds : _statMap.keySet()) {
                ds.clearStats(_statMap.get(ds));
            }
            _statMap.clear();
        }

        public void clearStatMap() {
            _statMap.clear();
        }

        /**
         * Returns true at the first non-empty event or stat list, so the log lines stop at that
         * source.
         */
        public boolean hasData() {
            for (IBcsDS ds : _eventMap.keySet()) {
                Log.v("global frequency", ds.toString() + " has " + _eventMap.get(ds).events().size() + " events ");
                if (!_eventMap.get(ds).events().isEmpty())
                    return true;
            }
            for (IBcsDS ds : _statMap.keySet()) {
                Log.v("global frequency", ds.toString() + " has " + _statMap.get(ds).stats().size() + " stats ");
                if (!_statMap.get(ds).stats().isEmpty())
                    return true;
            }
            return false;
        }

        /**
         * Flattens all event lists into one list in the map's iteration order, which a HashMap
         * does not fix.
         */
        public List<CheckinProtocol.Event> getEvents() {
            final List<CheckinProtocol.Event> out = new LinkedList<CheckinProtocol.Event>();
            for (IBcsDS ds : _eventMap.keySet()) {
                List<CheckinProtocol.Event> el = _eventMap.get(ds).events();
                for (CheckinProtocol.Event e : el)
                    out.add(e);
            }
            return out;
        }

        public List<CheckinProtocol.Stat> getStats() {
            final List<CheckinProtocol.Stat> out = new LinkedList<CheckinProtocol.Stat>();
            for (IBcsDS ds : _statMap.keySet()) {
                final List<CheckinProtocol.Stat> sl = _statMap.get(ds).stats();
                for (CheckinProtocol.Stat s : sl)
                    out.add(s);
            }
            return out;
        }

    }


}
