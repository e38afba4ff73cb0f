/*
 * Decides whether an upgrade package may be downloaded over the current network, and arranges a
 * later retry when it may not. canIStartNewDownload and canIContinueDownload run an ordered chain
 * of checks and return the first DownloadingChoices value that applies. The checks cover WiFi,
 * WiFi-only flags, roaming, WAN availability, the network allowance, the package promotion time
 * and the daily off-peak window. canIUseZeroRatedNetwork runs a similar chain for a zero-rated
 * data channel. All settings are read as strings from CusSM._env on every call. scheduleTimer and
 * cancelTimer share the timer field, which holds at most one pending deferred-timeout notification
 * per instance.
 */
package com.motorola.blur.service.blur.upgrade;

import com.motorola.blur.service.blur.platform.IPlatform;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class CusOD {

    /**
     * 86,400,000 ms. Time-of-day values are full millisecond counts taken modulo this constant,
     * and off-peak start and duration settings are checked against it.
     */
    private static final long twentyFourHoursInMilliseconds = 24*60*60*1000;  /* 24*60*60 seconds * 1000 */
    /**
     * Captured when the object is built, so CusSM._env must already be set at construction time.
     */
    private CusENV.Utilities _cusUtils = CusSM._env.getUtilities();
    /**
     * Handle of the pending deferred-timeout task. It is replaced by scheduleTimer and reset to
     * null by cancelTimer, and is null when nothing is pending.
     */
    ScheduledFuture<?> timer = null;

    /**
     * Outcomes of the two download checks. When no restriction applies, the methods return WIFI_OK
     * or WAN_OK; every other value names the first check that failed.
     */
    static enum DownloadingChoices {
        WIFI_OK,   /** on a WiFi connection, downloading is allowed **/
        WAN_OK,    /** on a non-WiFi connection, downloading is allowed **/
        WIFI_ONLY, /** on a non-WiFi connection but the package should be downloaded only over WiFi **/
        ROAMING,   /** device is roaming **/
        NO_WAN,    /** no WAN connection **/
        WAN_DISALLOWED,   /** downloading over the current WAN type is not allowed **/
        PEAK_HOUR  /** the device is over a non-WiFi connection in peak hours **/

    }

    /**
     * The feature is on only for a case-insensitive "on"; null or any other string counts as off.
     * canIContinueDownload and canIUseZeroRatedNetwork consult it, but canIStartNewDownload does
     * not.
     */
    boolean isOffpeakDownloadFeatureOn() {
        final String feature = CusSM._env.getServices().getOffpeakDownloadFeature();
        CusSM._log.d("cUs","CusOD.isOffpeakDownloadFeatureOn: the value of " +
                     CusSM._env.getServices().getOffpeakDownloadFeatureName() + " is " + feature);
        return null != feature && feature.equalsIgnoreCase("on");
    }



    /**
     * gets package promotion time, the wall-clock instant in milliseconds after which the package
     * may be downloaded over a non-WiFi network outside the offpeak interval.
     * Long.MAX_VALUE means the package is never promoted.
     */
    private long getPackagePromotionTime(CusENV.Database.Descriptor desc) {
        // The setting is a gap in milliseconds and desc.getTime() is in seconds, hence the factor
        // of 1000. Example: notify time 1,000,000 s and gap 3,600,000 give 1,000,000,000 +
        // 3,600,000 = 1,003,600,000 ms. Long.MAX_VALUE is the "never promoted" sentinel, so every
        // failing path lands on it.
        long result;

        try {
            final String promotionTimeString = CusSM._env.getServices().getUpgradePkgPromotionTime();
            if(null != promotionTimeString && promotionTimeString.length() != 0) {
                final long promotionTimeGapInMilliseconds = Long.parseLong(promotionTimeString);   /* in milliseconds */
                if(promotionTimeGapInMilliseconds < 0) {
                    CusSM._log.e("cUs","CusOD.getPackagePromotionTime: negative promotion time: " +
                                 promotionTimeGapInMilliseconds + "; do not promote");
                    result = Long.MAX_VALUE;   /** package should not be promoted **/
                }
                else {
                    final long notifyTimeInMilliseconds = 1000L*desc.getTime();   /** receipt of notification in milliseconds **/
                    if(notifyTimeInMilliseconds < 0) {
                        CusSM._log.e("cUs","CusOD.getPackagePromotionTime: negative notify time: " +
                                     notifyTimeInMilliseconds + "; do not promote");
                        result = Long.MAX_VALUE;   /** package should not be promoted **/
                    }
                    else {
                        result = notifyTimeInMilliseconds + promotionTimeGapInMilliseconds;
                        // A negative sum means the addition overflowed the long range.
                        if(result < 0) {
                            CusSM._log.e("cUs","CusOD.getPackagePromotionTime: negative promotion time instant: " +
                                         result + "; do not promote");
                            result = Long.MAX_VALUE;   /** package should not be promoted **/
                        }
                        else {
                            CusSM._log.d("cUs","CusOD.getPackagePromotionTime: notification wall-clock time " +
                                         notifyTimeInMilliseconds + "milliseconds; promotion time gap " + promotionTimeGapInMilliseconds +
                                         "milliseconds; package will be promoted at clock time instant " + result + "milliseconds");
                        }
                    }
                }
            }
            else {
                CusSM._log.d("cUs","CusOD.getPackagePromotionTime: no value found for configuration parameter " +
                             CusSM._env.getServices().getUpgradePkgPromotionTimeName() + "; do not promote");
                result = Long.MAX_VALUE;   /** package should not be promoted **/
            }
        }
        catch(Throwable t) {
            // Any parse error or other exception counts as not promoted rather than propagating.
            CusSM._log.e("cUs","CusOD.getPackagePromotionTime: exception ",t);
            result = Long.MAX_VALUE;   /** package should not be promoted **/
        }

        return result;
    }

    /**
     * checks if the package was promoted
     **/
    private boolean isPackagePromoted(CusENV.Database.Descriptor desc) {
        final long packagePromotionTimePoint = getPackagePromotionTime(desc);
        // Promotion instants are absolute epoch times, so they are compared with GMT milliseconds,
        // never the local-shifted clock. With the Long.MAX_VALUE sentinel this comparison is
        // always false.
        final long currentTime = getCurrentGMTTimeMillis();
        final boolean result = currentTime >= packagePromotionTimePoint;
        CusSM._log.d("cUs", "CusOD.isPackagePromoted: current wall-clock time " + currentTime +
                     "milliseconds; promotion wall-clock time " + packagePromotionTimePoint + "milliseconds; promoted or not: " + result);
        return result;
    }

    /**
     * Returns the off-peak start as milliseconds after midnight, within [0, 86,400,000). Missing,
     * out-of-range or unparsable values give Long.MAX_VALUE, which callers treat as "no off-peak
     * window".
     */
    long getOffpeakStartTime() {
        long result = Long.MAX_VALUE;
        
        try {
            final String offpeakStartTimeString = CusSM._env.getServices().getOffpeakDownloadStartTime();
            if(null != offpeakStartTimeString && offpeakStartTimeString.length() != 0) {
                result = Long.parseLong(offpeakStartTimeString);
                if(result < 0 || result >= twentyFourHoursInMilliseconds) {
                    CusSM._log.e("cUs","CusOD.getOffpeakStartTime: negative or greater than 24-hour value found for configuration parameter " +
                                 CusSM._env.getServices().getOffpeakDownloadStartTimeName() + "; value is " + result);
                    result = Long.MAX_VALUE;
                }
                else {
                    CusSM._log.d("cUs","CusOD.getOffpeakStartTime: the value for configuration parameter " +
                                 CusSM._env.getServices().getOffpeakDownloadStartTimeName() + " is " + result);
                }
            }                
            else {
                CusSM._log.d("cUs","CusOD.getOffpeakStartTime: no value found for configuration parameter " +
                             CusSM._env.getServices().getOffpeakDownloadStartTimeName());
            }
        }
        catch(Throwable t) {
            CusSM._log.e("cUs","CusOD.getOffpeakStartTime: exception ",t);
            result = Long.MAX_VALUE;
        }

        return result;
    }

    /**
     * Returns the off-peak length in milliseconds. 0 means no window (missing, non-positive or
     * unparsable value), and anything of a day or more is clamped to exactly 86,400,000.
     */
    long getOffpeakTimeInterval() {
        long result = 0;

        try {
            final String offpeakTimeSpanString = CusSM._env.getServices().getOffpeakDownloadDuration();
            if(null != offpeakTimeSpanString && offpeakTimeSpanString.length() != 0) {
                result = Long.parseLong(offpeakTimeSpanString);
                if(result <= 0) {
                    CusSM._log.e("cUs","CusOD.getOffpeakTimeInterval: negative or zero value found for configuration parameter " +
                                 CusSM._env.getServices().getOffpeakDownloadDurationName() + "; value is " + result);
                    result = 0;
                }
                else if(result >= twentyFourHoursInMilliseconds) {
                    /* in case the value is larger than one day's milliseconds, cap it at one day */
                    result = twentyFourHoursInMilliseconds;
                }
            }                
            else {
                CusSM._log.e("cUs","CusOD.getOffpeakTimeInterval: no value found for configuration parameter " +
                             CusSM._env.getServices().getOffpeakDownloadDurationName());
            }
        }
        catch(Throwable t) {
            CusSM._log.e("cUs","CusOD.getOffpeakTimeInterval: exception ",t);
            result = 0;
        }

        return result;
    }

    /** the device is in or out of the offpeak interval. If not in a downloading friendly
     * zone, the download cannot continue. **/
    public boolean isInOffpeakInterval() {
        boolean result = false;
        
        try {
            final long offpeakStartTime = getOffpeakStartTime();
            // Without a valid start time the result stays false, so the device is never in
            // off-peak.
            if(offpeakStartTime == Long.MAX_VALUE) {
                /* do nothing */
            }
            else {
                /* find out whether current wall-clock time belongs to the interval [offpeak beginning, offpeak end] */
                final long offpeakTimeSpan = getOffpeakTimeInterval();
                // Because getOffpeakTimeInterval already clamps, this branch sees only 0 and the
                // next only exactly one day, which counts as always off-peak.
                if(offpeakTimeSpan <= 0) {
                    CusSM._log.e("cUs","CusOD.isInOffpeakInterval: negative or zero value found for configuration parameter "
                                 + CusSM._env.getServices().getOffpeakDownloadDurationName() + "; value is " + offpeakTimeSpan);
                }
                else if(offpeakTimeSpan >= twentyFourHoursInMilliseconds) {
                    CusSM._log.i("cUs","CusOD.isInOffpeakInterval: round the clock value found for configuration parameter "
                                 + CusSM._env.getServices().getOffpeakDownloadDurationName() + "; value is " + offpeakTimeSpan);
                    result = true;
                }
                else {
                    long currentTime;
                    long currentTimeInstantInMs;

                    CusSM._log.d("cUs","CusOD.isInOffpeakInterval: value for configuration parameter " +
                                 CusSM._env.getServices().getOffpeakDownloadDurationName() + " is " + offpeakTimeSpan);

                    // The base setting chooses whether the daily window follows GMT or the
                    // device's local clock.
                    if(useGMTForOffpeak()) {
                            currentTime = getCurrentGMTTimeMillis();
                    }
                    else {
                        currentTime = getCurrentLocalTimeMillis();
                    }

                    // Shifts the clock so the window starts at 0, which also handles windows that
                    // wrap past midnight. Example: start 79,200,000 (22:00), span 28,800,000, time
                    // of day 3,600,000 (01:00). amountToComplete is 7,200,000, so (3,600,000 +
                    // 7,200,000) % 86,400,000 = 10,800,000 < 28,800,000 and the device is inside.
                    // At 43,200,000 (12:00) the shifted value is 50,400,000, so it is outside.
                    if(offpeakStartTime != 0) {
                        final long amountToComplete = twentyFourHoursInMilliseconds - offpeakStartTime;
                        currentTimeInstantInMs = (currentTime + amountToComplete) % twentyFourHoursInMilliseconds;
                    }
                    else {
                        /* simplification */
                        currentTimeInstantInMs = currentTime % twentyFourHoursInMilliseconds;
                    }

                    CusSM._log.d("cUs","CusOD.isInOffpeakInterval: current time instant "
                                 + (currentTime % twentyFourHoursInMilliseconds) + " offpeak start time instant "
                                 + offpeakStartTime + " offpeak duration " + offpeakTimeSpan);
                    CusSM._log.d("cUs","CusOD.isInOffpeakInterval: is device in offpeak interval? "
                                 + (currentTimeInstantInMs < offpeakTimeSpan));
            
                    if(currentTimeInstantInMs < offpeakTimeSpan) {
                        /* we are in offpeak interval; we can continue the on-going download */
                        result = true;
                    }
                }
            }
        }
        catch(Throwable t) {
            // Any exception leaves the result false, meaning not in off-peak.
            CusSM._log.e("cUs","CusOD.isInOffpeakInterval: exception ",t);
        }

        return result;
    }

    /** Checks whether a new download of the package may start over the current network. **/
    /* package */ DownloadingChoices canIStartNewDownload(CusENV.Database.Descriptor desc, boolean isRoaming) {
        // Checks run in order and the first match wins, so WiFi overrides every WiFi-only flag and
        // roaming is reported before WAN problems. Over WAN, a package that is not promoted may
        // start only inside the off-peak window.
        DownloadingChoices result;
        final IPlatform.Network _platformNet = CusSM._platformEnv.getNetwork();

        CusSM._log.d("cUs","CusOD.canIStartNewDownload: current wantype " + _platformNet.getWanTypeAsString());

        if(_platformNet.isWifi()) {
            /* WiFi case */
            CusSM._log.d("cUs","CusOD.canIStartNewDownload:: on WiFi; we can start a new download");
            result = DownloadingChoices.WIFI_OK;
        }
        else if(desc.getMeta().getWifionly()) {
            CusSM._log.d("cUs","CusOD.canIStartNewDownload:: WiFi-only package but not on WiFi; we cannot start a new download");
            result = DownloadingChoices.WIFI_ONLY;
        }
        else if(desc.getInfo() != null &&
                desc.getInfo().contains(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI.toString())) {
            CusSM._log.d("cUs","CusOD.canIStartNewDownload:: user decided to download only on WiFi, but device not on WiFi; we cannot start a new download");
            result = DownloadingChoices.WIFI_ONLY;
        }
        else if(isRoaming) {
            CusSM._log.d("cUs","CusOD.canIStartNewDownload:: cannot start a download while roaming");
            result = DownloadingChoices.ROAMING;
        }
        else if (! _platformNet.isWan()) {
            CusSM._log.e("cUs","CusOD.canIStartNewDownload: cannot start a downloaded over a non wifi and non wan network; current network " +
                         _platformNet.getWanTypeAsString() + " seems to be down");
            result = DownloadingChoices.NO_WAN;
        }
        else if (! _cusUtils.isDownloadAllowed()) {
        	CusSM._log.d("cUs", "CusOD.canIStartNewDownload: cannot downloaded over the disallowed network " +
        			_platformNet.getWanTypeAsString());
        	result = DownloadingChoices.WAN_DISALLOWED;
        }
        else if(isPackagePromoted(desc)) {
            CusSM._log.d("cUs","CusOD.canIStartNewDownload:: package " + desc.getVersion() + " is promoted; we can download over, "
                         + _platformNet.getWanTypeAsString());
            result = DownloadingChoices.WAN_OK;
        }
        else if(! isInOffpeakInterval()) {
            CusSM._log.d("cUs","CusOD.canIStartNewDownload: cannot downloaded in peak hours, over " +
                         _platformNet.getWanTypeAsString());
            result = DownloadingChoices.PEAK_HOUR;
        }
        else {
            CusSM._log.d("cUs","CusOD.canIStartNewDownload:: the device is downloading in the offpeak interval, over " +
                         _platformNet.getWanTypeAsString());
            result = DownloadingChoices.WAN_OK;
        }

        return result;
    }

    /** The service is already downloading the package. Check if you can continue downloading it. **/
    /* package */ DownloadingChoices canIContinueDownload(CusENV.Database.Descriptor desc, boolean isRoaming) {
        // Follows the same order as canIStartNewDownload up to the network allowance, but never
        // consults promotion. Peak hours block an ongoing download only when the off-peak feature
        // is on; otherwise the result is WAN_OK.
        DownloadingChoices result;
        final IPlatform.Network _platformNet = CusSM._platformEnv.getNetwork();

        CusSM._log.d("cUs","CusOD.canIContinueDownload: current wantype " + _platformNet.getWanTypeAsString());

        if(_platformNet.isWifi()) {
            /* WiFi case */
            CusSM._log.d("cUs","CusOD.canIContinueDownload:: on WiFi; we can continue the on-going download");
            result = DownloadingChoices.WIFI_OK;
        }
        else if(desc.getMeta().getWifionly()) {
            CusSM._log.d("cUs","CusOD.canIContinueDownload:: WiFi-only package but not on WiFi; we cannot start a new download");
            result = DownloadingChoices.WIFI_ONLY;
        }
        else if(desc.getInfo() != null &&
                desc.getInfo().contains(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI.toString())) {
            CusSM._log.d("cUs","CusOD.canIContinueDownload:: user decided to download only on WiFi, but device not on WiFi; we cannot continue the current download");
            result = DownloadingChoices.WIFI_ONLY;
        }
        else if(isRoaming) {
            CusSM._log.d("cUs","CusOD.canIContinueDownload:: downloading is discontinuted due to roaming");
            result = DownloadingChoices.ROAMING;
        }
        else if (! _platformNet.isWan()) {
            CusSM._log.e("cUs","CusOD.canIContinueDownload: cannot continue downloading over a non wifi and non wan network; current network " +
                         _platformNet.getWanTypeAsString() + " seems to be down");
            result = DownloadingChoices.NO_WAN;
        }
        else if (! _cusUtils.isDownloadAllowed()) {
        	CusSM._log.d("cUs", "CusOD.canIContinueDownload: cannot downloaded over a disallowed network " +
        			_platformNet.getWanTypeAsString());
        	result = DownloadingChoices.WAN_DISALLOWED;
        }
        else if(isOffpeakDownloadFeatureOn() && ! isInOffpeakInterval()) {
            /* off-peak feature is on but not in off-peak: don't download */
            CusSM._log.d("cUs","CusOD.canIContinueDownload: cannot downloaded in peak hours, over " +
                         _platformNet.getWanTypeAsString());
            result = DownloadingChoices.PEAK_HOUR;
        }
        else {
            CusSM._log.d("cUs","CusOD.canIContinueDownload: no restriction in continuing the on-going download");
            result = DownloadingChoices.WAN_OK;
        }

        return result;
    }

    /**
     * Same "on" rule as the off-peak flag, read from the zero-rated settings.
     */
    boolean isZeroRatedDownloadFeatureOn() {
        final String feature = CusSM._env.getZeroRatedServices().getZeroRatedDownloadFeature();
        return null != feature && feature.equalsIgnoreCase("on");
    }

    boolean canIUseZeroRatedNetwork(CusENV.Database.Descriptor desc, boolean isRoaming) {
        // Stays false unless every check passes. Being on WiFi also yields false, because that
        // branch only logs.
        boolean result = false;
        final IPlatform.Network _platformNet = CusSM._platformEnv.getNetwork();

        if(! isZeroRatedDownloadFeatureOn()) {
            CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork:: ZeroRated feature off");
        }
        else if(_platformNet.isWifi()) {
            CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork:: on WiFi; we can continue the on-going download");
        }
        else if(desc.getMeta().getWifionly()) {
            CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork:: WiFi-only package but not on WiFi; we cannot start a new download");
        }
        else if(desc.getInfo() != null &&
                desc.getInfo().contains(UpgradeUtilConstants.ResponseFlavour.RESPONSE_FLAVOUR_WIFI.toString())) {
            CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork:: user decided to download only on WiFi, but device not on WiFi; we cannot continue the current download");
        }
        else if(isRoaming) {
            CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork:: downloading is discontinuted due to roaming");
        }
        else if (! (_platformNet.isWan() || isZeroRatedChannelActive())) {
            CusSM._log.e("cUs","CusOD.canIUseZeroRatedNetwork: cannot start/continue download over a non wifi and non wan network; current network " +
                         _platformNet.getWanTypeAsString() + " seems to be down");
        }
        else if (! _cusUtils.isDownloadAllowed()) {
            CusSM._log.d("cUs", "CusOD.canIUseZeroRatedNetwork: cannot downloaded over the disallowed network " +
                         _platformNet.getWanTypeAsString());
        }
        else if(isOffpeakDownloadFeatureOn() && ! isInOffpeakInterval()) {
            /* off-peak feature is on but not in off-peak: don't download */
            CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork: cannot downloaded in peak hours, over " +
                         _platformNet.getWanTypeAsString());
        }
        else if(CusSM._env.getZeroRatedServices().getZeroRatedHostName() == null) {
            CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork: cannot download in zero rated Network over null gratis hostname ");
        }
        else if((_platformNet.getWanTypeAsString() == null && isZeroRatedChannelActive()) ||
                "LTE".equalsIgnoreCase(_platformNet.getWanTypeAsString()) ||
                "EHRPD".equalsIgnoreCase(_platformNet.getWanTypeAsString())) {
            if(! CusSM._env.getZeroRatedServices().getZeroRatedDBStatus()) {
                CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork: cannot download in zero rated Network over disabled/non-existing zero Rated pdn ");
            }
            else {
                result = true;
            }
        }
        else {
            CusSM._log.d("cUs","CusOD.canIUseZeroRatedNetwork:: Not on LTE/EHRPD network , we can't allow download over zero rated NW");
        }

        return result;
    }

    boolean canIDownloadUsingZeroRatedChannel() {
        // The && short-circuits, so the IP is added only after the channel start reports success.
        return CusSM._env.getZeroRatedServices().startZeroRatedChannel() && 
            CusSM._env.getZeroRatedServices().addingIPToZeroRatedChannel();
    }


    boolean isZeroRatedChannelActive() {
        return CusSM._env.getZeroRatedServices().zeroRatedChannelStatus();
    }

    void startZeroRatedProcess() {
        // The success flag returned by startZeroRatedProcess is discarded;
        // canIDownloadUsingZeroRatedChannel is the variant that checks it.
        CusSM._env.getZeroRatedServices().startZeroRatedChannel();        
    }

    void stopUsingZeroRatedChannel() {
        CusSM._env.getZeroRatedServices().stopZeroRatedChannel();
    }

    /** schedule a timer **/
    void scheduleTimer(CusENV.Database.Descriptor desc) {
        // Either sends the deferred-timeout notification now, or schedules it for whichever comes
        // first: promotion or the next off-peak start. Example: off-peak at 79,200,000, time of
        // day 82,800,000 (23:00) outside a short window. The wait is 79,200,000 - 82,800,000 =
        // -3,600,000, which becomes 82,800,000, so the notification fires 23 hours later.
        CusSM._log.d("cUs","CusOD.scheduleTimer: setting timer");

        try {
            // Cancelling first keeps at most one timer pending. On the early return below, no
            // timer remains at all.
            cancelTimer();   /* cancel any previous timer */

            long promotionTime = getPackagePromotionTime(desc);
            // The GMT clock measures promotion and the delay, while currentTime may be
            // local-shifted and is used only for the time of day.
            final long nowMillis = getCurrentGMTTimeMillis();

            long currentTime;
            if(useGMTForOffpeak()) {
                currentTime = getCurrentGMTTimeMillis();
            }
            else {
                currentTime = getCurrentLocalTimeMillis();
            }
            final long currentTimeInstant = currentTime % twentyFourHoursInMilliseconds;
            final long offpeakStartTimeInstant = getOffpeakStartTime();
            long waitForOffpeak;
            if(offpeakStartTimeInstant == Long.MAX_VALUE) {
                /* there is some error with the offpeak start time */
                waitForOffpeak = Long.MAX_VALUE;
            }
            else {
                /* in all other cases, calculate the wait time */
                waitForOffpeak = offpeakStartTimeInstant - currentTimeInstant;
            }
                
            CusSM._log.d("cUs","CusOD.scheduleTimer: current wall-clock time "
                         + currentTime + "milliseconds; current time instant " + currentTimeInstant +
                         "milliseconds; offpeak start time instant " + offpeakStartTimeInstant + "milliseconds");


            // Promoted, exactly at off-peak start, or inside the window all notify immediately.
            // The window check runs even when the off-peak feature flag is off.
            if(nowMillis >= promotionTime || waitForOffpeak == 0 || isInOffpeakInterval()) {
                /* send msg right away */
                CusSM._log.d("cUs","CusOD.scheduleTimer: send notification instead of setting a timer");
                CusSM._env.getUtilities().sendDeferredTimeoutNotification();
            }
            else {
                long offpeakStartExpectedTimeInstant = Long.MAX_VALUE;

                // Without a valid off-peak start, only the promotion time can drive the timer.
                if(waitForOffpeak == Long.MAX_VALUE) {
                    /* cannot use waitForOffpeak to schedule a timer */
                    if(promotionTime == Long.MAX_VALUE) {
                        /* cannot set a timer at all; however, no error happened */
                        CusSM._log.i("cUs","CusOD.scheduleTimer: cannot set a timer");
                        return;
                    }
                    /* else the timer fires at the promotion time */
                }
                else {
                    if(waitForOffpeak < 0) {
                        waitForOffpeak += twentyFourHoursInMilliseconds;          /* if already passed,
                                                                                   * schedule it after
                                                                                   * next off-peak start */
                    }
                    // promotionTime is reused as the firing instant, so the delay below is
                    // measured from nowMillis.
                    offpeakStartExpectedTimeInstant = nowMillis + waitForOffpeak;
                    // Long.MAX_VALUE never wins this comparison, so an unpromotable package still
                    // gets a timer at the next off-peak start.
                    if(promotionTime >= offpeakStartExpectedTimeInstant) {
                        /* fire at whichever comes first: promotion or next off-peak start */
                        promotionTime = offpeakStartExpectedTimeInstant;                           
                    }
                }

                /* set timer to fire after remaining milliseconds till promotion */
                CusSM._log.d("cUs","CusOD.scheduleTimer: scheduling a timer that fires after " + (promotionTime - nowMillis) + " milliseconds.");
                // The delay is always positive here: promotion is later than now, otherwise the
                // immediate branch would have run, and the off-peak wait is either positive or
                // wrapped to a later day.
                timer = CusSM._env.getServices().schedule(new Runnable() {
                    public void run() {
                        /* Send message for download */
                        CusSM._env.getUtilities().sendDeferredTimeoutNotification();
                    }
                }, promotionTime - nowMillis, TimeUnit.MILLISECONDS);
                    
            }          
        }
        catch(Throwable t) {
            // Errors are only logged. Since cancelTimer ran first, a failure leaves no timer
            // pending.
            CusSM._log.e("cUs","CusOD.scheduleTimer: exception ",t);
        }
    }
    
    /** cancel timer **/
    void cancelTimer() {
        if (timer != null) {
            // Passing false lets a notification that is already running finish instead of
            // interrupting it.
            timer.cancel(false);
            timer = null;
            CusSM._log.d("cUs","CusOD.cancelTimer: previous timer cancelled");
        }
    }   

    /**
     * Epoch milliseconds in UTC. Modulo one day, this gives the GMT time of day.
     */
    long getCurrentGMTTimeMillis() {
	return System.currentTimeMillis();
    }

    /**
     * Adds the zone's raw offset, plus DST savings when daylight time applies, so the value modulo
     * one day is the local time of day. The result is not a real epoch instant and should only be
     * used that way.
     */
    long getCurrentLocalTimeMillis() {
	Calendar cal = Calendar.getInstance();
	TimeZone tz = cal.getTimeZone();
	long localMillis = cal.getTimeInMillis();
	localMillis += tz.getRawOffset();
	if(tz.inDaylightTime(cal.getTime()))
	    localMillis += tz.getDSTSavings();
	CusSM._log.d("cUs","CusOD.getCurrentLocalTime: current GMT time :" +
                     cal.getTimeInMillis() + ", current local time :" + localMillis);	
	return localMillis;
    }

    boolean useGMTForOffpeak() {
	// A case-insensitive "CLT" selects local time and any other value selects GMT. A null setting
	// throws NullPointerException, which the callers' catch blocks absorb.
	return !CusSM._env.getServices().getOffpeakStartTimeBase().equalsIgnoreCase("CLT");          
    }

    /* package */ String getCurrentNetworkType() {
        final IPlatform.Network _platformNet = CusSM._platformEnv.getNetwork();
        // Gives a short label: "wifi" on WiFi, otherwise the WAN type wrapped in
        // carrier_network(...).
        return _platformNet.isWifi() ? "wifi" : "carrier_network(" + _platformNet.getWanTypeAsString() + ")";
    }
}
