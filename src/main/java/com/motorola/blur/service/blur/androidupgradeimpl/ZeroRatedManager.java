/*
 * Requests a carrier network feature for a given network type and APN name through
 * ConnectivityManager, then waits on connectivity broadcasts until network type 10 reports
 * connected. At that point it sends ZERORATED_CHANNEL_ACTIVE once and starts a shared timer that
 * repeats the feature request every 40 seconds. The timer task reads the network type and feature
 * name that isZeroRatedchannelAvaialble saved to shared preferences, so that call must come before
 * the channel is reported active. Host routes are requested over type 10 through CusFrameworkDeps.
 * stopZeroRatedChannel unregisters the receiver, cancels the timer, clears the saved values and
 * releases the feature.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.motorola.blur.util.ServicesContextUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Estabilishes a zero rated channel and maintains it.
 */

public class ZeroRatedManager
{
    /**
     * Broadcast Action: Sent out when ZeroRated Channel is available.
     */
    public static final String ZERORATED_CHANNEL_ACTIVE = "com.motorola.blur.service.blur.upgrade.zerorated_channel_active";

    /**
     * Application context used for system services, receiver registration, preferences and
     * outgoing broadcasts.
     */
    private Context _mContext = null;

    /**
     * Last network info carried by a connectivity broadcast; reset to null when the receiver is
     * unregistered.
     */
    private NetworkInfo _mNetworkInfo;

    /**
     * Fetched again from the context at the start of every method that uses it.
     */
    private ConnectivityManager _cm;

    private ConnectivityBroadcastReceiver _mConnectivityActionListener = null;

    /**
     * Set by registerForConnectivityAction and cleared by the first type-10 connected event or by
     * stop, so ZERORATED_CHANNEL_ACTIVE goes out at most once per registration.
     */
    private boolean doIneedToBroadcast = false;

    private static final String PREFS_NAME = "zero_rated_config";

    private static final String FEATURE_NAME = "feature";

    private static final String NETWORK_TYPE = "networktype";
    /**
     * Static, so a single keep-alive timer is shared by every instance of this class.
     */
    private static Timer            _mTimer                                 = null;
    /**
     * 40,000 ms, or 40 seconds, used as both the first delay and the repeat period.
     */
    private static final int RETRY_TIMER_INTERVAL_UNIT = 1000 * 40;

    public ZeroRatedManager() {
        _mContext = ServicesContextUtil.getApplicationContext();
    }

    /**
     * Saves networkType and apnName first so the keep-alive task can repeat the same request
     * later, then returns the raw status code from startUsingNetworkFeature unchanged.
     */
    public int isZeroRatedchannelAvaialble(int networkType, String apnName)
    {
        setConfigValues(networkType, apnName);
        this._cm = (ConnectivityManager) _mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        int val = _cm.startUsingNetworkFeature(networkType, apnName);
        Log.d("cUs", "zeroRatedManager, ZeroRated channel status: " + val);
        return val;
    }

    /**
     * Only takes effect while no receiver is held. It arms the one-shot broadcast flag and cancels
     * any running keep-alive timer, which is restarted once type 10 is reported connected.
     */
    public void registerForConnectivityAction()
    {
        if (this._mConnectivityActionListener == null)
        {
            Log.d("cUs", "zeroRatedManager, registering for Connectivity Action");
            doIneedToBroadcast = true;
            this.stopTimer();
            _mConnectivityActionListener = new ConnectivityBroadcastReceiver();
            IntentFilter mConnectivityFilter = new IntentFilter();
            mConnectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this._mContext.registerReceiver(_mConnectivityActionListener, mConnectivityFilter);
        }
        else
        {
            Log.d("cUs", "zeroRatedManager, already registered for Connectivity Action");
        }
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {

                // ignore, we don't seem interested in these.
                return;
            }

            final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            _mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Log.d("cUs", "zeroRatedManager, onReceive(): _mNetworkInfo=" + _mNetworkInfo + " noConnectivity=" + noConnectivity);

            if (_mNetworkInfo != null)
            {
                // See if the zero rated channel (network type 10) has been
                // activated
                if (_mNetworkInfo.getType() == 10 && _mNetworkInfo.isConnected())
                {
                    Log.d("cUs", "zeroRatedManager, zeroRated channel active");
                    // Only forwards the event; whether a broadcast is sent is decided by the flag
                    // inside informZeroRatedChannelActive.
                    informZeroRatedChannelActive();
                }
            }
        }
    }

    /**
     * Resolves hostName, which may be a name or an address literal, and requests a type-10 route
     * to it. An UnknownHostException is logged and returns false without any route request.
     */
    public boolean addIPToZeroRatedRoutingTable(String hostName)
    {
        this._cm = (ConnectivityManager) _mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        InetAddress ipaddr = null;
        try
        {
            ipaddr = InetAddress.getByName(hostName);
            Log.d("cUs", "zeroRatedManager, Requested Host ipaddr: " + ipaddr);
        }
        catch (UnknownHostException e)
        {
            Log.d("cUs", "zeroRatedManager, Exception occured");
            e.printStackTrace();
        }
        if (ipaddr != null)
        {
            result = CusFrameworkDeps.requestRouteToHostAddress(this._cm, 10, ipaddr);
        }
        return result;
    }

    /**
     * Requests routes in list order and stops at the first failure, so with entries A and B, A
     * succeeding and B failing returns false and leaves A's route in place. Returns false for a
     * null or empty list, and stays false when every entry has an unresolved address.
     */
    public boolean addIPToZeroRatedRoutingTable(List<InetSocketAddress> zeroRatedMapping)
    {
        this._cm = (ConnectivityManager) _mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        InetAddress ipaddr = null;
        if (zeroRatedMapping == null || zeroRatedMapping.size() == 0)
        {
            return false;
        }
        for (InetSocketAddress inetSocket : zeroRatedMapping)
        {
            ipaddr = inetSocket.getAddress();
            if (ipaddr != null)
            {
                result = CusFrameworkDeps.requestRouteToHostAddress(this._cm, 10, ipaddr);
                if (!result)
                {
                    Log.d("cUs", "zeroRatedManager, Failed adding ip " + ipaddr + " to admin apn routing table");
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Unregisters, cancels the timer and clears the saved values before releasing the feature, so
     * no later timer run repeats the request. A result other than 1 is only logged.
     */
    public void stopZeroRatedChannel(int networkType, String apnName)
    {
        this.unregisterReceiver(this._mContext);
        this.stopTimer();
        clearConfigValues();
        doIneedToBroadcast = false;
        int stopResult = -1;
        this._cm = (ConnectivityManager) _mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        stopResult = _cm.stopUsingNetworkFeature(networkType, apnName);
        if (stopResult != 1)
        {
            Log.d("cUs", "zeroRatedManager, stopZeroRatedChannel stopResult: " + stopResult);
        }
    }

    /**
     * Returns true at the first type-10 entry that is connected, and false when the array is null
     * or no such entry exists.
     */
    public boolean isZeroRatedNetworkActive()
    {
        boolean iszeroRatedNetworkActive = false;

        this._cm = (ConnectivityManager) _mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo _ni[] = _cm.getAllNetworkInfo();
        if (_ni != null) {
            for (int i = 0; i < _ni.length; i++)
            {
                if (_ni[i].getType() == 10)
                {
                    Log.d("cUs", "zeroRatedManager, Network " + i + " = " + _ni[i]);
                    if (_ni[i].isConnected())
                    {
                        iszeroRatedNetworkActive = true;
                        break;
                    }
                }
            }
        }
        return iszeroRatedNetworkActive;
    }

    /**
     * Logs and does nothing when no receiver is held, so stop can be called repeatedly.
     */
    private void unregisterReceiver(Context context) {

        if (_mConnectivityActionListener != null)
        {
            Log.d("cUs", "zeroRatedManager, unregistering from listening to Connectivity actions");
            context.unregisterReceiver(_mConnectivityActionListener);
            _mConnectivityActionListener = null;
            _mNetworkInfo = null;
        }
        else
        {
            Log.d("cUs", "zeroRatedManager, not registered for any Connectivity actions");
        }
    }


    /**
     * Creates the timer only when none exists, with the first run after 40 s and then every 40 s.
     * Scheduling exceptions are logged and swallowed, and the method always returns 0.
     */
    private int  startTimerToExtendZeroRatedNetwork()
    {
        synchronized (this)
        {
            try
            {
                if (_mTimer == null)
                {
                    extendZeroRatedNetworkConenction task = new extendZeroRatedNetworkConenction();
                    _mTimer = new Timer();
                    _mTimer.scheduleAtFixedRate(task, RETRY_TIMER_INTERVAL_UNIT, RETRY_TIMER_INTERVAL_UNIT);
                }
                else
                {
                    Log.d("cUs", "TimerToExtendZeroRatedNetwork have been scheduled, do nothing");
                }
            }
            catch (IllegalArgumentException ex)
            {
                Log.e("cUs", "zeroRatedManager, IllegalArgumentException, ignore it." + ex);
            }
            catch (IllegalStateException ex)
            {
                Log.e("cUs", "zeroRatedManager, IllegalStateException, Maybe canceled. Ignore it" + ex);

            }
        }

        return 0;
    }

    /**
     * Nulls the field after cancel because a cancelled Timer can't be scheduled again; the next
     * start then builds a new one.
     */
    private void stopTimer()
    {
        synchronized (this)
        {
            if (_mTimer != null)
            {
                Log.d("cUs", "zeroRatedManager, stopTimer, cancel()");
                _mTimer.cancel();
                _mTimer = null;
            }
            else
            {
                Log.d("cUs", "zeroRatedManager, stopTimer, have stoped, do nothing");
            }
        }
    }

    // our storage mechanism for storing the configuration details for extended
    // network connection
    private void setConfigValues(int networktype, String feature) {
        SharedPreferences mPrefs = _mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        synchronized (mPrefs) {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.putInt(NETWORK_TYPE, networktype);
            ed.putString(FEATURE_NAME, feature);
            // apply writes asynchronously, but reads through the same SharedPreferences object see
            // the new values at once.
            ed.apply();
        }
    }

    private void clearConfigValues() {
        SharedPreferences mPrefs = _mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        synchronized (mPrefs) {
            SharedPreferences.Editor ed = mPrefs.edit();
            ed.clear();
            ed.apply();
        }
    }

    private String getStringConfigValue() {
        SharedPreferences mPrefs = _mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Returns null when nothing is stored, for example after clearConfigValues.
        String s = mPrefs.getString(FEATURE_NAME, null);
        return s;
    }

    private int getIntConfigValue() {
        SharedPreferences mPrefs = _mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Returns -1 when nothing is stored.
        int t = mPrefs.getInt(NETWORK_TYPE, -1);
        return t;
    }


    /**
     * On the first call after registering, it clears the flag and unregisters before broadcasting,
     * so later connectivity events can't send the intent twice. It also starts the keep-alive
     * timer. Any later call only logs.
     */
    protected void informZeroRatedChannelActive() {
        if (doIneedToBroadcast == true)
        {
            doIneedToBroadcast = false;
            this.unregisterReceiver(this._mContext);
            this.startTimerToExtendZeroRatedNetwork();
            Log.d("cUs", "zeroRatedManager, Broadcasting ZERORATED_CHANNEL_ACTIVE intent ");
            Intent i1 = new Intent(ZERORATED_CHANNEL_ACTIVE);
            this._mContext.sendBroadcast(i1);
        } else {
            Log.d("cUs", "zeroRatedManager, ZERORATED_CHANNEL_ACTIVE intent already broadcasted ");
        }

    }

    /**
     * Re-issues the feature request from the saved preferences on every timer tick and ignores the
     * returned status.
     */
    class extendZeroRatedNetworkConenction extends TimerTask
    {
        @Override
        public void run()
        {
            _cm = (ConnectivityManager) _mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the preferences were cleared, this passes -1 and null.
            _cm.startUsingNetworkFeature(getIntConfigValue(), getStringConfigValue());
        }
    }
}
