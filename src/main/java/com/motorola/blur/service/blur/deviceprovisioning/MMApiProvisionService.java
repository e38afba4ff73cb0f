package com.motorola.blur.service.blur.deviceprovisioning;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.SRPUtil;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.dp.exception.DPException;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MMApiProvisionService extends BroadcastReceiver implements IDeviceProvisioning, MMApiWebService.WSRequestCallback{

    //MMAPI Broadcasts
    /** Action string for a successful login */
    public static final String MMAPI_SUCCESSFUL_LOGIN_ACTION = "com.motorola.blur.service.mmapi.succesful.login";

    /** Action string sent when the session expires */
    public static final String MMAPI_SESSION_EXPIRED_ACTION = "com.motorola.blur.service.mmapi.session.expired";

    /** Action to force a login to obtain a new session */
    public static final String MMAPI_FORCED_LOGIN_ACTION = "com.motorola.blur.service.mmapi.force.login";

    /** String identifed for the reason that triggered the
     * MMAPI_FORCED_LOGIN_ACTION  */
    public static final String MMAPI_FORCED_LOGIN_REASON = "KEY_REQUEST_REASON";

    /** Possible value for MMAPI_FORCED_LOGIN_REASON triggered via push notification */
    public static final String MMAPI_FORCED_LOGIN_REASON_C2DM = "c2dm";

    /** Possible value for MMAPI_FORCED_LOGIN_REASON triggered due to invalid
     * session token */
    public static final String MMAPI_FORCED_LOGIN_REASON_SESSION_INVALID = "invalid_session";

    // Tag for the logger
    public static final String LOG_TAG = "MMApiProvisionService";

    /**
      * Sent when updated MM API settings have been stored. This can be used by other
      * services to re-initialize itself with the latest configuration.<p>
      */
    public static final String CCE_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.mmapi.config.updated";

    // Default session expiration interval if the server value can't be parsed
    private static final int DEFAULT_SESSION_EXPIRATION_INTERVAL = 1 * 24 * 60 * 60;

    // Max session expiration interval
    private static final int MAX_SESSION_EXPIRATION_INTERVAL = 7 * 24 * 60 * 60;

    // Min session expiration interval
    private static final int MIN_SESSION_EXPIRATION_INTERVAL = 30 * 60;

    /**
     * Upper bound, in seconds, for the server's retry_after value.
     */
    private static final int MAX_RETRY_AFTER_SECS = 30 * 60;

    private static final String KEY_ERROR = "com.motorola.blur.service.blur.deviceprovisioning.error";

    /**
     * Configuration key for the wall-clock time of the last successful provisioning, in
     * milliseconds.
     */
    private static final String PROVISION_TIME = "blur.service.mother.provisionTime";

    /**
     * The response and login-limit names are the only ones that trigger a retry in onReceive.
     */
    private static final String BACKOFF_RESPONSE_APP_NAME = "MMApiProvisionServiceResponse";
    private static final String BACKOFF_REQUEST_APP_NAME = "MMApiProvisionServiceRequest";
    private static final String LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME = "MMApiProvisionServiceLimitLoginReqs";

    /**
     * Errors that are possible while trying to provision the device
     */
    private enum Error {
        /**
         * The enum name is sent as a string in the KEY_ERROR extra, so renaming a constant changes
         * what receivers get.
         */
        ERROR_OK,
        ERROR_NET,
        ERROR_ALREADY,
        ERROR_FAIL
    }

    // Contains the single instance for this class
    private static MMApiProvisionService instance_;

    //indicate if we have an outstanding request
    private boolean mOutstandingReq = false;

    //object to talk to netw
    private MMApiWebService mMMApiWS;

    //info about the device
    private IPlatform.DeviceInfo mDevInfo;

    //broadcast fired by the session expiration alarm
    private PendingIntent mPendingIntent;

    //the environment interface
    private IPlatform mEnv;

    private String mDeviceId;
    private String mSessionToken;
    /**
     * Raw expiration string from the server, in seconds and not clamped.
     */
    private String mSessionExpiration;
    private String mSettingsVersion;

    private String mAppId;
    private String mAppSecret;

    //platform modules
    private IPlatform.Configurations mConfig;
    private IPlatform.Logger mLog;
    private IPlatform.Network mNetwork;

    //indicate the provisioning should be intiated by login
    private boolean provisioningReqOnLoginError = false;

    //The back off engine for mmapi
    private MMApiBackOffService mBackOffService;

    /**
     * Request type repeated when a back-off ends.
     */
    private IDeviceProvisioning.request_type mBackOffReqType;

    //Number of forced login attempts
    private int mNumOfForcedLogins;

    /**
     * 0 disables the limit on invalid-session forced logins.
     */
    private int mMaxForcedLoginCnt;

    // Construct singleton
    private MMApiProvisionService(IPlatform env, MMApiWebService ws) {
        mEnv     = env;
        mMMApiWS = ws;
        mConfig  = mEnv.getConfiguration();
        mLog     = mEnv.getLogger();
        mNetwork = mEnv.getNetwork();

        //set the app credentials
        mAppId = mConfig.getCCEAppId();
        mAppSecret = mConfig.getCCEAppSecret();

        String perm = "com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
        // Request code 0 and flags 0 give the same PendingIntent on every call, so each
        // AlarmManager.set in handleResponse replaces the earlier session alarm instead of adding
        // another.
        mPendingIntent = PendingIntent.getBroadcast(mEnv.getContext(), 0, 
               new Intent(MMAPI_SESSION_EXPIRED_ACTION), 0);

        mBackOffService = MMApiBackOffService.getInstance(env);

        try {
            // An unparsable limit falls back to 0, which disables the forced-login limit.
            mMaxForcedLoginCnt = Integer.parseInt(mConfig.getConfigValue(
                      Configuration.MMAPI_MAX_LOGIN_ATTEMPTS.dbName()));

            mLog.d(LOG_TAG, "Configuring max forced login attempts to " + mMaxForcedLoginCnt);
        } catch (NumberFormatException nfe) {
            mLog.e(LOG_TAG, "Error parsing MMAPI_MAX_LOGIN_ATTEMPTS .. ");
            mMaxForcedLoginCnt = 0;
        }

        IntentFilter filter = new IntentFilter(MMAPI_SESSION_EXPIRED_ACTION);
        filter.addAction(MMAPI_FORCED_LOGIN_ACTION);
        filter.addAction("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE");
        filter.addAction("com.motorola.blur.service.mmapi.trynow");
        // Only senders holding this permission can deliver these actions to the receiver.
        env.getContext().registerReceiver(this, filter, perm, null);
        mLog.registerTag(LOG_TAG);
        mLog.d(LOG_TAG, "MMApiProvisionService created...");
    }

    /**
     * Gets the single instance of the class.
     */
    public static MMApiProvisionService getInstance(IPlatform env, MMApiWebService ws) {
        // The first caller's env and ws are kept; arguments passed on later calls are ignored.
        if (instance_ == null) {
            synchronized (MMApiProvisionService.class) {
                if (instance_ == null) {
                    instance_ = new MMApiProvisionService(env, ws);
                }
            }
        }
        return instance_;
    }

    /** Shutdowns the service
      * Unregisters the broadcast receiver
      */
    public void shutdown() {
        mLog.d(LOG_TAG, "Shutting down ...");
        mEnv.getContext().unregisterReceiver(this);
        instance_ = null;
    }

    /**
    * Determines if we have a pending message 
    * 
    * @return true if we have a pending req
    */
    private boolean _hasPendingReq() {
       return mOutstandingReq;
    }

    /**
     * Stores MM authentication info in shared preferences:
     * device id, session token, session expiration and the
     * phone number, serial number, IMSI and IMEI of the device
     *
     * @param deviceID the ID of the device 
     * @param sToken session token 
     * @param sExpiration session expiration in seconds 
     */
    private boolean _setMMApiCredInfo(String deviceID, String sToken, String sExpiration) {
        mLog.d(LOG_TAG, "_setMMApiCredInfo: storing credential info ");
        
        SharedPreferences mPrefs = mEnv.getSharedPreferences();

        IPlatform.DeviceInfo devInfo = mEnv.getDeviceInfo();

        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();

            edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), deviceID);
            edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), sToken);
            edit.putString(Configuration.MMAPI_SESSION_EXPIRATION.dbName(), sExpiration);

            edit.putString(Configuration.MMAPI_PHONE_NUM.dbName(),devInfo.getPhoneNumber());
            edit.putString(Configuration.MMAPI_SERIAL_NUM.dbName(),devInfo.getSerialNumber());
            edit.putString(Configuration.MMAPI_IMSI.dbName(),devInfo.getIMSI());
            edit.putString(Configuration.MMAPI_IMEI.dbName(),devInfo.getIMEI());

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so receivers of the broadcasts below already read the new values.
            edit.apply();

            //Sent the successful login action
            Intent loginIntent = new Intent(MMAPI_SUCCESSFUL_LOGIN_ACTION);
            BSUtils.sendBroadcast(mEnv.getContext(), loginIntent);

            //Also send back an intent to send ist of pending notifications
            Intent i = new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS");
            BSUtils.sendBroadcast(mEnv.getContext(), i);

            return true;
        }
    }

    /**
     * Stores the settings in shared preferences 
     *
     * @param settingsVersion settings version 
     * @param settings settings hashmap read from the JSON response to request form the server 
     */
    private boolean _setMMApiSettings(String settingsVersion, HashMap<String, String> settings) {
        SharedPreferences mPrefs = mEnv.getSharedPreferences();
        mLog.d(LOG_TAG,"_setMMApiSettings: storing updated settings for settings version: " + settingsVersion);
        synchronized(mPrefs) {
            SharedPreferences.Editor edit = mPrefs.edit();

            // The version is written only together with at least one setting. An empty or null map
            // leaves the stored version unchanged and sends no config-updated broadcast.
            if( (settings!=null) && settings.size() > 0 ) {
                edit.putString(Configuration.MMAPI_SETTINGS_VERSION.dbName(), settingsVersion);     
                for(Map.Entry<String,String> entry : settings.entrySet() ){
                    mLog.i(LOG_TAG,"_setMMApiSettings storing setting " + entry.getKey()
                                   + ":" + entry.getValue());
                    edit.putString(entry.getKey(), entry.getValue());     
                }
                Intent cceConfigUpdateIntent = new Intent(CCE_CONFIG_UPDATED_ACTION); 
                BSUtils.sendBroadcast(mEnv.getContext(),cceConfigUpdateIntent);
            }else{
                mLog.i(LOG_TAG,"_setMMApiSettings: no settings found");
            }

            edit.apply();
            return true;
        }
    }

    /** Returns the device id
    *
    * @return The device ID assigned by the MMAPI provisioning
    */
    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    /** Returns the session the token
     *
     * @return The token assigned by the MMAPI provisioning
     */
    @Override
    public String getSessionToken() {
        return mSessionToken;
    }

    /** Returns the session expiration
     *
     * @return The expiration in seconds we got from server, to be used in setting 
     * the session expiration alarm
     */
    @Override
    public String getSessionExpiration() {
        return mSessionExpiration;
    }

    /**
     * Generates a secure random string for the device secret
     * @return a secure random string for device secret
     */
    private String getDeviceSecret() {
       String deviceSecret = mConfig.getConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName());

       // The secret is created once and persisted; later calls return the stored value. Twenty
       // random bytes give 40 hex characters, which are cut to 20. On failure nothing is stored,
       // so the next call tries again.
       if( deviceSecret == null) {
           try {
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                byte[] passwordBytes = new byte[20];
                sr.nextBytes(passwordBytes);
                deviceSecret = SRPUtil.tohex(passwordBytes);
                if(deviceSecret.length() > 20){
                    deviceSecret = deviceSecret.substring(0,20);
                }
                mConfig.setConfigValue(Configuration.MMAPI_DEVICE_SECRET.dbName(), deviceSecret);
            }catch( Exception e){
                mLog.e(LOG_TAG,"Failed to generate device secret...");
                deviceSecret = null;
            }
       }

       return deviceSecret;
    }

    /**
     * Helper method to create JSON string for a device create request
     *
     * @return A JSON string in the format "{deviceSecret:, deviceInfo:{}}"
     */
    private String getDeviceIDJSON() {

        String retPayload = null;
        String deviceSecret = getDeviceSecret();

        if(deviceSecret == null) {
            mLog.e(LOG_TAG, "Failed to generate device secret for getDeviceIDJSON");
        } else {
            try {
                JSONObject devInfoObj = mMMApiWS.getDeviceInfoJsonObj();
                JSONObject rootObj = new JSONObject();

                if(devInfoObj != null) {
                    rootObj.put("deviceSecret", deviceSecret);
                    rootObj.put("deviceInfo", devInfoObj);
                    retPayload = rootObj.toString();
                } else {
                    mLog.e(LOG_TAG, "Failed to create JSON object for getDeviceIDJSON");
                }
            } catch (JSONException jsonExp) {
                mLog.e(LOG_TAG, "Failed to create JSON object for getDeviceIDJSON" + jsonExp);
            }
        }

        return retPayload;
    }
    /**
     * Helper method to create JSON string for a login request
     *
     * @param deviceId - deviceId as returned by the mmapi server
     * @param settingsVersion - last known settings version  
     * @param sessionToken - current session token
     * @return A JSON string in the format "{deviceId:, deviceSecret:, sessionToken:, deviceInfo:{}}"
     */
    private String getLoginJSON(String deviceId, String settingsVersion, String sessionToken) {
        String retPayload = null;
        String deviceSecret = getDeviceSecret();
        if(deviceSecret != null) {
            // Only logged; the request is still built. org.json drops a key whose value is null,
            // so a null deviceId is left out of the payload.
            if( deviceId==null || settingsVersion==null ){
                mLog.e(LOG_TAG, "getLoginJSON(): deviceID  or settingsVersion are not valid");
            }

            try {
                JSONObject devInfoObj = mMMApiWS.getDeviceInfoJsonObj();
                JSONObject rootObj = new JSONObject();

                if(devInfoObj != null) {

                    rootObj.put("deviceId", deviceId);
                    rootObj.put("deviceSecret", deviceSecret);
                    rootObj.put("sessionToken",sessionToken);

                    JSONObject config = new JSONObject();
                    config.put("version",settingsVersion);
                    // The config is nested as a JSON string, not as an object, e.g.
                    // "{\"version\":\"3\"}".
                    devInfoObj.put("config", config.toString());
                    rootObj.put("deviceInfo", devInfoObj);
                    retPayload = rootObj.toString();
                }
                else {
                    mLog.e(LOG_TAG, "Failed to create JSON object for getLoginRequest");
                }
            }
            catch (JSONException jsonExp) {
                 mLog.e(LOG_TAG, "Failed to create JSON object for getLoginRequest" + jsonExp);
            }
        }
        return retPayload;
    }

    private void  executeRequest( ProvisionWS.Request req ) {
        // Set before the call and cleared only in handleResponse; while it is set,
        // isRequestAllowed refuses new requests.
        mOutstandingReq = true;
        mMMApiWS.initiateWebRequest(req,this); 
    }

    /**
     * Tell the server the device is to be provisioned
     * 
     * @param appId ID for the cca client app
     * @param appSecret authentication data 
     */
    @Override
    public void provisionDevice(String appId, String appSecret) {
        mLog.d(LOG_TAG,String.format("provisionDevice(appId=%s)",appId));

        String message = getDeviceIDJSON();

        if (message == null) {
            mLog.e(LOG_TAG, "provisionDevice() error: request payload is null");
            return;
        }

        // The payload holds the device secret, so it is not logged
        mLog.d(LOG_TAG, "provisionDevice: request payload created");

        ProvisionWS.Request req = new ProvisionWS.Request(message, 
                                IDeviceProvisioning.request_type.create_device, 
                                appId, appSecret);
        executeRequest(req);
        mLog.i(LOG_TAG, "provisionDevice(): done with call ");

    }

    /**
     * Send a request to the server to update the device info
     *
     * @param deviceID the ID assigned by MM for the device  
     * @param sessionToken session token 
     * @param settingsVersion current settings version  
     * @param appId ID for the cca client app
     * @param appSecret authentication data 
     */
    @Override
    public void login(String deviceID, String sessionToken, String settingsVersion, String appId, String appSecret) {

        mLog.i(LOG_TAG,String.format("login (appId=%s)", appId));
        // A missing settings version is sent as an empty version rather than being omitted.
        if( settingsVersion == null ) {
            settingsVersion = ""; 
        }
        String message = getLoginJSON(deviceID, settingsVersion, sessionToken);

        if (message == null) {
            mLog.e(LOG_TAG, "login() error: request payload is null");
            return;
        }

        // The payload holds the device secret and session token, so it is not logged
        mLog.d(LOG_TAG, "login: request payload created");

        ProvisionWS.Request req = new ProvisionWS.Request(message, 
                                IDeviceProvisioning.request_type.update_device, 
                                appId, appSecret);
        executeRequest(req);
        mLog.i(LOG_TAG, "login(): done with call ");

    }

    /**
     * Handle the HTTP response for a CCE device provisioning request
     * 
     * @param respT the http webservice response
     * @return true if the response could be handled 
     */
    @Override
    public synchronized boolean handleResponse(MMApiWSResponse respT) {
        boolean ret = false;
        ProvisionWS.Response resp = (ProvisionWS.Response)respT;
        Error error = Error.ERROR_FAIL;
        String t = String.valueOf(resp.getType());
        boolean ok = resp.isOk();
        String err = String.valueOf(resp.getError());
           
        mLog.d(LOG_TAG,"MMApiProvisionService.handleResponse ("+t+") : "+ok+" ("+err+")");

        // Cleared before any early return, so a failed or rejected response never leaves later
        // requests blocked by _hasPendingReq.
        mOutstandingReq = false;

        if (!resp.isOk()) {
            mLog.e(LOG_TAG,"handleResponse(): Error when provisioning device, error code: " + resp.getError());
            if(resp.getType() == IDeviceProvisioning.request_type.create_device) {
                notifyProvisioningDone(error);
            }
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);
            return false;
        }

        //check the DM error code in the status object
        String errResp = resp.getDPError();
        if(!errResp.equals(DPException.Error.OK.toString())) {
            ret = handleDMError(resp);
        } else {

            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);

            // These fields are overwritten before the null check below. A response missing any of
            // them still replaces the in-memory values but sets no alarm and stores no
            // credentials.
            mDeviceId = resp.getDeviceId();
            mSessionToken = resp.getSessionToken();
            mSettingsVersion = resp.getSettingsVersion();
            mSessionExpiration = resp.getSessionExpiration();

            //check for the settings version
            if( resp.hasSettings() ){
                HashMap<String,String> mSettings = new HashMap<String,String>();
                JSONObject  settings = resp.getSettings();
                String name = null;
                String value = null;
                try{
                    // For an empty settings object, names() returns null but length() is 0, so the
                    // loop never touches the list. A JSONException partway through stores none of
                    // the settings, because _setMMApiSettings runs only after the loop.
                    JSONArray list = settings.names();
                    int len = settings.length();

                    for(int k = 0; k < len; k++ ) {
                        name = list.getString(k);
                        value = settings.getString(name);
                        mSettings.put(name, value);
                    }

                    _setMMApiSettings(mSettingsVersion, mSettings);
                } catch(JSONException e) {
                     mLog.e(LOG_TAG,"handleResponse(): Exception while parsing settings from the response, settings: " + settings.toString());
                }
            }else{
                mLog.e(LOG_TAG,"handleResponse(): no settings sent by the server:");
            }

            // All three values are needed to arm the alarm and persist credentials. Otherwise
            // error stays ERROR_FAIL, yet the method still returns true.
            if (mDeviceId != null && mSessionToken != null && mSessionExpiration != null) {
                AlarmManager mAlarmManager = (AlarmManager) mEnv.getContext().getSystemService(Context.ALARM_SERVICE);
                long expirationTimeSecs = DEFAULT_SESSION_EXPIRATION_INTERVAL;

                try {
                    // The expiration value is in seconds
                    expirationTimeSecs = Long.parseLong(mSessionExpiration);
                } catch(NumberFormatException nfe) {
                    mLog.e(LOG_TAG,"handleResponse(): could not parse session expiration value sent by server : " + mSessionExpiration +
                                   " using default value :" + DEFAULT_SESSION_EXPIRATION_INTERVAL);
                    expirationTimeSecs = DEFAULT_SESSION_EXPIRATION_INTERVAL;
                }

                // Clamps the lifetime to [1800, 604800] seconds. For example, a server value of
                // 600 becomes 1800, 1000000 becomes 604800, and an unparsable value falls back to
                // 86400, which is already in range.
                if(expirationTimeSecs > MAX_SESSION_EXPIRATION_INTERVAL) {
                    expirationTimeSecs = MAX_SESSION_EXPIRATION_INTERVAL;
                } else {
                    if(expirationTimeSecs < MIN_SESSION_EXPIRATION_INTERVAL) {
                        expirationTimeSecs = MIN_SESSION_EXPIRATION_INTERVAL;
                   }
                }

                // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device when due.
                // expirationTimeSecs is a long, so the product is computed in long. For example,
                // 1800 s gives now + 1,800,000 ms.
                long alarmExpirationTime = SystemClock.elapsedRealtime()+expirationTimeSecs*1000;
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmExpirationTime, mPendingIntent);

                long provisionTime = System.currentTimeMillis();
                // Set device provision time
                mConfig.setConfigValue(PROVISION_TIME,String.valueOf(provisionTime));

                mLog.i(LOG_TAG, "handleResponse(): Session Expiration alarm set to expire at: " + new Date(provisionTime+expirationTimeSecs*1000));

                //now populate the MM info in the preference 
                _setMMApiCredInfo(mDeviceId, mSessionToken, Long.toString(expirationTimeSecs)); 

                error = Error.ERROR_OK;
            } else {
                mLog.e(LOG_TAG, "handleResponse(): Obtained invalid provisioning information");
            }

            // Only create_device responses produce the provisioning response broadcast; login
            // results are reported through MMAPI_SUCCESSFUL_LOGIN_ACTION instead.
            if(resp.getType() == IDeviceProvisioning.request_type.create_device) {
                notifyProvisioningDone(error);
            }
            ret = true;
        }

        return ret;
    }

    private void notifyProvisioningDone(Error error) {
        // A re-provisioning started by a login credential error gets no response broadcast; the
        // flag is consumed here, so only one notification is skipped.
        if(provisioningReqOnLoginError == false) {
           mLog.i(LOG_TAG, "notifyProvisioningDone(): Sending Device Provision response intent");
           Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE_RESPONSE");
           intent.putExtra(KEY_ERROR, error.toString());
           BSUtils.sendBroadcast(mEnv.getContext(),intent);
        } else {
           provisioningReqOnLoginError = false;
        }
    }

    /**
     * Always returns true, meaning the response was handled. Credential errors on login trigger
     * re-provisioning, server errors start a back-off, and all others end with ERROR_FAIL.
     */
    private boolean handleDMError(ProvisionWS.Response resp) {

        boolean backoff = false;
        String errResp = resp.getDPError();

        // A credential error on a login request means the device has to be
        // provisioned again, which is requested through a broadcast
        if(errResp.equals(DPException.Error.DM_INVALID_CREDENTIALS.toString())) {

            if(resp.getType() == IDeviceProvisioning.request_type.update_device) {
                // If we got a credential error for a login request, send a create device request
                mLog.e(LOG_TAG, "handleDMError(): got " + errResp + " re-provisioning ...");
                // Set before the broadcast. This receiver also handles CCE_PROVISION_DEVICE, and
                // the flag lets that create_device pass isRequestAllowed although a device ID is
                // stored. It also suppresses one response broadcast in notifyProvisioningDone.
                provisioningReqOnLoginError = true;
                Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE");
                BSUtils.sendBroadcast(mEnv.getContext(),intent);
            } else {
                mLog.e(LOG_TAG, "handleDMError(): got " + errResp + " for create device .. ignoring");
            }
        }else if( errResp.equals(DPException.Error.DM_SERVER_ERROR.toString()) ){	
            mLog.e(LOG_TAG, "handleDMError(): got " + errResp + " :" + resp.getDPErrorText() + ", so back off and retry later ...");
            
            JSONObject jsonData = null;
            Integer retryAfterSeconds = null;
            String dataStr = new String(resp.getRawMsgData());

            try {

                jsonData = new JSONObject(dataStr);
                // optString returns an empty string for a missing key, so a missing or non-numeric
                // retry_after ends in NumberFormatException. retryAfterSeconds then stays null and
                // the back-off starts without a server delay.
                retryAfterSeconds = Integer.parseInt(jsonData.optString("retry_after"));
            } 
            catch (JSONException exp) {
                 mLog.e(LOG_TAG, "handleDMError(): Exception while parsing DP response: " + dataStr);
            }
            catch (NumberFormatException nfe) {
                mLog.e(LOG_TAG, "handleDMError(): Exception while parsing retry_after param from: " + jsonData.toString());
            }

            if (retryAfterSeconds != null) {
                // Values from 1 to 1799 seconds are used as given, in milliseconds; 0, negative,
                // or 1800 and above all become 1,800,000 ms. For example, 90 becomes 90000, and
                // 5000 becomes 1800000.
                int retryMS = (retryAfterSeconds > 0 && retryAfterSeconds < MAX_RETRY_AFTER_SECS)?(retryAfterSeconds*1000):(MAX_RETRY_AFTER_SECS*1000);
                int[] backOffTimeArray = {retryMS};
                mLog.i(LOG_TAG, "handleDMError(): backing off for " + retryAfterSeconds + " seconds as server requested ...");
                mBackOffService.setBackOffValue(BACKOFF_RESPONSE_APP_NAME, backOffTimeArray);
            }

            backoff = true;
        }else{
            mLog.e(LOG_TAG, "handleResponse(): got " + errResp + ", nothing can be done with it, so we're bailing...");
            notifyProvisioningDone(Error.ERROR_FAIL);
        }

        // Only a server error starts a back-off. The request type is remembered so the trynow
        // broadcast can repeat the same kind of request.
        if(backoff) {
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, false);
            mBackOffReqType = resp.getType();
        } else {
            mBackOffService.connectStatus(BACKOFF_RESPONSE_APP_NAME, true);
        }

        return true;
    }

    private boolean isRequestAllowed(IDeviceProvisioning.request_type type) {
        boolean ok = false;

        // Checks run in this order. Only the first branch answers the caller, with ERROR_ALREADY;
        // the other refusals are silent.
        if(type == IDeviceProvisioning.request_type.create_device && isDeviceProvisioned() && provisioningReqOnLoginError == false) {
            mLog.i(LOG_TAG, "isRequestAllowed(): Device ID already provisioned ... ignoring request");
            notifyProvisioningDone(Error.ERROR_ALREADY);
        } else if(type == IDeviceProvisioning.request_type.update_device && !isDeviceProvisioned()) {
            mLog.i(LOG_TAG, "isRequestAllowed(): Ignoring login request as device ID is not provisioned");
        } else if (_hasPendingReq() || mBackOffService.isAppBackingOff(BACKOFF_RESPONSE_APP_NAME)) {
            mLog.i(LOG_TAG, "isRequestAllowed(): already have outstanding request ... ignoring request");
        } else if ((mAppId == null || mAppId.equals("")) || (mAppSecret == null || mAppSecret.equals(""))) {
            mLog.i(LOG_TAG, "isRequestAllowed(): Invalid App ID or App Secret .. ignoring request");
        } else {
            ok = true;
        }

        return ok;
    }

    //BEGIN: Methods dealing with BroadcastReceiver
    @Override
    public void onReceive(Context c, Intent intent) {
        if(intent.getAction().equals(MMAPI_SESSION_EXPIRED_ACTION)) {
            //If a intent related to a session expired, obtain more session token
            mLog.i(LOG_TAG, "Got session expired event.. obtaining new session");
            // The counter and the login-limit back-off are reset only by the session alarm, so a
            // fresh session starts with a full allowance.
            mNumOfForcedLogins = 0;
            mBackOffService.connectStatus(LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME, true);
            createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
        } else if(intent.getAction().equals(MMAPI_FORCED_LOGIN_ACTION)) {
            boolean forceNewSession = true;
            String reqReason = intent.getStringExtra(MMAPI_FORCED_LOGIN_REASON);

            // Only invalid-session requests count toward the limit; c2dm requests always log in.
            // With a limit of 3, the fourth invalid-session request within one session starts the
            // login back-off instead.
            if(reqReason.equals(MMAPI_FORCED_LOGIN_REASON_SESSION_INVALID)) {
                mNumOfForcedLogins++;
                // A limit of 0 means no limit.
                if(mMaxForcedLoginCnt != 0 && mNumOfForcedLogins > mMaxForcedLoginCnt) {
                    mLog.i(LOG_TAG, "Reached max login attempts..Backing Off request to obtain new session"); 
                    forceNewSession = false;
                    mBackOffService.connectStatus(LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME, false);
                    mBackOffReqType = IDeviceProvisioning.request_type.update_device;
                }
            }

            if(forceNewSession){
                mLog.i(LOG_TAG, "Got request to obtain new Session .. doing so now"); 
                 createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
            }
        } else if(intent.getAction().equals("com.motorola.blur.service.blur.Actions.CCE_PROVISION_DEVICE")) {
            mLog.i(LOG_TAG, "Got request to obtain new Device ID .. doing so now");
            // Only an unset or "0" value is switched to "1"; any other value is left as it is.
            String singleParent = mConfig.getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName()); 
    
            // if we are not in single parent mode, then enter single parent
            // mode by default
            if(singleParent == null || singleParent.equals("0")){
                mConfig.setConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(),"1");
            }
            createDeviceIdOrLogin(IDeviceProvisioning.request_type.create_device);
        } else if(intent.getAction().equals("com.motorola.blur.service.mmapi.trynow")) {
            // Only back-offs started by this class lead to a retry, and the retry uses the request
            // type saved when the back-off began.
            if(intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname").equals(BACKOFF_RESPONSE_APP_NAME) ||intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname").equals(LIMIT_LOGIN_REQUEST_BACKOFF_APP_NAME) ) {
                mLog.i(LOG_TAG, "MMApiBackOffService told us it's okay to retry the pending device provisioning request");
                createDeviceIdOrLogin(mBackOffReqType);
            }
        } 
    }
    //END: Methods (begin section) dealing with BroadcastReceiver

    /**
     * Check whether the device has been provisioned
     */
    @Override
    public boolean isDeviceProvisioned() {
        // A stored empty ID counts as not provisioned.
        return mConfig.getMMApiDeviceID() != null && !mConfig.getMMApiDeviceID().equals("");
    }

    /**
     * Check if there is already a valid device ID present, 
     * the type determines if we'll issue a new device ID request
     * or we can use the already present one
     *
     * @param type the type of request from MMAPI.
     */
    @Override
    public void createDeviceIdOrLogin(IDeviceProvisioning.request_type type)
    {
        if(isRequestAllowed(type)) {
            //args for make login request
            String deviceID  = mConfig.getMMApiDeviceID();
            String sessionToken = mConfig.getMMApiSessionToken();
            String settingsVersion = mConfig.getMMApiSettingsVersion(); 

            switch(type) {
               case create_device:
                    mLog.i(LOG_TAG, "createDeviceIdOrLogin(): Got request to provision the device .. processing now");
                    provisionDevice(mAppId, mAppSecret);
                    break;

                case update_device:
                    mLog.i(LOG_TAG, "createDeviceIdOrLogin(): Got request to login .. processing now");
                    login(deviceID, sessionToken, settingsVersion, mAppId, mAppSecret);
                    break;

                default:
                    mLog.i(LOG_TAG, "createDeviceIdOrLogin(): Got invalid request type .. ignoring");
                    break;
            }
        }
    }
}
