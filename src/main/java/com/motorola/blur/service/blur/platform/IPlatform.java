package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lets service code reach the context, preferences, logging, network state, wake locks and device
 * identity through one object.
 */
public interface IPlatform {
    public PowerManagerWakeLock newWakeLock();

    /**
     * AndroidPlatformImpl uses this as the tag of every wake lock it creates.
     */
    public static final String TAG = "IPlatform";

    /**
     * In AndroidPlatformImpl each lock is single-use: any call after release throws
     * NullPointerException.
     */
    public static interface PowerManagerWakeLock {
        void acquire();

        void release();
    }

    Logger getLogger();

    public static interface Logger {

        void registerTag(String logTag);

        void d(String tag, String msg);

        void v(String tag, String msg);

        void i(String tag, String msg);

        void w(String tag, String msg);

        void w(String tag, String msg, Throwable tr);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable tr);

        /**
         * AndroidPlatformImpl checks the DEBUG level through android.util.Log.isLoggable.
         */
        boolean isDebugLoggable(String tag);
    }

    /**
     * AndroidPlatformImpl returns a new instance on every call, each caching the last active
     * network it read.
     */
    Network getNetwork();

    /**
     * Each query reads the active network afresh, so answers can change between consecutive calls.
     */
    public static interface Network {

        String getApnName();

        boolean hasNetwork();

        /**
         * Null when no network is connected.
         */
        Integer getWanType();

        /**
         * Null without a connected network; "OTHER" for types outside the known table.
         */
        String getWanTypeAsString();

        boolean isEthernet();

        boolean isWifi();

        boolean isMobile();

        boolean isWan();

    }

    /**
     * Settings are stored as strings and the typed getters parse them. In AndroidPlatformImpl some
     * getters throw on unset or non-numeric values while others return null.
     */
    public static interface Configurations {

        /**
         * @return the mmi api base url.
         */
        String getMmiApiBaseUrl();

        /**
         * @return the mmi api device id.
         */
        String getMMApiDeviceID();

        /**
         * @return the mmi api session token.
         */
        String getMMApiSessionToken();

        /**
         * @return the mmi api settings Version id.
         */
        String getMMApiSettingsVersion();

        /**
         * @return the oauth token
         */
        String getOAuthToken();

        /**
         * @return the oauth secret
         */
        String getOAuthSecret();

        /**
         *
         * @return the socket timeout if set else return null
         */
        Integer getSocketTimeout();

        /**
         *
         * @return the oauth timeskew if set else return null
         */
        Long getTimeSkew();

        /**
         *
         * @return return the use apn proxy configuration
         */
        Boolean useApnProxy();

        /**
         * @return CHUNK_SIZE, or its default value if not set
         */
        Integer getChunkSizeDefault();

        /**
         * @return CHUNK_SIZE, or null if not set
         */
        Integer getChunkSize();

        /**
         *
         * @return true if system personal info should be send
         */
        Boolean getSendPersonalInfo();

        /**
         *
         * @return returns the WAKE_LOCK_TIME configuration
         */
        Integer getWakelockTime();

        /**
         *
         * @return returns the values of MOTHER_BACKOFF_VALUES configuration
         */

        int[] getBackOffTimeValues();

        /**
         *
         * @return returns the MMAPI_APP_ID configuration
         */
        String getCCEAppId();

        /**
         *
         * @return return  MMAPI_APP_SECRET configuration
         */
        String getCCEAppSecret();

        /**
         *
         * @return returns the MOTHER_THREAD_POOL_SIZE configuration
         */
        Integer getThreadPoolSize();

        /**
         *
         * @return returns the MOTHER_SCHEDULER_POOL_SIZE configuration
         */
        Integer getSchedulerPoolSize();

       /**
        *
        * @param configPropertyName Full path of the resource property
        * @param  defaultValue the value returned when the resource is not found
        * @return value of the resource property
       */
       boolean getBoolean(String configPropertyName, boolean defaultValue);

       /**
       *
       * @param configPropertyName Full path of the resource property
       * @param  defaultValue the value returned when the resource is not found
       * @return value of the resource property
      */
       String getString(String configPropertyName, String defaultValue);

       /**
       *
       * @param configPropertyName Full path of the resource property
       * @param  defaultValue the value returned when the resource is not found
       * @return value of the resource property
      */
       int getInt(String configPropertyName, int defaultValue);

        /**
         *
         * @param name
         * @return a Config value
         */
        String getConfigValue(String name);

        /**
         *
         * @param name
         * @param value
         * @return true once the new config value is stored
         */
        boolean setConfigValue(String name, String value);
    }

    public static interface Utilities {

    }

    public static interface Services {

        /**
         * AndroidPlatformImpl passes the task to BlurServiceMother.runTask.
         */
        void runTask( Runnable r );
    }

    Context getContext();
    /**
     * This is the same preferences object that the Configurations getter and setter lock on.
     */
    SharedPreferences getSharedPreferences();

    Configurations getConfiguration();

    DeviceInfo getDeviceInfo();

    /**
     * In AndroidPlatformImpl, identifier getters return sentinel strings such as "NO_IMEI" or
     * "INVALID_IMSI" instead of null. Country, hardware and version lookups can still return null.
     */
    public static interface DeviceInfo {

        /**
         * @return the country of the device, falling back to the one in the blur version
         */
        String getCountry();

        /**
         *  Blur encodes the country of the device in its build string
         *  and this method gets it out and returns it to the caller.
         * @return the country of the device
         */
        String getCountryFromBlurVersion();
        /**
         * @return the carrier of the device
         */
        String getCarrier();

        /**
         * @return the OS of the device
         */
        String getOSVersion();

        /**
         * @return the software version name
         */
        String getSWVersion();

        /**
         * @return the software/build checksum
         */
        String getSWChksum();

        /**
         * @return IMSI of the device
         */
        String getIMSI();

        /**
         * @return Phone number of the device.
         */
        String getPhoneNumber();

        /**
         * @return Serial number of the device.
         */
        String getSerialNumber();

        /**
         * @return IMEI of the device
         */
        String getIMEI();

        /**
         * @return the hardware type that Blur is running on
         */
        String getHardwareType();

        /**
         * @return the system language of the device
         */
        String getLanguage();

        /**
         * @return the device barcode
         */
        String getBarcode();

        /**
         * @return the device BOTA configuration Id
         */
        String getBotaConfigId();

        /**
         * @return the Build Number
         */
        String getBuildNumber();
    }
}
