/*
 * Tracks whether check-in uploads may go out now. Connectivity and roaming flags are updated from
 * broadcast intents in handleMessage, while wifi state is read live from ConnectivityManager.
 * Credentials are delegated to the given IBcsNet. isHappy requires all three conditions, and why
 * reports the first failing one in the same order.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.motorola.blur.service.blur.checkin.CheckinUtils.Error;
import com.motorola.blur.util.ServicesContextUtil;

 /*
  *     Contract:
  *
  * isConnected() - network connectivity
  * isWifiConnected() - wifi connectivity
  * isHappy() - no reason to not upload real-time events
  * why() - if 'not happy', return the reason why that is so
  */
final class BcsNetStateAndroid implements IBcsNetState {

    /**
     * Volatile so values written by handleMessage are seen by readers on other threads. Until the
     * first intent arrives, the state is connected and not roaming.
     */
    private volatile boolean _isConnected = true;
    private volatile boolean _isRoaming = false;

    IBcsNet _netWS;

    private Context _mContext;
    private ConnectivityManager _cm;

    public BcsNetStateAndroid(IBcsNet netForWS) {
        _netWS = netForWS;

        /*
         * Get application context.
         */
        _mContext = ServicesContextUtil.getApplicationContext();
        _cm = (ConnectivityManager)_mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        return _isConnected;
    }

    public boolean isWifiConnected() {
        NetworkInfo netInfo = _cm.getActiveNetworkInfo();
        // True for an active wifi network unless it is both DISCONNECTED and BLOCKED, so a
        // disconnected wifi that is not blocked still returns true. No active network returns
        // false.
        if (netInfo != null
                && (netInfo.getState() != NetworkInfo.State.DISCONNECTED
                || netInfo.getDetailedState() 
                            != NetworkInfo.DetailedState.BLOCKED)
                && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else { 
            return false;
        }
    }

    public boolean isRoaming() {
        return _isRoaming;
    }

    public boolean hasCreds() {
        return _netWS.hasCreds();
    }

    public boolean isHappy() {
        return (_isConnected && !_isRoaming && hasCreds());
    }

    public Error why() {
        if (!_isConnected)
            return Error.ERROR_RADIO;
        if (_isRoaming)
            return Error.ERROR_RADIO;
        if (!hasCreds())
            return Error.ERROR_CREDS;
        return Error.ERROR_OK;
    }

    /**
     * Other actions are ignored. A connectivity intent without the extra marks the state
     * disconnected. Roaming counts only when the device roams with data roaming off; for example
     * roam=true with dataroaming=true leaves _isRoaming false.
     */
    public void handleMessage(Intent i) {
        if (i.getAction().equals(
                "com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {
            _isConnected = i.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
        }
        else if (i.getAction().equals(
                "com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
            boolean _roam = i.getBooleanExtra(
                    "com.motorola.blur.service.blur.pm.roaming", false);
            boolean _roamData = i.getBooleanExtra(
                    "com.motorola.blur.service.blur.pm.dataroaming", false);
            if (_roam) {
                if (_roamData == false) {
                    _isRoaming = true;
                } else {
                    _isRoaming = false;
                }
            } else {
                _isRoaming = false;
            }
        }
    }
}
