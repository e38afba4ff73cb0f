/*
 * Tracks the registered network's mobile country and network codes. The constructor reads the
 * current operator, then a listener replaces the value on each service-state change until
 * shutdown. Readers get an immutable OperatorInfo snapshot, so the two codes always belong
 * together.
 */
package com.motorola.blur.service.blur.location;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * Keeps track of the network operator (MCC and MNC) the phone is registered with.
 */
public class LittleSister {
    private final TelephonyManager mTelephony;
    /**
     * Volatile because the listener writes it and callers may read it from another thread; it is
     * only ever replaced whole, never changed in place.
     */
    private volatile OperatorInfo mOperatorInfo;

    /**
     * Mobile country and network codes; -1 when unknown.
     */
    public static class OperatorInfo {
        public final int mMcc;
        public final int mMnc;

        OperatorInfo(String numeric) {
            int mcc = -1;
            int mnc = -1;
            // Example: "310260" gives mcc 310 and mnc 260. Null, three characters or fewer, or a
            // non-digit part leaves both at -1.
            if (numeric != null && numeric.length() > 3) {
                try {
                    mcc = Integer.parseInt(numeric.substring(0, 3));
                    mnc = Integer.parseInt(numeric.substring(3));
                } catch (NumberFormatException e) {
                    mcc = -1;
                    mnc = -1;
                }
            }
            mMcc = mcc;
            mMnc = mnc;
        }
    }

    private final PhoneStateListener mListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            mOperatorInfo = new OperatorInfo(serviceState.getOperatorNumeric());
        }
    };

    public LittleSister(Context ctx) {
        mTelephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Seeded before listening, so getOperatorInfo never returns null.
        mOperatorInfo = new OperatorInfo(mTelephony.getNetworkOperator());
        mTelephony.listen(mListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    public OperatorInfo getOperatorInfo() {
        return mOperatorInfo;
    }

    public void shutdown() {
        // After this call the last value stays frozen.
        mTelephony.listen(mListener, PhoneStateListener.LISTEN_NONE);
    }
}
