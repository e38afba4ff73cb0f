/*
 * Adapts the upgrade engine's environment interface (CusENV) to Android, keeping a Context, a
 * database path and an IPlatform and handing out grouped helpers for intents, notifications,
 * storage checks, configuration values, web requests, carrier-specific zero-rated data channels
 * and the package database. Utilities, TetheredServices, FotaServices and ZeroRatedServices are
 * inner classes that read the outer _context and _platformEnv whenever they run; Services,
 * WebServices, MMApiWebServices and Database are static and get what they need from static calls
 * or constructor arguments. The Utilities, Services, FotaServices, TetheredServices and
 * ZeroRatedServices helpers are built once in the constructor and the same objects are returned on
 * every call. createDatabase, getWebServices and getMMApiWebServices build a new object on each
 * call instead. Most methods forward to static helpers in other classes or read and write string
 * values through BlurServiceMother's configuration store.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.upgrade.CusENV;
import com.motorola.blur.service.blur.upgrade.CusMetaData;
import com.motorola.blur.service.blur.upgrade.CusSM;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilConstants;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilMethods;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.service.blur.ws.WSBase;
import com.motorola.blur.service.upgrade.protocol.UpgradeProtocol;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private, so only code in this package can build an environment. The constructor takes
 * the database path, the Context used for intents and system queries, and the platform object used
 * for network, configuration and back-off lookups.
 */
final class CusAndroidENV implements CusENV{

	private static final String tag = "cUs";

	private final Context _context;
	private final String _dbpath;
	/**
	 * Set only in the constructor. isDownloadAllowed, getMMApiDeviceID and backoffConnectStatus
	 * read it, and it is passed into every MMApiWebServices this environment creates.
	 */
	private IPlatform _platformEnv;
	private final CusENV.Utilities _utilities;
	private final CusENV.Services _services;
	private final CusENV.FotaServices _fotaServices;
	private final CusENV.TetheredServices _tetheredServices;
	private final CusENV.zeroRatedServices _zeroRatedServices;

	@Override
	public Database createDatabase() {
		// Each call opens a fresh Database around a new CusAndroidDB on the same path. The caller
		// owns that instance and is expected to call its close().
		return new Database(_dbpath,_context);
	}

	@Override
	public CusENV.Utilities getUtilities() {
		return _utilities;
	}

	@Override
	public CusENV.Services getServices() {
		return _services;
	}

	@Override
	public CusENV.FotaServices getFotaServices() {
		return _fotaServices;
	}
	
	@Override
	public CusENV.TetheredServices getTetheredServices() {
		return _tetheredServices;
	}
	
	@Override
	public CusENV.zeroRatedServices getZeroRatedServices(){
		return _zeroRatedServices;
	}
	

	@Override
	public CusENV.WebServices getWebServices() {
		// WebServices keeps no state, so handing out a new instance on each call costs nothing and
		// no instance is shared between callers.
		return new WebServices();
	}

	@Override
	public CusENV.MMApiWebServices getMMApiWebServices() {
		// Passes this environment in as well, so the MMAPI download code can reach the same
		// utilities and services the engine uses.
		return new MMApiWebServices(_context, this, _platformEnv);
	}

	/**
	 * The inner helpers read _context and _platformEnv when their methods run, not when they are
	 * built. Building them here therefore only ties each one to this outer instance.
	 */
	CusAndroidENV(String dbpath, Context c, IPlatform platformEnv) {
		_platformEnv = platformEnv;
		_dbpath = dbpath;
		_context = c;
		_utilities = new Utilities();
		_services = new Services();
		_fotaServices = new FotaServices();
		_tetheredServices = new TetheredServices();
		_zeroRatedServices = new ZeroRatedServices();
	}

	/**
	 * Legacy web protocol bridge. Each call forwards to the matching static CusAndroidWS method
	 * and wraps the engine's CallBack so the WS layer can call it back.
	 */
	static class WebServices implements CusENV.WebServices {

		// XXX a bit ugly, but does the job...
		static class WSRequestCallback implements WSBase.WSRequestCallback {
			/**
			 * The engine callback that receives every response for one request.
			 */
			final CallBack callback;
			WSRequestCallback(CallBack callback) {
				this.callback = callback;
			}
			@Override
			public boolean handleResponse(WSResponse resp) {
				// The cast assumes the WS layer hands back a Resp. Any other WSResponse type
				// reaching this method throws ClassCastException, and the boolean result comes
				// straight from the engine callback.
				return this.callback.handleResponse((Resp)resp);
			}
		}

		@Override
		public void sendUpgradeStatus(int id, int time, long blurid,
				String currentVersion, String deviceVersion, String state, String status,
				String info, String repo, CallBack callback) {
			CusAndroidWS.sendUpgradeStatus(id, time, blurid, currentVersion, deviceVersion, state, status, info, repo, new WSRequestCallback(callback));
		}

		@Override
		public void sendCheckRequest(String currentVersion, boolean bootstrap, int res, boolean isInteractive, CallBack callback) {
			CusAndroidWS.sendCheckRequest(currentVersion, bootstrap, res, isInteractive, new WSRequestCallback(callback));
		}

		@Override
		public void sendDownload(String version, long offset,
				boolean bootstrap, CallBack callback) {
			CusAndroidWS.sendDownload(version, offset, bootstrap, new WSRequestCallback(callback));
		}

		@Override
		public long getResponseSizeWMeta(long chunk_size, UpgradeProtocol.MetaData metaData) {
			// The size calculation is done entirely in CusAndroidWS. This only exposes it through
			// the environment interface, once with a MetaData argument and once (below) without.
			return CusAndroidWS.getResponseSizeWMeta(chunk_size, metaData);
		}

		@Override
		public long getResponseSize(long chunk_size) {
			return CusAndroidWS.getResponseSize(chunk_size);
		}

	}

	/**
	 * MMAPI protocol bridge. Unlike WebServices, it keeps the Context, the environment and the
	 * platform, because sendDownload passes all three on to the download code. Every request
	 * except the download also carries a device-info JSON object.
	 */
	static class MMApiWebServices implements CusENV.MMApiWebServices {

		static class MMApiWSRequestCallback implements com.motorola.blur.service.blur.ws.MMApiWebService.WSRequestCallback {
			final CallBack callback;
			MMApiWSRequestCallback(CallBack callback) {
				this.callback = callback;
			}
			@Override
			public boolean handleResponse(MMApiWSResponse resp) {
				// Same adapter pattern as WebServices, except the response must be an MMApiResp
				// and is delivered through handleMMApiResponse instead of handleResponse.
				return this.callback.handleMMApiResponse((MMApiResp)resp);
			}
		}
		
		// XXX - we probably should not pass the context here... but the download
		// needs it... We should probably make the local file a part of the
		// callback interface as an improvement
		private final Context ctx;
		/**
		 * The environment that created this object. It is passed to CusAndroidWS.sendMMApiDownload
		 * with each download.
		 */
		private final CusENV env;
		private final IPlatform platformEnv;
		MMApiWebServices(Context ctx, CusENV env, IPlatform platformEnv) {
			this.ctx = ctx;
			this.env = env;
			this.platformEnv = platformEnv;
		}


		@Override
		public void sendUpgradeStatus(int id, int time, String blurid,
				String srcVersion, String destVersion, String state, String status,
				String info, String repo, String reportingTag, String trackingId,
				String metaDataVersion, CallBack callback) {
			// The device-info object is fetched again for each status report instead of being
			// cached, so it reflects whatever the MMAPI web service returns at send time.
			CusAndroidWS.sendMMApiUpgradeStatus(id, time, blurid, srcVersion, destVersion, state, status, info,
				repo, reportingTag, trackingId, metaDataVersion, getDeviceInfoJsonObj(), new MMApiWSRequestCallback(callback));
		}


		/**
		 * Looks up the service singleton's MMApiWebService on each call and returns its
		 * device-info object. This depends on BlurServiceMother.getInstance() having an instance
		 * available when the call is made.
		 */
		public JSONObject getDeviceInfoJsonObj() {
			final MMApiWebService mMMApiWS = BlurServiceMother.getInstance().getMMApiWebService();
			return mMMApiWS.getDeviceInfoJsonObj();

		}

		@Override
		public void sendCheckRequest(String currentVersion, boolean bootstrap, int res, boolean isInteractive, String deviceId, CallBack callback){
			CusAndroidWS.sendMMApiCheckRequest(currentVersion, bootstrap, res, isInteractive, deviceId, getDeviceInfoJsonObj(), new MMApiWSRequestCallback(callback));
		}


		@Override
		public void sendDownload(String file, String version, long expectedSize,
				String downloadUrl, JSONObject headers, CusSM sm, CallBack callback) {
			// Only the download request gets the Context, state machine, environment and platform.
			// The check, status and descriptor requests send just their own parameters plus the
			// device info.
			CusAndroidWS.sendMMApiDownload(file, version, expectedSize, downloadUrl, headers, ctx, sm, env, platformEnv, new MMApiWSRequestCallback(callback));
		}

		@Override
		public void sendDownloadDescriptor(String version,String meta,String deviceId, CallBack callback) {
			// The meta string and the device id are passed through unchanged, along with a freshly
			// fetched device-info object.
			CusAndroidWS.sendMMApiDownloadDescriptor(version,meta,deviceId,getDeviceInfoJsonObj(),new MMApiWSRequestCallback(callback));

		}

	}

	/**
	 * Inner class, so every call goes out with the outer _context. Most methods forward to
	 * UpgradeUtilMethods or CusAndroidUtils; the storage, network and battery queries are answered
	 * here directly.
	 */
	class Utilities implements CusENV.Utilities {

		@Override
		public void sendCheckForUpdateResponse(UpgradeUtilConstants.Error e, int id, boolean bootstrap) {
			UpgradeUtilMethods.sendCheckForUpdateResponse(_context, e, id, bootstrap);
		}

		@Override
		public void sendUpgradeStatus(String state, String version,
				String dstVersion, String info, String releaseNotes, String downloadSrc, long timeStamp) {
			// The log line joins the values with no separators, so adjacent fields run together in
			// the output.
			Log.d(tag, "sendUpgradeStatus: sending sticky intent  ACTION_UPGRADE_UPDATE_STATUS  "+state+version+dstVersion+info+releaseNotes+timeStamp);
			UpgradeUtilMethods.sendUpgradeStatus(_context, state, version, dstVersion, info,
					releaseNotes,downloadSrc, timeStamp);
			
		}

		@Override
		public void sendCheckForUpdate(boolean bootstrap, int id, boolean interactive) {
			UpgradeUtilMethods.sendCheckForUpdate(_context, bootstrap, id, interactive);
		}

		@Override
		public void sendCheckForUpdate(boolean bootstrap, int id) {
			UpgradeUtilMethods.sendCheckForUpdate(_context, bootstrap, id);
		}

		@Override
		public void sendUpdateDownloadStatusError(String version,
				UpgradeUtilConstants.DownloadStatus status){
			UpgradeUtilMethods.sendUpdateDownloadStatusError(_context,version,status);
		}


		@Override
		public void sendUpdateDownloadStatusError(String version,
				UpgradeUtilConstants.DownloadStatus status, byte[] metadata) {
			UpgradeUtilMethods.sendUpdateDownloadStatusError(_context,version,status,metadata);

		}

		@Override
		public void sendUpdateNotification(String version, byte[] metadata, String locationType, String dopTimeText) {
			UpgradeUtilMethods.sendUpdateNotification(_context, version, metadata, locationType, dopTimeText);
		}

		@Override
		public void sendUpdateDownloadStatusSuccess(String version, int size,
				String location,byte[] metadata, String locationType) {
			UpgradeUtilMethods.sendUpdateDownloadStatusSuccess(_context,version, size, location,
					metadata,locationType);
		}

		@Override
		public void sendUpgradeExecute(String version, String location, byte[] metadata) {
			UpgradeUtilMethods.sendUpgradeExecute(_context, version, location, metadata);
			
		}
		@Override
		public void sendUpdateDownloadStatusDeferred(String version,
				boolean wifionly) {
			UpgradeUtilMethods.sendUpdateDownloadStatusDeferred(_context,version,wifionly);

		}
		@Override
		public void sendUpdateDownloadStatusSuspended(String version, int recevied, int total, String locationType, boolean wifionly) {
			UpgradeUtilMethods.sendUpdateDownloadStatusSuspended(_context, version, recevied, total, locationType, wifionly);
		}
		@Override
		public void sendUpdateDownloadStatusProgress(String version, int recevied, int total, String locationType) {
			UpgradeUtilMethods.sendUpdateDownloadStatusProgress(_context, version, recevied, total, locationType);
		}

		@Override
		public void sendUpdaterStateReset() {
			UpgradeUtilMethods.sendUpdaterStateReset(_context);
		}

		@Override
		public void sendUpdateStatus(String version, byte[] metadata, boolean isupdatesuccessful) {
			UpgradeUtilMethods.sendUpdateStatus(_context, version, metadata, isupdatesuccessful);
		}
		
		@Override
		public void sendInternalNotification(String version, String color, String result) {
			CusAndroidUtils.sendInternalNotification(_context, version, color, result);
		}

		@Override
		public void sendStartDownloadNotification(String version) {
			CusAndroidUtils.sendStartDownloadNotification(_context, version);
			
		}
		
		@Override
		public void sendDeferredTimeoutNotification() {
			CusAndroidUtils.sendDeferredTimeoutNotification(_context);
		}

		@Override
		public boolean isSpaceAvailable(String path, long size) {
			// Builds a StatFs on the given path, so the free space is measured on the filesystem
			// that holds that path.
			StatFs fs = new StatFs(path);
			long availableBlocks = (long)fs.getAvailableBlocks();
			long blockSize = (long)fs.getBlockSize();
			// Both factors are widened to long before multiplying so the product cannot overflow
			// int. For example, 1,000,000 free blocks of 4096 bytes gives 4,096,000,000 bytes,
			// which is more than Integer.MAX_VALUE.
			long available = availableBlocks*blockSize;
			// Free space exactly equal to the requested size counts as enough.
			return available >= size;
		}
		@Override
		public boolean isDownloadAllowed(){
			IPlatform.Network nw = _platformEnv.getNetwork();
			// The disallowed list is a comma-separated configuration string. When it is null or
			// empty there is nothing to block, so the method returns true before it ever asks the
			// platform for the current network type.
			final String notAllowed = getServices().getDisallowedNetworks();
			if( (notAllowed == null) || (notAllowed.length() == 0) ){
				Log.d(tag,"CusNet.isDownloadAllowed: no disallowed networks");
				return true;
			}
			String current = nw.getWanTypeAsString();
			// When the platform reports no WAN type, the current network is compared as "OTHER".
			// That means "OTHER" in the disallowed list also blocks the unknown case.
			current = (current != null? current : "OTHER");
			Log.d(tag,"CusNet.isDownloadAllowed: currently on: "
					  + current + "; disallowed nets are: " + notAllowed);
			// StringTokenizer skips empty tokens but does not trim them, so " LTE" with a leading
			// space does not match "LTE". Matching ignores case. For example, a list of "WIFI,LTE"
			// with current "lte" returns false, while current "3G" returns true.
			StringTokenizer tok = new StringTokenizer(notAllowed,",");
			String net;
			while( tok.hasMoreTokens() ){
				net = tok.nextToken();
				if( net.compareToIgnoreCase(current) == 0 ){
					Log.i(tag,"CusNet.isDownloadAllowed: network not allowed " + net);
					return false;
				}
			}
			return true;
		}


		@Override
		public void clearSpace(long required) {
			// Casts the stored Context to the service class, so this environment must have been
			// built with that service as its Context.
			BlurServiceMother m = (BlurServiceMother)_context;
			ScheduledThreadPoolExecutor executor = 
				BlurServiceMother.getScheduledExecutor();
			AndroidCacheHelper h =
				new AndroidCacheHelper(_context, executor);
			// The byte count that needs to be freed goes to AndroidCacheHelper, which is built
			// with the service's shared scheduled executor.
			h.clear(required);
		}

		@Override
		public void verifyPackage(File pkg) throws Exception {
			// Returns normally when the package signature verifies and throws when it does not.
			// Passing null for the certificate file makes RecoverySystem use the platform's
			// default OTA certificates, and null for the listener means no progress is reported.
			RecoverySystem.verifyPackage(pkg, null, null);

		}

		@Override
		public String readTextFile(File file, int len, String ellipsis) throws IOException {
			return CusFrameworkDeps.readTextFile(file, len, ellipsis);
		}

		@Override
		public String getMMApiDeviceID(){
			// Read from the platform's configuration object, not from the BlurServiceMother config
			// store that Services uses.
			return _platformEnv.getConfiguration().getMMApiDeviceID();
		}

		@Override
		public void sendCleanUPNotification() {
			CusAndroidUtils.sendCleanUPNotification(_context);
		}

		@Override
		public void cancelUpdateNotification() {
			UpgradeUtilMethods.cancelUpdateNotification(_context);
		}


		@Override
		public void cancelDownloadNotification() {
			UpgradeUtilMethods.cancelDownloadNotification(_context);	
		}
		@Override
		public void cancelInstallNotification() {
			UpgradeUtilMethods.cancelInstallNotification(_context);
			
		}

		@Override
		public void sendPollIntent(){
			UpgradeUtilMethods.sendPollIntent(_context);
		}

		/**
		 * Synchronized on this Utilities instance, and the constructor creates only one, so
		 * concurrent reports made through this environment reach the back-off service one at a
		 * time.
		 */
		@Override
		public synchronized void backoffConnectStatus(String appName, boolean success) {
			MMApiBackOffService mBackOffService = MMApiBackOffService.getInstance(_platformEnv);
			mBackOffService.connectStatus(appName, success);
		}

		/**
		 * The string is built in a fixed order: cache total, cache free, data total, data free,
		 * then optionally the battery level. A non-null result is used as a prefix with no
		 * separator. isBatteryLevelAlso is a Boolean that gets unboxed, so callers must pass a
		 * non-null value.
		 */
		@Override
		public String addExtraPhoneInfo(String result, Boolean isBatteryLevelAlso) { 
			StringBuilder theBuilder = new StringBuilder("Total Cache size: ").append(getTotalCacheSize()).append(" bytes.")
					.append("Available Cache size: ").append(getAvailableCacheSize()).append(" bytes.")
					.append("Total Data partition size: ").append(getTotalDataPartitionSize()).append(" bytes.")
					.append("Available Data size: ").append(getAvailableDataPartitionSize());
			String resultStr;
			if(result == null)
				resultStr = theBuilder.toString();
			else
				resultStr = result + theBuilder.toString();
			if(isBatteryLevelAlso) {
				// The leading "." ends the data-size sentence before the battery part, giving text
				// like "...Available Data size: 1234.Battery Level: 57%".
				theBuilder = new StringBuilder(".");
				theBuilder.append("Battery Level: ").append(getCurrentBatteryLevel());
				resultStr = resultStr + theBuilder.toString();
			}
			return resultStr;
		}

		@Override
		public String addExtraNetworkInfo(String currentNetworkType, String result) {
			// With a null result there is no leading space, so the text starts directly with
			// "Network type:". Otherwise one space is placed between the existing result and the
			// network text.
			if(result == null)
				return "Network type: " + currentNetworkType;
			else {
				return result + " Network type: " + currentNetworkType;
			}
		}

		@Override
		public String getCurrentBatteryLevel() {
			Log.i(tag,"getCurrentBatteryLevel.");
			// Registering a null receiver for the sticky battery broadcast does not subscribe to
			// anything. It only returns the last battery intent the system kept.
			Intent batteryInfoIntent = _context.registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			// These defaults apply when the returned intent's action does not match. Since the two
			// defaults give 0 * 100 / 100, the result in that case is "0%".
			int level = 0;
			int scale = 100;
			if (Intent.ACTION_BATTERY_CHANGED.equals(batteryInfoIntent
					.getAction())) {
				level = batteryInfoIntent.getIntExtra(
						BatteryManager.EXTRA_LEVEL, 0);
				scale = batteryInfoIntent
						.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			}
			Log.i(tag,"Battery Level: " + String.valueOf((level * 100) /scale + "%"));
			// Integer arithmetic is used, so the percentage is truncated. For example, level 57
			// with scale 100 gives "57%", and level 2 with scale 3 gives 200 / 3 = 66, so "66%".
			return String.valueOf((level * 100) /scale + "%");
		}

		@Override
		public long getTotalCacheSize(){
			// Measures the download-cache partition, which is a different filesystem from the data
			// partition measured further down.
			StatFs stat = new StatFs(android.os.Environment
					.getDownloadCacheDirectory().toString());
			// Both values are widened to long before multiplying, as in isSpaceAvailable. The
			// total counts every block, including ones reserved or already in use.
			long total = (long)stat.getBlockCount() * (long) stat.getBlockSize();
			return total;
		}

		@Override
		public long getAvailableCacheSize(){
			StatFs stat = new StatFs(android.os.Environment
					.getDownloadCacheDirectory().toString());
			// Counts only the blocks available to applications, so this is usually smaller than
			// the total returned above.
			long available = (long)stat.getAvailableBlocks() * (long) stat.getBlockSize();
			return available;    	
		}

		@Override
		public long getTotalDataPartitionSize(){
			// Same total-size calculation as for the cache, but on Environment.getDataDirectory().
			StatFs stat = new StatFs(android.os.Environment.getDataDirectory().toString());
			long total = (long)stat.getBlockCount() * (long) stat.getBlockSize();
			return total;    	
		}

		@Override
		public long getAvailableDataPartitionSize(){
			StatFs stat = new StatFs(android.os.Environment.getDataDirectory().toString());
			long available = (long)stat.getAvailableBlocks() * (long) stat.getBlockSize();
			return available;
		}
	}
	
	/**
	 * Forwards tethered-update replies to AndroidTetheredInterface, always with the outer
	 * _context.
	 */
	class TetheredServices implements CusENV.TetheredServices{
		@Override
		public void sendCheckUpdateResponse(int error, long reqId) {
			// The helper takes the request id before the error code, which is the reverse of this
			// method's parameter order.
			AndroidTetheredInterface.sendCheckUpdateResponse(_context,reqId,error);
			
		}
		@Override
		public void sendUpdateNotificationResponse(int error) {
			AndroidTetheredInterface.sendUpdateNotificationResponse(_context,error);
		}
		@Override
		public void sendUpdateResult(int error) {
			AndroidTetheredInterface.sendUpdateResult(_context,error);
		}
		@Override
		public void sendUpdateResult(int error, String fotaFailure) {
			// Overload that also passes a failure description along with the error code.
			AndroidTetheredInterface.sendUpdateResult(_context,error, fotaFailure);
		}
	}
	
	/**
	 * Forwards FOTA requests and replies to AndroidFotaInterface, and maps download results into
	 * the engine's DownloadStatus values.
	 */
	class FotaServices implements CusENV.FotaServices{
		@Override
		public void sendUpdateAvailableResponse(long requestId, int status){
			AndroidFotaInterface.sendUpdateAvailableResponse(_context,requestId,status);
		}

		@Override
		public void sendFotaInitializationIntent() {
			AndroidFotaInterface.sendFotaInitializationIntent(_context);
		}

		@Override
		public void sendRequestUpdate(long requestId) {
			AndroidFotaInterface.sendRequestUpdate(_context,requestId);
		}

		@Override
		public void sendUpgradeResult(long requestId, int status) {
			AndroidFotaInterface.sendUpgradeResult(_context,requestId,status);
			
		}

		@Override
		public UpgradeUtilConstants.DownloadStatus getFotaDownloadCompleted(long reqId, int status) {
			// STATUS_VERIFY is the result whenever isStatusError does not flag the status. In that
			// case the branch below is skipped and the package moves on to verification.
			UpgradeUtilConstants.DownloadStatus ret = UpgradeUtilConstants.DownloadStatus.STATUS_VERIFY;
			boolean is_error = BlurMotherFrameworkDeps.isStatusError(status);
			if( is_error ){
				Log.i(tag,"CusAndroidENV.FotaServices.getFotaDownloadCompleted (failed) " + reqId + " " + status);
				// The server-error check runs first, so a status flagged as a server error becomes
				// STATUS_SERVER even if the client-error check would also accept it.
				if (BlurMotherFrameworkDeps.isStatusServerError(status)) {
					ret = UpgradeUtilConstants.DownloadStatus.STATUS_SERVER;
				} else if (BlurMotherFrameworkDeps.isStatusClientError(status)) {
					// Among client errors, 491 maps to STATUS_FAIL, 492 maps to STATUS_RESOURCES,
					// and any other client error code falls to STATUS_NETWORK.
					switch(status){
						case 491:
							ret = UpgradeUtilConstants.DownloadStatus.STATUS_FAIL;
							break;
						case 492:
							ret = UpgradeUtilConstants.DownloadStatus.STATUS_RESOURCES;
							break;
					default:
						ret = UpgradeUtilConstants.DownloadStatus.STATUS_NETWORK;
						break;
					}
				} else {
					// An error that is neither a server error nor a client error is reported as a
					// plain failure.
					ret = UpgradeUtilConstants.DownloadStatus.STATUS_FAIL;
				}
			}
			return ret;
		}

	}
	
	/**
	 * Static, with no fields. It answers mostly from the BlurServiceMother configuration store,
	 * keyed either by Configuration names or by literal strings. The set and remove calls all pass
	 * false as the last argument.
	 */
	static class Services implements CusENV.Services{

		@Override
		public void runTask(Runnable task) {
			// Runs the task through the service's shared task runner instead of starting a thread
			// here.
			BlurServiceMother.runTask(task);
		}

		@Override
		public String getCacheDirectory() {
			// Fixed paths, each ending in "/", so callers can append a file name directly.
			return "/cache/";
		}

		@Override
		public String getDataDirectory() {
			return "/data/";
		}

		@Override
		public String getDefaultSDCardPath() {
			return "/sdcard/";
		}
		

		@Override
		public String getSDCardLocation(){
			// The SECONDARY_STORAGE environment variable takes priority. When it is unset, the
			// configured SD card location is used, and that value can still be null.
			String defaultSdCard = System.getenv("SECONDARY_STORAGE");
			if (defaultSdCard != null) {
				Log.i(tag, "sdcard location returned by framework: " + defaultSdCard);
			} else {
				Log.i(tag, "no alternate storage exists");
				defaultSdCard = BlurServiceMother.getConfigValue(Configuration.SDCARD_LOC.dbName());
			}
			return defaultSdCard;
		}

		@Override
		public boolean isDeviceRooted(){
			// Reads a system property. A null or empty value means not rooted, and so do the two
			// exact values checked below.
			final String ROOT = "persist.qe";
			boolean rooted = false;
			String mRooted = null;
			mRooted = BSUtils.getSystemStringProperty(ROOT);
			if (!TextUtils.isEmpty(mRooted)) {
				// Any other non-empty value of the property is treated as rooted. The comparison
				// is exact and case-sensitive.
				if (mRooted.equals("qe 0/1") || mRooted.equals("qe 0/0")) {
					Log.i(tag, "Device is NOT rooted. " + ROOT + "=" + mRooted);
				} else {
					rooted = true;
					Log.i(tag, "Device is rooted. " + ROOT + "=" + mRooted);
				}
			} else {
				Log.i(tag, "The " + ROOT + " value returned is Empty");
			}
			return rooted;
		}

		@Override
		public String getBlurVersion(){
			return BlurServiceMother.getBlurVersion();
		}



		/**
		 * Each value getter reads the key returned by its matching *Name method, so the getter and
		 * the key name cannot drift apart.
		 */
		@Override
		public String getOffpeakStartTimeBase(){
			return BlurServiceMother.getConfigValue(this.getOffpeakStartTimeBaseName());
		}

		@Override
		public String getOffpeakStartTimeBaseName() {
			return Configuration.UPGRADE_OFFPEAK_START_TIME_BASE.dbName();
		}

		@Override
		public String getOffpeakDownloadFeature() {
			return BlurServiceMother.getConfigValue(this.getOffpeakDownloadFeatureName());
		}

		@Override
		public String getOffpeakDownloadFeatureName(){
			return Configuration.UPGRADE_OFFPEAK_DOWNLOAD_FEATURE.dbName();
		}

		@Override
		public String getUpgradePkgPromotionTime(){
			return BlurServiceMother.getConfigValue(this.getUpgradePkgPromotionTimeName());
		}
		@Override	
		public String getUpgradePkgPromotionTimeName(){
			return Configuration.UPGRADE_DOWNLOAD_PROMOTION_TIME.dbName();
		}
		@Override
		public String getOffpeakDownloadStartTime() {
			return BlurServiceMother.getConfigValue(this.getOffpeakDownloadStartTimeName());
		}
		@Override
		public String getOffpeakDownloadStartTimeName() {
			return Configuration.UPGRADE_OFFPEAK_DOWNLOAD_START_TIME.dbName();
		}
		@Override
		public String getOffpeakDownloadDuration() {
			return BlurServiceMother.getConfigValue(this.getOffpeakDownloadDurationName());
		}
		@Override
		public String getOffpeakDownloadDurationName() {
			return Configuration.UPGRADE_OFFPEAK_DOWNLOAD_DURATION.dbName();
		}
		@Override
		public ScheduledFuture<?> schedule(Runnable command, long delay,
				TimeUnit unit) {
			// Schedules on the same shared executor that clearSpace hands to the cache helper. The
			// returned future lets the caller cancel the task.
			return BlurServiceMother.getScheduledExecutor().schedule(command, delay, unit);
		}
		@Override
		public String getDeviceID() {
			// This device id comes from the config store, unlike Utilities.getMMApiDeviceID, which
			// reads the platform configuration.
			return BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
		}

		@Override
		public String getDisallowedNetworks(){
			// Returns the raw comma-separated list that Utilities.isDownloadAllowed splits and
			// matches.
			return BlurServiceMother.getConfigValue(Configuration.UPGRADE_DISALLOWED_NETS.dbName());
		}
		
		@Override
		public String getUpgradeChunkSize(){
			return BlurServiceMother.getConfigValue(Configuration.UPGRADE_CHUNK_SIZE.dbName());
		}
		@Override
		public String getUpgradeCheckOrder(){
			return BlurServiceMother.getConfigValue(Configuration.UPGRADE_CHECK_ORDER.dbName());
		}
		@Override
		public String getUpgradeReleaseNotes(){
			return BlurServiceMother.getConfigValue(Configuration.UPGRADE_DEFAULT_RELEASE_NOTES.dbName());
		}
		@Override
		public String getUpgradeFlavour(){
			return BlurServiceMother.getConfigValue(Configuration.UPGRADE_DEFAULT_FLAVOUR.dbName());
		}
		@Override
		public String getUpgradeAnnoy(){
			return  BlurServiceMother.getConfigValue(Configuration.UPGRADE_DEFAULT_ANNOY.dbName());
		}
		@Override
		public String getMetaDataVersion() {
			return BlurServiceMother.getConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_metadata_version");
		}
		@Override
		public String getMetaDataAsString() {
			return BlurServiceMother.getConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_metadata");
		}
		/**
		 * This is the download-descriptor for MMAPI, as stored in the config.
		 */
		@Override
		public String getDownloadDescriptor() {
			// The stored descriptor is a JSON string. ZeroRatedServices parses it for
			// zeroRatedDownloadUrl and zeroRatedPortMap.
			return BlurServiceMother.getConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_download_descriptor");
		}

		@Override
		public String getMaxVersionAllowed() {
			return CusFrameworkDeps.getMaxVersionAllowed();
		}

		@Override
		public String getServiceControlResponse() {
			return BlurServiceMother.getConfigValue("com.motorola.blur.service.blur.upgrade.service_control_response");
		}

		@Override
		public String getStatusVerify() {
			return BlurServiceMother.getConfigValue("com.motorola.blur.service.blur.upgrade.status_verify");
		}

		@Override
		public String getFlavour() {
			return BlurServiceMother.getConfigValue("com.motorola.blur.service.blur.upgrade.key.flavour");
		}

		@Override
		public String getUpgradeBaseUrl() {
			return BlurServiceMother.getConfigValue(Configuration.UPGRADE_BASE_URL.dbName());
		}

		@Override
		public Boolean getEnterpriseOtaFeature() {
			String enterprise = BlurServiceMother.getConfigValue(Configuration.UPGRADE_ENTERPRISE_OTA_FEATURE.dbName());
			// Only the value "on", in any letter case, enables the feature. A missing key or any
			// other value returns false.
			return ((enterprise != null) && enterprise.equalsIgnoreCase("on"));
		}

		@Override
		public Boolean clearDownloadLocation(String target) {
			// The key to remove is supplied by the caller, and so is the key in
			// setDownloadLocation below.
			return BlurServiceMother.removeConfigValue(target, false);
		}

		@Override
		public Boolean isSDCardDownloadLocation() {
			String preference = BlurServiceMother.getConfigValue("blur.service.update.download.sdcard.location");
			// Calling equalsIgnoreCase on the literal makes a missing preference (null) return
			// false instead of throwing.
			return ("sdcard".equalsIgnoreCase(preference));
		}

		@Override
		public Boolean getSDCardFeature() {
			String sdCardDownloadFeature = BlurServiceMother.getConfigValue(Configuration.UPGRADE_DOWNLOAD_SDCARD_FEATURE.dbName());
			return (sdCardDownloadFeature != null && sdCardDownloadFeature.equalsIgnoreCase("on"));
		}
		

		@Override
		public Boolean setDownloadLocation(String target, String value) {
			return BlurServiceMother.setConfigValue(target, value, false);
		}

		@Override
		public Boolean isSDCardMounted() {
			// True only when external storage is fully mounted.
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

		@Override
		public Boolean isSDCardPresent(){
			// True for every storage state except removed. A card that is present but unmounted or
			// shared still counts as present, so this can be true while isSDCardMounted is false.
			return !Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
		}

		@Override
		public Boolean setServiceControlResponse(String value) {
			// Uses the same literal key that getServiceControlResponse reads and
			// clearServiceControlResponse removes.
			return BlurServiceMother.setConfigValue("com.motorola.blur.service.blur.upgrade.service_control_response", value, false);
		}

		@Override
		public Boolean clearServiceControlResponse() {
			return BlurServiceMother.removeConfigValue("com.motorola.blur.service.blur.upgrade.service_control_response", false);
		}

        @Override
        public Boolean getOtaCancelFeature(){
    		String availability = BlurServiceMother.getConfigValue(Configuration.UPGRADE_OTACANCEL_FEATURE.dbName());
    		// Same "on" rule as the enterprise OTA feature: null or any other value means off.
    		return ((availability != null) && availability.equalsIgnoreCase("on"));

        }

		@Override
		public Boolean setStatusVerify(String value) {
			return BlurServiceMother.setConfigValue("com.motorola.blur.service.blur.upgrade.status_verify", value, false);
		}

		@Override
		public Boolean clearStatusVerify() {
			return BlurServiceMother.removeConfigValue("com.motorola.blur.service.blur.upgrade.status_verify", false);

		}

		@Override
		public Boolean storeMetaDataAsString(String value) {
			// Same key that getMetaDataAsString reads.
			return BlurServiceMother.setConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_metadata", value, false);
		}

		@Override
		public Boolean clearMetaData() {
			return BlurServiceMother.removeConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_metadata", false);
		}

		@Override
		public Boolean setMetaDataVersion(String value){
			return BlurServiceMother.setConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_metadata_version",value,false);
		}

		@Override
		public Boolean cleatMetaDataVersion(){
			// Removes the key that setMetaDataVersion writes and getMetaDataVersion reads.
			return BlurServiceMother.removeConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_metadata_version", false);
		}

		@Override
		public Boolean storeDownloadDescriptor(String value) {
			// Same key that getDownloadDescriptor reads, and that the zero-rated helpers parse.
			return BlurServiceMother.setConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_download_descriptor", value, false);
		}

		@Override
		public Boolean clearDownloadDescriptor() {
			return BlurServiceMother.removeConfigValue("com.motorola.blur.service.blur.upgrade.mmapi_download_descriptor", false);
		}

		@Override
		public Boolean storeFlavour(String value) {
			return BlurServiceMother.setConfigValue("com.motorola.blur.service.blur.upgrade.key.flavour", value, false);
		}

		@Override
		public Boolean clearFlavour() {
			return BlurServiceMother.removeConfigValue("com.motorola.blur.service.blur.upgrade.key.flavour", false);
		}

		@Override
		public Boolean isUrlValid(String url) {
			// This only checks the syntax: a URL object is built and no connection is made. A
			// string with an unknown protocol or bad form throws MalformedURLException, which
			// turns into false.
			try {
				new URL(url);
				return true;
			} catch(MalformedURLException e) {
				return false;
			}
		}

		@Override
		public Boolean setDownloadUrl(String value) {
			// Same key that ZeroRatedServices.getZeroRatedHostName reads when global device
			// provisioning is off.
			return BlurServiceMother.setConfigValue("blur.service.update.downloadUrl", value, false);
		}
		
		@Override
		public Boolean clearDownloadUrl() {
			return BlurServiceMother.removeConfigValue("blur.service.update.downloadUrl", false);
		}
		
		@Override
		public Boolean isUpgradeBaseUrlExists() {
			String baseUrl = BlurServiceMother.getConfigValue(Configuration.UPGRADE_BASE_URL.dbName());
			// An empty string counts as missing, which getUpgradeBaseUrl alone would not show.
			return ((baseUrl != null) && (baseUrl.length() > 0));
		}
		
		@Override
		public Boolean useGlobalDeviceProvisioning() {
			return BlurServiceMother.useGlobalDeviceProvisioning();
		}

	    @Override
		public Boolean setPollingInterval(int pi) {
			// The interval is stored in the config as a decimal string, for example 3600 becomes
			// "3600".
			return BlurServiceMother.setConfigValue(Configuration.UPGRADE_POLLING_INTERVAL.dbName(),
					                                Integer.toString(pi),
					                                false);
		}
		
	}
	/**
	 * Inner class for the carrier's zero-rated channel. It uses the outer _context and the shared
	 * helpers, and creates a new ZeroRatedManager for each operation.
	 */
	class ZeroRatedServices implements CusENV.zeroRatedServices{
		@Override
		public boolean getZeroRatedDBStatus() {
			boolean haveZeroRated = false;
			int zeroratedAPNAvailability = 0;
			// The selection matches exactly one fixed APN name, and only the carrier_enabled
			// column is requested.
			String selection = "name=" + "'" + "Verizon FOTA"+ "'";
			Cursor c = null;
			try{
				c = _context.getContentResolver().query(BlurMotherFrameworkDeps.CONTENT_URI,new String[] {"carrier_enabled"}, selection, null, null);
				if( (c != null) && (c.getCount() > 0 )){
					c.moveToFirst();
					// Only the first matching row is read. A non-zero carrier_enabled value means
					// the channel is enabled, and "0" means it is not.
					zeroratedAPNAvailability =  Integer.parseInt(c.getString(0));
					haveZeroRated = (zeroratedAPNAvailability != 0);
				}
			}
			catch(Exception e) {
				Log.e(tag,"CusAndroidENV.ZeroRatedServices.getZeroRatedDBStatus::ZeroRated(VZWADMIN) apn class doesn't exist");
				return haveZeroRated;
			}finally {
				if( c != null){
					c.close();
				}
			}
			if(!haveZeroRated){
				Log.i(tag,"CusAndroidENV.ZeroRatedServices.getZeroRatedDBStatus::.ZeroRated(VZWADMIN) db status: "+haveZeroRated);
			}
			return haveZeroRated;
		}

		@Override
		public String getZeroRatedHostName() {
			String zeroRatedHostName = null;
			// With global provisioning on, the host comes from the stored download descriptor.
			// Otherwise it comes from the stored download URL, and the configured gratis host name
			// is the fallback.
			if (getServices().useGlobalDeviceProvisioning()) {
				try {
					JSONObject dd = new JSONObject(getServices().getDownloadDescriptor());
					String zeroRateddownloadUrl = dd.optString("zeroRatedDownloadUrl", "");
					// optString with an empty default means a missing key and an empty value are
					// handled the same way. Both leave the result null.
					if (zeroRateddownloadUrl == null || zeroRateddownloadUrl.equals("")) {
						Log.i(tag,"getZeroRatedHostName:: could not find zeroRateddownloadUrl in DD");
					} else {
						URL url = new URL(zeroRateddownloadUrl);
						Log.d(tag,"getZeroRatedHostName:: zeroRateddownloadUrl = "+url.getHost());
						zeroRatedHostName = url.getHost();
					}
				} catch(Exception e) {
					Log.i(tag,"getZeroRatedHostName:: error parsing download URl from DD");
				}
			} else {
				String downloadURL = BlurServiceMother.getConfigValue("blur.service.update.downloadUrl");
				if (downloadURL != null) {
					Log.d(tag,"getZeroRatedHostName:: downloadUrl = "+downloadURL);
					try {
						if (downloadURL.startsWith("http://")) {
							return downloadURL.substring(7, downloadURL.indexOf(":", 7));
						} else if (downloadURL.startsWith("https://")) {
							return downloadURL.substring(8, downloadURL.indexOf(":", 8));
						}
					} catch (Exception e) {
						Log.e(tag,"CusAndroidENV.ZeroRatedServices.getZeroRatedDBStatus::exception while parsing the url");

					}
				}

				zeroRatedHostName = BlurServiceMother.getConfigValue(Configuration.GRATIS_HOSTNAME.dbName());
			}
			return zeroRatedHostName;
		}

		@Override
		public String getZeroRatedDownloadFeature() {
			return BlurServiceMother.getConfigValue(Configuration.UPGRADE_ZERORATED_DOWNLOAD_FEATURE.dbName());
		}

		@Override
		public boolean isZeroRatedFeatureOn() {
			String zeroRatedDownloadFeature = getZeroRatedDownloadFeature();
			return ((zeroRatedDownloadFeature != null) && zeroRatedDownloadFeature.equalsIgnoreCase("on"));
		}
		/**
		 * Returns true unless adding the route fails. Every failure path also sends the cleanup
		 * notification, so callers do not have to send it themselves.
		 */
		@Override
		public boolean addingIPToZeroRatedChannel() {

			boolean res = true;
			ZeroRatedManager _zrm = new ZeroRatedManager();
			if (getServices().useGlobalDeviceProvisioning()) {
				try{
					// Add the ip/port pairs from the DD's zero rated port map to the routing table
					JSONObject dd = new JSONObject(getServices().getDownloadDescriptor());
					List<InetSocketAddress> zeroRatedIpPortPair = getZeroRatedMapping(dd);
					if (!_zrm.addIPToZeroRatedRoutingTable(zeroRatedIpPortPair)) {
						Log.d(tag,"CusAndroidENV.ZeroRatedServices.addingIPToZeroRatedChannel:: Failed");
						res = false;
						getUtilities().sendCleanUPNotification();
					}
				} catch	(Exception e){
					Log.d(tag,"CusAndroidENV.ZeroRatedServices.addingIPToZeroRatedChannel:: caught exception:" + e);
					res = false;
					getUtilities().sendCleanUPNotification();
				}
			} else {
				// Without global provisioning, the route is added by host name from
				// getZeroRatedHostName, which can itself return null.
				if (!_zrm.addIPToZeroRatedRoutingTable(getZeroRatedHostName())) {
					Log.d(tag,"CusAndroidENV.ZeroRatedServices.addingIPToZeroRatedChannel:: Failed");
			   		res = false;
					getUtilities().sendCleanUPNotification();
				}
			}
			return res;
		}

		@Override
		public boolean startZeroRatedChannel(){
			boolean res = true;
			String phoneFeatureName = "enableFOTA";
			int enableZeroRatedStatus = 0;
			ZeroRatedManager _zrm = new ZeroRatedManager();

			// The "enableFOTA" feature name and status 0 are the same arguments that
			// stopZeroRatedChannel passes. Any non-zero return is treated as the channel not being
			// up.
			if (_zrm.isZeroRatedchannelAvaialble(enableZeroRatedStatus, phoneFeatureName) != 0) {
				Log.d(tag,"CusAndroidENV.ZeroRatedServices.startZeroRatedChannel:: zero rated apn is not up");
				res = false;
				// When the channel is not up yet, a connectivity listener is registered and false
				// is returned. The caller has to wait instead of using the channel now.
				_zrm.registerForConnectivityAction();
			}

			return res;
		}
		
		@Override
		public boolean zeroRatedChannelStatus() {
			// A new manager is created just for this query. True means the zero-rated network is
			// active right now.
			ZeroRatedManager _zrm = new ZeroRatedManager();
			boolean res = true;
			if (!_zrm.isZeroRatedNetworkActive()) {
				Log.d(tag,"CusAndroidENV.ZeroRatedServices.zeroRatedChannelStatus:: zero rated nw not active");
				res = false;
			}
			return res;
		}
		
		@Override
		public void stopZeroRatedChannel() {

	    	String phoneFeatureName = "enableFOTA";
	    	int enableZeroRatedStatus = 0;
	    	// Uses the same feature name and status value as startZeroRatedChannel, so the start
	    	// and stop calls stay paired.
	    	new ZeroRatedManager().stopZeroRatedChannel(enableZeroRatedStatus, phoneFeatureName);		
	    	
		}
		
		/**
		 * Parses a "host:port, host:port" list into socket addresses. For example, "h1:80, h2:443"
		 * gives two entries. Null is returned instead of an empty list when the key is missing or
		 * when no entry parses.
		 */
		@Override
		public List<InetSocketAddress> getZeroRatedMapping(JSONObject dd) {

			List<InetSocketAddress> ips = null;
			List<InetSocketAddress> alist = new ArrayList<InetSocketAddress>();
			final String DELIMITER = ",";
			try {
				String dmap = dd.getString("zeroRatedPortMap");// "x.x.x.x:PORT, x.x.x.x:PORT"
				// Tokens are trimmed, so a space after a comma is not part of the next host
				// string.
				String tokens[] = dmap.split(DELIMITER);
				// split never returns null. An input made only of commas, such as ",", splits to
				// an empty array and reaches the else branch.
				if (null != tokens && tokens.length > 0) {
					for (String t : tokens) {
						InetSocketAddress isa = getInetSocketAddress(t.trim());
						if (isa != null) {
							alist.add(isa);
						}
					}
				} else {
					Log.d(tag,"CusAndroidENV.ZeroRatedServices.getZeroRatedMapping: no entries found in port map");
					return ips;
				}
			} catch (JSONException je) {
				Log.d(tag,"CusAndroidENV.ZeroRatedServices.getZeroRatedMapping:: caught " + je);
				return ips;
			}
			// Entries that failed to parse were skipped, so a list where nothing parsed ends up
			// returning null.
			if (alist.size() > 0)
				ips = alist;

			return ips;
		}
		
        /**
         * Splits on ":" and uses the first two parts as host and port. A non-numeric port is
         * logged and gives null, and the caller skips that entry.
         */
        private  InetSocketAddress getInetSocketAddress(String ipport) {

            final String DELIMITER = ":";
            InetSocketAddress ia = null;
            try {
                String t[] = ipport.split(DELIMITER);
                // The String-host constructor of InetSocketAddress tries to resolve the name, so
                // host names can cause a lookup here as well as literal addresses.
                ia = new InetSocketAddress(t[0], Integer.parseInt(t[1]));
            } catch (NumberFormatException ne) {
                Log.d(tag,"CusAndroidENV.ZeroRatedServices.getInetSocketAddress:: caught " + ne);
            }
            return ia;
        }		
	}

	/**
	 * Thin wrapper that gives the engine the CusENV.Database interface. Each instance owns one
	 * CusAndroidDB, and every call is forwarded to it unchanged.
	 */
	static class Database implements CusENV.Database {

		private CusAndroidDB _db;

		Database(String dbpath, Context context) {
			_db = new CusAndroidDB(dbpath, context);
		}

		@Override
		public boolean insert(String version, String repository, CusMetaData meta, String location,
				String addOnStatusInfo) {
			return _db.insert(version, repository, meta, location, addOnStatusInfo);
		}

		@Override
		public boolean setState(String version, CusENV.Database.PackageState state, boolean ok, String info) {
			return _db.setState(version, state, ok, info);
		}

		@Override
		public boolean setState(String version, CusENV.Database.PackageState state, String info) {
			return _db.setState(version, state, info);
		}

		@Override
		public boolean setVersionState(String version, CusENV.Database.PackageState state, String info) {
			return _db.setVersionState(version, state, info);
		}

		@Override
		public List<String> getVersions() {
			return _db.getVersions();
		}

		@Override
		public CusENV.Database.Descriptor getDescription(String version) {
			return _db.getDescription(version);
		}

		@Override
		public void remove(String version) {
			_db.remove(version);
		}

		@Override
		public void remove_status(int id) {
			_db.remove_status(id);
		}

		@Override
		public void clear_status() {
			_db.clear_status();
		}

		@Override
		public CusENV.Database.Status get_status() {
			return _db.get_status();
		}

		@Override
		public void setStatus(String version, CusMetaData meta, String repository, String location, String reason,
				String addOnInfo) {
			_db.setStatus(version, meta, repository, location, reason, addOnInfo);
		}

		@Override
		public void close() {
			// Closes the wrapped CusAndroidDB. Each Database returned by createDatabase has its
			// own, so each one needs its own close.
			_db.close();
		}
	}
}
