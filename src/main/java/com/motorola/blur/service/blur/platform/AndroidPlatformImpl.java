/*
 * Implements the IPlatform contract on Android by turning each sub-interface into calls on the
 * Context, its SharedPreferences, android.util.Log, the power, telephony and connectivity
 * services, and system properties read through BSUtils. The constructor opens one preferences file
 * and builds one instance each of the configuration, device info, logger, services and utilities
 * helpers, which the getters then hand out. Network helpers and wake locks are instead created
 * fresh on each call. Stored settings are strings in that preferences file and are parsed on each
 * read, falling back to Configuration defaults where a getter asks for one. Device identifiers
 * come from telephony or system properties, are validated, and are replaced by marker strings or
 * by stored override values when missing or malformed.
 */
package com.motorola.blur.service.blur.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Version;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Configurations, DeviceInfo and Network are inner (non-static) classes that read the outer
 * _context, _prefs and getConfiguration(), so each instance is tied to the AndroidPlatformImpl
 * that created it.
 */
public final class AndroidPlatformImpl implements IPlatform {
    /**
     * Wraps one Android wake lock and is single-use, because release drops the underlying lock.
     */
    static class PowerManagerWakeLock implements IPlatform.PowerManagerWakeLock {
        private PowerManager.WakeLock wl;

        PowerManagerWakeLock(PowerManager.WakeLock wl) {

            this.wl = wl;
        }

        @Override
        public void acquire() {
            this.wl.acquire();
        }

        @Override
        public void release() {
            this.wl.release();
            // Clearing the reference makes any later acquire or release on this wrapper throw
            // NullPointerException, so callers pair one acquire with one release and then ask
            // newWakeLock for a new lock.
            this.wl = null;
        }
    }

    static class Services implements IPlatform.Services {
        @Override
        public void runTask(Runnable task) {
            // Scheduling is left entirely to BlurServiceMother; this class adds no queue or
            // threads of its own.
            BlurServiceMother.runTask( task );
        }
    }

    static class Logger implements IPlatform.Logger {

        @Override
        public void registerTag(String logTag) {
            // Registration is forwarded to BlurMotherFrameworkDeps, while the level methods below
            // write straight to android.util.Log and do not consult registered tags.
            BlurMotherFrameworkDeps.registerTag(logTag);
        }

        @Override
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void v(String tag, String msg) {
            Log.v(tag, msg);
        }

        @Override
        public void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public void w(String tag, String msg, Throwable tr) {
            Log.w(tag, msg, tr);
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(tag, msg);
        }

        @Override
        public void e(String tag, String msg, Throwable tr) {
            Log.e(tag, msg, tr);
        }

        /**
         * Not part of the IPlatform.Logger contract; Log.isLoggable checks the tag's configured
         * minimum level, and isDebugLoggable calls it with DEBUG.
         */
        public boolean isLoggable(String tag, int level) {
            return Log.isLoggable(tag, level);
        }

        @Override
        public boolean isDebugLoggable(String tag) {
            return isLoggable(tag, Log.DEBUG);
        }
    }

    /**
     * Holds two kinds of lookup: named Android resources found through getResourceID (getBoolean,
     * getString, getInt), and string settings kept in the shared preferences file and read through
     * getConfigValue, which the typed getters then parse.
     */
    class Configurations implements IPlatform.Configurations {

        private static final String BACKOFF_VALUES_DELIM = ",";

        @Override
        public String getMmiApiBaseUrl() {
            return getConfigValue(Configuration.MMAPI_URL.dbName());
        }

        // name has the form <package>.R.<type>.<id>
        private int getResourceID(String name, String strDataType)
        {
            // For "com.example.app.R.bool.use_cache" with type "bool", the package is
            // "com.example.app", and the id starts one character past the last "bool", which skips
            // the dot and gives "use_cache". A name without ".R." makes lastIndexOf return -1, and
            // substring then throws StringIndexOutOfBoundsException.
            String strPackage = name.substring(0, name.lastIndexOf(".R."));
            String strId = name.substring(name.lastIndexOf(strDataType) + strDataType.length() + 1);
            Log.d(LOG_TAG, "AndroidPlatformImpl.Configuration: " + strPackage + ", "+strId);

            // Resources.getIdentifier returns 0 when no resource matches, and the typed getters
            // below treat 0 as not found.
            return _context.getResources().getIdentifier(strId, strDataType, strPackage);
        }

        @Override
        public boolean getBoolean(String configPropertyName, boolean defaultValue) {
            int nId =  getResourceID(configPropertyName, "bool");
            // On a zero id the caller's default is returned unchanged, and only the debug log
            // records the miss.
            if( nId == 0 ) {
                Log.d(LOG_TAG, "AndroidPlatformImpl.Configuration.getBoolean:: Failed");
            }
            else {
                defaultValue =  _context.getResources().getBoolean(nId);
            }
            return defaultValue;
        }

        @Override
        public String getString(String configPropertyName, String defaultValue) {
            int nId =  getResourceID(configPropertyName, "string");
            if( nId == 0 ) {
                Log.d(LOG_TAG, "AndroidPlatformImpl.Configuration.getString:: Failed");
            }
            else {
                defaultValue =  _context.getResources().getString(nId);
            }
            return defaultValue;
        }

        @Override
        public int getInt(String configPropertyName, int defaultValue) {
            int nId =  getResourceID(configPropertyName, "integer");
            if( nId == 0 ) {
                Log.d(LOG_TAG, "AndroidPlatformImpl.Configuration.getInt:: Failed");
            }
            else {
                defaultValue =  _context.getResources().getInteger(nId);
            }
            return defaultValue;
        }

        @Override
        public String getMMApiDeviceID() {
            return getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
        }

        @Override
        public String getMMApiSessionToken() {
            return getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
        }

        @Override
        public String getMMApiSettingsVersion() {
            return getConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName());
        }

        @Override
        public String getOAuthToken() {
            // The OAuth credentials are stored under literal preference keys rather than
            // Configuration entries, so they are found through getConfigValue with these exact
            // names.
            return getConfigValue("blur.service.cred.oauthToken");
        }

        @Override
        public String getOAuthSecret() {
            return getConfigValue("blur.service.cred.oauthTokenSecret");
        }

        @Override
        public Integer getSocketTimeout() {

            String val = getConfigValue(Configuration.SOCKET_TIMEOUT.dbName());
            // Returns null when unset. A stored non-numeric string makes Integer.valueOf throw
            // NumberFormatException to the caller, because nothing here catches it.
            return (val == null)?null:Integer.valueOf(val);
        }

        @Override
        public Long getTimeSkew() {
            String val = getConfigValue("blur.service.cred.timeskew");
            // Follows the same null-or-parse rule as getSocketTimeout, but parses a Long.
            return (val == null)?null:Long.valueOf(val);
        }

        @Override
        public Boolean useApnProxy() {
            // Any value other than exactly "0", including "1", an empty string or a null default,
            // yields true; only a stored or default "0" yields false.
            return !"0".equals(configValueOrDefault(Configuration.USE_APN_PROXY));
        }

        @Override
        public Integer getChunkSizeDefault() {
            Integer integer = null;

            // Unlike getChunkSize, this falls back to the Configuration default when unset and
            // catches parse errors, returning null instead of throwing; a stored "abc" logs an
            // error and gives null.
            try {
                String val = getConfigValue(Configuration.CHUNK_SIZE.dbName());

                if (val == null) {
                    val = Configuration.CHUNK_SIZE.defaultValue();
                }
                integer = Integer.valueOf(val);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error getting CHUNK_SIZE from the configuration");
            }

            return integer;

        }

        @Override
        public Integer getChunkSize() {
            String val = getConfigValue(Configuration.CHUNK_SIZE.dbName());
            // Returns null when nothing is stored and throws NumberFormatException for a
            // non-numeric stored value.
            return (val == null)?null:Integer.valueOf(val);
        }

        @Override
        public Boolean getSendPersonalInfo() {
            // Follows the same rule as useApnProxy: anything but "0" is true.
            return !"0".equals(configValueOrDefault(Configuration.MOTHER_SEND_PERSONAL_INFO));
        }

        @Override
        public Integer getWakelockTime() {
            // There is no catch here, so a non-numeric stored or default value throws
            // NumberFormatException, and a null default does too.
            return Integer.valueOf(configValueOrDefault(Configuration.WAKE_LOCK_TIME));
        }

        @Override
        public int[] getBackOffTimeValues() {
            String values = getConfigValue(Configuration.MOTHER_BACKOFF_VALUES.dbName());
            if (values == null) {
                values = com.motorola.blur.service.blur.Configuration.MOTHER_BACKOFF_VALUES.defaultValue();
            }

            // StringTokenizer skips empty fields, so "30,,60,120" gives three tokens and the array
            // [30, 60, 120]. Whitespace is kept, so " 60" makes parseInt throw
            // NumberFormatException out of this method. An empty string gives a zero-length array.
            StringTokenizer tokenizer = new StringTokenizer(values, BACKOFF_VALUES_DELIM);
            int[] retVal = new int[tokenizer.countTokens()];
            for (int index=0; index < retVal.length; index++) {
                retVal[index] = Integer.parseInt((String)tokenizer.nextElement());
            }
            return retVal;
        }

        @Override
        public String getCCEAppId() {
            return getConfigValue(Configuration.MMAPI_APP_ID.dbName());
        }

        @Override
        public String getCCEAppSecret() {
            return getConfigValue(Configuration.MMAPI_APP_SECRET.dbName());
        }

        @Override
        public Integer getThreadPoolSize() {
            Integer integer = null;

            try {
                // parseInt(null) throws NumberFormatException, so an unset value and a non-numeric
                // value are both caught and both turn into a null result.
                integer = Integer.parseInt(getConfigValue(Configuration.MOTHER_THREAD_POOL_SIZE.dbName()));
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error getting MOTHER_THREAD_POOL_SIZE from the configuration");
            }

            return integer;
        }

        @Override
        public Integer getSchedulerPoolSize() {
            Integer integer = null;

            try {
                // Follows the same rule as getThreadPoolSize: null when unset or not numeric, with
                // an error logged.
                integer = Integer.parseInt(getConfigValue(Configuration.MOTHER_SCHEDULER_POOL_SIZE.dbName()));
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error getting MOTHER_SCHEDULER_POOL_SIZE from the configuration");
            }

            return integer;

        }

        /** The stored value, or the setting's default when none is stored. */
        private String configValueOrDefault(Configuration config) {
            String value = getConfigValue(config.dbName());
            return value != null ? value : config.defaultValue();
        }

        @Override
        public String getConfigValue(String name) {
            String value;
            // Lookups and edits made through this class both lock on _prefs, so they are
            // serialized. An absent key comes back as null, which the getters above treat as not
            // set.
            synchronized(_prefs){
                value = _prefs.getString(name, null);
                // Only the key is logged, not the value, so values such as the OAuth secret are
                // not written to the log.
                Log.d(LOG_TAG, "Looking up config value: " + name);
            }
            return value;
        }

        @Override
        public boolean setConfigValue(String name, String value) {
            synchronized (_prefs) {
                SharedPreferences.Editor edit = _prefs.edit();
                edit.putString(name, value);
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, so a following getConfigValue sees the new value, while the true
                // result does not depend on the disk write.
                edit.apply();
                return true;
            }
        }
    }

    class Utilities implements IPlatform.Utilities {


    }

    /**
     * Several methods here parse the software version string with Version.fromString. The
     * identifier getters fall back to stored configuration overrides when telephony values are
     * missing or rejected.
     */
    class DeviceInfo implements IPlatform.DeviceInfo {

        private static final String BLUR_VERSION_PROP = "ro.build.version.full";


        public DeviceInfo() { }

        @Override
        public String getCountry() {
            // A non-blank system region property is returned as is. A null, empty or
            // whitespace-only value falls back to the geography parsed from the software version,
            // and if parsing throws, that original blank or null value is returned.
            String country = BSUtils.getSystemStringProperty("ro.product.locale.region");
            if (country == null || country.trim().isEmpty()) {
                String version = getSWVersion();
                try {
                    Version version1 = Version.fromString(version);
                    country = version1.getGeography();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "failed to parse country/region from blur version " + version, ex);
                    ex.printStackTrace();
                }
            }
            return country;
        }

        @Override
        public String getCountryFromBlurVersion() {
            // Returns null whenever parsing the software version throws.
            String country = null;
            String version = getSWVersion();

            try {
                Version version1 = Version.fromString(version);
                country = version1.getGeography();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "failed to parse country/region from blur version " + version, ex);
                ex.printStackTrace();
            }
            return country;
        }


        @Override
        public String getCarrier() {
        	// Returns an empty string, not null, whenever parsing the version throws.
        	String s = "";
        	try {
        		s = Version.fromString(getSWVersion()).getCarrier();
        	}
        	catch (Exception ignored) { }
        	return s;
        }

        @Override
        public String getOSVersion() {
            String androidOS = Build.VERSION.RELEASE;
            return androidOS;
        }

        @Override
        public String getSWVersion() {
            String version = BSUtils.getSystemStringProperty(BLUR_VERSION_PROP);
            return version;
        }

        @Override
        public String getIMSI() {
            String imsi = null;

            // There are three outcomes: NO_IMSI for devices without mobile data capability,
            // IMSI_NOT_AVAILABLE when the telephony service or the subscriber id is null, and
            // INVALID_IMSI when the value is not 13 to 16 digits. A 15-digit string passes, while
            // a 12-digit one or one with a letter is replaced.
            if (BSUtils.isMobileDataCapable(_context)) {
                TelephonyManager mTelephonyManger = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
                if (mTelephonyManger != null) {
                    imsi = mTelephonyManger.getSubscriberId();
                    if (null != imsi) {
                        // Pattern.matches must match the whole string, so "^[0-9]*" accepts digits
                        // only, and the length bounds exclude the empty string.
                        if ((imsi.length() < 13) || (imsi.length() > 16) || !Pattern.matches("^[0-9]*", imsi)) {
                            imsi = "INVALID_IMSI";
                        }
                    }
                }
                if (null == imsi) {
                    imsi = "IMSI_NOT_AVAILABLE";
                }
            } else {
                imsi = "NO_IMSI";
            }

            // The == checks compare references, and they match because imsi was assigned these
            // same interned literals above. NO_IMSI is not replaced, and an override applies only
            // when the stored value is non-empty.
            if ((imsi == "INVALID_IMSI") || (imsi == "IMSI_NOT_AVAILABLE")) {
                String configValue = getConfiguration().getConfigValue(Configuration.MMAPI_IMSI.dbName());
                if ((configValue != null) && !configValue.equals("")) {
                    imsi=configValue;
                }
            }
            Log.d(LOG_TAG, "getIMSI() returning");

            return imsi;
        }

        @Override
        public String getPhoneNumber() {
            String phoneNum = null;

            // Uses the same outcome scheme as getIMSI: NO_PHONE_NUMBER without mobile data,
            // PHONE_NUMBER_NOT_AVAILABLE when no number is reported, and INVALID_PHONE_NUMBER
            // unless the value is 7 to 50 characters of digits, '+', '-' or space. "+1 555-0100",
            // which has 11 characters, passes.
            if (BSUtils.isMobileDataCapable(_context)) {
                TelephonyManager mTelephonyManger = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
                if (mTelephonyManger != null) {
                    phoneNum = mTelephonyManger.getLine1Number();
                    if (null != phoneNum) {
                        if ((phoneNum.length() < 7) || (phoneNum.length() > 50) || !Pattern.matches("^[\\+0-9\\- ]*", phoneNum)) {
                            phoneNum = "INVALID_PHONE_NUMBER";
                        }
                    }
                }
                if (null == phoneNum) {
                    phoneNum = "PHONE_NUMBER_NOT_AVAILABLE";
                }
            } else {
                phoneNum = "NO_PHONE_NUMBER";
            }

            // Only these two markers, not NO_PHONE_NUMBER, are replaced, and only by a non-empty
            // stored MMAPI_PHONE_NUM value.
            if ((phoneNum == "INVALID_PHONE_NUMBER") || (phoneNum == "PHONE_NUMBER_NOT_AVAILABLE")) {
                String configValue = getConfiguration().getConfigValue(Configuration.MMAPI_PHONE_NUM.dbName());
                if ((configValue != null) && !configValue.equals("")) {
                    phoneNum=configValue;
                }
            }
            Log.d(LOG_TAG, "getPhoneNumber() returning");

            return phoneNum;
        }

        @Override
        public String getSerialNumber() {
            String serialNum = BSUtils.getSerialNum(_context);
            // BSUtils supplies the serial and its marker strings. These two markers are swapped
            // for a non-empty stored MMAPI_SERIAL_NUM value, and the check uses equals because the
            // strings come from another class.
            if (serialNum.equals("INVALID_SERIAL_NUMBER") || serialNum.equals("SERIAL_NUMBER_NOT_AVAILABLE")) {
                String configValue = getConfiguration().getConfigValue(Configuration.MMAPI_SERIAL_NUM.dbName());
                if ((configValue != null) && !configValue.equals("")) {
                    serialNum=configValue;
                }
            }
            Log.d(LOG_TAG, "getSerialNumber() returning: " + serialNum);

            return serialNum;
        }

        @Override
        public String getIMEI() {
            String imei = null;

            if (BSUtils.isMobileDataCapable(_context)) {
                TelephonyManager mTelephonyManger = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
                if (mTelephonyManger != null) {
                    imei = mTelephonyManger.getDeviceId();
                    // A value passes when it is 14 to 50 hexadecimal characters, so a 15-digit
                    // value passes; any other non-null value becomes INVALID_IMEI.
                    if ((null != imei) && ((imei.length() < 14) || (imei.length() > 50) || !Pattern.matches("^[0-9a-fA-F]*", imei))) {
                        imei = "INVALID_IMEI";
                    }
                }
                if (null == imei) {
                    imei = "IMEI_NOT_AVAILABLE";
                }
            } else {
                imei = "NO_IMEI";
            }

            // As in getIMSI, only the not-available and invalid markers take a non-empty stored
            // MMAPI_IMEI override, and NO_IMEI is kept.
            if ((imei == "IMEI_NOT_AVAILABLE") || (imei == "INVALID_IMEI")) {
                String configValue = getConfiguration().getConfigValue(Configuration.MMAPI_IMEI.dbName());
                if ((configValue != null) && !configValue.equals("")) {
                    imei=configValue;
                }
            }
            Log.d(LOG_TAG, "getIMEI() returning");

            return imei;
        }

        @Override
        public String getHardwareType() {
            String version = getSWVersion();
            String hwType = null;

            try {
                Version version1 = Version.fromString(version);
                // Returns null when the software version cannot be parsed.
                hwType = version1.getHardware();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "failed to parse blur version " + version, ex);
                ex.printStackTrace();
            }
            return hwType;
        }

        @Override
        public String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        @Override
        public String getBarcode() {
            return BSUtils.readBarcode();
        }

        @Override
        public String getBotaConfigId() {
            return BSUtils.getSystemStringProperty(BOTA_CONFIG_ID);
        }

        @Override
        public String getSWChksum() {
            return BSUtils.getSWChksum();
        }

        @Override
        public String getBuildNumber() {
            // Reads BlurServiceMother's version rather than getSWVersion. The result is the build
            // number in unpadded lowercase hex, so 4660 becomes "1234" and 10 becomes "a", or
            // "FFFF" when the version is null, empty or fails to parse.
            String version = BlurServiceMother.getBlurVersion();
            String crc = "FFFF";

            if (null != version && !version.isEmpty()) {
                try {
                    Version v = Version.fromString(version);
                    crc = Integer.toHexString(v.getBuildNumber());
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "getBuildNumber() crc " + version , ex);
                }
            }
            return crc;
        }
    }

    /**
     * Each Network instance caches the last active NetworkInfo in _ni. getNetwork returns a new
     * instance on every call, so this cache is not shared between callers.
     */
    class Network implements IPlatform.Network {

        /**
         * Every hasNetwork and getApnName call refreshes this field. The type checks below read it
         * only right after hasNetwork has set it non-null, relying on && and ?: short-circuiting.
         */
        private NetworkInfo _ni;
        final String OTHER = "OTHER";
        final String DISALLOW_DELIM = ",";
        /**
         * Row i must hold the code i in its second column, because getWanTypeAsString indexes by
         * the telephony network type and cross-checks that code; type 13 maps to "LTE".
         */
        private final String[][] WAN = {
            {"UNKNOWN", "0"},
            {"GPRS", "1"},
            {"EDGE", "2"},
            {"UMTS", "3"},
            {"CDMA", "4"},
            {"EVDO_0", "5"},
            {"EVDO_A", "6"},
            {"1xRTT", "7"},
            {"HSDPA", "8"},
            {"HSUPA", "9"},
            {"HSPA", "10"},
            {"IDEN", "11"},
            {"EVDO_B", "12"},
            {"LTE", "13"},
            {"EHRPD", "14"},
            {"HSPA+", "15"}
        };
        private TelephonyManager _tm;
        private ConnectivityManager _cm;

        Network() {
            // Both system services are fetched once per Network instance, here in the constructor.
            _tm = (TelephonyManager) _context.getSystemService( Context.TELEPHONY_SERVICE );
            _cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        @Override
        public String getApnName() {
            String name = null;
            // Unlike hasNetwork, this uses the active network even when it is not connected, and
            // it returns null when no network is active.
            _ni = _cm.getActiveNetworkInfo();
            if ( _ni != null )
                name = _ni.getExtraInfo();

            return name;
        }

        @Override
        public boolean hasNetwork() {
            _ni = _cm.getActiveNetworkInfo();
            return _ni != null && _ni.isConnected();
        }


        @Override
        public Integer getWanType( ) {
            // Reports the telephony network type whenever any network is connected, even when the
            // active connection is Wi-Fi or Ethernet, and returns null when nothing is connected.
            return (!hasNetwork() ? null : (Integer) _tm.getNetworkType() );
        }

        @Override
        public String getWanTypeAsString() {
            String s = null;
            final Integer _type = getWanType();
            if ( _type != null ) {
                final int type = _type.intValue();
                // A type outside the table, such as a negative value or anything from 16 up, gives
                // OTHER. A row whose code does not equal its index logs an error and leaves the
                // result null, as having no connection does.
                if ( type < 0 || type >= WAN.length ) {
                    Log.e(LOG_TAG, "getWanTypeAsString: unsupported network type: " + type );
                    s = OTHER;
                }
                else {
                    if ( type != Integer.parseInt( WAN[ type ][ 1 ]) )
                        Log.e(LOG_TAG, "getWanTypeAsString: * something terribly wrong * the static WAN structure is wrongly arranged " +
                          " mismatch between network type (" + type + ") and our type (" + WAN[ type ][ 1 ] + ")" );
                    else
                        s = WAN[ type ][ 0 ];
                }

            }
            return s;
        }

        @Override
        public boolean isEthernet() {
            return hasNetwork() && _ni.getType() == ConnectivityManager.TYPE_ETHERNET;
        }

        @Override
        public boolean isWifi() {
            return hasNetwork() ? _ni.getType() == ConnectivityManager.TYPE_WIFI : false;
        }

        @Override
        public boolean isMobile() {
            return hasNetwork() && _ni.getType() == ConnectivityManager.TYPE_MOBILE ;
        }

        @Override
        public boolean isWan() {
            // TYPE_MOBILE_DUN counts as WAN here but not in isMobile. isWifi calls hasNetwork
            // again, which refreshes _ni before the type is read.
            return hasNetwork() && !isWifi()
              && (_ni.getType() == ConnectivityManager.TYPE_MOBILE || _ni.getType() == ConnectivityManager.TYPE_MOBILE_DUN);
        }
    }

    @Override
    public PowerManagerWakeLock newWakeLock() {
        PowerManager pm = (PowerManager) _context.getSystemService( Context.POWER_SERVICE);
        // Each call creates a new partial wake lock tagged with IPlatform.TAG, which keeps the CPU
        // running while the screen may turn off; it is not held until acquire is called.
        return new PowerManagerWakeLock(pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG ));
    }

    private IPlatform.Logger _logger;

    @Override
    public IPlatform.Logger getLogger() {
        return _logger;
    }

    /**
     * Each call creates a fresh Network, which brings fresh system-service lookups and an empty
     * _ni cache.
     */
    @Override
    public Network getNetwork() { return new Network(); }

    private final IPlatform.Utilities _utilities;
    public IPlatform.Utilities getUtilities() { return _utilities; }

    private final IPlatform.Services _services;
    public IPlatform.Services getServices() {
        return _services;
    }

    private final IPlatform.Configurations _configuration;
    @Override
    public IPlatform.Configurations getConfiguration() {
        return _configuration;
    }

    private final DeviceInfo _deviceInfo;
    @Override
    public IPlatform.DeviceInfo getDeviceInfo() { return _deviceInfo; }

    private static final String PREFS_NAME = "blur_services_config";

    private static final String LOG_TAG = "AndroidPlatformImpl";

    private static final String BOTA_CONFIG_ID = "provision.multi.config.id";

    private final Context _context;
    @Override
    public Context getContext() { return _context; }

    private final SharedPreferences _prefs;
    @Override
    public SharedPreferences getSharedPreferences() { return _prefs; }

    public AndroidPlatformImpl(Context context, String prefsFilename ) {
        this._context = context;
        // Mode 0 is Context.MODE_PRIVATE. This one preferences object backs every getConfigValue
        // and setConfigValue call and is also exposed through getSharedPreferences.
        _prefs = _context.getSharedPreferences(prefsFilename, 0);
        // The helper instances are created once here, and the getters return them. None of their
        // constructors touches outer state, so the order of these lines has no effect on them.
        _utilities = new Utilities();
        _services = new Services();
        _deviceInfo = new DeviceInfo();
        _configuration = new Configurations();
        _logger = new Logger();
    }
}
