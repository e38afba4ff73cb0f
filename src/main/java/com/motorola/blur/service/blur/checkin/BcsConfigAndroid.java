/*
 * Holds the check-in service's settings, read from BlurServiceMother's config store and combined
 * with a privacy profile kept in the shared preferences of the setup package. The constructor
 * loads the privacy profile first and then runs handleConfigChange. handleConfigChange reads every
 * key, validates it, falls back to the current value for missing or invalid entries, and commits
 * the whole set only when something differs from the committed state. Many settings are held
 * twice: a _configured value taken from the store and an _allowed value derived from device type
 * and privacy profile, which is what the getters return. Upload-limit and per-hour check-in
 * counters are not cached; each call reads or writes them in the config store. Public methods are
 * synchronized on the instance, so a getter cannot observe a pass of update() that is only half
 * applied.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;
import com.motorola.infrastructure.globalcheckinservice.proto.CommonProtocol.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/*
   Implementation of IBcsConfig and abstraction over Blur parmas for android
 */
class BcsConfigAndroid implements IBcsConfig {
    /**
     * Accepts comma-separated tags, each a run of word characters optionally followed by
     * colon-separated event names, e.g. "TAG1:evA:evB,TAG2". Spaces, empty tags and trailing
     * commas do not match.
     */
    private static final String VALID_CHARS_EVENTS_TAGS = "[\\w]{1,}(:[\\w]{1,})*(,[\\w]{1,}(:[\\w]{1,})*)*";
    /**
     * Accepts only comma-separated decimal numbers, e.g. "12,345". handleConfigChange strips every
     * space before matching, so "12, 345" is also accepted.
     */
    private static final String VALID_CHARS_KERNEL_EVENTS =  "[\\d]{1,}(,[\\d]{1,})*";
    /**
     * Like the event pattern but allows spaces inside a tag and has no colon part, e.g. "my
     * proc,other".
     */
    private static final String VALID_CHARS_PROCESS_TAGS = "[\\w ]{1,}(,[\\w ]{1,})*";
    /**
     * validateTags accepts "." for any pattern. updateAllowedEventTagsForPrivacyProfile passes "."
     * through without privacy filtering.
     */
    private static final String DEFAULT_EVENT_TAGS = ".";
    private static final String DEFAULT_PROCESS_TAGS = ".";
    private static final int EVENT_LOG_SENTINEL_MOT = 1040000;
    /**
     * eventsPerCall divides the event limit by this count.
     */
    private static final int MAX_CALLS = 10;
    private boolean _uploadToGlobalMMApi = true;
    private boolean _updatedConfig = false;
    private boolean _updateConfigAfterBootup = false;
    /**
     * Value read from the config store; interval() returns _allowedInterval instead, which equals
     * this value except on DEVELOPMENT devices, where it is 60.
     */
    private int _configuredInterval = 360;
    private int _events = 20000;
    private int _size = 8192;
    private int _maxUploadSize = 256000;
    private int _logLevel = Log.INFO;
    private boolean _force = false;
    /**
     * Last committed event-tag string before privacy filtering. It is also the fallback when the
     * stored value is missing or fails validation.
     */
    private String _configuredCheckinEventTagsString = "";
    /**
     * The _allowed log flags are what the report getters return. updateConfigsPerPrivacyProfile
     * derives them from the _configured flags and the privacy profile flags.
     */
    private boolean _allowedKernelLogs = false;
    private boolean _allowedCrashLogs = false;
    private boolean _allowedMiscLogs = false;
    private boolean _configuredKernelLogs = false;
    private boolean _configuredCrashLogs = false;
    private boolean _configuredMiscLogs = false;
    /**
     * Raw limit-rule string from the last committed pass, compared with the next read to detect a
     * change.
     */
    private String _unparsedLimitRule = "";
    /**
     * parseLimitRule overwrites size and period as soon as a well-formed rule is read, even when
     * the rest of the pass commits nothing.
     */
    private int _uploadLimitRuleSize = 5242880;
    private int _configuredMaxCheckinsPerHour = 1;
    private int _uploadLimitRulePeriod = 30;
    private boolean _uploadLimitRuleEnabled = false;
    /**
     * Stays DEVELOPMENT until handleConfigChange resolves a type from the store or the build type.
     */
    private DeviceType _deviceType = DeviceType.DEVELOPMENT;
    private boolean _wifiUploadOnly = false;
    /**
     * Field initializers run in declaration order, so this starts at the value 1 set above. Only
     * the change branch of handleConfigChange recomputes it.
     */
    private int _allowedMaxCheckinsPerHour = _configuredMaxCheckinsPerHour;
    private static final String MOT_PRIVACY_PROFILE = "MOT_PRIVACY_PROFILE";
    private static final String PRIVACY_PROFILE_MISC_LOG = "misc_log";
    private static final String PRIVACY_PROFILE_CRASH_LOG = "crash_log";
    private static final String PRIVACY_PROFILE_KERNEL_LOG = "kernel_log";
    private String _privacyProfileBlackListedTags;
    private String _privacyProfileName;
    /**
     * The privacy flags default to true so that a missing preference or a missing setup package
     * does not restrict the configured logs.
     */
    private boolean _privacyProfileMiscLogEnabled = true;
    private boolean _privacyProfileCrashLogEnabled = true;
    private boolean _privacyProfileKernelLogEnabled = true;
    public static final String PRIVACY_PROFILE_TAG_BLACKLIST_KEY = "privacy_profile_tag_blacklist";
    public static final String PRIVACY_PROFILE_NAME_KEY = "privacy_profile_name";
    public static final String SETUP_APP_CONTEXT = "com.motorola.blur.setup"; 
    public static final String PRIVARY_PROFILE_PREFS = "PRIVACY_PROFILE_PREFS";
    private BlurServiceMother _mom;
    private String _confLoggedKernelEvents = "";
    /**
     * Null until a valid kernel event list is committed.
     */
    private int[] _loggedKernelEventTags = null;
    /**
     * Starts at 360 by the same declaration-order rule and is recomputed only in the change branch
     * of handleConfigChange.
     */
    private int _allowedInterval = _configuredInterval;
    private String _allowedCheckinEventTags;
    private String _loggedProcessTags;
    
    public BcsConfigAndroid() {
        _mom = BlurServiceMother.getInstance();
        try {
            // Throws NameNotFoundException when the setup package is not installed. The profile
            // fields then keep their defaults: a null name, which disables tag filtering, and all
            // log flags enabled.
            Context context = _mom.createPackageContext(SETUP_APP_CONTEXT, Context.CONTEXT_INCLUDE_CODE);
            SharedPreferences profilePrefs = context.getSharedPreferences(PRIVARY_PROFILE_PREFS, Context.MODE_WORLD_READABLE);
            String privacyprofileTagsBlackList = profilePrefs.getString(PRIVACY_PROFILE_TAG_BLACKLIST_KEY, null);
            String privacyProfileName = profilePrefs.getString(PRIVACY_PROFILE_NAME_KEY, null);
            boolean privacyProfileEnableKernelLogs = profilePrefs.getBoolean(PRIVACY_PROFILE_KERNEL_LOG, _privacyProfileKernelLogEnabled);
            boolean privacyProfileEnableCrashLogs = profilePrefs.getBoolean(PRIVACY_PROFILE_CRASH_LOG, _privacyProfileCrashLogEnabled);
            boolean privacyProfileEnableMiscLogs = profilePrefs.getBoolean(PRIVACY_PROFILE_MISC_LOG, _privacyProfileMiscLogEnabled);
            // The profile is loaded before handleConfigChange so that the privacy step it runs
            // sees the stored profile. The string preferences default to null, and
            // updatePrivacyProfile ignores the whole call when either one is missing.
            updatePrivacyProfile(privacyProfileName, privacyprofileTagsBlackList, privacyProfileEnableCrashLogs, privacyProfileEnableKernelLogs, privacyProfileEnableMiscLogs);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("global frequency", "ProfileChangeListener Unable to create the profile change listener." ,e);
        }
        // The first pass compares against the field defaults. The change branch, and with it the
        // interval and privacy recomputation, runs only if some stored value differs from those
        // defaults.
        handleConfigChange();
        // Report the configuration as updated until the first clearCheckin() after boot.
        _updateConfigAfterBootup = true;
    }

    /**
     * Returns 0 when the key is absent or its value is not an integer. The exception is swallowed
     * without logging.
     */
    public synchronized int uploadLimitCurrentUploadedSize() {
        int currentSize = 0;
        try {
            String value = _mom.getConfigValue(Configuration.CHECKIN_UPLOAD_LIMIT_CURRENT_UPLOADED_SIZE.dbName());
            if(value != null) {
                currentSize = Integer.parseInt(value);
            }
        } catch(Exception e) { }

        return currentSize;
    }

    /**
     * Same read pattern as uploadLimitCurrentUploadedSize but parsed as a long. A missing or
     * unparsable value gives 0.
     */
    public synchronized long uploadLimitRuleStartTime() {
        long startTime = 0;
        try {
            String value = _mom.getConfigValue(Configuration.CHECKIN_UPLOAD_LIMIT_START_TIME.dbName());
            if(value != null) {
                startTime = Long.parseLong(value);
            }
        } catch(Exception e) { }

        return startTime;
    }

    public synchronized boolean uploadLimitRuleEnabled() {
        return _uploadLimitRuleEnabled;
    }

    public synchronized int uploadLimitRuleSize() {
        return _uploadLimitRuleSize;
    }

    public synchronized int uploadLimitRulePeriod() {
        return _uploadLimitRulePeriod;
    }

    /**
     * Returns the derived interval: 60 on DEVELOPMENT devices, otherwise the configured value.
     */
    public synchronized int interval() {
        return _allowedInterval;
    }

    public synchronized int events() {
        return _events;
    }
    
    public synchronized int maxUploadSize() {
        return _maxUploadSize;
    }

    public synchronized int logLevel() {
        return _logLevel;
    }

    /**
     * True while CHECKIN_FORCE held a non-empty string at the last committed pass.
     */
    public synchronized boolean needCheckin() {
        return _force;
    }

    public synchronized boolean reportKernelLogs() {
        return _allowedKernelLogs;
    }

    public synchronized boolean reportCrashLogs() {
        return _allowedCrashLogs;
    }

    public synchronized boolean reportMiscLogs() {
        return _allowedMiscLogs;
    }

    /**
     * Writing an empty string to CHECKIN_FORCE makes the next handleConfigChange compute forceMode
     * as false, so a forced check-in is reported once. The call also ends the after-boot period in
     * which updatedConfig() reports true.
     */
    public synchronized void clearCheckin() {
        if (_force) {
            _force = false;
            try {
                _mom.setConfigValue( Configuration.CHECKIN_FORCE.dbName(), "", false );
            }catch(Exception e) {
                Log.e("global frequency", "Failed to reset the forced checkin flag", e);
            }
        }
        if (_updateConfigAfterBootup) {
            _updateConfigAfterBootup = false;
        }
    }

    /**
     * Stored as decimal text, which uploadLimitRuleStartTime parses back. A failed write is logged
     * and not retried.
     */
    public synchronized void updateUploadLimitStartTime( long startTime ) {
        try{
            _mom.setConfigValue(Configuration.CHECKIN_UPLOAD_LIMIT_START_TIME.dbName(), Long.toString(startTime), false);
        }catch(Exception e){
            Log.e("global frequency", "Failed updateUploadLimitStartTime()", e);
        }
    }

    /**
     * Stored as decimal text, which uploadLimitCurrentUploadedSize parses back.
     */
    public synchronized void updateUploadLimitCurrentUploadedSize( int currentSize ) {
        try{
            _mom.setConfigValue(Configuration.CHECKIN_UPLOAD_LIMIT_CURRENT_UPLOADED_SIZE.dbName(), Integer.toString(currentSize), false);
        }catch(Exception e){
            Log.e("global frequency", "Failed updateUploadLimitCurrentUploadedSize()", e);
        }
    }

    public synchronized int maxCalls() {
        return MAX_CALLS;
    }

    /**
     * Integer division: the default 20000 gives 2000 per call. Any event limit below 10 gives 0.
     */
    public synchronized int eventsPerCall() {
        return _events/MAX_CALLS;
    }

    /**
     * Rereads the whole configuration. It holds the instance lock, so getters wait until the pass
     * ends.
     */
    public synchronized void update() { 
        handleConfigChange();
    }

    /**
     * Returns the committed array itself, or null when no valid kernel event list has been
     * committed.
     */
    public synchronized int[] kernelEventTagsToLog() {
        return _loggedKernelEventTags;
    }

    /**
     * Returns the event tags after privacy filtering, not the configured string.
     */
    public synchronized String checkinEventTagsToLog() {
        return _allowedCheckinEventTags;
    }

    public synchronized String processTagsToLog() {
        return _loggedProcessTags;
    }

    public synchronized int tagsSentinel() {
        return EVENT_LOG_SENTINEL_MOT;
    }

    /**
     * True after a pass that committed changes, and from construction until the first
     * clearCheckin().
     */
    public synchronized boolean updatedConfig() {
        return _updatedConfig || _updateConfigAfterBootup;
    }
    
    public synchronized DeviceType deviceType() {
        return _deviceType;
    }
    
    public synchronized boolean uploadToGlobalMMApi()
    {
        return _uploadToGlobalMMApi;
    }
    
    public synchronized boolean uploadCheckinOverWifi() {
        return _wifiUploadOnly;
    }

    @Override
    public synchronized void updatePrivacyProfile( String name, String tagInput, boolean enableCrash, boolean enableKernel, boolean enableMisc) {
        // Both strings are required. When either is null, the booleans are ignored too and nothing
        // is stored, recomputed or logged.
        if (name == null || tagInput == null) {
            return;
        }
        try {
            _privacyProfileBlackListedTags = tagInput;
            _privacyProfileName = name;
            _privacyProfileMiscLogEnabled = enableMisc;
            _privacyProfileCrashLogEnabled = enableCrash;
            _privacyProfileKernelLogEnabled = enableKernel;
            // The allowed flags and tags are recomputed before the event is logged, so they
            // already reflect the new profile.
            updateConfigsPerPrivacyProfile();
            //Log an event with the current privacy profile selected by the user
            String schema = "1.0";
            // Produces, for a profile named P1, "[ID=PRIVACY;ver=1.0;time=<current
            // millis>;ProfileName=P1;]".
            String line = String.format("[ID=PRIVACY;ver=%s;time=%s;ProfileName=%s;]", schema, System.currentTimeMillis(), _privacyProfileName);
            BlurMotherFrameworkDeps.logEvent(_mom, MOT_PRIVACY_PROFILE, line);
        } catch (Exception e) {
            Log.e("global frequency","BcsConfigAndroid:updateProfile failed to read/update privacy profile settings. Not making any changes", e);
        }
    }

    @Override
    public synchronized void updateMaxCheckinCounterStartTime(long startTime) {
        try{
            _mom.setConfigValue(Configuration.CHECKIN_MAX_CHECKINS_PER_HOUR_START_TIME.dbName(), Long.toString(startTime), false);
        }catch(Exception e){
            Log.e("global frequency", "Failed updateMaxCheckinCounterStartTime()", e);
        }
    }

    @Override
    public synchronized long maxCheckinCounterStartTime() {
        long startTime = 0;
        try {
            String value = _mom.getConfigValue(Configuration.CHECKIN_MAX_CHECKINS_PER_HOUR_START_TIME.dbName());
            if(value != null) {
                startTime = Long.parseLong(value);
            }
        } catch(Exception e) {
            Log.e("global frequency", "Failed updateMaxCheckinCounterStartTime()", e);
        }

        return startTime;
    }

    @Override
    public synchronized void incCheckinsForLastHour() {
        int currentCount = 0;
        try {
            String value = _mom.getConfigValue(Configuration.CHECKIN_CHECKINS_IN_LAST_HOUR.dbName());
            if(value != null) {
                currentCount = Integer.parseInt(value);
            }
            currentCount = currentCount + 1;
            _mom.setConfigValue(Configuration.CHECKIN_CHECKINS_IN_LAST_HOUR.dbName(), Long.toString(currentCount), false);
        } catch(Exception e) {
            Log.e("global frequency", "Failed incCheckinsPerHour()", e);
        }
    }

    @Override
    public synchronized void resetCheckinsForLastHour() {
        int currentCount = 0;
        try {
            _mom.setConfigValue(Configuration.CHECKIN_CHECKINS_IN_LAST_HOUR.dbName(), Long.toString(currentCount), false);
        } catch(Exception e) {
            Log.e("global frequency", "Failed incCheckinsPerHour()", e);
        }
    }

    @Override
    public synchronized int checkinsInLastHour() {
        int currentCount = 0;
        try {
            String value = _mom.getConfigValue(Configuration.CHECKIN_CHECKINS_IN_LAST_HOUR.dbName());
            if(value != null) {
                currentCount = Integer.parseInt(value);
            }
        } catch(Exception e) {
            Log.e("global frequency", "Failed checkinsInLastHour()", e);
        }

        return currentCount;
    }

    @Override
    public synchronized int maxCheckinsPerHour() {
        return _allowedMaxCheckinsPerHour;
    }

    /**
     * Reads every checkin key, falling back per key to the current field value when the key is
     * absent. Any exception, such as a non-numeric interval, returns before the commit step.
     * Effects already applied then stay in place: the limit-rule size and period, the counter
     * resets, and a counter reset by a per-hour change.
     */
    private void handleConfigChange()
    {
        // Cleared first, so a pass that fails or finds no change reports no update.
        _updatedConfig = false;
        String value;
        boolean limitRuleUpdated;
        int uploadToGlobalMMApi;
        int eventLimit;
        int maxUploadSize;
        int kernelLogs;
        int crashLogs;
        int miscLogs;
        int uploadLimitRuleEnabled;
        String limitRule;
        String confLoggedProcessTags;
        String confLoggedCheckinEventTags;
        String logLevel;
        String forceCheckin;
        int maxCheckinsPerHour;
        String confLoggedKernelEvents;
        int wifiUpload;
        int interval;
        final DeviceType defaultDeviceType = DeviceType.DEVELOPMENT;
        DeviceType deviceType = defaultDeviceType;
        boolean readNewKernelEvents = true;
        try{
            // The numeric flags read here are turned into booleans after the try block, where any
            // non-zero integer counts as true.
            value = _mom.getConfigValue( Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName());
            if(value != null) {
                uploadToGlobalMMApi = Integer.parseInt(value);
            } else {
                uploadToGlobalMMApi = _uploadToGlobalMMApi ? 1 : 0;
            }
            // update upload limit rule size & period
            limitRule = _mom.getConfigValue( Configuration.CHECKIN_UPLOAD_LIMIT_RULE.dbName());
            // A null rule throws inside parseLimitRule, which catches it and returns false. A
            // well-formed rule has already replaced the size and period when this returns.
            limitRuleUpdated =  parseLimitRule(limitRule);
            if (limitRule == null || !limitRuleUpdated){
                Log.e("global frequency", "handleConfigChange, Error in reading config file or parsing limit rule and period");
            }
            value = _mom.getConfigValue( Configuration.CHECKIN_UPLOAD_LIMIT_RULE_ENABLED.dbName());
            if(value != null) {
                uploadLimitRuleEnabled = Integer.parseInt(value);
            } else {
                uploadLimitRuleEnabled = _uploadLimitRuleEnabled ? 1 : 0;
            }
            // A non-integer value throws and aborts the pass. Only the DEVELOPMENT override
            // changes the interval that callers see.
            value = _mom.getConfigValue( Configuration.CHECKIN_INTERVAL.dbName());
            if(value != null) {
                interval = Integer.parseInt(value);
            } else {
                interval = _configuredInterval;
            }

            value = _mom.getConfigValue( Configuration.CHECKIN_EVENT_LIMIT.dbName()); 
            if(value != null) {
                eventLimit = Integer.parseInt(value);
            } else {
                eventLimit = _events;
            }

            value = _mom.getConfigValue( Configuration.CHECKIN_MAX_UPLOAD_SIZE.dbName()); 
            if(value != null) {
                maxUploadSize = Integer.parseInt(value);
            } else {
                maxUploadSize = _maxUploadSize;
            }

            // An absent key leaves confLoggedKernelEvents null with readNewKernelEvents still
            // true. If a list was committed before, the commit step then replaces it with null.
            confLoggedKernelEvents = _mom.getConfigValue(Configuration.CHECKIN_KERNEL_EVENTS.dbName());
            if(confLoggedKernelEvents == null) {
                Log.i("global frequency", "Empty string for Checkin.kernel_events." );
            } else {
                confLoggedKernelEvents = trimSpaces(confLoggedKernelEvents); 
                /* Kernel events don't need to addhere to the same checks as other tags above
                   Just get rid of all spaces. */
                confLoggedKernelEvents = confLoggedKernelEvents.replaceAll(" ","");
                /* Validate the tags. If they are invalid, keep the previous kernel events. */
                if (!validateTags(confLoggedKernelEvents, VALID_CHARS_KERNEL_EVENTS)) {
                    Log.i("global frequency", String.format("Invalid kernel tags: %s. Not changing previous config settings.", confLoggedKernelEvents));
                    // The previous kernel fields stay untouched, and this value is excluded from
                    // change detection.
                    readNewKernelEvents = false;
                }
            }
            
            logLevel = _mom.getConfigValue( Configuration.CHECKIN_LOG_LEVEL.dbName());

            confLoggedProcessTags = _mom.getConfigValue( Configuration.CHECKIN_TAGS.dbName());
            if(confLoggedProcessTags == null) {
                // The previous value may still be null here. Change detection uses Objects.equals
                // for this reason.
                confLoggedProcessTags = _loggedProcessTags;
            	Log.i("global frequency", "Empty string for Checkin.Tags");
            } else {                                                                
                // Only outer whitespace, newlines and tabs are removed. Inner spaces stay because
                // the process pattern allows them.
                confLoggedProcessTags = trimSpaces(confLoggedProcessTags); 
                /* Validate the tags. If they are invalid, ignore. */
                if (!validateTags(confLoggedProcessTags, VALID_CHARS_PROCESS_TAGS)) {
                    Log.i("global frequency", String.format("Invalid characters in Process Tags: %s. Setting to previous value: %s", confLoggedProcessTags, _loggedProcessTags));  
                    confLoggedProcessTags = _loggedProcessTags;
                }
            }
            
            confLoggedCheckinEventTags = _mom.getConfigValue( Configuration.CHECKIN_EVENT_TAGS.dbName());
            if(confLoggedCheckinEventTags == null) {
                // A missing key keeps the last committed event tags, so a removed key does not
                // clear them.
                confLoggedCheckinEventTags = _configuredCheckinEventTagsString;
            	Log.i("global frequency", "Empty string for Checkin.Event_Tags." );
            } else {                                                                
                confLoggedCheckinEventTags = trimSpaces(confLoggedCheckinEventTags); 
                /* Validate the tags. If they are invalid, ignore. */
                if (!validateTags(confLoggedCheckinEventTags, VALID_CHARS_EVENTS_TAGS)) {
                    Log.i("global frequency", String.format("Invalid characters in Event Tags: %s. Setting to previous value: %s", confLoggedCheckinEventTags, _allowedCheckinEventTags));  
                    // Falls back to the configured string. The log line shows the privacy-filtered
                    // value instead.
                    confLoggedCheckinEventTags = _configuredCheckinEventTagsString;
                }
            }

            // Any non-zero integer enables kernel logs, e.g. "2" or "-1". The privacy profile can
            // still disable them later.
            value = _mom.getConfigValue( Configuration.CHECKIN_KERNEL_LOG.dbName()); 
            if(value != null) {
                kernelLogs = Integer.parseInt(value);
            } else {
                kernelLogs = _configuredKernelLogs ? 1 : 0;
            }
            value = _mom.getConfigValue( Configuration.CHECKIN_CRASH_LOG.dbName()); 
            if(value != null) {
                crashLogs = Integer.parseInt(value);
            } else {
                crashLogs = _configuredCrashLogs ? 1 : 0;
            }
            value = _mom.getConfigValue( Configuration.CHECKIN_MISC_LOG.dbName()); 
            if(value != null) {
                miscLogs = Integer.parseInt(value);
            } else {
                miscLogs = _configuredMiscLogs ? 1 : 0;
            }
            value = _mom.getConfigValue( Configuration.CHECKIN_MAX_CHECKINS_PER_HOUR.dbName());
            if (value != null) {
                // A negative stored value is clamped, e.g. "-5" becomes 0.
                if (Integer.parseInt(value) < 0) {
                    //User should not be able to disable checkin throguh config
                    maxCheckinsPerHour=0;
                } else {
                    maxCheckinsPerHour = Integer.parseInt(value);
                }
            } else {
                maxCheckinsPerHour = _configuredMaxCheckinsPerHour;
            }
            //Reset the counter only if the developer changes max checkins per hour
            if (maxCheckinsPerHour != _configuredMaxCheckinsPerHour)
            {
                //set counter to 0
                resetCheckinsForLastHour();
                //set counter starttime to now
                updateMaxCheckinCounterStartTime( System.currentTimeMillis() );
            }
            // The device type comes from the store when that value is valid, otherwise from the
            // build type.
            value = _mom.getConfigValue(Configuration.CHECKIN_DEVICE_TYPE.dbName());
            // Only the exact string forms of DEVELOPMENT or PRODUCTION are accepted. Anything
            // else, e.g. a lower-case name, falls through to the build-type check.
            if(value != null && !value.isEmpty() && (value.equals(DeviceType.DEVELOPMENT.toString())
                    || value.equals(DeviceType.PRODUCTION.toString()
                    ))) {
                deviceType = DeviceType.valueOf(value);

            } else {
                try {
                    String buildType = Build.TYPE;
                    if(buildType != null && !buildType.isEmpty())
                    {
                        // Only a "user" build maps to PRODUCTION, so a "userdebug" build gives
                        // DEVELOPMENT.
                        boolean isPropertyUserBuild = buildType.equals("user");
                        if(isPropertyUserBuild){
                            deviceType = DeviceType.PRODUCTION;
                        }else{
                            deviceType = DeviceType.DEVELOPMENT;
                        }
                    }
                    else
                    {
                        deviceType = defaultDeviceType;
                        Log.i("global frequency", String.format("failed to get ro.build.type system property. Setting deviceType to default: %s", deviceType.toString() ));
                    }
                } catch (IllegalArgumentException e) {
                    Log.e("global frequency", String.format("failed to get ro.build.type system property. Setting deviceType to default: %s", deviceType.toString() ));
                }

            }
            // Kept as the raw string: any non-empty value requests a forced check-in, and
            // clearCheckin writes "" to end it.
            forceCheckin = _mom.getConfigValue( Configuration.CHECKIN_FORCE.dbName()); 
            
            value = _mom.getConfigValue( Configuration.CHECKIN_WIFI_UPLOAD_ONLY.dbName());
            if(value != null) {
                wifiUpload = Integer.parseInt(value);
            } else {
                wifiUpload = _wifiUploadOnly ? 1 : 0;
            }
            // Logs the value read from the store, not the interval callers will see.
            Log.d("global frequency", "read interval = " + interval); 
        }catch(Exception e){
            Log.e("global frequency", "failed to parse configuration", e);
            return;
        }

        // Null and "" both mean that no check-in is forced.
        boolean forceMode = forceCheckin == null ? false : !forceCheckin.equals("");
        // Zero is false and any other integer is true, e.g. 1, 2 or -1.
        boolean forceKernelLog = kernelLogs == 0 ? false : true;
        boolean forceCrashLog = crashLogs == 0 ? false : true; 
        boolean forceMiscLog = miscLogs == 0 ? false : true; 
        boolean uploadLimitRuleEnabledBool = uploadLimitRuleEnabled == 0? false : true;
        boolean uploadToGlobalMMApiBool = uploadToGlobalMMApi == 0? false : true;
        boolean wifiUploadBool = wifiUpload == 0 ? false : true;

        // A missing key keeps the current level. Any unrecognized name, e.g. "info" in lower case,
        // gives WARN.
        int logLevelInt = Log.WARN;
        if (logLevel == null)
            logLevelInt = _logLevel;
        else if (logLevel.equals("VERBOSE"))
            logLevelInt = Log.VERBOSE;
        else if (logLevel.equals("DEBUG"))
            logLevelInt = Log.DEBUG;
        else if (logLevel.equals("INFO"))
            logLevelInt = Log.INFO;
        else if (logLevel.equals("WARN"))
            logLevelInt = Log.WARN;
        else if (logLevel.equals("ERROR"))
            logLevelInt = Log.ERROR;
        else if (logLevel.equals("ASSERT"))
            logLevelInt = Log.ASSERT;

        /* Check to see if anything has actually changed. */
        if ( (interval != _configuredInterval)            ||
             (eventLimit != _events)                      ||
             (maxUploadSize != _maxUploadSize)            ||
             (!confLoggedCheckinEventTags.equals(_configuredCheckinEventTagsString)) ||
             (!Objects.equals(confLoggedProcessTags, _loggedProcessTags)) ||
             (forceMode != _force)                            ||
             (forceKernelLog != _configuredKernelLogs)        ||
             (forceCrashLog != _configuredCrashLogs)          ||
             (forceMiscLog != _configuredMiscLogs)            ||
             (logLevelInt != _logLevel)                       ||
             (maxCheckinsPerHour != _configuredMaxCheckinsPerHour)  ||
             (readNewKernelEvents && !Objects.equals(confLoggedKernelEvents, _confLoggedKernelEvents)) ||
             (limitRuleUpdated && !limitRule.equals(_unparsedLimitRule)) ||
             (uploadLimitRuleEnabledBool != _uploadLimitRuleEnabled) ||
             (deviceType != _deviceType) ||
             (uploadToGlobalMMApiBool != _uploadToGlobalMMApi) ||
             (wifiUploadBool  != _wifiUploadOnly))
        {
            // The change test above counts kernel events only when they were valid and the limit
            // rule only when it parsed. Limit-rule size and period are absent from it because
            // parseLimitRule has already applied them.
            _updatedConfig = true;

            Log.i("global frequency", String.format("reading config interval(%s) eventLimit(%s) maxUploadSize(%d) logLevel(%s) force (%s) kernelLogs(%d) crashLogs(%d) miscLogs(%d) deviceType(%s) maxCheckinsPerHour(%d) wifiUpload(%d), uploadToGlobalMMApi(%d)",
                    interval, eventLimit, maxUploadSize, logLevel, forceCheckin, kernelLogs, crashLogs, miscLogs, deviceType.toString(), maxCheckinsPerHour, wifiUpload, uploadToGlobalMMApi));
            // The size and period shown are the values parseLimitRule already stored, not locals
            // of this pass.
            Log.i("global frequency",String.format("reading config  uploadLimitRuleEnabled (%s) uploadLimitRuleSize(%d) uploadLimitRulePeriod(%d)", uploadLimitRuleEnabled, _uploadLimitRuleSize, _uploadLimitRulePeriod)); 
            if (readNewKernelEvents) {
                Log.i("global frequency", String.format("reading kernelEvents(%s)", confLoggedKernelEvents));
            } else if (_loggedKernelEventTags == null) {
                Log.i("global frequency", "Invalid kernelEvents and no previous kernelEvents on file. Defaulting to null.");
            }
            Log.i("global frequency", String.format("reading checkinEventTags(%s)", confLoggedCheckinEventTags));
            Log.i("global frequency", String.format("reading processTags(%s)", confLoggedProcessTags));


            // Commit step: every local value replaces its field, including values that did not
            // change.
            _events = eventLimit;
            _maxUploadSize = maxUploadSize;
            _configuredMaxCheckinsPerHour = maxCheckinsPerHour;
            _force = forceMode;
            _configuredKernelLogs = forceKernelLog;
            _configuredCrashLogs = forceCrashLog;
            _configuredMiscLogs = forceMiscLog;
            _configuredCheckinEventTagsString = confLoggedCheckinEventTags;
            _loggedProcessTags = confLoggedProcessTags;
            _uploadLimitRuleEnabled  = uploadLimitRuleEnabledBool;
            _unparsedLimitRule = limitRule;
            _deviceType = deviceType;
            _logLevel = logLevelInt;
            _configuredInterval = interval;
            _uploadToGlobalMMApi = uploadToGlobalMMApiBool;
            _wifiUploadOnly = wifiUploadBool;

            // DEVELOPMENT devices ignore the configured interval and per-hour maximum. The
            // configured values are still stored, so a switch to PRODUCTION restores them.
            if(_deviceType == DeviceType.DEVELOPMENT) {
                //default to one hour checkin interval
                Log.i("global frequency","deviceType==DEVELOPMENT - override checkin interval to be 1 hour and disable max checkin per hour feature.");
                _allowedInterval = 60;
                _allowedMaxCheckinsPerHour = 0;
            } else {
                _allowedInterval = _configuredInterval;
                _allowedMaxCheckinsPerHour = _configuredMaxCheckinsPerHour;
            }

            // While the upload limit rule is disabled, every committed pass resets the stored
            // start time and uploaded size to 0.
            if ( _uploadLimitRuleEnabled == false ) {
                updateUploadLimitStartTime(0);
                updateUploadLimitCurrentUploadedSize(0);
            }

            /* Only update the kernel tags if they're valid. */
            if (readNewKernelEvents) {
                // The raw string is kept for the next comparison. parseTags returns null for a
                // null string or for any non-numeric entry.
                _confLoggedKernelEvents = confLoggedKernelEvents;
                _loggedKernelEventTags = parseTags(confLoggedKernelEvents, "kernel events");
            }

            /* Update whitelisted checkin tags filtering blacklisted profile tags */
            updateConfigsPerPrivacyProfile();
        }else {
            // Nothing is committed and _updatedConfig stays false, though parseLimitRule's values
            // and any counter reset remain.
            Log.d("global frequency", "No checkin configurations have changed.");
        }
    }

    /**
     * Parses "size,period", e.g. "1000,7" gives size 1000 and period 7 and resets the stored
     * counters if either value changed. Returns true for any well-formed rule, even an unchanged
     * one. Zero is accepted and negatives are rejected, leaving both fields as they were. A space,
     * as in "1000, 7", fails Integer.parseInt and returns false.
     */
    private boolean parseLimitRule(String limitRule){
        try {
            // comma separated values - size, period
            String[] entries = limitRule.split(","); 
            // Rejects any other count of fields, e.g. "5" or "1,2,3".
            if(entries.length != 2){
                return false;
            }
            boolean valuesChanged = false;
            int[] aLimitRule = new int[2];
            for(int i = 0; i < entries.length; i++ ){
                aLimitRule[i] = Integer.parseInt(entries[i]);
            }
            if (aLimitRule[0] < 0 ) {
                Log.e("global frequency", "Upload Limit Rule - byte limit(size) is not a positive integer");
                return false;
            }
            else if ( aLimitRule[1] < 0 ) {
                Log.e("global frequency", "Upload Limit Rule - limit Period(Days) is not a positive integer");
                return false;
            }else{
                if (aLimitRule[0] != _uploadLimitRuleSize) {
                    valuesChanged = true;
                    _uploadLimitRuleSize = aLimitRule[0];
                }
                if (aLimitRule[1] != _uploadLimitRulePeriod ) {
                    valuesChanged = true;
                    _uploadLimitRulePeriod = aLimitRule[1];
                }
                // A new size or period starts a fresh window, so the previous start time and
                // uploaded total are discarded.
                if ( valuesChanged == true ) {
                    // reset fields
                    updateUploadLimitStartTime(0);
                    updateUploadLimitCurrentUploadedSize(0);
                }
                return true;
            }
        }catch(Exception e){
            Log.e("global frequency", String.format("Upload Limit Rule - failed to parse new limit rule (%s)", limitRule), e);
        }
        return false;
    }
    

    /**
     * Splits on commas and parses each entry, e.g. "1,2,3" gives [1,2,3]. A single non-integer
     * entry makes it return null rather than a partial array.
     */
    private int[] parseTags(String events, String logMessage) {
        // comma separated values
        if(events == null) {
            Log.i("global frequency", String.format("parseTags no %s",logMessage)); 
            return null;
        }

        try {
            String[] entries = events.split(","); 
            int[] tags = new int[entries.length];
            for(int i = 0; i < entries.length; i++ ) {
                tags[i] = Integer.parseInt(entries[i]);
            }
            return tags;
        } catch(Exception e) { 
            Log.e("global frequency", String.format("failed parsing %s in configuration", logMessage), e);
        }
        return null;
    }

    /**
     * Concatenates tags0 and then tags1, e.g. [1,2] and [3] give [1,2,3]. When one array is null
     * the other is returned as it is, and both null gives null.
     */
    private int[] composeTags(int[] tags0, int [] tags1) { 
        if (tags0 != null) {
            if (tags1 == null){
                tags1 = tags0;
            } else {
                final int[] ret = new int[tags0.length + tags1.length];
                for (int i = 0; i < tags0.length; ++i) {
                    ret[i] = tags0[i];
                }
                for (int i = 0; i < tags1.length; ++i) {
                    ret[tags0.length + i] = tags1[i];
                }
                tags1 = ret; 
            }
        }
        return tags1;
    }

    /**
     * Trims the ends and removes every newline and tab, e.g. " a,b\n" becomes "a,b". Inner spaces
     * are kept.
     */
    private String trimSpaces(String tags) {
        String newTags = tags.trim();
        newTags = newTags.replaceAll("\n", "");
        newTags = newTags.replaceAll("\t", "");

        return newTags;
    }

    /**
     * String.matches must cover the whole string. An empty string fails every pattern, since each
     * one needs at least one character.
     */
    private boolean validateTags(String tags, String validChars) {
        Boolean validated = true;
		
        // If the tags are simply '.' this is an accepted string.
        // Otherwise, match against the given pattern.
        if (tags.length() == 1 && tags.compareTo(DEFAULT_EVENT_TAGS) == 0) {
            validated = true;
        } else {
            validated = tags.matches(validChars);
        }
        return validated;
    }


    /**
     * Updates the allowed Kernel/Crash/Misc log flags based on privacy profile. Allowed event tags will be updated in updateAllowedEventTagsForPrivacyProfile() method
     */
    private void updateConfigsPerPrivacyProfile() {
        // The event tags are recomputed first. A failure there is caught inside, so the log flags
        // below are still updated.
        try{
            updateAllowedEventTagsForPrivacyProfile();

            // DEVELOPMENT devices use the configured log flags and ignore the privacy profile.
            if ( _deviceType == DeviceType.DEVELOPMENT ){
                //don't override the developer config values
                _allowedKernelLogs = _configuredKernelLogs;
                _allowedCrashLogs = _configuredCrashLogs;
                _allowedMiscLogs = _configuredMiscLogs;
                Log.i("global frequency",String.format("BcsConfigAndroid:updateConfigsPerPrivacyProfile DEVELOPMENT device, ignoring privacy profile settings and instead setting configs to the configured value. allowedCrashLog (%s) allowedKernelLog (%s) allowedMiscLog(%s)", _allowedCrashLogs, _allowedKernelLogs, _allowedMiscLogs));
            }else{
                //update the kernel/crash/misc log settings based on the privacy profile
                Log.i("global frequency",String.format("BcsConfigAndroid:updateConfigsPerPrivacyProfile privacy crashLog(%s)  privacy kernelLog(%s) privacy miscLog(%s)", _privacyProfileCrashLogEnabled, _privacyProfileKernelLogEnabled, _privacyProfileMiscLogEnabled ));
                Log.i("global frequency",String.format("BcsConfigAndroid:updateConfigsPerPrivacyProfile configured crashLog(%s)  configured kernelLog(%s) configured miscLog(%s)", _configuredCrashLogs, _configuredKernelLogs, _configuredMiscLogs ));
                // A log type is allowed only when both the configuration and the profile enable
                // it. For example, configured crash logs with the profile's crash flag off give
                // false.
                if (_privacyProfileCrashLogEnabled && _configuredCrashLogs) {
                    _allowedCrashLogs = _configuredCrashLogs;
                } else {
                    _allowedCrashLogs = false;
                }

                if (_privacyProfileKernelLogEnabled && _configuredKernelLogs) {
                    _allowedKernelLogs = _configuredKernelLogs;
                } else {
                    _allowedKernelLogs = false;
                }

                if (_privacyProfileMiscLogEnabled && _configuredMiscLogs) {
                    _allowedMiscLogs = _configuredMiscLogs;
                } else {
                    _allowedMiscLogs = false;
                }

                Log.i("global frequency",String.format("BcsConfigAndroid:updateConfigsPerPrivacyProfile allowedCrashLog (%s) allowedKernelLog (%s) allowedMiscLog(%s)", _allowedCrashLogs, _allowedKernelLogs, _allowedMiscLogs));
            }
        } catch (Exception e) {
            Log.e("global frequency","BcsConfigAndroid:updateConfigsPerPrivacyProfile failed to read/update privacy profile settings. Not making any changes to crash/misc/kernel log flags", e);
        }

    }

    /**
     * Updates the allowed whitelisted checkin tags based on privacy profile by removing the blacklisted tags/events from configured checkin event tags
     */
    private void updateAllowedEventTagsForPrivacyProfile() {
        try {
            // An empty configured string yields empty allowed tags on every device type. A null
            // one is normalized to "".
            if (_configuredCheckinEventTagsString == null || _configuredCheckinEventTagsString.isEmpty()) {
                _configuredCheckinEventTagsString = "";
                _allowedCheckinEventTags = "";
                return;
            }
            //don't do any privacy filtering for DEVELOPMENT devices
            if ( _deviceType == DeviceType.DEVELOPMENT || _configuredCheckinEventTagsString.equals(DEFAULT_EVENT_TAGS)){
                //WARNING, don't override the developer config values for event tags
                _allowedCheckinEventTags = _configuredCheckinEventTagsString;
                Log.i("global frequency","BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile DeviceType:" + _deviceType.toString() + ". DIFS defaults for checkin event tags set to:" + _allowedCheckinEventTags+" Ignoring privacy profile settings");
            }else {
                // The name is null when the setup package or its preferences were unavailable.
                // Filtering is then skipped.
                if (_privacyProfileName == null || _privacyProfileName.isEmpty() ) {
                    //empty profile name. allow all the configured tags
                    _allowedCheckinEventTags = _configuredCheckinEventTagsString;
                    Log.e("global frequency","BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile failed to read privacy profile name. New whitelisted checkin event tags: " + _allowedCheckinEventTags);
                } else if ( _privacyProfileBlackListedTags.isEmpty()) {
                    // empty list of blacklisted tags for the current profile. allow all the configured tags
                    _allowedCheckinEventTags = _configuredCheckinEventTagsString;
                    Log.i("global frequency","BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Blacklisted tags for profile " +  _privacyProfileName + " is empty. New whitelisted checkin event tags: " + _allowedCheckinEventTags);
                } else {
                    Log.d("global frequency","BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Configured event tags: " + _configuredCheckinEventTagsString);
                    //Blacklisted tags exist for the current profile, filter out the configured tags by removing the blacklisted tags.
                    _privacyProfileBlackListedTags = trimSpaces(_privacyProfileBlackListedTags);
                    // The trimmed blacklist is written back into the field before validation. An
                    // invalid blacklist leaves the configured tags unfiltered.
                    if (!validateTags(_privacyProfileBlackListedTags,VALID_CHARS_EVENTS_TAGS)) {
                        //profile blacklisted tags are invalid. Setting to configured checkin event tags
                        _allowedCheckinEventTags = _configuredCheckinEventTagsString;
                        Log.e("global frequency",String.format("BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Invalid characters in profile blacklisted Tags: %s.", _privacyProfileBlackListedTags));
                        Log.e("global frequency",String.format("BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Setting to checkin event tags to default: %s",_allowedCheckinEventTags));
                    } else {
                        String filteredTags = getAllowedTagsFilteredForPrivacy(_configuredCheckinEventTagsString,_privacyProfileBlackListedTags);
                        // A null result means filtering failed. The previous allowed tags are then
                        // kept.
                        if(filteredTags == null) {
                            Log.e("global frequency","BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile failed to read/update privacy profile settings. Not making any changes to allowed event tags");
                        } else {
                            _allowedCheckinEventTags = filteredTags;
                            Log.i("global frequency",String.format("BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile Privacy Profile Name: (%s) Blacklisted tags: (%s)",_privacyProfileName,_privacyProfileBlackListedTags));
                            Log.i("global frequency","BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile new whitelisted checkin event tags: " + _allowedCheckinEventTags);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("global frequency","BcsConfigAndroid:updateAllowedEventTagsForPrivacyProfile failed to read/update privacy profile settings. Not making any changes to allowed event tags", e);
        }
    }

   /**
     * Filters the configured tags by the given blacklisted tags:
     * a blacklisted tag without events removes the configured tag; blacklisted events are removed
     * from the configured events of the tag, and the tag is removed once no events are left.
     * If the configured tag has no events, the blacklisted events are added to it prefixed with '-'.
     * Returns null on error.
     */
    private String getAllowedTagsFilteredForPrivacy(String configuredTagString, String blacklistedTagString) {
        // Example: configured "A:e1:e2,B,C:e3" with blacklist "A:e1,B:x,C:e3,D" gives A:[e2],
        // B:[-x]. C is removed because its only event is blacklisted, and D is ignored because it
        // is not configured. Any exception returns null.
        String finalAllowedTags = null;
        try {
            // Copied into an ArrayList so it can be iterated independently of the array that split
            // returns.
            List<String> eventTags = new ArrayList<String>(Arrays.asList(configuredTagString.split(",")));
            List<String> blackListedTagsList = Arrays.asList(blacklistedTagString.split(","));
            HashMap<String,ArrayList<String> > configuredEventsMap = new HashMap<String,ArrayList<String> > ();
            // Create a hashmap of configured tags as tagX:[event1,event2,...]
            for(String evtTag: eventTags) {
                ArrayList<String> eventNameList = new ArrayList<String>(Arrays.asList(evtTag.split(":")));
                String tagOnly = eventNameList.get(0);
                eventNameList.remove(0);
                // Duplicate configured tags overwrite each other, so "A:e1,A:e2" keeps only
                // A:[e2].
                configuredEventsMap.put(tagOnly, eventNameList);
            }

            // iterate through the blacklisted events and remove them from configured tag list 
            for (String blTag: blackListedTagsList) {
                ArrayList<String> blTagEventList  = new ArrayList<String>(Arrays.asList(blTag.split(":")));
                String blTagOnly = blTagEventList.get(0);
                blTagEventList.remove(0);
                // The comparison is exact: tag names and event names must match the configured
                // ones character for character.
                if ( configuredEventsMap.containsKey(blTagOnly)) {
                    //tag matches with configured event tag
                    List<String> eventNameList = configuredEventsMap.get(blTagOnly);
                    if (eventNameList.size() == 0)
                    {
                        //configured tag does not specify any events
                        if(blTagEventList.size() == 0) {
                            //blacklisted tag does not specify any events either, so remove the tag
                            configuredEventsMap.remove(blTagOnly);
                            continue;
                        }
                        //blacklisted tag contains only specific events
                        StringBuilder eventNames = new StringBuilder();
                        // The '-' prefixed events are deduplicated, so "B:x:x" gives B:[-x].
                        ArrayList<String> configEventNameList = new ArrayList<String>();
                        for(String blEvtName: blTagEventList){
                            //assemble event names
                            blEvtName = "-"+blEvtName;
                            if (!configEventNameList.contains(blEvtName)) {
                                configEventNameList.add(blEvtName);
                            }
                        }
                        //update the hash map with the new event list containing the specified blacklisted events with '-' prefixed
                        configuredEventsMap.put(blTagOnly, configEventNameList);
                    } else {
                        if (blTagEventList.size()> 0) {
                            //updated configured event list by removing events mentioned in the blacklisted events list
                            for(String blEvtName: blTagEventList){
                                // List.remove(Object) removes one occurrence of the event per
                                // blacklisted entry.
                                if ( eventNameList.contains(blEvtName) ) {
                                    eventNameList.remove(blEvtName);
                                }
                            }
                            // A tag with no events left would mean all events, so the tag is
                            // dropped.
                            if (eventNameList.size() == 0) {
                                //all the events were blacklisted. so remove tag.
                                configuredEventsMap.remove(blTagOnly);
                            }
                        } else {
                            //blacklisted tag does not specify any events. so remove the tag
                            configuredEventsMap.remove(blTagOnly); 
                        }
                    }
                } else {
                    //blacklisted tag does not exist in the configuredEventsMap. so ignore.
                    continue;
                }
            }
            // The output order follows HashMap iteration, not the order of the configured string.
            StringBuilder finalString = new StringBuilder();
            Iterator<Map.Entry<String, ArrayList<String> > > it = configuredEventsMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, ArrayList<String> > pairs = (Map.Entry<String,ArrayList<String> >)it.next();
                //Update the string builder with the retained tags in the input hashmap
                String tagEventStr = new String(pairs.getKey().toString());
                for (String name:(List<String>)pairs.getValue()) {
                    tagEventStr += ":";
                    tagEventStr += name;
                }
                finalString.append(tagEventStr);
                // A comma is added only when another entry follows, so the result has no trailing
                // comma.
                if(it.hasNext()) {
                    finalString.append(",");
                }
                // The map is emptied as it is read. It is local, so nothing depends on its
                // contents afterwards.
                it.remove(); // avoids a ConcurrentModificationException
            }
            finalAllowedTags = finalString.toString();
        } catch(Exception e) {
            Log.e("global frequency",String.format("BcsConfigAndroid:getPrivacyFilteredAllowedEventTags:Error applying privacy profile - %s",e.toString()));
            finalAllowedTags = null;
        }
        return finalAllowedTags;
    }
}
