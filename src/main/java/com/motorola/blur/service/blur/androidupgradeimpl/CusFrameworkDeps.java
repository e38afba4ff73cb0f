/*
 * Reaches platform and vendor APIs by reflection, so each target is looked up by class and method
 * name at run time rather than linked at compile time. Each static helper resolves its target,
 * invokes it and catches any Exception, logging it and returning a fallback: null for the two
 * string lookups, false for the route request. No state is shared, so calls may come in any order.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.motorola.blur.util.ServicesContextUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;

public final class CusFrameworkDeps {
    private static final String CONN_MGR_CLASS = "android.net.ConnectivityManager";
    private static final String FILE_UTILS_CLASS = "android.os.FileUtils";
    private static final String MOT_DEVICE_POLICY_MANAGER_CLASS = "com.motorola.app.epm.MotDevicePolicyManagerExt";
    private static final String MOT_DEVICE_POLICY_MANAGER_METHOD_NAME = "getSystemUpdateMaxVersion";
    private static final String READ_TEXT_FILE_METHOD_NAME = "readTextFile";
    private static final String REQUEST_ROUTE_TO_HOST_ADDRESS_METHOD_NAME = "requestRouteToHostAddress";
    public static final int STATUS_INVALID_DOWNLOAD_DESCRIPTOR = 451;

    /**
     * Builds an instance of the device policy class from the application context and calls its
     * no-argument getter; returns null if the class, method or constructor is absent or the call
     * throws.
     */
    public static String getMaxVersionAllowed() {
        Context ctx = ServicesContextUtil.getApplicationContext();
        String maxVersion = null;
        try {
            Class<?> epmClass = Class.forName(MOT_DEVICE_POLICY_MANAGER_CLASS);
            // A null parameter-type array selects the no-argument overload.
            Method setCellularUpdateController = epmClass.getMethod(MOT_DEVICE_POLICY_MANAGER_METHOD_NAME, (Class[]) null);
            Constructor<?> mtor = epmClass.getDeclaredConstructor(Context.class);
            maxVersion = (String) setCellularUpdateController.invoke(mtor.newInstance(ctx));
            Log.d("cUs", "getMaxVersionAllowed: maxVersion == " + maxVersion);
        } catch (Exception se) {
            Log.d("cUs", "getMaxVersionAllowed: Exception " + se);
        }
        return maxVersion;
    }

    public static String readTextFile(File file, int max, String ellipsis) {
        String result = null;
        try {
            Class<?> readTextFileClass = Class.forName(FILE_UTILS_CLASS);
            Method readTextFile = readTextFileClass.getMethod(READ_TEXT_FILE_METHOD_NAME, new Class[]{File.class, Integer.TYPE, String.class});
            // The receiver is null, so this succeeds only if the method is static; max is boxed
            // because reflection passes primitives as wrappers matching Integer.TYPE.
            result = (String) readTextFile.invoke(null, new Object[]{file, Integer.valueOf(max), ellipsis});
        } catch (Exception e) {
            Log.e("cUs", "failed to read text file ", e);
        }
        return result;
    }

    public static boolean requestRouteToHostAddress(ConnectivityManager connMgr, int networkType, InetAddress destIpAddres) {
        boolean isSuccess = false;
        try {
            Class<?> connMngr = Class.forName(CONN_MGR_CLASS);
            Method rqsRouteMeth = connMngr.getMethod(REQUEST_ROUTE_TO_HOST_ADDRESS_METHOD_NAME, new Class[]{Integer.TYPE, InetAddress.class});
            // Invoked on the caller's instance, so a null connMgr ends in the catch and the result
            // stays false.
            isSuccess = ((Boolean) rqsRouteMeth.invoke(connMgr, new Object[]{Integer.valueOf(networkType), destIpAddres})).booleanValue();
        } catch (Exception e) {
            Log.e("cUs", "addIPToZeroRatedRoutingTable requestRouteToHostAddress not found in Connectivity Manager", e);
        }
        return isSuccess;
    }
}
