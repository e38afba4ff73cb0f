/*
 * Declares the checkin configuration. It covers an upload-limit rule (enabled flag, period, size,
 * start time and bytes uploaded so far), switches for crash, kernel and misc logs, device type and
 * log level, event and call limits, tag filters, Wi-Fi-only upload and an hourly checkin counter
 * with its start time. Setters write back the counters and the privacy profile fields.
 */
package com.motorola.blur.service.blur.checkin;

import com.motorola.infrastructure.globalcheckinservice.proto.CommonProtocol;

interface IBcsConfig {

    void update();

    void updatePrivacyProfile(String phoneNumHash, String deviceID, boolean controllerLog,
            boolean dmesg, boolean logcat);

    void updateMaxCheckinCounterStartTime(long val);

    void updateUploadLimitStartTime(long val);

    void updateUploadLimitCurrentUploadedSize(int val);

    boolean uploadLimitRuleEnabled();

    int uploadLimitRulePeriod();

    int uploadLimitRuleSize();

    long uploadLimitRuleStartTime();

    int uploadLimitCurrentUploadedSize();

    boolean reportCrashLogs();

    boolean reportKernelLogs();

    boolean reportMiscLogs();

    CommonProtocol.DeviceType deviceType();

    int logLevel();

    int events();

    int eventsPerCall();

    int interval();

    int maxCalls();

    int maxUploadSize();

    int tagsSentinel();

    boolean updatedConfig();

    String checkinEventTagsToLog();

    int[] kernelEventTagsToLog();

    String processTagsToLog();

    boolean uploadCheckinOverWifi();

    int checkinsInLastHour();

    int maxCheckinsPerHour();

    long maxCheckinCounterStartTime();

    void incCheckinsForLastHour();

    void resetCheckinsForLastHour();

    boolean needCheckin();

    void clearCheckin();

}
