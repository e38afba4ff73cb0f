package com.motorola.blur.service.blur;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils.MotherUserAccountState;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.adminflunky.AdminFlunky;
import com.motorola.blur.service.blur.adminflunky.AdminMessage;
import com.motorola.blur.service.blur.accountsetup.UserWSRequest;
import com.motorola.blur.service.blur.androidupgradeimpl.AndroidClientUpgradeService;
import com.motorola.blur.service.blur.checkin.BlurCheckinService;
import com.motorola.blur.service.blur.deviceprovisioning.IDeviceProvisioning;
import com.motorola.blur.service.blur.deviceprovisioning.MMApiProvisionService;
import com.motorola.blur.service.blur.devicesetup.NewAccountWS;
import com.motorola.blur.service.blur.devicesetup.NewEmailWS;
import com.motorola.blur.service.blur.devicesetup.NewNameWS;
import com.motorola.blur.service.blur.devicesetup.NewPasswordWS;
import com.motorola.blur.service.blur.devicesetup.NewSessionWS;
import com.motorola.blur.service.blur.devicesetup.ResetPasswordWS;
import com.motorola.blur.service.blur.location.LittleSister;
import com.motorola.blur.service.blur.mama.MamaService;
import com.motorola.blur.service.blur.mediamule.MediaMule;
import com.motorola.blur.service.blur.platform.AndroidPlatformImpl;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;
import com.motorola.blur.service.blur.pollingmanager.PollingManagerService;
import com.motorola.blur.service.blur.push.AndroidLogFactory;
import com.motorola.blur.service.blur.push.DevicePushListener;
import com.motorola.blur.service.blur.push.FeedDataListener;
import com.motorola.blur.service.blur.push.FriendFeedDataListener;
import com.motorola.blur.service.blur.push.NotifDataListener;
import com.motorola.blur.service.blur.push.StatusDataListener;
import com.motorola.blur.service.blur.push.SyncDataListener;
import com.motorola.blur.service.blur.settings.SettingsSyncAdapter;
import com.motorola.blur.service.blur.sync.engine.ISyncEngine;
import com.motorola.blur.service.blur.sync.engine.ISyncRegistrar;
import com.motorola.blur.service.blur.sync.engine.SyncEngineFactory;
import com.motorola.blur.service.blur.sync.ws.SyncWSFactory;
import com.motorola.blur.service.blur.sync.ws.impl.BlurSyncWSClient2;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilConstants;
import com.motorola.blur.service.blur.upgrade.UpgradeUtilMethods;
import com.motorola.blur.service.blur.ws.AndroidMMApiWSImpl;
import com.motorola.blur.service.blur.ws.IWsENV;
import com.motorola.blur.service.blur.ws.MMApiWSRequest;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.service.blur.ws.WSBase;
import com.motorola.blur.service.blur.xmpp.XmppAppSessionManager;
import com.motorola.blur.service.clouds.protocol.CloudsProtocol;
import com.motorola.blur.service.provisioning.protocol.ProvisioningProtocol;
import com.motorola.blur.service.push.PushDataListener;
import com.motorola.blur.service.webservice.protocol.WebserviceProtocol;
import com.motorola.blur.util.BlurSyncPolicy;
import com.motorola.blur.util.concurrent.BlurThreadFactory;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

/**
 * As IConnectStatus it receives per-client success or failure reports through connectStatus and
 * turns failures into scheduled retry broadcasts; as a WSRequestCallback it receives the
 * GetCloudWS responses for the cloud lookups it starts itself in startConfiguringCloud.
 */
public class BlurServiceMother extends Service implements IConnectStatus,
		WSBase.WSRequestCallback {
	/**
	 * Key of the HashMap extra that carries the full preference map in the settings broadcast
	 * built by _broadcastDB.
	 */
	public static final String SETTINGS_DATA = "blur.service.mother.settingsdata";
	/**
	 * Suffix that _disablePush appends to the push host, port and service keys so their values are
	 * kept under a hidden name; _reenablePush moves them back to the plain keys.
	 */
	private static final String ACCOUNT_DISABLED_PUSH_POSTFIX = ".accountDisabled";
	private static final String APP_SECRET_POLLING_MANAGER = "shhh, it's a secret";
	/**
	 * The polling manager matches registerApp, modifyApp and unregisterApp calls by this name
	 * together with the secret, so all three must pass the same pair or an unregister will not
	 * find the registration.
	 */
	private static final String APP_NAME_POLLING_MANAGER = "BlurServiceMother";
	private static final String LOG_TAG = "BlurServiceMother";
	static final String BLUR_INFRASTRUCTURE_VERSION_1_0 = "1.0";
	static final String BLUR_INFRASTRUCTURE_VERSION_1_1 = "1.1";
	/**
	 * Action of the intent the polling manager fires at each polling interval; MyIntentReceiver
	 * turns it into forced syncs or, when push or no notifications are configured, into an
	 * unregister.
	 */
	private static final String INTENT_ACTION_POLLING_MANAGER = "com.motorola.blur.service.blur.BlurServiceMother.pollingManagerIntent";
	/**
	 * Name of the SharedPreferences file holding every configuration and credential key; the
	 * static settings-sharing methods open the same file themselves when mPrefs has not been set
	 * by an instance yet.
	 */
	private static final String PREFS_NAME = "blur_services_config";
	private static final String EMULATOR_IMSI = "310260000000000";
	private static final String PROVISION_TIME = "blur.service.mother.provisionTime";
	private static final String CLOUD_INFO = "blur.service.mother.cloudInfo";
	private static final String SERVER_VERSION = "blur.service.mother.serverVersion";
	private static final String GAMS_ACCOUNT_VERSION = "com.motorola.blur.service.bsutils.GAMS_ACCOUNT_VERSION";
	private static final String BLUR_VERSION_PROP = "ro.build.version.full";
	private static final String BACKOFF_VALUES_DELIM = ",";
	private static final String FORCE_SYNC_APP_IDS_DELIM = ",";
	public static final String CLOUD_ID = "blur.service.mother.cloudId";
	/**
	 * Override properties are read from this directory only while the device has no credentials
	 * (_findMasterCloud) or is not yet provisioned (_findMMApiMasterCloud), so a provisioned
	 * device keeps its cloud.
	 */
	public static final String OVERRIDE_FILE_DIR = "/sdcard/blur_overrides";
	public static final String OVERRIDE_FILENAME = "blur_override.properties";
	private static final String CURRENT_GAMS_ACCOUNT_VERSION = "2";
	/**
	 * Broadcast sent whenever stored configuration changes; this service also receives it and
	 * reloads its backoff intervals.
	 */
	public static final String MOTHER_CONFIG_UPDATED_ACTION = "com.motorola.blur.service.mother.config.updated";
	/**
	 * Broadcast telling one named backoff client it may retry now; the client name travels in the
	 * iconnectstatus.appname extra, and each receiver must compare it with its own name.
	 */
	public static final String MOTHER_TRY_NOW_ACTION = "com.motorola.blur.service.mother.trynow";
	static final int THREAD_POOL_MIN_THREAD_COUNT = 1;
	/**
	 * Keep-alive in seconds passed to MyThreadPool.
	 */
	static final int THREAD_POOL_THREAD_TIMEOUT = 60;
	/**
	 * Set by _init; getInstance and every static facade throw IllegalStateException until then.
	 */
	private static BlurServiceMother _instance;
	/**
	 * True while SingleParentHelper waits for another instance to send its settings; _updateDB
	 * clears it, which stops the fallback account creation, and _broadcastDB refuses to broadcast
	 * while it is set.
	 */
	private static AtomicBoolean mRequestedSettingsBroadcast = new AtomicBoolean(false);
	/**
	 * Set just before this process broadcasts its own settings so the next _updateDB call is
	 * skipped once, which drops this process's own broadcast coming back to it.
	 */
	private static AtomicBoolean mBroadcastSettings = new AtomicBoolean(false);
	/**
	 * Keys kept local: _updateDB neither removes them nor copies them from an incoming settings
	 * map.
	 */
	private static Set<String> uniqueProps = new HashSet<String>();
	private ExecutorService mThreadPool;
	private MyScheduledExecutorService mScheduler;
	private WSBase mWSBase;
	private MediaMule mMediaMule;
	private String mBlurVersion;
	/**
	 * Static so the static settings-sharing methods can use it; also the lock object for every
	 * read and write of configuration, including the synchronized blocks that hold several edits
	 * together.
	 */
	private static SharedPreferences mPrefs;
	private PollingManagerService mPollingManager;
	private MMApiWebService mMMApiWebService;
	private LittleSister mLittleSister;
	private BlurCheckinService mBCS;
	private AndroidClientUpgradeService mCUS;
	/**
	 * Anything other than Contentful makes _inspectRequest refuse every request with the matching
	 * error; only _init and the email-change checks in _inspectRequest set it back to Contentful.
	 */
	private MentalState mState;
	private MyIntentReceiver mRecv = new MyIntentReceiver();
	private MyPasswordCheckReceiver mPasswordRecv = new MyPasswordCheckReceiver();
	private MyLocaleChangedReceiver mLocaleRecv = new MyLocaleChangedReceiver();
	private MyPolicyReceiver mPolicyRecv = null;
	/**
	 * Stats updated by _inspectResponse with a text description of the last failed and last
	 * successful web-service call.
	 */
	private Stat.Single mLastWSError;
	private Stat.Single mLastWSSuccess;
	private AdminFlunky mAdminFlunky;
	private MamaService mMama;
	private IWsENV mIWebServiceENV;
	private IPlatform mIPlatform;
	private SingleParentHelper mSingleParentHelper;
	private MMApiProvisionService mDMService;
	private AccountManager mAccountManager;

	/**
	 * Last locale seen; the locale receiver compares the current default against it so repeated
	 * broadcasts with no real change do not trigger a login.
	 */
	private Locale mLocale;
	/**
	 * Forces a settings sync after the next successful login and is cleared there together with
	 * the cloud-change flags.
	 */
	private boolean mLocaleChanged;

	/**
	 * True from the moment _constructLogin builds a login request until a session response or a
	 * login error arrives; while set, _constructLogin returns null so at most one login is in
	 * flight, and success does not wake waiting WSBase requests.
	 */
	private boolean mGettingNewSessionId = false;

	/**
	 * One BackOffApp per client name passed to connectStatus, created on first report and never
	 * removed.
	 */
	private Map<String, BackOffApp> mBackOffApps = new HashMap<String, BackOffApp>();
	/**
	 * Retry delays in milliseconds, indexed by each BackOffApp's position; the last entry repeats
	 * once a client reaches it.
	 */
	private int[] mBackOffValues;
	/**
	 * Number of consecutive service-down reports after which a new cloud lookup is started; a
	 * successful response or a ForbiddenError resets the count.
	 */
	private int mMaxServiceDownCount;

	/**
	 * mNotificationMechanism holds -1 for no notifications, 0 for push, and a positive value for
	 * polling every that many minutes.
	 */
	private static final int NOTIFICATION_MECHANISM_PUSH = 0;
	private static final int NOTIFICATION_MECHANISM_NONE = -1;

	/**
	 * Cycles Idle, then ToldCUS once an update check is sent, then SupressingErrors once the
	 * answer arrives, and back to Idle when the suppress timer fires; only Idle allows a new
	 * check.
	 */
	private UpgradeTattle mUpgradeTattleState = UpgradeTattle.Idle;
	/**
	 * Counts NO_MATCHING_SERVICE failures per request id; the counts are only logged when the
	 * upgrade check finds nothing and are never cleared.
	 */
	private Map<String, Integer> mFailedReqsDueToUpgrade = new HashMap<String, Integer>();

	/**
	 * True while a GetCloudWS request started by startConfiguringCloud is outstanding;
	 * handleResponse clears it when any GetCloudWS response arrives.
	 */
	private boolean mConfiguringCloud = false;
	/**
	 * Gates starting push in _startPush and the automatic login on connectivity; set by a
	 * successful account or session response or by the provisioning login broadcast.
	 */
	private boolean mLoggedInSinceStarted;
	/**
	 * Account, login or password-reset request parked while cloud information is fetched;
	 * handleResponse resends it once the cloud is known, or _inspectResponse answers it with the
	 * cloud error.
	 */
	private WSRequest mUserCredRequest = null;
	private int mServiceDownCount = 0;

	/**
	 * Master cloud from the resource or an accepted override; _setupDefaults writes it back into
	 * the stored configuration when it is set.
	 */
	private String mMasterCloud;
	private boolean mSecureOverride;

	/**
	 * Set by handleResponse when the new cloud id differs from the stored one; together with
	 * mDisasterRecovery it makes the next successful login broadcast a cloud change and force a
	 * settings sync.
	 */
	private boolean mCloudChanged = false;
	private boolean mDisasterRecovery = false;
	private ConcurrentHashMap<String, StatWrapper> mStats = new ConcurrentHashMap<String, StatWrapper>();

	DevicePushListener mPushListener;
	/**
	 * Set only after mPushListener.init succeeds, so a failed start is retried by the next
	 * _startPush call.
	 */
	private boolean mPushStarted;
	/**
	 * 1 when BlurSyncPolicy reports syncing off; _inspectRequest then refuses every request with
	 * SyncPolicyOff.
	 */
	private int mSyncPolicy = 0;
	private ISyncEngine.Stub mSyncEngine;
	/**
	 * Signature from the last GetCloudWS response, attached once to the next NewAccountWS request
	 * and then cleared.
	 */
	private ProvisioningProtocol.NewAccountSignature mNewAccountSig;
	private XmppAppSessionManager mXmppAppSessionManager;
	private int mNotificationMechanism = NOTIFICATION_MECHANISM_NONE;
	/**
	 * Stays false until the first poll fires or no valid first-poll interval is configured; while
	 * false, polling registers with the first-poll interval instead of the requested one.
	 */
	private boolean mDidFirstPoll = false;
	/**
	 * Milliseconds since the epoch of the last first-time provisioning, 0 when none is stored.
	 */
	private long mProvisionTime;
	/**
	 * True while this service removes an account itself; reset from the AccountManager callback
	 * when the removal completes.
	 */
	private boolean mOkayToRemoveAccount;
	/**
	 * Alternates on each NewAccountWS request that needs fresh cloud information, so the cloud is
	 * reconfigured on every other such request.
	 */
	private boolean mGettingCloudForNewAccount;
	/**
	 * Read once in _init and used to pick which child services onCreate builds; other checks call
	 * _useGlobalDeviceProvisioning afresh, so a later configuration change affects them but not
	 * the services already built.
	 */
	private boolean mGlobalProvisioningEnabled = false;

	// settings that are never taken over from another instance's settings broadcast
	static {
		AndroidLogFactory.init();
		uniqueProps.add(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
		uniqueProps.add(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName());
		uniqueProps.add(Configuration.MOTHER_POLLING_MODE_INTERVALS.dbName());
		uniqueProps.add(Configuration.MOTHER_POLLING_MODE_APPIDS.dbName());
		uniqueProps.add(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
		uniqueProps.add(Configuration.MOTHER_CHECKIN_ENABLED.dbName());
		uniqueProps.add(Configuration.MOTHER_SSO_ENABLED.dbName());
		uniqueProps.add(Configuration.CHECKIN_INTERVAL.dbName());
		uniqueProps.add(Configuration.CHECKIN_LOG_LEVEL.dbName());
		uniqueProps.add(Configuration.CHECKIN_EVENT_LIMIT.dbName());
		uniqueProps.add(Configuration.CHECKIN_MAX_UPLOAD_SIZE.dbName());
		uniqueProps.add(Configuration.CHECKIN_TAGS.dbName());
		uniqueProps.add(Configuration.CHECKIN_KERNEL_EVENTS.dbName());
		uniqueProps.add(Configuration.CHECKIN_EVENT_TAGS.dbName());
		uniqueProps.add(Configuration.CHECKIN_MISC_TAGS.dbName());
		uniqueProps.add(Configuration.CHECKIN_KERNEL_LOG.dbName());
		uniqueProps.add(Configuration.CHECKIN_CRASH_LOG.dbName());
		uniqueProps.add(Configuration.CHECKIN_MISC_LOG.dbName());
		uniqueProps.add(Configuration.CHECKIN_FORCE.dbName());
		uniqueProps.add(Configuration.CHECKIN_DROPBOX_DISABLE.dbName());
		uniqueProps.add(Configuration.CHECKIN_DROPBOX_DISABLE_PRIV.dbName());
		uniqueProps.add(Configuration.CHECKIN_DROPBOX_LOGCAT.dbName());
		uniqueProps.add(Configuration.CHECKIN_DROPBOX_LOGCAT_PRIV.dbName());
		uniqueProps.add(Configuration.MIN_POLL_TIME.dbName());
		uniqueProps.add(Configuration.XMPP_SERVICE_SESSION_ENABLE_PUSH_APP.dbName());
	}

	/**
	 * Verdict returned by inspectRequest; the error travels on the enum constant itself, so every
	 * holder of the same constant sees the last value set, and callers must read it right after
	 * the call.
	 */
	public enum RequestActions {
		CONTINUE, TRY_AGAIN_LATER, DO_NOT_ALLOW;
		private ErrorCodes mErr = ErrorCodes.None;

		public void setError(ErrorCodes err) {
			mErr = err;
		}

		public ErrorCodes getError() {
			return mErr;
		} // end getError
	} // end RequestActions

	/**
	 * Verdict returned by inspectResponse: CONTINUE lets the caller finish the request,
	 * TRY_AGAIN_LATER waits for a backoff broadcast, and FORGET means this service has taken the
	 * request over by parking it in mUserCredRequest.
	 */
	public enum ResponseActions {
		CONTINUE, TRY_AGAIN_LATER, TRY_AGAIN_NOW, FORGET
	}

	public enum StatLevels {
		HIGH, MEDIUM, LOW
	}

	/**
	 * Disabled, Forsaken and IdentityCrisis are entered on AccountDisabledError,
	 * AccountDeletedError and WrongDevice and each blocks all requests; Deceased is entered in
	 * onDestroy.
	 */
	private enum MentalState {
		Contentful, Forsaken, Disabled, Deceased, IdentityCrisis
	}

	private enum UpgradeTattle {
		Idle, ToldCUS, SupressingErrors
	}

	/**
	 * Preference keys for the credentials stored by _setCredInfo; _haveUserCreds tests only
	 * DEVICE_ID, and _checkAndMigrateDevice removes most of them when moving to global
	 * provisioning.
	 */
	public static class CREDENTIAL_CONFIG_NAMES {
		public static final String ACCOUNT_ID = "blur.service.cred.accountID";
		public static final String DEVICE_ID = "blur.service.cred.deviceID";
		public static final String OAUTH_TOKEN = "blur.service.cred.oauthToken";
		public static final String EMAIL = "blur.service.cred.email";
		public static final String PASSWORD = "blur.service.cred.password";
		public static final String CHUNK_TOKEN = "blur.service.cred.chunkToken";
		public static final String CHUNK_TOKEN_SECRET = "blur.service.cred.chunkTokenSecret";
		public static final String USERS_NAME = "blur.service.cred.usersName";
		public static final String PHONE_NUM = "blur.service.cred.phoneNum";
		public static final String SERIAL_NUM = "blur.service.cred.serialNum";
		public static final String IMSI = "blur.service.cred.imsi";
		public static final String TIMESKEW = "blur.service.cred.timeskew";
		public static final String LB_INFO = "blur.service.cred.lbInfo";
		public static final String OAUTH_TOKEN_SECRET = "blur.service.cred.oauthTokenSecret";
		public static final String LOCATION_TOKEN = "blur.service.cred.locationToken";
		public static final String AUTO_LOGIN_KEY = "blur.service.cred.autoLoginKey";
	}

	/**
	 * Per-client backoff state: the index into mBackOffValues for the next failure and the pending
	 * retry task; methods are synchronized because scheduler threads and receivers both reach it.
	 */
	private static class BackOffApp {
		private int mIndex = 0;
		private ScheduledFuture<?> mTask;

		public BackOffApp() {
		}

		public synchronized void setIndex(int index) {
			mIndex = index;
		}

		public synchronized int getIndex() {
			return mIndex;
		}

		public synchronized void setTask(ScheduledFuture<?> task) {
			mTask = task;
		}

		public synchronized ScheduledFuture<?> getTask() {
			return mTask;
		}

		/**
		 * Returns the client to the first interval and drops any pending retry; used when a
		 * success is reported.
		 */
		public synchronized void reset() {
			mIndex = 0;
			cancel();
		}

		/**
		 * Cancels the pending retry but keeps the index, so the next failure continues at the same
		 * step; cancel(false) lets a callback already running finish.
		 */
		public synchronized void cancel() {
			if (null != mTask) {
				mTask.cancel(false);
				mTask = null;
			}
		}
	}

	/**
	 * Runs backoff timers and the upgrade-suppression timer and is handed to other components
	 * through getScheduledExecutor; threads come from BlurThreadFactory with the given name.
	 */
	private static class MyScheduledExecutorService extends ScheduledThreadPoolExecutor {
		public MyScheduledExecutorService(int threadCount) {
			super(threadCount, new BlurThreadFactory("Mother-MyScheduledExecutorPool", 10));
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			if (null != t) {
				Log.i(LOG_TAG, "got uncaught exception: " + t + " from runnable: " + r
						+ " stack: " + Log.getStackTraceString(t));
			}
		}
	}

	/**
	 * Core and maximum size are equal and the queue is unbounded, so the pool never grows past
	 * threadCount and extra tasks wait in the queue instead of being rejected.
	 */
	private static class MyThreadPool extends ThreadPoolExecutor {
		MyThreadPool(int maxPoolSize, int threadTimeOut) {
			super(maxPoolSize, maxPoolSize, threadTimeOut, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(), new BlurThreadFactory("Mother-MyThreadPool", 10));
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			if (null != t) {
				Log.i(LOG_TAG, "got uncaught exception: " + t + " from runnable: " + r
						+ " stack: " + Log.getStackTraceString(t));
			}
		}
	}

	private static class MyBlockingQueue extends LinkedBlockingQueue<Runnable> {
		private static final long serialVersionUID = -6850893459208544284L;

		@Override
		public boolean offer(Runnable o) {
			super.offer(o);
			return false;
		}
	}

	/**
	 * Order matters: the platform and mPrefs come first because every configuration read locks on
	 * mPrefs, and _setupDefaults must run before the numeric keys are parsed because
	 * Integer.parseInt throws on an absent key.
	 */
	private synchronized void _init() {
		_instance = this;
		mState = MentalState.Contentful;
		mIPlatform = new AndroidPlatformImpl(this, PREFS_NAME);
		mPrefs = mIPlatform.getSharedPreferences();
		_setupDefaults();
		_setupGlobalConfig();
		mGlobalProvisioningEnabled = _useGlobalDeviceProvisioning();

		mBackOffValues = _parseBackOffValues(_getConfigValue(Configuration.MOTHER_BACKOFF_VALUES
				.dbName()));
		int threadCount = Integer.parseInt(_getConfigValue(Configuration.MOTHER_THREAD_POOL_SIZE
				.dbName()));
		// A configured size below 1 is raised to 1, e.g. 0 becomes 1, because ThreadPoolExecutor
		// throws IllegalArgumentException for a maximum pool size of 0.
		if (threadCount < 1) {
			threadCount = 1;
		}
		mThreadPool = new MyThreadPool(threadCount, THREAD_POOL_THREAD_TIMEOUT);
		threadCount = Integer.parseInt(_getConfigValue(Configuration.MOTHER_SCHEDULER_POOL_SIZE
				.dbName()));
		if (threadCount < 1) {
			threadCount = 1;
		}
		mScheduler = new MyScheduledExecutorService(threadCount);
		// Threshold for the service-down counter used by _inspectResponse and
		// pushHavingConnectIssues.
		mMaxServiceDownCount = Integer.parseInt(_getConfigValue(Configuration.MOTHER_MAX_SERVICE_DOWN_COUNT
				.dbName()));
		mBlurVersion = BSUtils.getBlurVersion();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// When no version string is available, one of the fallback strings is chosen by comparing
		// the subscriber id with EMULATOR_IMSI; with no TelephonyManager or subscriber id the
		// first fallback is used.
		if (null == mBlurVersion || mBlurVersion.equals("")) {
			if (null != tm && null != tm.getSubscriberId()) {
				if (tm.getSubscriberId().equals(EMULATOR_IMSI)) {
					mBlurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
				} else {
					mBlurVersion = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
				}
			} else {
				mBlurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
			}
		}
		Log.i(LOG_TAG, "blur version: " + mBlurVersion);

		// A version string Version cannot parse ends the whole process with exit code -1, so every
		// fallback string must parse.
		try {
			Version.fromString(mBlurVersion);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "invalid blur version :" + mBlurVersion + ":" + ex.toString());
			System.exit(-1);
		}
		mLastWSError = Stat.Single.newInstance("BlurServiceMother.lastWSError", StatLevels.HIGH);
		mLastWSSuccess = Stat.Single.newInstance("BlurServiceMother.lastWSSuccess", StatLevels.HIGH);

		mLocale = Locale.getDefault();

		// Runs after _setupDefaults, so a master cloud found here replaces the default
		// MASTER_CLOUD written there.
		_findMasterCloud();

		// An absent value gives 0; a stored non-numeric value throws NumberFormatException out of
		// _init.
		String provTimeStr = _getConfigValue(PROVISION_TIME);
		mProvisionTime = (provTimeStr != null) ? Long.parseLong(provTimeStr)
				: 0;
		mAccountManager = AccountManager.get(this);
		// The web-service environment wraps this service and the platform; MMApiWebService is
		// obtained from both and kept for getMMApiWebService and _initiateWebRequest.
		mIWebServiceENV = new AndroidMMApiWSImpl(this, mIPlatform);
		mMMApiWebService = MMApiWebService.getInstance(mIPlatform, mIWebServiceENV);
	}

	public IPlatform getPlatform() {
		return mIPlatform;
	}

	public MMApiWebService getMMApiWebService() {
		return mMMApiWebService;
	}

	public IWsENV getEnv() {
		return mIWebServiceENV;
	}

	/**
	 * Splits on commas into milliseconds, e.g. "5000,30000,60000" gives {5000, 30000, 60000};
	 * StringTokenizer skips empty tokens, so "5000,,60000" gives {5000, 60000}; null uses the
	 * configuration default and a non-numeric token throws NumberFormatException.
	 */
	private static final int[] _parseBackOffValues(String values) {
		if (null == values) {
			values = Configuration.MOTHER_BACKOFF_VALUES.defaultValue();
		}
		StringTokenizer tokenizer = new StringTokenizer(values, BACKOFF_VALUES_DELIM);
		int[] retVal = new int[tokenizer.countTokens()];
		for (int i = 0; i < retVal.length; ++i) {
			retVal[i] = Integer.parseInt((String) tokenizer.nextElement());
		}
		return retVal;
	}

	/**
	 * Picks the master cloud from a "masterCloud" string resource if one is compiled in;
	 * otherwise, before credentials exist, from the override file, accepting only values listed in
	 * the validMasters resource.
	 */
	private void _findMasterCloud() {
		Resources res = getResources();

		try {
			// The resource class is looked up by name so the fields can be absent; a "masterCloud"
			// field supplies the value, while a "secureOverride" field only has to exist to turn
			// mSecureOverride on.
			Class<?> c = Class.forName("com.motorola.blur.service.blur.R$string");
			Field[] fs = c.getFields();
			for (int i = 0; i < fs.length; ++i) {
				if ("masterCloud".equals(fs[i].getName())) {
					mMasterCloud = res.getString(fs[i].getInt(null));
					_setConfigValue(Configuration.MASTER_CLOUD.dbName(), mMasterCloud, false);
				} else if ("secureOverride".equals(fs[i].getName())) {
					mSecureOverride = true;
				}
			}
			// Only a resource-supplied master ends the search; if none is found, or reflection
			// throws, the override file is tried next.
			if (null != mMasterCloud) {
				return;
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "_findMasterCloud(): wtf, couldn't find resource class", ex);
		}

		// check to see if there is an override file
		if (!_haveUserCreds()) {
			// Holding mPrefs keeps the whole read-and-store of the override atomic against other
			// configuration writers.
			synchronized (mPrefs) {
				Editor edit = mPrefs.edit();
				File filename = new File(OVERRIDE_FILE_DIR, OVERRIDE_FILENAME);
				if (filename.exists()) {
					String validMasters = res.getString(R.string.validMasters);
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(filename);
						edit = mPrefs.edit();
						Properties props = new Properties();
						props.load(fis);
						String master = props.getProperty(Configuration.MASTER_CLOUD.dbName());
						if (null != master) {
							// contains is a substring test, so any override text that appears
							// anywhere inside the validMasters string is accepted.
							if (validMasters.contains(master)) {
								mMasterCloud = master;
								edit.putString(Configuration.MASTER_CLOUD.dbName(), mMasterCloud);
							} else {
								Log.w(LOG_TAG, "_findMasterCloud(): ignoring override master cloud: "
										+ master);
							}
						}
					} catch (IOException ex) {
						Log.e(LOG_TAG, "override file, io ex", ex);
					} finally {
						// apply runs in finally, so the editor is committed even after an
						// IOException, in which case it carries no new value.
						edit.apply();
						if (null != fis) {
							try {
								fis.close();
							} catch (IOException err) {
								Log.e(LOG_TAG,
										"_findMasterCloud(): exception closing input stream", err);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same override mechanism as _findMasterCloud but for MMAPI_URL against validIndigoMasters,
	 * applied only while the device is unprovisioned; mDMService must be assigned before this
	 * runs.
	 */
	private void _findMMApiMasterCloud() {
		Resources res = getResources();

		// check to see if there is an override file
		if (!mDMService.isDeviceProvisioned()) {
			synchronized (mPrefs) {
				Editor edit = mPrefs.edit();
				File filename = new File(OVERRIDE_FILE_DIR, OVERRIDE_FILENAME);
				if (filename.exists()) {
					String validIndigoMasters = res.getString(R.string.validIndigoMasters);
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(filename);
						edit = mPrefs.edit();
						Properties props = new Properties();
						props.load(fis);
						String master = props.getProperty(Configuration.MMAPI_URL.dbName());
						if (null != master) {
							if (validIndigoMasters.contains(master)) {
								mMasterCloud = master;
								edit.putString(Configuration.MMAPI_URL.dbName(), mMasterCloud);
							} else {
								Log.w(LOG_TAG, "_findMMApiMasterCloud(): ignoring override master cloud: "
										+ master);
							}
						}
					} catch (IOException ex) {
						Log.e(LOG_TAG, "override file, io ex", ex);
					} finally {
						edit.apply();
						if (null != fis) {
							try {
								fis.close();
							} catch (IOException err) {
								Log.e(LOG_TAG,
										"_findMMApiMasterCloud(): exception closing input stream", err);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Stores each configuration default whose text is non-empty under its key if no value is
	 * stored yet, so user or server values are never overwritten; an empty default means the key
	 * stays absent.
	 */
	private void _setupDefaults() {
		synchronized (mPrefs) {
			Editor edit = mPrefs.edit();
			for (Configuration config : Configuration.values()) {
				if (config.defaultValue().length() > 0) {
					if (null == mPrefs.getString(config.dbName(), null)) {
						edit.putString(config.dbName(), config.defaultValue());
					}
				}
			}
			if (null != mMasterCloud) {
				edit.putString(Configuration.MASTER_CLOUD.dbName(), mMasterCloud);
			}
			// The SSO flag is rewritten from the resource on every call, so a stored value never
			// survives a restart or _resetDB.
			boolean sso_enabled = getResources().getBoolean(R.bool.sso_enabled);
			edit.putString(Configuration.MOTHER_SSO_ENABLED.dbName(), (sso_enabled ? "1" : "0"));
			edit.apply();
		}
	}

	/**
	 * _setupDefaults never overwrites a stored value, so when the built-in default enables global
	 * provisioning but a stored "0" disables it, this switches it on and resets MMAPI_URL and
	 * UPGRADE_SERVER_BASE_URL to their defaults in the same edit.
	 */
	private void _setupGlobalConfig() {
		synchronized (mPrefs) { 
			Editor edit = mPrefs.edit();
			if (Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue().equals("1")) {
				Log.i(LOG_TAG, "_setupGlobalConfig() updating global provisioning settings");
				if (mPrefs.getString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), "").equals("0")) {
					edit.putString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.defaultValue());
					edit.putString(Configuration.MMAPI_URL.dbName(), Configuration.MMAPI_URL.defaultValue());
					edit.putString(Configuration.UPGRADE_SERVER_BASE_URL.dbName(), Configuration.UPGRADE_SERVER_BASE_URL.defaultValue());
				}
			}
			edit.apply();
		}
	}

	@Override
	public void onCreate() {
		// Child services are built after _init because they read configuration through the static
		// facades, which need _instance and mPrefs.
		super.onCreate();
		Log.i(LOG_TAG, "onCreate() called with custom bks");
		BlurMotherFrameworkDeps.registerTag(LOG_TAG);

		// initialize services...
		_init();

		// The polling manager comes first: the receivers, the notification setup and the
		// auto-login below all query its connectivity and background-data state.
		mPollingManager = PollingManagerService.getInstance(this);
		mPollingManager.init();
		mLittleSister = new LittleSister(this);
		mAdminFlunky = new AdminFlunky(this);

		// Equivalent to not global provisioning or SSO enabled; mWSBase and mMediaMule exist only
		// in that case, and code that uses mWSBase, such as setCloudReconfiguring, assumes it was
		// built.
		if ((!mGlobalProvisioningEnabled) || (mGlobalProvisioningEnabled && isSsoEnabled())) {
			mWSBase = new WSBase(this, mSecureOverride);
			mWSBase.setMotherHandler(new Handler());

			mMediaMule = new MediaMule(this);
		}

		mCUS = new AndroidClientUpgradeService(this, mIPlatform);
		mCUS.init();

		// The checkin service is started only when MOTHER_CHECKIN_ENABLED is anything but "0".
		if (isCheckinEnabled()) {
			mBCS = new BlurCheckinService();
			mBCS.init(this);
		}

		// The sync engine and the sync proxy service exist only without global provisioning;
		// onBind then serves mSyncEngine for BIND_SYNC_SERVICE.
		if (!mGlobalProvisioningEnabled) {
			Log.d(LOG_TAG, "Starting sync service");
			SyncEngineFactory.getInstance().initialize(this);
			mSyncEngine = SyncEngineFactory.getInstance().getSyncEngineBinder();

			// Start BLUR Sync client proxy
			SyncWSFactory.getInstance().init(this);
			Intent myIntent = new Intent(this, BlurSyncWSClient2.class);
			ComponentName component = startService(myIntent);
			if (null != component) {
				Log.i(LOG_TAG, "Blur Services started: " + component.toShortString());
			} else {
				Log.w(LOG_TAG, "Failed to start new sync proxy service.");
			}
		}

		// now listen for intents
		IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY");

		// Config-updated, roaming and the two login-response actions are heard only without global
		// provisioning; connectivity, upgrade answers, reset, background data, polling and the
		// provisioning actions are always heard.
		if (!mGlobalProvisioningEnabled) {
			filter.addAction(MOTHER_CONFIG_UPDATED_ACTION);
			filter.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE");
			filter.addAction("com.motorola.blur.service.blur.devicesetup.newsession.resp1");
			filter.addAction("com.motorola.blur.service.blur.devicesetup.newsession.resp");
		}
		filter.addAction("com.motorola.blur.service.blur.Actions.UPGRADE_CHECK_FOR_UPDATE_RESPONSE");
		filter.addAction("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB");
		filter.addAction("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE");
		filter.addAction(INTENT_ACTION_POLLING_MANAGER);
		filter.addAction("com.motorola.blur.service.mother.mmapi.config.updated");
		filter.addAction("com.motorola.blur.service.mmapi.succesful.login");
		BSUtils.registerReceiver(this, mRecv, filter);

		// The same receiver instance is registered twice, once for platform connectivity changes
		// and once for sync-policy changes; both paths re-read the sync policy.
		mPolicyRecv = new MyPolicyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mPolicyRecv, intentFilter);

		IntentFilter syncChangeFilter = new IntentFilter();
		syncChangeFilter.addAction("com.motorola.blur.provider.BLUR_MOTHER_SYNC_CHANGE");
		BSUtils.registerReceiver(this, mPolicyRecv, syncChangeFilter);

		// Password checks are accepted only from senders holding PASSWORD_PROTECTION, and the
		// answer is broadcast with the same permission.
		if (!mGlobalProvisioningEnabled) {
			BSUtils.registerReceiver(this, mPasswordRecv, new IntentFilter(
					"com.motorola.blur.service.blur.Actions.MOTHER_IS_PASSWORD_CORRECT"),
					"com.motorola.blur.permission.PASSWORD_PROTECTION", null);
		}
		registerReceiver(mLocaleRecv, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

		Intent myIntent = new Intent("com.motorola.blur.service.blur.Actions.SERVICES_STARTED");
		BSUtils.sendBroadcast(this, myIntent);

		// Runs first so mSyncPolicy is current for the check below.
		_updateSyncPolicy();

		// Push or polling is configured only with background data allowed and sync on; otherwise
		// the mechanism is forced to none so no stale registration remains.
		if (mPollingManager.getBackgroundDataOkay() && mSyncPolicy == 0) {
			Log.i(LOG_TAG, "started with background data enabled, "
					+ "making sure notification mechanism is enabled");
			_configureNotificationMechanism(
					Integer.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM
							.dbName())), false);
		} else {
			Log.i(LOG_TAG, "started with background data disabled, "
					+ "making sure our notification mechanism is disabled");
			_configureNotificationMechanism(NOTIFICATION_MECHANISM_NONE, false);
		}
		// we assume we got started because the radio came up
		// and we aren't already logged in.
		if (mPollingManager.isConnected()) {
			// Connected at start: register or unregister for push messaging, then try an automatic
			// login from stored credentials.
			configC2DM();
			NewSessionWS.Request req = _constructLogin();
			if (null != req) {
				BSUtils.buildAndSendWSRequestIntent(this, req, NewSessionWS.Response1.class.getName());
				Log.i(LOG_TAG, "trying to auto login");
			} else {
				Log.i(LOG_TAG, "tried to auto login at startup but don't have creds");
			}
		}

		// MamaService runs only with SSO enabled; _getVitalStats prints its details when it
		// exists.
		if (isSsoEnabled()) {
			mMama = new MamaService(this);
			mMama.init();
		}

		if (mGlobalProvisioningEnabled) {
			
			// Migration runs first so the MMAPI_* keys it writes are in place before the
			// provisioning service is fetched and asked what to do.
			_checkAndMigrateDevice();
			
			mDMService = MMApiProvisionService.getInstance(mIPlatform, mMMApiWebService);
			
			// Check if data is available for master cloud
			_findMMApiMasterCloud();
							
			// A new device identity is requested only in single-parent mode on an unprovisioned
			// device; every other case asks for an update, which logs in with the stored identity.
			IDeviceProvisioning.request_type reqType = IDeviceProvisioning.request_type.update_device;
			if (_amSingleParent() && !mDMService.isDeviceProvisioned()) {
				reqType = IDeviceProvisioning.request_type.create_device;
			}
			
			Log.i(LOG_TAG, "sending request: (" + reqType + ") to MMApiprovisionService");
			mDMService.createDeviceIdOrLogin(reqType);
		} else if (_amSingleParent()) {
			// Without global provisioning, single-parent mode still needs an account, which
			// _setSingleParentMode creates if none is stored.
			_setSingleParentMode(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG_TAG, "onBind() called");
		// Returns null for unknown actions and for children that were not built in this mode.
		IBinder retVal = null;
		if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_POLLINGMANAGER_WSPROXY_SVC")) {
			if (null != mPollingManager) {
				retVal = mPollingManager.getBinder();
			}
		} else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_SYNC_SERVICE")) {
			if (!mGlobalProvisioningEnabled) {
				if (null != mSyncEngine) {
					retVal = mSyncEngine;
				}
			}
		} else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.BIND_ADMINFLUNKY")) {
			if (mAdminFlunky != null) {
				retVal = mAdminFlunky.getBinder();
			}
		}
		return retVal;
	}

	@Override
	public void onDestroy() {
		// odds are no one is actually listening when we get shutdown so if
		// this turns out to be fatal don't sweat it
		try {

			// Teardown runs inside one try, so an exception from any step skips every later step
			// and is only logged.
			BSUtils.unregisterReceiver(this, mRecv);
			if (!mGlobalProvisioningEnabled) {
				BSUtils.unregisterReceiver(this, mPasswordRecv);
			}

			unregisterReceiver(mLocaleRecv);
			unregisterReceiver(mPolicyRecv);

			if (null != mXmppAppSessionManager) {
				mXmppAppSessionManager.destroy();
			}
	
			// Push listener
			if (null != mPushListener) {
				mPushListener.destroy();
			}
	
			// shutdown our children
			mCUS.shutdown();
			// Children are shut down before the thread pool so tasks they queue while stopping
			// still have threads.
			mPollingManager.shutdown();
			mLittleSister.shutdown();

			// Mirrors onCreate: MediaMule and WSBase in legacy mode, the MMApi web service and
			// provisioning service otherwise.
			if (!mGlobalProvisioningEnabled) {
				mMediaMule.shutdown();
				mWSBase.shutdown();
			} else {
				mMMApiWebService.shutdown();
				mDMService.shutdown();
			}
						
			if (null != mMama) {
				mMama.shutdown();
			}
	
			if (null != mSingleParentHelper) {
				mSingleParentHelper.shutdown();
			}
	
			// Only in legacy mode is the thread pool stopped: it gets five seconds to drain, then
			// shutdownNow interrupts workers and the queued tasks that never ran are counted in
			// the log.
			if (!mGlobalProvisioningEnabled) {
				// Cleanup SyncEngine
				SyncEngineFactory.getInstance().cleanup();
		
				// done shutting down children so we can be guilty of death now
				mState = MentalState.Deceased;
	
				// now shutdown ourselves
				mThreadPool.shutdown();
				// if it doesn't shutdown in 5 seconds we will force it to
				if (!mThreadPool.awaitTermination(5, TimeUnit.SECONDS)) {
					Log.i(LOG_TAG, "onDestroy() - we waited but our thread pool"
							+ " didn't shutdown nicely,"
							+ " forcing it now...");
					List<Runnable> leftOvers = mThreadPool.shutdownNow();
					Log.i(LOG_TAG, "onDestroy() - after the force"
							+ " shutdown we have this many leftovers: "
							+ leftOvers.size());
				}
			}

			Log.i(LOG_TAG, "onDestroy() called");
		} catch (Exception ex) {
			Log.e(LOG_TAG, "onDestroy() caught an exception - which is odd", ex);
		}

	}

	/**
	 * Worked example with mBackOffValues {5000, 30000, 60000}: first failure schedules 5000 ms and
	 * moves the index to 1, the second 30000 ms, the third 60000 ms, and later failures stay at
	 * 60000 ms; a success resets to 5000 ms.
	 */
	@Override
	public synchronized void connectStatus(String appName, boolean success) {
		BackOffApp app = mBackOffApps.get(appName);
		// Clients are created on their first report, so any name can be used without registration.
		if (null == app) {
			app = new BackOffApp();
			mBackOffApps.put(appName, app);
		}
		if (success) {
			app.reset();
		} else if (null != app.getTask() && !app.getTask().isDone()) {
			// A failure arriving while a retry is still pending neither advances the index nor
			// schedules a second retry.
			Log.i(LOG_TAG, "connectStatus(): app: " + appName
					+ " already backing off for interval: " + mBackOffValues[app.getIndex()]);
		} else {
			int index = app.getIndex();
			// The index stops at the last entry, so the final interval repeats.
			if (index < mBackOffValues.length - 1) {
				app.setIndex(index + 1);
			}
			int backOff = mBackOffValues[index];
			Log.i(LOG_TAG, "connectStatus(): app: " + appName + " backing off: " + backOff
					+ " ms until next web service attempt");
			// If scheduling fails the stored task is null, so the next failure schedules again and
			// advances the index.
			app.setTask(_scheduleBackOffTask(appName, backOff));
		}
	}

	private class MyPolicyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on both connectivity and sync-change broadcasts; _updateSyncPolicy ignores the
			// intent and re-reads the policy itself.
			_updateSyncPolicy();
		}
	}

	private class MyPasswordCheckReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Asks the server by starting a login with passwordCheck set; the answer is broadcast
			// later when the final session response arrives in MyIntentReceiver.
			synchronized (BlurServiceMother.this) {
				if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.MOTHER_IS_PASSWORD_CORRECT")) {
					Log.i(LOG_TAG, "asked if supplied password is correct, checking with server");
					String password = intent.getStringExtra("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_PASSWORD");
					NewSessionWS.Request req = _constructLogin(password, true);
					// A null request means a login is already in flight or no credentials are
					// stored, so the asker gets an immediate negative answer with InternalError
					// instead.
					if (null != req) {
						BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this, req,
								NewSessionWS.Response1.class.getName());
					} else {
						Log.i(LOG_TAG, "tried asking if supplied password is correct, "
								+ "but I can't do it at the moment");
						Intent ans = new Intent("com.motorola.blur.service.blur.Actions.MOTHER_PASSWORD_ANSWER");
						ans.putExtra("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_PASSWORD_CORRECT", false);
						ans.putExtra("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_ERROR", ErrorCodes.InternalError.toValue());
						BSUtils.sendBroadcast(BlurServiceMother.this, ans,
								"com.motorola.blur.permission.PASSWORD_PROTECTION");
					}
				}
			}
		}
	}

	private class MyLocaleChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (BlurServiceMother.this) {
				Locale newLocale = Locale.getDefault();
				// Only a real change of default locale counts; the next successful login then
				// forces a settings sync through mLocaleChanged.
				if (!mLocale.equals(newLocale)) {
					mLocale = newLocale;
					Log.i(LOG_TAG, "MyLocaleChangedReceiver(): locale changed,"
							+ " logging in to tell server: " + BSUtils.composeLangString());
					mLocaleChanged = true;
					// The login is attempted only while connected; otherwise mLocaleChanged waits
					// for a later login to report the change.
					if (mPollingManager.isConnected()) {
						NewSessionWS.Request req = _constructLogin();
						if (null != req) {
							BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this, req,
									NewSessionWS.Response1.class.getName());
						} else {
							Log.i(LOG_TAG, "tried to login to report locale change but I don't"
									+ " have creds");
						}
					}
				}
			}
		}
	}

	private class MyIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is handled under the service monitor, so receivers cannot interleave
			// with inspectRequest, inspectResponse or handleResponse.
			synchronized (BlurServiceMother.this) {
				String action = intent.getAction();
				if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_CONNECTIVITY")) {

					boolean connected = intent.getBooleanExtra("com.motorola.blur.service.blur.pm.connectivity", false);
					// Losing connectivity cancels only the pending retry tasks; each client's
					// interval index is kept.
					if (!connected) {
						// no connectivity lets just start from scratch when we
						// get it again
						_cancelAllBackoffs();
					} else {
						// On reconnect: refresh push-messaging registration, provision an
						// unprovisioned single-parent device, and log in once if no login has
						// succeeded since start.
						configC2DM();
						if (_amSingleParent() && _useGlobalDeviceProvisioning()
								&& !mDMService.isDeviceProvisioned()) {
							mDMService
									.createDeviceIdOrLogin(IDeviceProvisioning.request_type.create_device);
							Log
									.i(LOG_TAG,
											"trying to provision device since I haven't yet and the radio is up now");
						}
						if (!mLoggedInSinceStarted) {
							// With global provisioning the login goes to the provisioning service;
							// otherwise a two-phase NewSessionWS login is started.
							if (_useGlobalDeviceProvisioning()) {
								Log.i(LOG_TAG, "trying to auto login"
										+ " since I haven't yet and the radio is up now");
								mDMService
										.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
							} else {
								NewSessionWS.Request req = _constructLogin();
								if (null != req) {
									BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this, req,
											NewSessionWS.Response1.class.getName());
									Log.i(LOG_TAG, "trying to auto login"
											+ " since I haven't yet and the radio is up now");
								} else {
									Log.i(LOG_TAG, "I tried logging in when the radio came up but "
											+ "I can't");
								}
							}
						}
					}
				} else if (action.equals(MOTHER_CONFIG_UPDATED_ACTION)) {
					// the local db changed, better get our back off values if
					// they changed
					mBackOffValues = _parseBackOffValues(_getConfigValue(Configuration.MOTHER_BACKOFF_VALUES
							.dbName()));
				} else if (action.equals("com.motorola.blur.service.mother.mmapi.config.updated")) {
					// Provisioning configuration changed: reload backoff intervals and reapply the
					// notification mechanism with push forced to refresh.
					mBackOffValues = _parseBackOffValues(_getConfigValue(Configuration.MOTHER_BACKOFF_VALUES
							.dbName()));
					serverSettingsUpdated();
				} else if (action.equals("com.motorola.blur.service.mmapi.succesful.login")) {
					// Provisioning login succeeded: mark logged in so _startPush may start the
					// push channel.
					mLoggedInSinceStarted = true;
					_startPush(false);
				} else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_ROAMING_CHANGE")) {
					intent.getBooleanExtra("com.motorola.blur.service.blur.pm.roaming", false);
					intent.getBooleanExtra("com.motorola.blur.service.blur.pm.dataroaming", false);
				} else if (action.equals("com.motorola.blur.service.blur.devicesetup.newsession.resp1")) {
					// First phase of the two-phase login; the extra named by responsedata holds
					// the parcelable response.
					Parcelable p = intent.getParcelableExtra(intent
							.getStringExtra("com.motorola.blur.service.ws.key.responsedata"));
					if (p instanceof NewSessionWS.Response1) {
						NewSessionWS.Response1 resp = (NewSessionWS.Response1) p;
						if (resp.getError() != ErrorCodes.None) {
							// AccountNotFound on an automatic, non-user login means the server
							// lost this device's account, so disaster recovery starts.
							if (resp.getError() == ErrorCodes.AccountNotFound
									&& !resp.getRequest().getUserLogin()) {
								// okay this device has lost it's account info
								// for some reason but let's see if we can find
								// it
								Log.i(LOG_TAG, "restoring the account from the device...");
								// Disaster recovery clears the stored server URLs, resets the
								// settings adapter, and sends a NewAccountWS request with the
								// restore flag built from stored credentials; while
								// mDisasterRecovery is set _inspectRequest lets only cloud and
								// account requests through.
								mDisasterRecovery = true;
								setCloudReconfiguring();
								SettingsSyncAdapter.getInstance().lobotomize();
								mUserCredRequest = _constructNewAccount();
								BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this,
										mUserCredRequest, NewAccountWS.Response.class.getName());
							} else {
								// if the cloud moved get the new one
								if (resp.getError() == ErrorCodes.AccountMovedError) {
									// A moved account needs a new cloud lookup; disabled and
									// deleted accounts switch off notifications, record the state
									// on the account and notify the admin.
									startConfiguringCloud(resp.getRequest());
								} else if (resp.getError() == ErrorCodes.AccountDisabledError) {
									mState = MentalState.Disabled;
									Log.i(LOG_TAG, "just found out the account has been disabled,"
											+ " preventing further communication with the server.");
									_configureNotificationMechanism(NOTIFICATION_MECHANISM_NONE,
											false);
									_setAccountState(MotherUserAccountState.disabled);
									_tellAdminNotifier(AdminMessage.MotherMessages.ACCOUNT_DISABLED);
								} else if (resp.getError() == ErrorCodes.AccountDeletedError
										&& !resp.getRequest().getUserLogin()) {
									mState = MentalState.Forsaken;
									Log.i(LOG_TAG, "just found out the account has been deleted,"
											+ " preventing further communication with the server.");
									_configureNotificationMechanism(NOTIFICATION_MECHANISM_NONE,
											false);
									_setAccountState(MotherUserAccountState.deleted);
									_tellAdminNotifier(AdminMessage.MotherMessages.ACCOUNT_DELETED);
								}
								// if the user is trying to login and the account
								// doesn't exist or the credentials are bad
								// complain loudly
								NewSessionWS.Response response = new NewSessionWS.Response(resp
										.getError(), resp.getErrorMsg(), resp.getRequest());

								// The error is re-sent as a final NewSessionWS.Response so
								// listeners waiting for the completed login also learn it failed.
								Intent myIntent = new Intent(response.getAction());
								myIntent.putExtra("com.motorola.blur.service.ws.key.responsedata",
										NewSessionWS.Response.class.getName());
								myIntent.putExtra(NewSessionWS.Response.class.getName(), response);
								BSUtils.sendBroadcast(BlurServiceMother.this, myIntent);
							}
						} else {
							// First phase succeeded: the second phase request is built from the
							// first-phase response, and its final response arrives under the .resp
							// action.
							NewSessionWS.Request1 req = new NewSessionWS.Request1(resp);
							BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this, req,
									NewSessionWS.Response.class.getName());
						}
					}
				} else if (action.equals("com.motorola.blur.service.blur.devicesetup.newsession.resp")) {
					Parcelable p = intent.getParcelableExtra(intent
							.getStringExtra("com.motorola.blur.service.ws.key.responsedata"));
					if (p instanceof NewSessionWS.Response) {
						NewSessionWS.Response resp = (NewSessionWS.Response) p;
						// userLogin defaults to true when there is no first-phase request, so an
						// InvalidCredsError without one never takes the automatic-login branch.
						boolean userLogin = true;
						boolean passwordCheck = false;
						// passwordCheck comes from the original first-phase request, and a request
						// attached directly to the response replaces it.
						if (null != resp.getRequest1()) {
							userLogin = resp.getRequest1().getResponse1().getRequest()
									.getUserLogin();
							passwordCheck = resp.getRequest1().getResponse1().getRequest()
									.getPasswordCheck();
						}
						if (null != resp.getRequest()) {
							passwordCheck = resp.getRequest().getPasswordCheck();
						}

						// The answer is true only for ErrorCodes.None; the numeric error goes
						// along so the asker can tell a wrong password from a server problem.
						if (passwordCheck) {
							// someone's asked us to check to see if a password
							// is correct
							Log.i(LOG_TAG, "got answer from server about password query: "
									+ resp.getError() + " : " + resp.getErrorMsg());
							if (resp.getError() == ErrorCodes.None) {
								Log.i(LOG_TAG, "huzzah!  Saving information I need to");
							}
							Intent ans = new Intent("com.motorola.blur.service.blur.Actions.MOTHER_PASSWORD_ANSWER");
							ans.putExtra("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_PASSWORD_CORRECT", resp.getError() == ErrorCodes.None);
							ans.putExtra("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_ERROR", resp.getError().toValue());
							BSUtils.sendBroadcast(BlurServiceMother.this, ans,
									"com.motorola.blur.permission.PASSWORD_PROTECTION");
						} else if (resp.getError() == ErrorCodes.InvalidCredsError && !userLogin) {
							// someone tried to login and their password doesn't
							// match
							Log.e(LOG_TAG, "tried logging in but my password doesn't match");
							// An automatic login failed on credentials; if WSBase hands back a
							// waiting NewPasswordWS request, the user may have changed the
							// password and the new one is tried.
							WSRequest waitingNewPasswordReq = mWSBase
									.canAMotherGetARequest(NewPasswordWS.Request.class.getName());
							String curPassword;
							if (null != waitingNewPasswordReq) {
								// the user may or may not have updated their
								// password in the DB
								String newPassword = ((NewPasswordWS.Request) waitingNewPasswordReq)
										.getNewPassword();
								curPassword = resp.getRequest1().getResponse1().getRequest()
										.getPassword();
								// A different new password is installed on the waiting request and
								// a login is retried with it; the same password only raises the
								// request's retry count before a login with stored credentials.
								if (!newPassword.equals(curPassword)) {
									// whoa!  new password!
									Log.i(LOG_TAG, "found a new password from the user."
											+ "  I'll try using it and see what happens");
									((NewPasswordWS.Request) waitingNewPasswordReq)
											.resetPasswords(newPassword);
									// mGettingNewSessionId was cleared when the error response was
									// inspected, so _constructLogin can build this request; if it
									// returns null anyway, the null goes to BSUtils unchanged.
									NewSessionWS.Request req = _constructLogin(newPassword, false);
									BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this,
											req, NewSessionWS.Response1.class.getName());
								} else {
									// not a new password but that's not good
									// either
									Log.i(LOG_TAG, "found a new password request from the user"
											+ " but the new password is one I've tried"
											+ " already and it didn't work");
									((NewPasswordWS.Request) waitingNewPasswordReq).upRetryCount();
									NewSessionWS.Request req = _constructLogin();
									BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this,
											req, NewSessionWS.Response1.class.getName());
								}
							} else {
								// No pending password change: the stored password is wrong, so the
								// account is marked and the admin notified.
								_setAccountState(MotherUserAccountState.wrongPassword);
								_tellAdminNotifier(AdminMessage.MotherMessages.PASSWORD_MISMATCH);
							}
						} else if (resp.getError() == ErrorCodes.WrongDevice) {
							// WrongDevice blocks all further requests until the state is reset by
							// an email change in _inspectRequest or by a restart.
							mState = MentalState.IdentityCrisis;
							Log.e(LOG_TAG, "this account has been assigned to another device");
							_setAccountState(MotherUserAccountState.wrongDevice);
							_tellAdminNotifier(AdminMessage.MotherMessages.WRONG_DEVICE);
						}
					}
				} else if (action.equals("com.motorola.blur.service.blur.Actions.UPGRADE_CHECK_FOR_UPDATE_RESPONSE")) {
					// Only answers carrying this process id are handled, since _needToUpgrade
					// sends the check with android.os.Process.myPid() as the request id.
					if (android.os.Process.myPid() == UpgradeUtilMethods.getRequestId(intent)) {
						UpgradeUtilConstants.Error cusErr = UpgradeUtilMethods
								.errorFromIntent(intent);
						Log
								.i(LOG_TAG, "got back " + cusErr
										+ " from the CUS regarding our check"
										+ " for update request");
						// Further upgrade checks stay suppressed for
						// MOTHER_SUPPRESS_UPGRADE_PESTER_TIME milliseconds; if the timer cannot be
						// scheduled the state returns to Idle at once.
						mUpgradeTattleState = UpgradeTattle.SupressingErrors;
						try {
							long delay = Long.parseLong(_getConfigValue(Configuration.MOTHER_SUPPRESS_UPGRADE_PESTER_TIME
									.dbName()));
							mScheduler.schedule(new SuppressUpgradeCallback(BlurServiceMother.this),
									delay, TimeUnit.MILLISECONDS);
						} catch (Exception ex) {
							Log.e(LOG_TAG, "couldn't set suppress upgrade timer, ex: " + ex);
							mUpgradeTattleState = UpgradeTattle.Idle;
						}

						// On a bad-parameter, not-found or failed answer the admin is told no
						// upgrade exists and the triggering requests are logged, e.g. "GetFoo(3) "
						// for three failures of one request id.
						switch (cusErr) {
						case ERR_BADPARAM:
						case ERR_NOTFOUND:
						case ERR_FAIL:
							_tellAdminNotifier(AdminMessage.MotherMessages.NEED_UPGRADE_NONE_FOUND);
							StringBuilder logMsg = new StringBuilder("mother determined that you"
									+ " need to upgrade but there isn't one waiting for you."
									+ "  Here's what triggered me: ");
							for (Map.Entry<String, Integer> ent : mFailedReqsDueToUpgrade.entrySet()) {
								logMsg.append(ent.getKey()).append("(").append(ent.getValue())
										.append(") ");
							}
							Log.e(LOG_TAG, logMsg.toString());
							break;
						default:
							break;
						}
					}
				} else if (action.equals("com.motorola.blur.service.blur.Actions.MOTHER_RESET_DB")) {
					Log.i(LOG_TAG, "mother asked to reset her db from outside source!");
					_resetDB();
				} else if (action.equals("com.motorola.blur.provider.BLUR_MOTHER_SYNC_CHANGE")) {
					_updateSyncPolicy();
				} else if (action.equals("com.motorola.blur.service.blur.Actions.POLLINGMGR_BACKGROUND_DATA_CHANGE")) {
					boolean background = intent.getBooleanExtra(
							"com.motorola.blur.service.blur.pm.backgroundData", false);
					Log.i(LOG_TAG, "background data sync state changed to: " + background);
					_configureNotificationMechanism(background ? Integer
							.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM
									.dbName())) : NOTIFICATION_MECHANISM_NONE, false);
				} else if (action.equals(INTENT_ACTION_POLLING_MANAGER)) {
					// A polling wake-up while push or no notifications is configured is stale, so
					// the polling registration is removed; errors 0 and -4 are not logged.
					if (mNotificationMechanism < 0 || mNotificationMechanism == 0) {
						Log.i(LOG_TAG, "told by polling manager to do a sync "
								+ "but I'm in the incorrect state: " + mNotificationMechanism);

						IPollingManagerService pm = IPollingManagerService.Stub
								.asInterface(mPollingManager.getBinder());
						try {
							int err = pm.unregisterApp(APP_NAME_POLLING_MANAGER,
									APP_SECRET_POLLING_MANAGER);
							if (0 != err && -4 != err) {
								Log
										.e(LOG_TAG,
												"got an error trying to unregister with polling manager: "
														+ err);
							}
						} catch (Exception ex) {
							Log.e(LOG_TAG,
									"got exception trying to unregister with polling manager", ex);
						}
					} else {
						if (!mGlobalProvisioningEnabled) {
							String appids = _getConfigValue(Configuration.MOTHER_POLLING_MODE_APPIDS
									.dbName());
		
							Log.d(LOG_TAG, "forcing a sync for app ids: " + appids);
							ISyncEngine engineProxy = ISyncEngine.Stub.asInterface(mSyncEngine);
		
							try {
								// The app ids are a comma list, e.g. "1,5" forces syncs for 1 and
								// then 5; a RemoteException stops the remaining ids.
								String[] ids = appids.split(FORCE_SYNC_APP_IDS_DELIM);
								for (int i = 0; i < ids.length; ++i) {
									engineProxy.forceBlurSync(Integer.valueOf(ids[i]));
								} // end for
							} catch (RemoteException e) {
								Log.e(LOG_TAG, "Failed to force a sync!");
							}
		
							// After the first poll, the stored interval replaces the first-poll
							// interval that _configureNotificationMechanism used, and
							// isSettingUpdated true forces the change through.
							if (!mDidFirstPoll) {
								mDidFirstPoll = true;
								_configureNotificationMechanism(
										Integer.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM
												.dbName())), true);
							}
						}

						// With global provisioning there is no sync engine, so the poll only asks
						// notifications to be retrieved.
						if (mGlobalProvisioningEnabled) {
							BSUtils.sendBroadcast(BlurServiceMother.this,
									new Intent("com.motorola.notification.RETREIVE_NOTIFICATIONS"));
						}
					}
				} else {
					Log.w(LOG_TAG, "ignoring intent with action: " + intent.getAction());
				}
			}
		}
	}

	/**
	 * isSettingUpdated true makes _configureNotificationMechanism act even when the mechanism
	 * value is unchanged, so a push reconfiguration from new server settings is not skipped.
	 */
	public synchronized void serverSettingsUpdated() {
		_configureNotificationMechanism(
				Integer.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM
						.dbName())), true);
		// check for c2dm update
		configC2DM();
	}

	public boolean setNotificationValue(String newValue) {
		// A non-numeric value throws NumberFormatException; a value is stored only when applying
		// it succeeded, so a rejected polling interval never reaches the configuration.
		int newVal = Integer.valueOf(newValue);
		boolean ret = true;
		StringBuilder msg = new StringBuilder("mother asked to change her notification"
				+ " mechanism to: " + newVal + " and it ");
		if (_configureNotificationMechanism(newVal, false)) {
			msg.append("worked.  Saving new value");
			_setConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName(), String
					.valueOf(newVal), false);
		} else {
			msg.append("didn't work!  Not saving new value");
			ret = false;
		}
		Log.i(LOG_TAG, msg.toString());
		return ret;
	}

	/**
	 * Stores the flag; turning it on without credentials starts creating an account, reusing one
	 * SingleParentHelper receiver for the life of the service.
	 */
	private synchronized void _setSingleParentMode(boolean on) {
		_setConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName(), (on ? "1" : "0"), false);
		if (on) {
			if (!_haveUserCreds()) {
				Log
						.i(
								LOG_TAG,
								"mother just entered single parent mode, and she doesn't have an account on the device, fixing that...");
				if (null == mSingleParentHelper) {
					mSingleParentHelper = new SingleParentHelper();
				}
				mSingleParentHelper.becomeSingleParent();
			} else {
				Log
						.i(
								LOG_TAG,
								"mother just entered single parent mode, and she already has an account on the device, doing nothing...");
			}
		}
	}
	
	private boolean _useGlobalDeviceProvisioning() {
		// Any stored value other than "0" counts as enabled; the key must be present because a
		// null value throws NullPointerException here.
		String value = _getConfigValue(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName());
		return !value.equals("0");
    }
	
	private void _checkAndMigrateDevice() {
		
		// Legacy credentials may sit in the AccountManager, in preferences, or both; migration
		// needs a device id, a session token and a secret.
		Account account = _getAccount();
		String oldDeviceId = _getConfigValue(CREDENTIAL_CONFIG_NAMES.DEVICE_ID);

		// Neither an account nor a device id: nothing was ever provisioned, so there is nothing to
		// move.
		if (account == null && (oldDeviceId == null || oldDeviceId.trim().isEmpty())) {
			Log.d(LOG_TAG, "_checkAndMigrateDevice, blur account not found .. nothing to migrate");
			return;
		}
		
		final String sessionToken = _getConfigValue(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN);
		
		String deviceSecret;
		
		// The secret comes from the AccountManager password when an account exists, otherwise from
		// the stored password key.
		if (account == null) {
			deviceSecret = _getConfigValue(CREDENTIAL_CONFIG_NAMES.PASSWORD);
		} else {
			deviceSecret = mAccountManager.getPassword(account);
		}
		
		// Blank counts as absent, so "  " in any of the three stops the migration and leaves every
		// key untouched.
		if (oldDeviceId == null || oldDeviceId.trim().isEmpty() || 
			sessionToken == null || sessionToken.trim().isEmpty() ||
			deviceSecret == null || deviceSecret.trim().isEmpty()) 
		{
			Log.i(LOG_TAG, "_checkAndMigrateDevice, device id, token or password not found in config .. doing nothing");
			return;
		}
		
		String phoneNum = _getConfigValue(CREDENTIAL_CONFIG_NAMES.PHONE_NUM);
		String imsi = _getConfigValue(CREDENTIAL_CONFIG_NAMES.IMSI);
		String serialNum = _getConfigValue(CREDENTIAL_CONFIG_NAMES.SERIAL_NUM);
		
		synchronized (mPrefs) {
			Editor edit = mPrefs.edit();
			edit.putString(Configuration.MMAPI_DEVICE_ID.dbName(), oldDeviceId);
			edit.putString(Configuration.MMAPI_SESSION_TOKEN.dbName(), sessionToken);
			edit.putString(Configuration.MMAPI_DEVICE_SECRET.dbName(), deviceSecret);
					
			// The sentinel strings from _getPhoneNum and _getIMSI, and the serial sentinel, mark
			// values that were never real and are not copied.
			if (!phoneNum.equals("INVALID_PHONE_NUMBER")) {
				edit.putString(Configuration.MMAPI_PHONE_NUM.dbName(), phoneNum);
			}
			if (!serialNum.equals("INVALID_SERIAL_NUMBER")) {
				edit.putString(Configuration.MMAPI_SERIAL_NUM.dbName(), serialNum);
			}
			if (!imsi.equals("INVALID_IMSI")) {
				edit.putString(Configuration.MMAPI_IMSI.dbName(), imsi);
			}
			
			// Remove old configuration params
			edit.remove(CREDENTIAL_CONFIG_NAMES.DEVICE_ID);
			// Removing the legacy keys makes _haveUserCreds false from now on, so legacy login
			// paths stop trying to log in.
			edit.remove(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN);
			edit.remove(CREDENTIAL_CONFIG_NAMES.PASSWORD);
			edit.remove(CREDENTIAL_CONFIG_NAMES.ACCOUNT_ID);
			edit.remove(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN_SECRET);
			edit.remove(CREDENTIAL_CONFIG_NAMES.CHUNK_TOKEN);
			edit.remove(CREDENTIAL_CONFIG_NAMES.CHUNK_TOKEN_SECRET);
			edit.remove(CREDENTIAL_CONFIG_NAMES.LB_INFO);
			edit.remove(CREDENTIAL_CONFIG_NAMES.EMAIL);
			edit.remove(CREDENTIAL_CONFIG_NAMES.USERS_NAME);
			edit.remove(CREDENTIAL_CONFIG_NAMES.AUTO_LOGIN_KEY);
			edit.remove(CREDENTIAL_CONFIG_NAMES.PHONE_NUM);
			edit.remove(CREDENTIAL_CONFIG_NAMES.SERIAL_NUM);
			edit.remove(CREDENTIAL_CONFIG_NAMES.IMSI);			
			edit.apply();
		}
		Log.d(LOG_TAG, "_checkAndMigrateDevice, copied existing creds to new configs");
		
		// The account is removed asynchronously; the callback only logs the result, so migration
		// is reported done before removal finishes.
		if (account != null) {
			mAccountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
				public void run(AccountManagerFuture<Boolean> future) {
					
					try {
						if (future.getResult().booleanValue()) {
							Log.i(LOG_TAG, "_checkAndMigrateDevice(): old account has been removed from AccountManager");
						} else {
							Log.i(LOG_TAG, "_checkAndMigrateDevice(): old account removal failed");                                                
						}
					} catch (Exception e) {
						Log.i(LOG_TAG, "_checkAndMigrateDevice(): exception while removing account" + e);
					}
				}
			}, null);
			Log.d(LOG_TAG, "_checkAndMigrateDevice(): removing old ninja blur account");
		}
		Log.i(LOG_TAG, "_checkAndMigrateDevice(): done migrating device");
	}

	/**
	 * Any stored value other than "0" means single-parent mode, in which credentials may live in
	 * preferences instead of an AccountManager account.
	 */
	private boolean _amSingleParent() {
		String value = _getConfigValue(Configuration.MOTHER_SINGLE_PARENT_MODE.dbName());
		return !value.equals("0");
	}

	private boolean isCheckinEnabled() {
		String value = _getConfigValue(Configuration.MOTHER_CHECKIN_ENABLED.dbName());
		return !value.equals("0");
	}

	private boolean isPushEnabled() {
		// Push is enabled only when the stored mechanism is exactly 0; polling intervals and -1
		// both count as disabled.
		Integer val = Integer.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM
				.dbName()));
		return val == 0;
	}

	private boolean isSsoEnabled() {
		String value = _getConfigValue(Configuration.MOTHER_SSO_ENABLED.dbName());
		return !value.equals("0");
	}

	/**
	 * Any stored value other than "0" allows personal data; when disallowed, phone numbers are
	 * replaced with INVALID_PHONE_NUMBER.
	 */
	public Boolean getSendPersonalInfo() {
		String value = _getConfigValue(Configuration.MOTHER_SEND_PERSONAL_INFO.dbName());
		return !value.equals("0");
	}

	/**
	 * Static helper that goes through getInstance, so it throws IllegalStateException before the
	 * service has run _init.
	 */
	public static boolean useCustomKeystore() {
		String value = getConfigValue(Configuration.MOTHER_USE_CUSTOM_KEYSTORE.dbName());
		return !value.equals("0");
	}

	private static class SuppressUpgradeCallback implements Runnable {
		private final BlurServiceMother mother;

		SuppressUpgradeCallback(BlurServiceMother mom) {
			mother = mom;
		}

		/**
		 * Fired by the scheduler after the suppression delay; locking the service matches the
		 * monitor under which the state was changed.
		 */
		public void run() {
			Log.i(LOG_TAG, "suppress upgrade callback fired!");
			synchronized (mother) {
				mother.mUpgradeTattleState = UpgradeTattle.Idle;
			}
		}
	}

	private static class SchedulerCallback implements Runnable {
		private final String mAppName;

		SchedulerCallback(String appName) {
			mAppName = appName;
		}

		/**
		 * The broadcast is the only effect; each receiver of MOTHER_TRY_NOW_ACTION checks the app
		 * name and decides what to retry.
		 */
		public void run() {
			Log.i(LOG_TAG, mAppName + " backOff fired!");
			Intent intent = new Intent(MOTHER_TRY_NOW_ACTION);
			intent.putExtra("com.motorola.blur.service.blur.iconnectstatus.appname", mAppName);
			BSUtils.sendBroadcast(BlurServiceMother.getInstance(), intent);
		}
	}

	private void _updateSyncPolicy() {
		// Policy 1 switches notifications off before recording the policy; any other value records
		// 0 and reapplies the stored mechanism.
		if (BlurSyncPolicy.getSyncPolicy(this) == 1) {
			_configureNotificationMechanism(NOTIFICATION_MECHANISM_NONE, false);
			mSyncPolicy = 1;
		} else {
			mSyncPolicy = 0;
			_configureNotificationMechanism(
					Integer.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM
							.dbName())), false);
		}
	}

	private void _tellAdminNotifier(AdminMessage.MotherMessages motherMsg) {
		// Type 32 with HIGH priority and a good-until of Long.MAX_VALUE, so the message never
		// expires.
		AdminMessage msg = new AdminMessage();
		msg.setType(32);
		msg.setMotherMessage(motherMsg);
		msg.setPostedTime(System.currentTimeMillis());
		msg.setPriority(AdminMessage.Priority.HIGH);
		msg.setGoodUntil(Long.MAX_VALUE);
		mAdminFlunky.sendMotherMessage(msg);
	}

	private Account _getAccount() {
		Account account = null;
		// Accounts of the mother credential type; zero, one and several are all handled.
		Account[] accounts = mAccountManager
				.getAccountsByType("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE");
		if (1 == accounts.length) {
			account = accounts[0];
		} else if (accounts.length > 1) {
			Log.i(LOG_TAG, "_getAccount(): found more than one Mother account in the GAMS: "
					+ accounts.length);
			for (int i = 0; i < accounts.length; ++i) {
				Log.i(LOG_TAG, "_getAccount(): account: " + i + " " + accounts[i]);
			}
			// drop the first one and keep the last one
			mOkayToRemoveAccount = true;
			// mOkayToRemoveAccount stays true until the removal callback runs, letting
			// okayToRemoveAccount report that this removal is intended.
			mAccountManager.removeAccount(accounts[0], new AccountManagerCallback<Boolean>() {
				public void run(AccountManagerFuture<Boolean> future) {
					Log.i(LOG_TAG, "_getAccount(): old account has been removed from AccountManager");
					mOkayToRemoveAccount = false;
				}
			}, null);
			account = accounts[accounts.length - 1];
		} else if (!_amSingleParent()) {
			Log.i(LOG_TAG, "_getAccount(): didn't find account of type"
					+ " com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE");
		}
		return account;
	}

	private String _getUserPassword() {
		Account account = _getAccount();
		// The AccountManager password wins; the preference value is the fallback when no account
		// exists or it has no password.
		String password = (null != account) ? mAccountManager.getPassword(account) : null;
		return (null == password) ? _getConfigValue(CREDENTIAL_CONFIG_NAMES.PASSWORD) : password;
	}

	private void _setUserPassword(String password) {
		Account account = _getAccount();
		if (null != account) {
			mAccountManager.setPassword(account, password);
		} else if (!_amSingleParent()) {
			// Without an account, values go to preferences only in single-parent mode; otherwise
			// the change is logged and dropped.
			Log.e(LOG_TAG, "_setUserPassword(): trying to set a user password but I didn't find"
					+ " any accounts of the type: com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE");
		} else {
			_setConfigValue(CREDENTIAL_CONFIG_NAMES.PASSWORD, password, false);
		}
	}

	private String _getUserEmail() {
		Account account = _getAccount();
		String email = (null != account) ? mAccountManager.getUserData(account,
				"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_EMAIL") : null;
		return (null == email) ? _getConfigValue(CREDENTIAL_CONFIG_NAMES.EMAIL) : email;
	}

	private void _setUserEmail(String email) {
		Account account = _getAccount();
		if (null != account) {
			mAccountManager.setUserData(account,
					"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_EMAIL", email);
		} else if (!_amSingleParent()) {
			Log.e(LOG_TAG, "_setUserEmail(): trying to set a user's email but I didn't find"
					+ " any accounts of the type: com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE");
		} else {
			_setConfigValue(CREDENTIAL_CONFIG_NAMES.EMAIL, email, false);
		}
	}

	private String _getUserName() {
		Account account = _getAccount();
		String name = (null != account) ? mAccountManager.getUserData(account,
				"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_USERNAME") : null;
		return (null == name) ? _getConfigValue(CREDENTIAL_CONFIG_NAMES.USERS_NAME) : name;
	}

	private void _setUserName(String name) {
		Account account = _getAccount();
		if (null != account) {
			mAccountManager.setUserData(account,
					"com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_USERNAME", name);
		} else if (!_amSingleParent()) {
			Log.e(LOG_TAG, "_setUserName(): trying to set a user's name but I didn't find"
					+ " any accounts of the type: com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE");
		} else {
			_setConfigValue(CREDENTIAL_CONFIG_NAMES.USERS_NAME, name, false);
		}
	}

	private boolean _isInfrastructureVersionNewerThan(String version) {
		String currentVersion = _getConfigValue(Configuration.BLUR_INFRASTRUCTURE_VERSION.dbName());
		Log.i(LOG_TAG, "Current version:" + currentVersion);
		return null != currentVersion && currentVersion.compareTo(version) > 0;
	}

	private void _setAccountState(MotherUserAccountState state) {
		// Writes the state into the account's user data; without an account, nothing is stored.
		Account account = _getAccount();
		if (null != account) {
			String curState = mAccountManager.getUserData(account,
					"com.motorola.blur.service.bsutils.MOTHER_USER_ACCOUNT_STATE");
			// EVERYTHING_IS_PEACHY is sent only on a move from a recorded non-good state to good,
			// so a first-ever good state sends nothing.
			if (null != curState && !curState.equals(MotherUserAccountState.good.toString())
					&& state.toString().equals(MotherUserAccountState.good.toString())) {
				Log.i(LOG_TAG, "_setAccountState(): mother is aboot to get happy again, tell the world."
						+ "  Previous state: " + curState);
				_tellAdminNotifier(AdminMessage.MotherMessages.EVERYTHING_IS_PEACHY);
			}
			mAccountManager.setUserData(account,
					"com.motorola.blur.service.bsutils.MOTHER_USER_ACCOUNT_STATE", state.toString());
		} else if (!_amSingleParent()) {
			Log.e(LOG_TAG, "_setAccountState(): trying to set the state of a user's account but I didn't"
					+ " find any accounts of the type: com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE");
		}
	}

	private String _getIMSI() {
		// Returns the subscriber id only if it is 13 to 16 digits, e.g. a 15-digit id passes;
		// anything else, including null, becomes INVALID_IMSI.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imsi = null;
		if (null != tm) {
			imsi = tm.getSubscriberId();
		}
		if (null == imsi || imsi.length() < 13 || imsi.length() > 16
				|| !Pattern.matches("^[0-9]*", imsi)) {
			imsi = "INVALID_IMSI";
		}
		return imsi;
	}

	private String _getPhoneNum() {
		String phoneNum;
		// Returns the line number only if personal info may be sent and it is 7 to 50 characters
		// of digits, plus, minus or space; otherwise INVALID_PHONE_NUMBER.
		if (!getSendPersonalInfo()) {
			Log.i(LOG_TAG, "_getPhoneNum(): told I can't send phone number to server,"
					+ " returning this instead: INVALID_PHONE_NUMBER");
			phoneNum = "INVALID_PHONE_NUMBER";
		} else {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			phoneNum = null;
			if (null != tm) {
				phoneNum = tm.getLine1Number();
			}
			if (null == phoneNum || phoneNum.length() < 7 || phoneNum.length() > 50
					|| !Pattern.matches("^[\\+0-9\\- ]*", phoneNum)) {
				phoneNum = "INVALID_PHONE_NUMBER";
			}
		}
		return phoneNum;
	}

	private void saveSimSerialNum() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String simSerialNum = null;
		if (null != tm) {
			simSerialNum = tm.getSimSerialNumber();
		}
		if (Settings.Secure.putString(getContentResolver(), "SimIccId", simSerialNum)) {
			Log.i(LOG_TAG, "saveSimSerialNum(): saved sim serial number " + simSerialNum);
		} else {
			Log.w(LOG_TAG, "saveSimSerialNum(): error trying to save sim serial number");
		}
	}

	private ScheduledFuture<?> _scheduleBackOffTask(String appName, int initDelay) {
		ScheduledFuture<?> retVal = null;
		// Negative delays run at once; a scheduling failure such as RejectedExecutionException
		// after shutdown returns null.
		if (initDelay < 0) {
			initDelay = 0;
		}
		try {
			retVal = mScheduler.schedule(new SchedulerCallback(appName), initDelay,
					TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "scheduleTask" + initDelay + " ex: " + ex);
		}
		return retVal;
	}

	/**
	 * Resets every client to its first interval and cancels its pending retry.
	 */
	private synchronized void _resetAllBackoffs() {
		for (Map.Entry<String, BackOffApp> entry : mBackOffApps.entrySet()) {
			entry.getValue().reset();
		}
	}

	/**
	 * Cancels pending retries but keeps every client's interval index.
	 */
	private synchronized void _cancelAllBackoffs() {
		for (Map.Entry<String, BackOffApp> entry : mBackOffApps.entrySet()) {
			entry.getValue().cancel();
		}
	}

	/**
	 * Creates the device's own account in single-parent mode: first waits for another instance to
	 * share its settings, and only if none arrive sends a NewAccountWS request, retrying through
	 * the backoff scheduler under its own client name.
	 */
	private class SingleParentHelper extends BroadcastReceiver {
		/**
		 * Client name for connectStatus and for matching MOTHER_TRY_NOW_ACTION broadcasts meant
		 * for this helper.
		 */
		private static final String BACKOFF_APP_NAME = "SingleParentHelper";
		/**
		 * The account request in flight; non-null blocks a second creation, and it is kept across
		 * backoff retries so the same identity is resent.
		 */
		private NewAccountWS.Request mOutstandingReq;

		/**
		 * Registration happens in the constructor, so each helper must be paired with shutdown to
		 * unregister.
		 */
		public SingleParentHelper() {
			IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.devicesetup.newaccount.resp");
			filter.addAction(MOTHER_TRY_NOW_ACTION);
			BSUtils.registerReceiver(BlurServiceMother.this, this, filter);
		}

		public void shutdown() {
			BSUtils.unregisterReceiver(BlurServiceMother.this, this);
		}

		private NewAccountWS.Request createRequest() throws NoSuchAlgorithmException,
				UnsupportedEncodingException {
			// Both the email suffix number and the password bytes come from one SHA1PRNG instance.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			TelephonyManager systemService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

			StringBuilder email = new StringBuilder();
			email.append(BSUtils.getSerialNum(BlurServiceMother.this));
			email.append(sr.nextLong());
			email.append("@random.example");

			// don't know password policy, so maybe 20 random bytes in hex is too much
			// so just take the first 20 chars of a 40 char hex string
			byte[] passwordBytes = new byte[20]; // 2 chars per byte
			sr.nextBytes(passwordBytes);
			String password = SRPUtil.tohex(passwordBytes);
			// 20 random bytes give a 40-character hex string, cut to its first 20 characters.
			if (password.length() > 20) {
				password = password.substring(0, 20);
			}

			return new NewAccountWS.Request(email.toString(), _getPhoneNum(), _getIMSI(),
					BSUtils.getSerialNum(BlurServiceMother.this), password, "MOTA account", false, null);
		}

		public synchronized boolean creatingAccount() {
			return null != mOutstandingReq;
		}

		public synchronized boolean becomeSingleParent() {
			// With credentials present, nothing is done apart from logging a stored provisioning
			// time.
			if (_haveUserCreds()) {
				long provisionTime = getProvisionTime();
				if (provisionTime != 0) {
					Log.i(LOG_TAG, "becomeSingleParent(): already have account on phone "
							+ "provisioned on " + new Date(provisionTime));
				}
			} else if (null != mOutstandingReq) {
				Log.i(LOG_TAG, "becomeSingleParent(): already have outstanding new account request");
			} else {
				
				// The wait runs on the service thread pool so the synchronized caller returns at
				// once.
				Runnable task = new Runnable() {

					public void run() {
						
						try {
						
							Intent settingsIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_BROADCAST_DB");  
							// FLAG_INCLUDE_STOPPED_PACKAGES lets the request reach other instances
							// whose packages have never been started.
							settingsIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

							BlurServiceMother.this.sendBroadcast(settingsIntent,
									"com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
							Log.i(LOG_TAG, "becomeSingleParent(): Sent broadcast to other CCE instances.");
							// Flag the mother that settings were requested 
							BlurServiceMother.mRequestedSettingsBroadcast.set(true);

							// SHARED_SETTINGS_WAIT_MSECS overrides the 90000 ms wait; a
							// non-numeric value keeps 90000 and only logs.
							long settingsWaitTimeout = 90000l; // 90 seconds by default
							try {
								settingsWaitTimeout = Long.parseLong(_getConfigValue(Configuration.SHARED_SETTINGS_WAIT_MSECS.dbName()));
							} catch (NumberFormatException ex) {
								Log.e(LOG_TAG, "becomeSingleParent(): NumberFormatException parsing settings wait time ", ex);
							}

							Thread.sleep(settingsWaitTimeout);
						
							// Still set after the wait means no _updateDB cleared it, so no
							// settings arrived and the device creates its own account; clearing it
							// first lets later settings broadcasts through.
							if (mRequestedSettingsBroadcast.get()) {
								mRequestedSettingsBroadcast.set(false);
																					
								Log.i(LOG_TAG, "becomeSingleParent(): Did not receive data from other CCE instances.");
								try {
									// The flag is cleared before a request exists, so an exception
									// here leaves no request and the account is not created until
									// something calls becomeSingleParent again.
									mOutstandingReq = createRequest();
								} catch (Exception e) {
									Log.e(LOG_TAG, "becomeSingleParent(): exception creating new account request ", e);
								}
								
								if (null != mOutstandingReq) { 
									BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this,
										mOutstandingReq, NewAccountWS.Response.class.getName());
									Log.i(LOG_TAG, "becomeSingleParent(): starting single parent account creation...");
								} else {
									Log.e(LOG_TAG, "becomeSingleParent(): couldn't create new account request!!!");
								}
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};

				BlurServiceMother.runTask(task);

				
			}
			// Always true, whether or not creation started.
			return true;
		}

		/**
		 * Reports success or failure to connectStatus, which schedules a retry broadcast on
		 * failure.
		 */
		synchronized public void dealWithNewAccountResponse(Intent intent) {
			Parcelable p = intent.getParcelableExtra(intent
					.getStringExtra("com.motorola.blur.service.ws.key.responsedata"));
			if (p instanceof NewAccountWS.Response) {
				NewAccountWS.Response resp = (NewAccountWS.Response) p;
				boolean isGood = true;
				if (resp.getError() != ErrorCodes.None) {
					Log.e(LOG_TAG, "dealWithNewAccountResponse(): got error back from single parent "
							+ "new account creation attempt: " + resp.getError() + " msg: "
							+ resp.getErrorMsg());
					// if we have creds from another thread then we are done
					// otherwise we failed
					switch (resp.getError()) {
					// AlreadyInitializedError counts as success: the device already has
					// credentials or is completing a login.
					case AlreadyInitializedError:
						// weird but we may be waiting for the response of the
						// new session anyway
						break;
					// AlreadyExists falls through to the default case, so the request is dropped
					// and reported as a failure, and the next retry builds a new email and
					// password.
					case AlreadyExists:
						// create failed so reset the waiting but try again later
						mOutstandingReq = null;
					default:
						isGood = false;
						break;
					}
				}
				// On other failures mOutstandingReq is kept, so the backoff retry resends the same
				// request.
				connectStatus(BACKOFF_APP_NAME, isGood);
				if (isGood) {
					mOutstandingReq = null;
				}
			}
		}

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.motorola.blur.service.blur.devicesetup.newaccount.resp")) {
				dealWithNewAccountResponse(intent);
			} else if (intent.getAction().equals(MOTHER_TRY_NOW_ACTION)) {
				// Only retry broadcasts naming this helper are acted on; a missing app name extra
				// throws NullPointerException here.
				if (intent.getStringExtra("com.motorola.blur.service.blur.iconnectstatus.appname").equals(BACKOFF_APP_NAME)) {
					Log.i(LOG_TAG, "mother told us it's okay to retry the single"
							+ " parent account creation");
					try {
						// A request kept from an earlier failure is resent unchanged; one is only
						// built when none is outstanding.
						if (null == mOutstandingReq) {
							mOutstandingReq = createRequest();
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "exception creating new account request ", e);
					}
					if (null != mOutstandingReq) {
						BSUtils.buildAndSendWSRequestIntent(BlurServiceMother.this, mOutstandingReq,
								NewAccountWS.Response.class.getName());
					} else {
						Log.e(LOG_TAG, "couldn't create new account request!!!");
					}
				}
			}
		}
	}

	private ResponseActions _whatNext(WSRequest request) {
		ResponseActions actions = ResponseActions.CONTINUE;
		// A request that wants retrying records a failure for the shared "WSBase" client, which
		// schedules the retry broadcast; otherwise the caller continues.
		if (request.shouldRetry()) {
			connectStatus("WSBase", false);
			actions = ResponseActions.TRY_AGAIN_LATER;
		}
		return actions;
	}

	/**
	 * Checks run in order: sync policy, global provisioning, per-type adjustments of account,
	 * login and email requests, then account state and disaster recovery; per-type adjustments are
	 * applied to the request even when a later check refuses it.
	 */
	synchronized private RequestActions _inspectRequest(WSRequest request) {
		RequestActions actions;
		// Sync policy off refuses everything with SyncPolicyOff before any other check.
		if (mSyncPolicy == 1) {
			actions = RequestActions.DO_NOT_ALLOW;
			actions.setError(ErrorCodes.SyncPolicyOff);
		} else if ((request instanceof NewAccountWS.Request || request instanceof NewSessionWS.Request)
				&& _useGlobalDeviceProvisioning()) {
			// not allow request and manage response with MMApiprovisionService
			Log.d(LOG_TAG, "_inspectRequest(): not allow request as global provisioning is turned on");
			// With global provisioning, account and login requests belong to the provisioning
			// service, so they are refused here.
			actions = RequestActions.DO_NOT_ALLOW;
			actions.setError(ErrorCodes.NotAllowedError);
		} else {
			if (request instanceof NewAccountWS.Request) {
				NewAccountWS.Request req = (NewAccountWS.Request) request;
				// New accounts are allowed only without stored credentials or when restoring this
				// device's account; otherwise AlreadyInitializedError.
				if (req.getRestoreFromDevice() || !_haveUserCreds()) {
					// we only care if we have enough info to setup the creds so
					// they can ask the server if the account can be restored
					// from the device

					if (!mGettingCloudForNewAccount) {
						// Only every other qualifying NewAccountWS request clears the stored
						// server URLs, so an account request resent after a cloud lookup does not
						// trigger another one.
						mGettingCloudForNewAccount = true;
						Log.i(LOG_TAG, "_inspectRequest(): new account called need"
								+ " to get cloud info again");
						setCloudReconfiguring();
					} else {
						mGettingCloudForNewAccount = false;
					}

					// A different email than the stored one is a different account, so a blocked
					// account state no longer applies.
					String email = _getConfigValue(CREDENTIAL_CONFIG_NAMES.EMAIL);
					if (null != email && !email.equals(req.getEmail())) {
						mState = MentalState.Contentful;
					}

					// A signature from the last cloud lookup is attached to this one request and
					// then dropped.
					if (null != mNewAccountSig) {
						req.setAccountSignature(mNewAccountSig);
						mNewAccountSig = null;
					}

					// if the user doesn't want to send personal info then make
					// sure we don't
					if (!getSendPersonalInfo()) {
						Log.i(LOG_TAG, "_inspectRequest(): new account called but I'm told"
								+ " not to send personal info to server yet");
						// Only the phone number is replaced; the IMSI and serial still go out.
						req.setPhoneNumber("INVALID_PHONE_NUMBER");
					}

				} else {
					actions = RequestActions.DO_NOT_ALLOW;
					actions.setError(ErrorCodes.AlreadyInitializedError);
					return actions;
				}
			} else if (request instanceof NewSessionWS.Request) {
				// this is the first place we attempt to use the creds we've
				// been given
				NewSessionWS.Request req = (NewSessionWS.Request) request;
				// A user-started login on a device that already has credentials is refused.
				if (req.getUserLogin() && _haveUserCreds()) {
					// this is a request to login but we already have creds,
					// bad client
					actions = RequestActions.DO_NOT_ALLOW;
					actions.setError(ErrorCodes.AlreadyInitializedError);
					return actions;
				}

				// A login with a new email forces a new cloud lookup and clears any blocked state;
				// the new email is stored before the login succeeds.
				String email = _getConfigValue(CREDENTIAL_CONFIG_NAMES.EMAIL);
				if (null != email && !email.equals(req.getEmail())) {
					Log.i(LOG_TAG, "_inspectRequest(): login called with a different email address"
							+ " need to get cloud info again, old: " + email + " new: "
							+ req.getEmail());
					_setConfigValue(CREDENTIAL_CONFIG_NAMES.EMAIL, req.getEmail(), false);
					setCloudReconfiguring();
					mState = MentalState.Contentful;
				}

				// The last token and auto-login key are sent only when both are stored; account id
				// and device id are added when present, and a non-numeric device id throws
				// NumberFormatException.
				String curAuthToken = _getConfigValue(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN);
				if (null != curAuthToken) {
					// we can attempt to tell the server our last auth code so
					// it doesn't charge us for an AutoLoginKey request
					String autoLoginKey = _getConfigValue(CREDENTIAL_CONFIG_NAMES.AUTO_LOGIN_KEY);
					if (null != autoLoginKey) {
						ProvisioningProtocol.ClientOAUTHSessionInfo.Builder sessInfo = ProvisioningProtocol.ClientOAUTHSessionInfo
								.newBuilder();
						sessInfo.setLastAutoLoginKey(autoLoginKey);
						sessInfo.setLastOauthToken(curAuthToken);
						String v = _getConfigValue(CREDENTIAL_CONFIG_NAMES.ACCOUNT_ID);
						if (null != v) {
							sessInfo.setLastAccountid(v);
						}
						v = _getConfigValue(CREDENTIAL_CONFIG_NAMES.DEVICE_ID);
						if (null != v) {
							sessInfo.setLastDeviceid(Long.parseLong(v));
						}
						req.setOAUTHSessionInfo(sessInfo.build());
					}
				}

				if (!getSendPersonalInfo()) {
					Log.i(LOG_TAG, "_inspectRequest(): login called but I'm told"
							+ " not to send personal info to server yet");
					req.setPhoneNumber("INVALID_PHONE_NUMBER");
				}

			} else if (request instanceof NewEmailWS.Request) {
				// The email-change request gets the current email and password from the account or
				// preferences.
				NewEmailWS.Request req = (NewEmailWS.Request) request;
				// mother has the account manager so tell the email service
				// what the current creds are
				req.setCurrentCreds(_getUserEmail(), _getUserPassword());
			}

			// Account states are checked after the per-type steps, so a NewAccountWS with a new
			// email that reset the state to Contentful passes here.
			if (MentalState.Disabled == mState) {
				actions = RequestActions.DO_NOT_ALLOW;
				actions.setError(ErrorCodes.AccountDisabledError);
			} else if (MentalState.Forsaken == mState) {
				actions = RequestActions.DO_NOT_ALLOW;
				actions.setError(ErrorCodes.AccountDeletedError);
			} else if (MentalState.IdentityCrisis == mState) {
				actions = RequestActions.DO_NOT_ALLOW;
				actions.setError(ErrorCodes.WrongDevice);
			} else if (mDisasterRecovery && !(request instanceof GetCloudWS.Request)
					&& !(request instanceof NewAccountWS.Request)) {
				// we are trying to recover from a lost device so let's not
				// allow anything else in the interim
				Log.i(LOG_TAG, "_inspectRequest(): not allowing request due to"
						+ " disaster recovery: " + request.id());
				// During disaster recovery other requests may still be retried later when they ask
				// for retries; otherwise they are refused with NotAllowedError.
				ResponseActions next = _whatNext(request);
				actions = RequestActions.DO_NOT_ALLOW;
				if (ResponseActions.TRY_AGAIN_LATER == next) {
					actions = RequestActions.TRY_AGAIN_LATER;
				}
				actions.setError(ErrorCodes.NotAllowedError);
			} else {
				actions = RequestActions.CONTINUE;
			}
		}
		return actions;
	}

	/**
	 * Sorts responses into errors and successes; errors lead to backoff, re-login, cloud lookup or
	 * upgrade checks, while successes reset counters, wake waiting requests, store credentials and
	 * may force a settings sync.
	 */
	synchronized private ResponseActions _inspectResponse(WSRequest request, WSResponse response) {
		ResponseActions actions;
		ErrorCodes error = response.getError();
		// ResponseFinishedError is grouped with success here, so it resets the service-down count
		// and runs the success handling.
		if (ErrorCodes.None != error && ErrorCodes.ResponseFinishedError != error) {
			String errorMsg = response.getErrorMsg();
			Log.i(LOG_TAG, "_inspectResponse(): found an error from a web service response: "
					+ error + " msg: " + errorMsg + " req: " + request.id());
			mLastWSError.set("Last WS error: " + error + " msg: " + errorMsg + " req: "
					+ request.id());
			// A login error ends the login in flight: the flag is cleared, WSBase is told to fail
			// its waiting requests with this error, and push is started without the logged-in
			// check.
			if (mGettingNewSessionId
					&& (response instanceof NewSessionWS.Response || response instanceof NewSessionWS.Response1)) {
				Log.i(LOG_TAG, "_inspectResponse(): got an error in the middle of trying to login,"
						+ " resetting so we'll start from scratch later on");
				mGettingNewSessionId = false;
				mWSBase.clearWaitingButFinishedReqs(error);
				// start push again cause this might be like a password problem
				_startPush(true);
			}

			// A failed cloud lookup is passed to the parked account or login request so its caller
			// hears about it; a NewAccountWS caller also gets the captcha info.
			if (mConfiguringCloud && response instanceof GetCloudWS.Response) {
				// if we have a request waiting for creds they need to know
				// there was a problem
				if (null != mUserCredRequest) {
					// createResponse(0, null) only produces a response object to carry the error;
					// the request is then dropped.
					WSResponse credResponse = mUserCredRequest.createResponse(0, null);
					credResponse.setError(error);
					if (credResponse instanceof NewAccountWS.Response) {
						((NewAccountWS.Response) credResponse)
								.setCapInfo(((GetCloudWS.Response) response).getCaptchaInfo());
					}
					Intent myIntent = new Intent(credResponse.getAction());
					myIntent.putExtra("com.motorola.blur.service.ws.key.responsedata", credResponse.getClass()
							.getName());
					myIntent.putExtra(credResponse.getClass().getName(), (Parcelable) credResponse);
					BSUtils.sendBroadcast(this, myIntent);
					mUserCredRequest = null;
				} // end if
				mWSBase.clearWaitingButFinishedReqs(error);
			} // end if


			// Forbidden errors carry the server error type name in the message; a null message
			// leaves nothing to decide on.
			if (ErrorCodes.ForbiddenError == error) {
				if (null == errorMsg) {
					Log.d(LOG_TAG, "_inspectResponse(): null error message,"
							+ " not much we can do, telling to continue");
					actions = ResponseActions.CONTINUE;
				} else {
					boolean needToReLogin = false;
					// Any forbidden answer proves the server is reachable, so the service-down
					// count starts over.
					mServiceDownCount = 0;
					WebserviceProtocol.Error.Type type;
					try {
						// The message must be an exact WebserviceProtocol.Error.Type name;
						// anything else falls back to the request's own retry preference.
						type = WebserviceProtocol.Error.Type.valueOf(errorMsg);
					} catch (IllegalArgumentException ex) {
						Log.e(LOG_TAG, "_inspectResponse(): I don't know what to do with this"
								+ " error: " + errorMsg);
						return _whatNext(request);
					}
					switch (type) {
					// these errors require the client to re-logIn before
					// doing anything else
					case OAUTH_TIMESTAMP_REFUSED:
					// Only timestamp and session errors need a new login; the other known types
					// are logged and left to _whatNext.
					case INVALID_SESSIONID:
						needToReLogin = true;
						break;
					case INVALID_URI:
					case OAUTH_PARAMETER_ABSENT:
					case OAUTH_VERSION_REJECTED:
					case OAUTH_PARAMETER_REJECTED:
					case OAUTH_SIGNATURE_INVALID:
					case OAUTH_SIGNATURE_METHOD_REJECTED:
					case OAUTH_INVALID_USED_NONCE:
					case BLUR_OAUTH_QUERY_STRING_PARAM_ERROR:
					case BLUR_OAUTH_BODY_HASH_INVALID:
					case BLUR_OAUTH_PAYLOAD_BYTES_READ_ERROR:
						Log.e(LOG_TAG, "_inspectResponse(): client bug,"
								+ " telling to continue");
						break;
					case OAUTH_CONSUMER_KEY_REFUSED:
					case OAUTH_INVALID_CONSUMER_KEY:
					case OAUTH_INVALID_EXPIRED_TOKEN:
						Log.e(LOG_TAG, "_inspectResponse(): server bug,"
								+ " telling to continue");
						break;
					case INTERNAL_ERROR:
						Log.e(LOG_TAG, "_inspectResponse(): server had"
								+ " an error, try request again if allowed by request");
						break;
					case NO_MATCHING_SERVICE:
						// NO_MATCHING_SERVICE means the server no longer offers this call and
						// starts an upgrade check.
						return _needToUpgrade(request);
					default:
						Log.e(LOG_TAG, "_inspectResponse(): I don't know what to do with this"
								+ " error: " + type);
					}
					if (needToReLogin) {
						// Only one login is started at a time; the request waits with
						// TRY_AGAIN_LATER either way and is woken when the new session arrives.
						if (mGettingNewSessionId) {
							Log.i(LOG_TAG, "_inspectResponse(): yeah, I know we need a new"
									+ " session - I'm working on it, leave me alone.");
						} else {
							Log.i(LOG_TAG, "_inspectResponse(): getting new session");
							NewSessionWS.Request req = _constructLogin();
							if (null != req) {
								BSUtils.buildAndSendWSRequestIntent(this, req,
										NewSessionWS.Response1.class.getName());
							} else {
								Log.e(LOG_TAG, "_inspectResponse(): I need to login but I can't seem to create"
										+ " a login request - that ain't good!");
							}
						}
						actions = ResponseActions.TRY_AGAIN_LATER;
					} else {
						actions = _whatNext(request);
					}
				}
			} else {
				switch (error) {
				// Errors that resending cannot change are finished with CONTINUE.
				case WrongDevice:
				case AlreadyExists:
				case InvalidCredsError:
				case NotFoundError:
				case CancelledError:
				case ShutdownError:
				case NotInitializedError:
				case ResponseFinishedError:
					// stuff my code is aware of that it shouldn't send again,
					// otherwise I can't handle
					// bad request
				case InvalidParamsError:
				case BadRequestError:
				case IllegalLengthError:
					actions = ResponseActions.CONTINUE;
					break;
				// NotAllowedError starts a new cloud lookup, which may take over account and login
				// requests.
				case NotAllowedError:
					actions = startConfiguringCloud(request);
					break;
				default:
					if (ErrorCodes.ServiceDownError == error) {
						++mServiceDownCount;
						// Each ServiceDownError raises the count; e.g. with a threshold of 3 the
						// third consecutive one starts a cloud lookup instead of a backoff.
						if (mServiceDownCount >= mMaxServiceDownCount) {
							actions = startConfiguringCloud(request);
							break;
						}
					}
					actions = _whatNext(request);
					break;
				}
			}
		} else {
			// reset service down count
			mServiceDownCount = 0;

			// good response
			mLastWSSuccess.set("Last WS success req: " + request.id());
			// While a login is in flight waiting requests are not woken, since they will be woken
			// after the session arrives.
			if (!mGettingNewSessionId) {
				// if we have to wait to try again do it now
				BackOffApp app = mBackOffApps.get("WSBase");
				// After a success, a "WSBase" client that was backing off, or requests waiting in
				// WSBase, are reset and woken at once.
				if ((null != app && app.getIndex() != 0)
						|| mWSBase.hasWaitingReqs()) {
					if (null != app) {
						app.reset();
					}
					Intent intent = new Intent(MOTHER_TRY_NOW_ACTION);
					intent.putExtra("com.motorola.blur.service.blur.iconnectstatus.appname", "WSBase");
					BSUtils.sendBroadcast(this, intent);
				}
			}
			// if we just logged in we can check to see if our
			// server is downlevel or we just came from a cloud
			// that wasn't this one - otherwise we probably already
			// did this via our initial reserve upon boot
			boolean canCheckForSettings = false;
			// let's do a first time check if provisioning just happened
			boolean firstProvision = false;

			// A created or restored account stores the new credentials and counts as a login; only
			// an account not restored from the device counts as first-time provisioning.
			if (response instanceof NewAccountWS.Response) {
				NewAccountWS.Response resp = (NewAccountWS.Response) response;
				_setCredInfo(resp.getClientAccountInfo(), resp.getClientDeviceInfo(), resp
						.getServerAccountInfo(), resp.getServerDeviceInfo(), resp
						.getServerOAUTHSessionInfo());
				canCheckForSettings = true;
				mLoggedInSinceStarted = true;
				resp.setCloudChanged(mCloudChanged);
				if (!resp.getRestoredFromDevice()) {
					// brand new account
					firstProvision = true;
				} else {
					firstProvision = false;
				}
				_setAccountState(MotherUserAccountState.good);
			} else if (response instanceof NewSessionWS.Response) {
				// A completed second-phase login stores credentials, wakes requests that waited
				// for the session and ends the login in flight.
				NewSessionWS.Response resp = (NewSessionWS.Response) response;
				_setCredInfo(resp.getClientAccountInfo(), resp.getClientDeviceInfo(), resp
						.getServerAccountInfo(), resp.getServerDeviceInfo(), resp
						.getServerOAUTHSessionInfo());
				canCheckForSettings = true;
				mLoggedInSinceStarted = true;
				if (mGettingNewSessionId) {
					Log.i(LOG_TAG, "_inspectResponse(): got new session response,"
							+ " notify children who are waiting");
					Intent intent = new Intent(MOTHER_TRY_NOW_ACTION);
					intent.putExtra("com.motorola.blur.service.blur.iconnectstatus.appname", "WSBase");
					BSUtils.sendBroadcast(this, intent);
					mGettingNewSessionId = false;
				}
				resp.setCloudChanged(mCloudChanged);
				// if we just logged in, might as well make sure we are set
				// up to send notifications
				if (mPollingManager.getBackgroundDataOkay()) {
					// Push or polling is reapplied after login only while background data is
					// allowed.
					_configureNotificationMechanism(Integer
							.valueOf(_getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM
									.dbName())), false);
				}
				// now let's attempt to check and see if this is just a new
				// session due to cloud change or actual identity such as
				// account or device creation
				firstProvision = (null != resp.getRequest1()) ? resp.getRequest1().getResponse1()
						.getRequest().getUserLogin() : false;
				// First-time provisioning for a session means the two-phase login was
				// user-started; automatic logins leave the provisioning time alone.
				_setAccountState(MotherUserAccountState.good);
			} else if (response instanceof NewPasswordWS.Response) {
				// we should make sure that mother knows our new password so
				// that when polling for email address works the password 
				// matches what the server expects
				NewPasswordWS.Response resp = (NewPasswordWS.Response) response;
				// The stored password follows a successful change so the next automatic login uses
				// it.
				Log.i(LOG_TAG, "user just successfully changed their password,"
						+ " update mine to match");
				_setUserPassword(resp.getNewPassword());
			} else if (response instanceof NewNameWS.Response) {
				// same logic as above except for name
				NewNameWS.Request req = (NewNameWS.Request) request;
				// Name and email changes are taken from the request, since only the request
				// carries the new value.
				Log.i(LOG_TAG, "user just successfully changed their name,"
						+ " update mine to match");
				_setUserName(req.getName());
			} else if (response instanceof NewEmailWS.Response) {
				// same logic as above except for email address
				Log.i(LOG_TAG, "user just successfully changed their email,"
						+ " update mine to match");
				NewEmailWS.Request req = (NewEmailWS.Request) request;
				_setUserEmail(req.getNewEmail());
			} else if (request instanceof UserWSRequest) {
				// mother has the account manager: the MotoID account follows the user's calls
				try {
					((UserWSRequest) request).keepAccount(this, response);
				} catch (InvalidProtocolBufferException e) {
					// A response the account-setup request cannot parse is only logged; the
					// response still counts as a success.
					Log.e(LOG_TAG, "_inspectResponse(): unreadable account-setup call: " + request.id(), e);
				}
			}

			// Every success tries to start push; _startPush does nothing unless push is enabled,
			// not started yet and a login has succeeded.
			_startPush(false);

			if (canCheckForSettings) {
				// A changed cloud or a recovered account is announced before the login broadcast
				// below.
				if (mCloudChanged || mDisasterRecovery) {
					Log.i(LOG_TAG, "_inspectResponse(): sending out cloud changed intent");
					BSUtils.sendBroadcast(this, new Intent("com.motorola.blur.service.blur.Actions.MOTHER_CLOUD_CHANGED"));
				}
				// now let's attempt to check and see if this is just a new
				// session due to cloud change or actual identity such as
				// account or device creation
				if (firstProvision) {
					// The provisioning time is recorded in milliseconds and stored, so
					// getProvisionTime survives restarts.
					mProvisionTime = System.currentTimeMillis();
					_setConfigValue(PROVISION_TIME, String.valueOf(mProvisionTime), false);
				}

				// try and do a settings sync if we think we are out of date
				String settingAnchor = _getConfigValue("blur.service.settings.syncAnchor");
				Intent intent = new Intent(response instanceof NewAccountWS.Response
						? "com.motorola.blur.service.blur.Actions.MOTHER_ACCOUNT_CREATED"
						: "com.motorola.blur.service.blur.Actions.MOTHER_ACCOUNT_LOGGED_IN");
				intent.putExtra("com.motorola.blur.service.bsutils.wipedDevice", (settingAnchor == null));
				BSUtils.sendBroadcast(this, intent);
				// A settings sync is forced when settings were never synced, the cloud changed,
				// the account was restored or the locale changed.
				if ((null == settingAnchor) || mCloudChanged || mDisasterRecovery || mLocaleChanged) {
					Log.i(LOG_TAG, "_inspectResponse(): no settings anchor/cloud changed/disaster"
							+ " recovery/locale changed, forcing a setting sync");
					
					Runnable task = new Runnable() {

						public void run() {
							try {
								// The task polls every 20 seconds until sync handler 2 is
								// registered and then forces it once; this relies on the sync
								// engine of legacy mode.
								ISyncRegistrar m_registrar = SyncEngineFactory.getInstance()
										.getRegistrar();
								while (!m_registrar.containsBlurHandler(2)) {
									Log.i(LOG_TAG, "_inspectResponse(): ISyncRegistrar going to sleep");
									Thread.sleep(20000);
								}

								ISyncEngine.Stub.asInterface(mSyncEngine).forceBlurSync(2);
								Log.e(LOG_TAG, "_inspectResponse(): ISyncRegistrar. Forcing blur sync");
							} catch (RemoteException e) {
								Log.e(LOG_TAG, "_inspectResponse(): Failed to force a settings sync!");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};

					BlurServiceMother.runTask(task);
				}
				// The flags are cleared on every successful login or account response, so a cloud
				// change or locale change triggers only one forced sync.
				mCloudChanged = false;
				mDisasterRecovery = false;
				mLocaleChanged = false;
			}
			actions = ResponseActions.CONTINUE;
		}
		return actions;
	}

	private void setCloudReconfiguring() {
		// Clearing the four server URL keys makes requests wait for a new cloud lookup, which
		// writes them again in handleResponse.
		mWSBase.cloudReconfiguring();
		synchronized (mPrefs) {
			Editor edit = mPrefs.edit();
			edit.remove("blur.service.ws.serverUrlWifiClear");
			edit.remove("blur.service.ws.serverUrlWifiSSL");
			edit.remove("blur.service.ws.serverUrlMobileClear");
			edit.remove("blur.service.ws.serverUrlMobileSSL");
			edit.apply();
		}
	}

	private ResponseActions startConfiguringCloud(WSRequest request) {
		// Only one cloud lookup runs at a time; later callers fall through to their own retry
		// preference.
		if (mConfiguringCloud) {
			Log.i(LOG_TAG, "startConfiguringCloud(): request " + request.id()
					+ " needs a cloud, I'm already trying," + " leave me alone");

		} else {
			setCloudReconfiguring();
			// Without credentials, the lookup must borrow the identity from the request itself,
			// which is then parked and returned as FORGET.
			if (!_haveUserCreds()) {
				GetCloudWS.Request req = null;
				// A password reset supplies email, phone, IMSI and serial directly; the email is
				// stored so later lookups and logins use it.
				if (request instanceof ResetPasswordWS.Request) {
					Log
							.i(
									LOG_TAG,
									"startConfiguringCloud(): don't have a cloud or creds and trying to"
											+ " reset password, using info from that request"
											+ " to get cloud");
					ResetPasswordWS.Request rpwsreq = (ResetPasswordWS.Request) request;
					req = new GetCloudWS.Request(rpwsreq.getEmail(), rpwsreq.getPhoneNum(),
							rpwsreq.getIMSI(), rpwsreq.getSerialNum(), false, false, null);
					_setConfigValue(CREDENTIAL_CONFIG_NAMES.EMAIL, rpwsreq.getEmail(), false);
					mConfiguringCloud = true;
					mUserCredRequest = request;
					mWSBase.initiateRequest(req, this);
					return ResponseActions.FORGET;
				} else if (request instanceof NewAccountWS.Request
						|| request instanceof NewSessionWS.Request) {
					
					ProvisioningProtocol.ClientAccountInfo accountInfo;
					ProvisioningProtocol.ClientDeviceInfo deviceInfo;
					ProvisioningProtocol.ClientCaptchaInfo capInfo;
					
					// Account and login requests hold their account and device info as serialized
					// protobufs; unreadable bytes end the lookup with CONTINUE.
					try {
						if (request instanceof NewAccountWS.Request) {
							NewAccountWS.Request na_wsreq = (NewAccountWS.Request) request;
							accountInfo = ProvisioningProtocol.ClientAccountInfo.parseFrom(na_wsreq.getAccountInfo());
							deviceInfo = ProvisioningProtocol.ClientDeviceInfo.parseFrom(na_wsreq.getDeviceInfo());
							capInfo = na_wsreq.getCapInfo();
							
						} else {
							NewSessionWS.Request ns_wsreq = (NewSessionWS.Request) request;
							accountInfo = ProvisioningProtocol.ClientAccountInfo.parseFrom(ns_wsreq.getAccountInfo());
							deviceInfo = ProvisioningProtocol.ClientDeviceInfo.parseFrom(ns_wsreq.getDeviceInfo());
							capInfo = ns_wsreq.getCapInfo();
						}
					} catch (InvalidProtocolBufferException e) {
						Log
								.e(
										LOG_TAG,
										"startConfiguringCloud(): got an error trying to get user creds from request "
												+ request.id() + " ex: " + e);
						return ResponseActions.CONTINUE;
					}
					
					// The fifth argument marks a lookup for a new account; the sixth marks whether
					// stored credentials exist and is false here.
					req = new GetCloudWS.Request(accountInfo.getEmail(), deviceInfo.getSimInfo().getPhone(), 
							deviceInfo.getSimInfo().getIMSI(), deviceInfo.getSerialNumber(), 
							(request instanceof NewAccountWS.Request), false, capInfo);
					
					_setConfigValue(CREDENTIAL_CONFIG_NAMES.EMAIL, accountInfo.getEmail(), false);
					mConfiguringCloud = true;
					mUserCredRequest = request;
					mWSBase.initiateRequest(req, this);
					return ResponseActions.FORGET;

				} else {
					Log
							.i(
									LOG_TAG,
									"startConfiguringCloud(): trying to get cloud info"
											+ " but missing user creds and request " + request.id()
											+ " doesn't have them."
											+ "  Waiting until I get one that does...");
					// Other requests cannot supply an identity, so they only back off until an
					// account, login or reset request arrives.
					return _whatNext(request);
				}
			} else {
				// let's try to get the cloud again.
				GetCloudWS.Request req = new GetCloudWS.Request(_getUserEmail(), _getPhoneNum(),
						_getIMSI(), _getConfigValue(CREDENTIAL_CONFIG_NAMES.SERIAL_NUM),
						(request instanceof NewAccountWS.Request || mDisasterRecovery), true,
						null);
				// With credentials, the lookup uses stored identity and the requester is not
				// parked; it backs off through _whatNext like any other.
				mConfiguringCloud = true;
				mWSBase.initiateRequest(req, this);
			}
		}
		return _whatNext(request);
	}

	/**
	 * Pairs a registered stat with the level used to group it in _getRunningStats.
	 */
	private static class StatWrapper {
		public final IStat mStat;
		public final StatLevels mLevel;

		public StatWrapper(IStat stat, StatLevels level) {
			mStat = stat;
			mLevel = level;
		}
	}

	@Override
	public synchronized boolean handleResponse(WSResponse resp) {
		// Only cloud lookups arrive here; every other response is ignored, and true is returned
		// for all.
		if (resp instanceof GetCloudWS.Response) {
			mConfiguringCloud = false;
			GetCloudWS.Response response = (GetCloudWS.Response) resp;
			if (response.getError() != ErrorCodes.None) {
				Log.e(LOG_TAG, "handleResponse(): got an error from the"
						+ " get cloud request " + response.getError() + " : "
						+ response.getErrorMsg());
			} else {
				CloudsProtocol.CloudInfo cloudInfo = response.getCloudInfo();
				// The whole cloud description is kept as Base64 of its protobuf bytes.
				_setConfigValue(CLOUD_INFO, new String(Base64.encodeBase64(cloudInfo.toByteArray())), false);
				String oldCloudStr = _getConfigValue(CLOUD_ID);
				// A change is detected only when an earlier cloud id is stored; a change also
				// resets the settings adapter so settings come from the new cloud.
				if (null != oldCloudStr) {
					long oldCloud = Long.parseLong(oldCloudStr);
					mCloudChanged = (oldCloud != cloudInfo.getCloudid());
					if (mCloudChanged) {
						Log.i(LOG_TAG, "handleResponse(): cloud changed from " + oldCloud + " to "
								+ cloudInfo.getCloudid());
						SettingsSyncAdapter.getInstance().lobotomize();
					} // end if
				} // end if
				_setConfigValue(CLOUD_ID, String.valueOf(cloudInfo.getCloudid()), false);
				// this is a signature we could not determine, so mother is
				// asking the server to make one
				mNewAccountSig = response.getNewAccountSig();
				synchronized (mPrefs) {
					Editor edit = mPrefs.edit();
					boolean setPrivates = false;
					// PUBLIC networks set the WiFi URLs and, until a private network has been
					// seen, the mobile URLs; private networks always set the mobile URLs. E.g.
					// PUBLIC h1 then PRIVATE h2 gives WiFi h1 and mobile h2, and PRIVATE h2 then
					// PUBLIC h1 gives the same.
					for (CloudsProtocol.NetworkInfo info : cloudInfo.getNetworksList()) {
						if (info.getType() == CloudsProtocol.NetworkInfo.Type.PUBLIC) {
							edit.putString("blur.service.ws.serverUrlWifiClear", info.getHostname()
									+ ":" + info.getClearPort());
							edit.putString("blur.service.ws.serverUrlWifiSSL", info.getHostname() + ":"
									+ info.getSecurePort());
							if (!setPrivates) {
								// if we have nothing else let's use the public
								// addresses
								edit.putString("blur.service.ws.serverUrlMobileClear", info
										.getHostname()
										+ ":" + info.getClearPort());
								edit.putString("blur.service.ws.serverUrlMobileSSL", info.getHostname()
										+ ":" + info.getSecurePort());
							}
						} else {
							setPrivates = true;
							edit.putString("blur.service.ws.serverUrlMobileClear", info.getHostname()
									+ ":" + info.getClearPort());
							edit.putString("blur.service.ws.serverUrlMobileSSL", info.getHostname()
									+ ":" + info.getSecurePort());
						}
					}
					edit.apply();
					// Listeners reload server URLs from this broadcast; it is sent even when the
					// response listed no networks.
					BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
				}

				// A parked request is resent now that the cloud is known; with credentials but
				// nothing parked, a restore or a login is built, depending on disaster recovery.
				if (_haveUserCreds() || null != mUserCredRequest) {
					if (null == mUserCredRequest) {
						if (mDisasterRecovery) {
							mUserCredRequest = _constructNewAccount();
						} else {
							mUserCredRequest = _constructLogin();
						}
					}

					if (null != mUserCredRequest) {
						BSUtils.buildAndSendWSRequestIntent(this, mUserCredRequest,
								mUserCredRequest.getClass().getName());
						// Once resent, the request belongs to WSBase again and is no longer
						// parked.
						mUserCredRequest = null;
					} else {
						Log.i(LOG_TAG, "handleResponse(): must be logging in already since"
								+ " I can't create another login request...");
					}
				} else {
					Log.i(LOG_TAG, "handleResponse(): got cloud info but I"
							+ " don't have any creds to use at the moment");
				}
			}
		}
		return true;
	}

	/**
	 * Counts the failure for the log, then sends at most one update check until the suppression
	 * cycle returns to Idle, and lets the request finish with CONTINUE.
	 */
	private ResponseActions _needToUpgrade(WSRequest req) {
		Integer val = mFailedReqsDueToUpgrade.get(req.id());
		if (null != val) {
			mFailedReqsDueToUpgrade.put(req.id(), val.intValue() + 1);
		} else {
			mFailedReqsDueToUpgrade.put(req.id(), 1);
		}
		if (mUpgradeTattleState != UpgradeTattle.Idle) {
			Log.i(LOG_TAG, "told I need to upgrade but already taken care of, state: "
					+ mUpgradeTattleState);
		} else {
			mUpgradeTattleState = UpgradeTattle.ToldCUS;
			// The flag is true when no credentials exist or the failing call is a login; the
			// process id lets the receiver recognise the answer to this check.
			UpgradeUtilMethods.sendCheckForUpdate(this, !_haveUserCreds()
					|| req instanceof NewSessionWS.Request || req instanceof NewSessionWS.Request1,
					android.os.Process.myPid(), false);
		}
		return ResponseActions.CONTINUE;
	}

	private synchronized NewSessionWS.Request _constructLogin() {
		return _constructLogin(null, false);
	}

	/**
	 * Returns null while a login is in flight, without credentials, or when neither a saved nor a
	 * given password exists; otherwise it marks a login in flight, which only a session response
	 * or a login error clears.
	 */
	private synchronized NewSessionWS.Request _constructLogin(String password, boolean passwordCheck) {
		NewSessionWS.Request ret = null;
		if (!mGettingNewSessionId && _haveUserCreds()) {
			String savedPassword = _getUserPassword();
			if (null == savedPassword && null == password) {
				Log.w(LOG_TAG, "_constructLogin(): trying to login and I think I should be able to"
						+ " but the password is missing from the AccountManager.");
			} else {
				ret = new NewSessionWS.Request(_getUserEmail(), _getPhoneNum(), _getIMSI(),
						_getConfigValue(CREDENTIAL_CONFIG_NAMES.SERIAL_NUM),
						(null != password) ? password : savedPassword, false, null);
				ret.setPasswordCheck(passwordCheck);
				mGettingNewSessionId = true;
			}
		}
		return ret;
	}

	/**
	 * Builds a restore-from-device account request from stored credentials; null without
	 * credentials.
	 */
	private synchronized NewAccountWS.Request _constructNewAccount() {
		NewAccountWS.Request ret = null;
		if (_haveUserCreds()) {
			ret = new NewAccountWS.Request(_getUserEmail(), _getPhoneNum(), _getIMSI(),
					_getConfigValue(CREDENTIAL_CONFIG_NAMES.SERIAL_NUM), _getUserPassword(),
					_getUserName(), true, null);
		}
		return ret;
	}

	private void _errorRunningTask(Throwable err) {
		Log.i(LOG_TAG, "child reported uncaught error: " + err);
	}

	/**
	 * True only between the start and completion of an account removal started by this service.
	 */
	public boolean okayToRemoveAccount() {
		return mOkayToRemoveAccount;
	}
	
	/**
	 * Push connection trouble shares the service-down counter with web-service responses, so both
	 * add up towards the cloud-lookup threshold.
	 */
	public synchronized void pushHavingConnectIssues() {
		++mServiceDownCount;
		if (mServiceDownCount >= mMaxServiceDownCount) {
			startConfiguringCloud(new WSGenericRequest("push connect issues", ""));
		}
	}

	/**
	 * Returns null for an absent key; many callers parse or compare the result directly and expect
	 * _setupDefaults to have stored the key.
	 */
	private String _getConfigValue(String name) {
		String ret;
		synchronized (mPrefs) {
			ret = mPrefs.getString(name, null);
		}
        return ret;
    }

	/**
	 * apply makes the value visible to later reads at once and writes the file in the background;
	 * always returns true.
	 */
	private boolean _setConfigValue(String name, String value, boolean sendUpdate) {
		synchronized (mPrefs) {
			Editor edit = mPrefs.edit();
			edit.putString(name, value);
			edit.apply();
			if (sendUpdate) {
				BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
			}
			return true;
		}
	}
	
	private boolean _removeConfigValue(String name, boolean sendUpdate) {
		synchronized (mPrefs) {
			Editor edit = mPrefs.edit();
			edit.remove(name);
			edit.apply();
			// Reapplying defaults means removing a key that has a non-empty default restores that
			// default rather than leaving it absent.
			_setupDefaults();
			
			if (sendUpdate) {
				BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
			}
			return true;
		}
	}

	private void _runTask(Runnable task) {
		// Tasks after shutdown are logged and dropped rather than throwing
		// RejectedExecutionException.
		if (!mThreadPool.isShutdown()) {
			mThreadPool.execute(task);
		} else {
			Log.e(LOG_TAG, "_runTask(): trying to execute task after I've been killed: " + task);
		}
	}

	private boolean _setCredInfo(ProvisioningProtocol.ClientAccountInfo cAccountInfo,
			ProvisioningProtocol.ClientDeviceInfo cDeviceInfo,
			ProvisioningProtocol.ServerAccountInfo sAccountInfo,
			ProvisioningProtocol.ServerDeviceInfo sDeviceInfo,
			ProvisioningProtocol.ServerOAUTHSessionInfo sOAUTHSessionInfo) {
		synchronized (mPrefs) {
			// All credential keys are written in one edit under mPrefs so readers never see a
			// half-updated set.
			_createUserAccount(cAccountInfo, sAccountInfo, sDeviceInfo);
			Editor edit = mPrefs.edit();
			edit.putString(CREDENTIAL_CONFIG_NAMES.ACCOUNT_ID, sAccountInfo.getAccountID());
			edit.putString(CREDENTIAL_CONFIG_NAMES.DEVICE_ID, String.valueOf(sDeviceInfo
					.getDeviceID()));
			edit.putString(CREDENTIAL_CONFIG_NAMES.PHONE_NUM, cDeviceInfo.getSimInfo().getPhone());
			edit.putString(CREDENTIAL_CONFIG_NAMES.SERIAL_NUM, cDeviceInfo.getSerialNumber());
			edit.putString(CREDENTIAL_CONFIG_NAMES.IMSI, cDeviceInfo.getSimInfo().getIMSI());
			// oauth credentials
			edit.putString(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN, sOAUTHSessionInfo.getOauthToken());
			edit.putString(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN_SECRET, sOAUTHSessionInfo
					.getOauthTokenSecret());
			edit.putString(CREDENTIAL_CONFIG_NAMES.LB_INFO, sOAUTHSessionInfo.getLb());
			edit.putString(CREDENTIAL_CONFIG_NAMES.CHUNK_TOKEN, sOAUTHSessionInfo.getChunkToken());
			edit.putString(CREDENTIAL_CONFIG_NAMES.CHUNK_TOKEN_SECRET, sOAUTHSessionInfo
					.getChunkTokenSecret());
			// Stored skew is server seconds minus device seconds, e.g. a server timestamp of 1000
			// against a device clock of 990 s stores 10.
			edit.putString(CREDENTIAL_CONFIG_NAMES.TIMESKEW, String
					.valueOf(sOAUTHSessionInfo.getTimestamp() - (System.currentTimeMillis() / 1000)));
			if (sOAUTHSessionInfo.hasServerVersion()) {
				edit.putString(SERVER_VERSION, sOAUTHSessionInfo.getServerVersion());
			}
			// location server credential
			if (sOAUTHSessionInfo.hasLocationSecret()) {
				edit.putString(CREDENTIAL_CONFIG_NAMES.LOCATION_TOKEN,
						sOAUTHSessionInfo.getLocationSecret());
			}

			if (sOAUTHSessionInfo.hasAutoLoginKey()) {
				edit.putString(CREDENTIAL_CONFIG_NAMES.AUTO_LOGIN_KEY,
						sOAUTHSessionInfo.getAutoLoginKey());
			}
			edit.putString(CREDENTIAL_CONFIG_NAMES.EMAIL, cAccountInfo.getEmail());
			edit.putString(CREDENTIAL_CONFIG_NAMES.PASSWORD, cAccountInfo.getPassword());
			// An account without a name stores an empty string, so _getUserName returns "" rather
			// than null.
			edit.putString(CREDENTIAL_CONFIG_NAMES.USERS_NAME, (sAccountInfo.hasName() ? sAccountInfo
					.getName()
					: ""));
			edit.apply();
			BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
			return true;
		}
	}

	private void _createUserAccount(ProvisioningProtocol.ClientAccountInfo cAccountInfo,
            ProvisioningProtocol.ServerAccountInfo sAccountInfo, ProvisioningProtocol.ServerDeviceInfo sDeviceInfo) {
	}

	private String _getBlurVersion() {
		return mBlurVersion;
	}

	/**
	 * A stored device id is the only test for credentials; email and password may be absent.
	 */
	private boolean _haveUserCreds() {
		return null != _getConfigValue(CREDENTIAL_CONFIG_NAMES.DEVICE_ID);
	}

	/**
	 * Builds a plain-text report of version, cloud, identity, push and notification settings,
	 * choosing MMApi fields or legacy cloud and URL fields by the provisioning mode.
	 */
	private String _getVitalStats() {
		StringBuilder ret = new StringBuilder("\nBlur Version: ");
		ret.append(_getBlurVersion()).append("\n");
		String t = _getConfigValue(SERVER_VERSION);
		ret.append("Server Version: ").append(t).append("\n\n");
		
		if (_useGlobalDeviceProvisioning()) {
			t = _getConfigValue(Configuration.MMAPI_URL.dbName());
			ret.append("Master Cloud: ").append(t).append("\n\n");
			t = _getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());
			ret.append("DeviceID: ").append(t).append("\n\n");
			
			t = _getConfigValue(Configuration.MMAPI_SESSION_TOKEN.dbName());
			ret.append("Session Token: ").append(t).append("\n\n");
			
			t = _getConfigValue(Configuration.MMAPI_SETTINGS_VERSION.dbName());
			ret.append("Settings Version: ").append(t).append("\n\n");
			
			long sExpiration = 0;
			try {
				// Expiration is stored in seconds relative to the provisioning time, e.g.
				// provisioning at 1000000 ms and 3600 s gives 4600000 ms; if the expiration cannot
				// be parsed the date shown is the epoch.
				sExpiration =  Long.parseLong(_getConfigValue(Configuration.MMAPI_SESSION_EXPIRATION.dbName()));
				long provisionTime =  Long.parseLong(_getConfigValue(PROVISION_TIME));
				// adding provisionTime to get absolute value
				sExpiration = provisionTime + (1000 * sExpiration);

			} catch (Exception ex) {
				Log.i(LOG_TAG, "_getVitalStats() Unable to parse the session expiration value");
			}
			Date dt = new Date(sExpiration);
			ret.append("Session Expiration: ").append(dt.toString()).append("\n\n");
		} else {
			t = _getConfigValue(Configuration.MASTER_CLOUD.dbName());
			ret.append("Master Cloud: ").append(t).append("\n\n");
			t = _getUserEmail();
			ret.append("Email: ").append(t).append("\n");
			t = _getConfigValue(CREDENTIAL_CONFIG_NAMES.ACCOUNT_ID);
			ret.append("AccountID: ").append(t).append("\n");
			t = _getConfigValue(CREDENTIAL_CONFIG_NAMES.DEVICE_ID);
			ret.append("DeviceID: ").append(t).append("\n\n");
			if (mMama != null) {
				t = mMama.getServerAddress();
				ret.append("MotoID Cloud: ").append(t).append("\n");
				t = mMama.getUserEmail();
				ret.append("Email: ").append(t).append("\n");
				t = mMama.getUserId();
				ret.append("UserID: ").append(t).append("\n\n");
			}
			t = _getConfigValue("blur.service.ws.serverUrlMobileClear");
			ret.append("Server Url Mobile Clear: ").append(t).append("\n");
			t = _getConfigValue("blur.service.ws.serverUrlMobileSSL");
			ret.append("Server Url Mobile SSL: ").append(t).append("\n\n");
			t = _getConfigValue("blur.service.ws.serverUrlWifiClear");
			ret.append("Server Url WiFi Clear: ").append(t).append("\n");
			t = _getConfigValue("blur.service.ws.serverUrlWifiSSL");
			ret.append("Server Url WiFi SSL: ").append(t).append("\n\n");
		}

		t = _getConfigValue(Configuration.XMPP_HOST_PRIVATE.dbName());
		ret.append("Push host private: ").append(t).append("\n");
		t = _getConfigValue(Configuration.XMPP_PORT_PRIVATE.dbName());
		ret.append("Push port private: ").append(t).append("\n");
		t = _getConfigValue(Configuration.XMPP_HOST_PUBLIC.dbName());
		ret.append("Push host public: ").append(t).append("\n");
		t = _getConfigValue(Configuration.XMPP_PORT_PUBLIC.dbName());
		ret.append("Push port public: ").append(t).append("\n");
		t = _getConfigValue(Configuration.XMPP_SERVICE.dbName());
		ret.append("Push service: ").append(t).append("\n");
		
		t = _getConfigValue(Configuration.HEARTBEAT_INTERVAL_PRIVATE.dbName());
		ret.append("Push heartbeat interval private: ").append(t).append("\n");
		t = _getConfigValue(Configuration.HEARTBEAT_INTERVAL_PUBLIC.dbName());
		ret.append("Push heartbeat interval public: ").append(t).append("\n");
		
		// Push details come from the live listener; before push was set up the Jid is empty and
		// the connection shows false.
		ret.append("Push Jid: ").append(
				(null == mPushListener) ? "" : mPushListener.getJid()).append("\n");
		ret.append("Push Connected: ").append(
				(null != mPushListener) ? mPushListener.isConnected() : false)
				.append("\n\n");

		t = _getConfigValue(Configuration.MOTHER_POLLING_MODE_INTERVALS.dbName());
		ret.append("Notification mechanism: polling intervals: ").append(t).append("\n");
		t = _getConfigValue(Configuration.MOTHER_NOTIFICATION_MECHANISM.dbName());
		ret.append("Notification mechanism: current value: ").append(t).append("\n\n");

		try {
			// The SSL override line appears only when the parsed version names the Blurdev
			// carrier, or when parsing fails and the version is the first fallback string.
			if (Version.fromString(mBlurVersion).getCarrier().equals("Blurdev")) {
				ret.append("Using SSL override file: ").append(mWSBase.usingSSLOverride()).append(
						"\n");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "failed to parse blur version " + mBlurVersion, e);

			// we can correct for bad dev of 0.1 build
			if ("Blur_Version.0.0.1.MB200.Blurdev.en.US".equals(mBlurVersion)) {
				ret.append("Using SSL override file: ").append(mWSBase.usingSSLOverride()).append(
						"\n");
			}
		}

		return ret.toString();
	}

	private void _resetDB() {
		Log.i(LOG_TAG, "resetDB(): say bye bye to mother's settings.");
		try {
			// The settings adapter is reset first; its failure is only logged and the local reset
			// continues.
			SettingsSyncAdapter.getInstance().resetService("blur", 0);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "resetDB() got exception: " + ex);
		}
		if (mXmppAppSessionManager != null) {
			mXmppAppSessionManager.reset();
		}
		synchronized (mPrefs) {
			Editor edit = mPrefs.edit();
			// After clearing, defaults are written again, so configuration returns to its defaults
			// while credentials and learned values are gone.
			edit.clear();
			edit.apply();
			_setupDefaults();
			BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
		}
		Account account = _getAccount();
		if (null != account) {
			// The account removal runs asynchronously with its callback on a Handler of the
			// calling thread; okayToRemoveAccount reports true until it completes.
			mOkayToRemoveAccount = true;
			mAccountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
				public void run(AccountManagerFuture<Boolean> future) {
					Log.i(LOG_TAG, "resetDB() account has been removed from AccountManager");
					mOkayToRemoveAccount = false;
				}
			}, new Handler());
		}
	}
	
	/**
	 * Replaces every shared setting with the one received from another instance, keeping the keys
	 * in uniqueProps; runs on a new thread and then broadcasts the change.
	 */
	static void _updateDB(Context context, HashMap settingsMap) {
		Log.i(LOG_TAG, "updateDB(): updating mother's settings.");
		
		// The first call after this process broadcast its own settings is skipped and re-arms the
		// check, since it carries this process's own data.
		if (mBroadcastSettings.get()) {
			Log.i(LOG_TAG, "updateDB(): ignoring the settings broadcast.");
			mBroadcastSettings.set(false);
			
		} else {
			Runnable task = new Runnable() {
				public void run() {
				
					// Works without a running instance by opening the same preferences file
					// itself.
					if (mPrefs == null) {
						mPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					}
				
					synchronized (mPrefs) {
						// Receiving settings ends a single-parent wait, so SingleParentHelper will
						// not create an account.
						mRequestedSettingsBroadcast.set(false);
					
						Editor edit = mPrefs.edit();
						// All non-local keys are removed first, so a key the sender lacks
						// disappears here too.
						for (String key : mPrefs.getAll().keySet()) {
							if (!uniqueProps.contains(key)) {
								edit.remove(key);
							}
						}
						edit.apply();
					
						synchronized (mPrefs) {
							edit = mPrefs.edit();
							Set<Map.Entry<String,String>> newSettingsSet = settingsMap.entrySet();
							for (Map.Entry<String,String> entry: newSettingsSet) {
								// Local keys in the incoming map are skipped, keeping this
								// device's own values.
								if (!uniqueProps.contains(entry.getKey())) {
									edit.putString(entry.getKey(), entry.getValue());
								}
							}
							edit.apply();
					
						}
						
						BSUtils.sendBroadcast(context, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
					}
				}
			};
			Thread thread = new Thread(task);
			thread.start();
		}
	}

	/**
	 * Sends the full preference map to other instances unless this device is itself waiting for
	 * settings; runs on a new thread.
	 */
	static void _broadcastDB(Context context) {
		Log.i(LOG_TAG, "broadcastDB(): broadcasting mother's settings.");
		
		if (mRequestedSettingsBroadcast.get()) {
			Log.i(LOG_TAG, "broadcastDB(): ignoring the settings broadcast request.");
		} else {

			Runnable task = new Runnable() {
				public void run() {
					
					if (mPrefs == null) {
						mPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					}
					
					// Only a provisioned device answers, so an instance without credentials never
					// hands out empty settings.
					if (mPrefs.getString(CREDENTIAL_CONFIG_NAMES.DEVICE_ID, null) == null) {
						// Need a device id to send having credentials.
						Log.i(LOG_TAG, "broadcastDB(): ignoring the settings broadcast request." +
								" No device credentials.");
						return;
					}
				
					synchronized (mPrefs) {
					
						Map prefMap = mPrefs.getAll();
					
						Intent settingsIntent = new Intent("com.motorola.blur.service.blur.Actions.CCE_UPDATE_DB");  
						// The map is copied into a HashMap so the extra is serializable and
						// independent of the live preferences.
						settingsIntent.putExtra(SETTINGS_DATA, new HashMap(prefMap));
						settingsIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					
						// Set before sending so that when this process receives its own broadcast,
						// _updateDB skips it.
						mBroadcastSettings.set(true);
						context.sendBroadcast(settingsIntent,
								"com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE");
					}
				}
			};
			Thread thread = new Thread(task);
			thread.start();
		}
	}

	/**
	 * The first registration of a name wins; a second one returns false and leaves the first stat
	 * in place.
	 */
	private boolean _registerStat(String name, IStat stat, StatLevels level) {
		return null == mStats.putIfAbsent(name, new StatWrapper(stat, level));
	}

	private IStat _getStat(String name) {
		StatWrapper wrap = mStats.get(name);
		return (null != wrap) ? wrap.mStat : null;
	}

	/**
	 * Reports are grouped HIGH, MEDIUM, LOW with a blank line between groups; each group is sorted
	 * as text and identical reports collapse into one, and stats whose report is null are left
	 * out.
	 */
	private String _getRunningStats(boolean dateFirst) {
		TreeSet<String> high = new TreeSet<String>();
		TreeSet<String> medium = new TreeSet<String>();
		TreeSet<String> low = new TreeSet<String>();
		for (Map.Entry<String, StatWrapper> entry : mStats.entrySet()) {
			StatWrapper stat = entry.getValue();
			String rep = stat.mStat.report(dateFirst);
			if (null != rep) {
				switch (stat.mLevel) {
				case HIGH:
					high.add(rep);
					break;
				case MEDIUM:
					medium.add(rep);
					break;
				case LOW:
					low.add(rep);
					break;
				}
			}
		}
		StringBuilder ret = new StringBuilder("\nRunning Stats\n");
		for (String v : high) {
			ret.append(v).append("\n");
		}
		ret.append("\n");
		for (String v : medium) {
			ret.append(v).append("\n");
		}
		ret.append("\n");
		for (String v : low) {
			ret.append(v).append("\n");
		}
		ret.append("\n");
		return ret.toString();
	}

	/**
	 * A failed push login triggers a new login through whichever mechanism is active; a null
	 * request means no credentials or a login already in flight.
	 */
	private void _pushAuthFailed() {

        if (_useGlobalDeviceProvisioning()) {
        	Log.i(LOG_TAG, "push auth failed - sending login request to MMApiprovisionService");
        	mDMService.createDeviceIdOrLogin(IDeviceProvisioning.request_type.update_device);
        } else {
        	NewSessionWS.Request req = _constructLogin();
        	if (null != req) {
        		BSUtils.buildAndSendWSRequestIntent(this, req, NewSessionWS.Response1.class.getName());
        		Log.i(LOG_TAG, "push auth failed - trying to login to fix it");
        	} else {
        		Log.i(LOG_TAG, "push auth failed"
        				+ " - either I don't have the creds (not bloody likely)"
        				+ " or I'm already logging in at the moment");
        	}
        }
	}

    private void _initiateWebRequest(MMApiWSRequest req, MMApiWebService.WSRequestCallback callback) {
        mMMApiWebService.initiateWebRequest(req, callback);
    }
    
	/**
	 * Valid from _init onward; _instance is never cleared, so it still returns the object after
	 * onDestroy.
	 */
	public static BlurServiceMother getInstance() {
		if (null != _instance) {
			return _instance;
		}
		throw new IllegalStateException("Blur Services Mother is not initialized");
	}

	/**
	 * Static entry point used by the web-service layer; throws IllegalStateException before the
	 * service has initialised.
	 */
	public static RequestActions inspectRequest(WSRequest req) {
		return getInstance()._inspectRequest(req);
	}

	public static ResponseActions inspectResponse(WSRequest req, WSResponse resp) {
		return getInstance()._inspectResponse(req, resp);
	}

	public static void errorRunningTask(Throwable err) {
		getInstance()._errorRunningTask(err);
	}
   
	/**
	 * Runs on the service's fixed pool; tasks submitted after the pool is shut down are only
	 * logged.
	 */
	public static void runTask(Runnable task) {
		getInstance()._runTask(task);
	}

	/**
	 * Static configuration read for components without a service reference; absent keys return
	 * null.
	 */
	public static String getConfigValue(String name) {
		return getInstance()._getConfigValue(name);
	}

	public static boolean setConfigValue(String name, String value, boolean sendUpdate) {
		return getInstance()._setConfigValue(name, value, sendUpdate);
	}

	public static boolean removeConfigValue(String name, boolean sendUpdate) {
		return getInstance()._removeConfigValue(name, sendUpdate);
	}
	
	public static boolean registerStat(String name, IStat stat, StatLevels level) {
		return getInstance()._registerStat(name, stat, level);
	}

	public static IStat getStat(String name) {
		return getInstance()._getStat(name);
	}

	public static WSBase getWSBase() {
		return getInstance().mWSBase;
	}

	public static PollingManagerService getPollingManager() {
		return getInstance().mPollingManager;
	}

	/**
	 * Exposes the service's scheduler so components schedule on the same threads as the backoff
	 * timers.
	 */
	public static ScheduledThreadPoolExecutor getScheduledExecutor() {
		return getInstance().mScheduler;
	}

	public static LittleSister getLittleSister() {
		return getInstance().mLittleSister;
	}

	public static AdminFlunky getAdminFlunky() {
		return getInstance().mAdminFlunky;
	}

	public static MamaService getMama () {
		return getInstance().mMama;
	}

	public static String getBlurVersion() {
		return getInstance()._getBlurVersion();
	}

	public static String getVitalStats() {
		return getInstance()._getVitalStats();
	}

	public static void resetDB() {
		getInstance()._resetDB();
	}

	public static String getRunningStats(boolean dateFirst) {
		return getInstance()._getRunningStats(dateFirst);
	}

	public static void pushAuthFailed() {
		getInstance()._pushAuthFailed();
	}

	public static long getProvisionTime() {
		return getInstance().mProvisionTime;
	}
	
	// Sets a single parent state
	public static void setSingleParentMode(boolean on) {
		// Static entry point for switching single-parent mode on or off from other components.
		getInstance()._setSingleParentMode(on);
	}

	/**
	 * Applies -1 (none), 0 (push) or a polling interval in minutes; returns false when a polling
	 * value is not listed or registration fails, and in both cases the current mechanism is left
	 * as it was.
	 */
	private synchronized boolean _configureNotificationMechanism(int newValue,
			boolean isSettingUpdated) {
		boolean ret = true;
		// Nothing happens when the value is unchanged, except that push is reapplied if it has not
		// started yet or isSettingUpdated is true.
		if (mNotificationMechanism != newValue
				|| (newValue == NOTIFICATION_MECHANISM_PUSH && (!mPushStarted || isSettingUpdated))) {
			IPollingManagerService pm = IPollingManagerService.Stub.asInterface(mPollingManager
					.getBinder());
			try {
				// A polling value must appear in MOTHER_POLLING_MODE_INTERVALS, e.g. 15 is
				// accepted with "15,30,60" and 20 is rejected; the first-poll override below is
				// not checked against this list.
				if (newValue > NOTIFICATION_MECHANISM_PUSH) {
					boolean valid = false;
					String pollingModeIntervals = _getConfigValue(Configuration.MOTHER_POLLING_MODE_INTERVALS
							.dbName());
					String[] intervals = pollingModeIntervals.split(",");
					for (int i = 0; i < intervals.length; ++i) {
						int val = Integer.valueOf(intervals[i]);
						if (val == newValue) {
							valid = true;
							break;
						}
					}
					if (!valid) {
						Log.e(LOG_TAG,
								"_configureNotificationMechanism(): polling mode value: "
										+ newValue + " is not in supported list: "
										+ pollingModeIntervals);
						return false;
					}
				}
				// NO notifications
				if (newValue < 0) {
					Log
							.i(
									LOG_TAG,
									"_configureNotificationMechanism(): told to shutdown notification mechanism"
											+ " between Mother and the server.  Doing so now...");
					// Turning notifications off hides the push settings and removes any polling
					// registration; unregister results 0 and -4 are not logged.
					_disablePush();
					int err = pm.unregisterApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER);
					if (0 != err && -4 != err) {
						Log
								.e(LOG_TAG,
										"_configureNotificationMechanism(): got an error trying to unregister with polling manager: "
												+ err);
					}
				} else if (newValue == NOTIFICATION_MECHANISM_PUSH) {
					// With background data off, push is not started but the mechanism is still
					// recorded as 0; because push has not started, the next call with 0 tries
					// again.
					if(!mPollingManager.getBackgroundDataOkay()){
						Log.i(LOG_TAG, "background data is disabled, so do not start push");
					} else {
						// Push is started, its hidden settings restored, and the polling
						// registration removed, so only one mechanism stays active.
						_startPush(false);
						_reenablePush(isSettingUpdated);
						int err = pm.unregisterApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER);
						if (0 != err && -4 != err) {
							Log.e(LOG_TAG, "_configureNotificationMechanism(): got an error trying to unregister with polling manager: "
											+ err);
						}
					}
				} else {
					// Until the first poll, a valid MOTHER_FIRST_POLLING_INTERVAL of at least 1
					// replaces the requested interval and is what gets recorded; an absent or
					// invalid value ends the first-poll phase at once.
					if (!mDidFirstPoll) {
						int setFirstPollInterval = -1; 
						try{
							setFirstPollInterval	= Integer.valueOf(
									_getConfigValue(Configuration.MOTHER_FIRST_POLLING_INTERVAL.dbName()));
						}catch(Exception e){
							Log.e(LOG_TAG, "exception while parsing config MOTHER_FIRST_POLLING_INTERVAL");
						}
						if(setFirstPollInterval>=1){
							Log.i(LOG_TAG, "!!First poll - Overriding pollingInterval by "+setFirstPollInterval+" mins");
							newValue = setFirstPollInterval;
						} else {
							Log.i(LOG_TAG, "invalid or no value set for firstPollInterval");
							mDidFirstPoll = true;
						}
					}
					// Minutes to milliseconds, e.g. 15 gives 900000; the product is an int, so it
					// stays in range only for values up to 35791 minutes.
					int interval = (newValue * 60 * 1000);					
					// The first wake-up is one interval from now and repeats every interval; when
					// registerApp returns -1, the existing registration is changed with modifyApp
					// using the same timing.
					int err = pm.registerApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER,
							INTENT_ACTION_POLLING_MANAGER, null, System.currentTimeMillis()
									+ interval, interval, -1, -1, true);
					if (-1 == err) {
						err = pm.modifyApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER,
								(interval + System.currentTimeMillis()), interval, -1, -1, true);
					}
					if (0 == err) {
						Log
								.i(
										LOG_TAG,
										"_configureNotificationMechanism(): successfully turned off push and starting polling at interval "
												+ newValue);
						// Push settings are hidden only after polling is registered, so a failed
						// registration leaves push settings in place.
						_disablePush();
					} else {
						Log.e(LOG_TAG,
								"_configureNotificationMechanism(): got an error trying to register with polling manager: "
										+ err);
						return false;
					}
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "_configureNotificationMechanism(): got exception ", ex);
			}
			// An exception thrown above is only logged and still records the new mechanism.
			mNotificationMechanism = newValue;
		}
		return ret;
	}
	
	
	private void _startPush(boolean overrideCheck) {
		// Needs push configured, push not yet started, and a login since start unless
		// overrideCheck bypasses the login check.
		if (isPushEnabled() && !mPushStarted && (mLoggedInSinceStarted || overrideCheck)) {
			_initPush();
			try {
				// A failed init leaves mPushStarted false so a later call retries; the listener
				// built by _initPush is reused.
				mPushListener.init();
				mPushStarted = true;
				Log.i(LOG_TAG, "started push");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error initializing the push channel", e);
			}
		}
	}

	private void _initPush() {
		// Listeners are registered once per listener object; each filter routes push data by its
		// appId and dataType strings.
		if (mPushListener == null) {
			mPushListener = new DevicePushListener(this);
			// PUSH_WAKE_LOCK_TIME is parsed as a long and given to the sync, status and
			// notification listeners.
			long dataListenerTimeout = Long.parseLong(_getConfigValue(Configuration.PUSH_WAKE_LOCK_TIME
					.dbName()));

			// FeedData
			mPushListener.registerPushDataListener(new FeedDataListener(this),
					new PushDataListener.AppDataFilter() {
						@Override
						public boolean matches(PushDataParser.AppData appData) {
							return "Feeds".equals(appData.appId)
									&& "SYNC".equals(appData.dataType);
						}
					});

			// Sync
			mPushListener.registerPushDataListener(new SyncDataListener(this,
					dataListenerTimeout), new PushDataListener.AppDataFilter() {

				public boolean matches(PushDataParser.AppData appData) {
					return "Sync".equals(appData.appId)
							&& "APP".equals(appData.dataType);
				}

			});

			// Status
			mPushListener.registerPushDataListener(new StatusDataListener(this, dataListenerTimeout),
					new PushDataListener.AppDataFilter() {
						public boolean matches(PushDataParser.AppData appData) {
							return "Status".equals(appData.appId)
									&& "DATA".equals(appData.dataType);
						}
					});

			// Feed
			mPushListener.registerPushDataListener(new FeedDataListener(this),
					new PushDataListener.AppDataFilter() {
						public boolean matches(PushDataParser.AppData appData) {
							return "Feeds".equals(appData.appId)
									&& "SYNC".equals(appData.dataType);
						}
					});

			// Friend Feed
			mPushListener.registerPushDataListener(new FriendFeedDataListener(this),
					new PushDataListener.AppDataFilter() {
						public boolean matches(PushDataParser.AppData appData) {
							return "FriendFeed".equals(appData.appId)
									&& "SYNC".equals(appData.dataType);
						}
					});

			// Notification
			mPushListener.registerPushDataListener(new NotifDataListener(this,
					dataListenerTimeout), new PushDataListener.AppDataFilter() {
				public boolean matches(PushDataParser.AppData appData) {
					return "notif".equalsIgnoreCase(appData.appId);
				}
			});
		}

		// Push channel exists now mark this device as the active one.
		if (mXmppAppSessionManager == null || !mXmppAppSessionManager.isInitialized()) {
			// The XMPP session manager is built on a new thread, only once an identity exists,
			// taken from the key of the active provisioning mode; if creation returns null, the
			// next _initPush call tries again.
			boolean provisioned = false;
			if (_useGlobalDeviceProvisioning()) {
				provisioned = (_getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName()) != null);
			} else {
				provisioned = (_getConfigValue(CREDENTIAL_CONFIG_NAMES.DEVICE_ID) != null);
			}
			
			if (provisioned) {
				Runnable xmppInitThread = new Runnable() {
					@Override
					public void run() {
						mXmppAppSessionManager = XmppAppSessionManager.createInstance(BlurServiceMother.this);
						if (mXmppAppSessionManager != null) {
							mXmppAppSessionManager.init();
							Log.i(LOG_TAG, "XmppAppSessionManager is initialized");
						}
					}

				};
				new Thread(xmppInitThread).start();
			}
		}
	}

	/**
	 * Hides push settings by copying each present key to its ACCOUNT_DISABLED_PUSH_POSTFIX name
	 * and removing the original, e.g. the public host key K moves to K + ".accountDisabled"; host
	 * and port move together, decided by the host key.
	 */
	private void _disablePush() {
		synchronized (mPrefs) {
			Editor edit = mPrefs.edit();
			boolean mods = false;
			if (null != mPrefs.getString(Configuration.XMPP_SERVICE.dbName(), null)) {
				edit.putString(Configuration.XMPP_SERVICE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
						mPrefs.getString(Configuration.XMPP_SERVICE.dbName(), ""));
				edit.remove(Configuration.XMPP_SERVICE.dbName());
				mods = true;
			}
			if (null != mPrefs.getString(Configuration.XMPP_HOST_PRIVATE.dbName(), null)) {
				Log.i(LOG_TAG, "_disablePush(): found private push settings, hiding them for now");
				edit.putString(Configuration.XMPP_HOST_PRIVATE.dbName()
						+ ACCOUNT_DISABLED_PUSH_POSTFIX,
						mPrefs.getString(Configuration.XMPP_HOST_PRIVATE.dbName(), ""));
				edit.putString(Configuration.XMPP_PORT_PRIVATE.dbName()
						+ ACCOUNT_DISABLED_PUSH_POSTFIX,
						mPrefs.getString(Configuration.XMPP_PORT_PRIVATE.dbName(), ""));
				edit.remove(Configuration.XMPP_HOST_PRIVATE.dbName());
				edit.remove(Configuration.XMPP_PORT_PRIVATE.dbName());
				mods = true;
			}
			if (null != mPrefs.getString(Configuration.XMPP_HOST_PUBLIC.dbName(), null)) {
				Log.i(LOG_TAG, "_disablePush(): found public push settings, hiding them for now");
				edit.putString(Configuration.XMPP_HOST_PUBLIC.dbName()
						+ ACCOUNT_DISABLED_PUSH_POSTFIX,
						mPrefs.getString(Configuration.XMPP_HOST_PUBLIC.dbName(), ""));
				edit.putString(Configuration.XMPP_PORT_PUBLIC.dbName()
						+ ACCOUNT_DISABLED_PUSH_POSTFIX,
						mPrefs.getString(Configuration.XMPP_PORT_PUBLIC.dbName(), ""));
				edit.remove(Configuration.XMPP_HOST_PUBLIC.dbName());
				edit.remove(Configuration.XMPP_PORT_PUBLIC.dbName());
				mods = true;
			}
			edit.apply();
			// Listeners are told only when something was actually hidden.
			if (mods) {
				BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
			}
		}
	}

	/**
	 * Reverses _disablePush, moving each hidden key back to its plain name; force sends the
	 * config-updated broadcast even when nothing was hidden.
	 */
	private void _reenablePush(boolean force) {
		synchronized (mPrefs) {
			Editor edit = mPrefs.edit();
			boolean mods = false;
			if (null != mPrefs.getString(Configuration.XMPP_SERVICE.dbName()
					+ ACCOUNT_DISABLED_PUSH_POSTFIX, null)) {
				edit.putString(Configuration.XMPP_SERVICE.dbName(), mPrefs.getString(
						Configuration.XMPP_SERVICE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX, ""));
				edit.remove(Configuration.XMPP_SERVICE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX);
				mods = true;
			}
			if (null != mPrefs.getString(Configuration.XMPP_HOST_PRIVATE.dbName()
					+ ACCOUNT_DISABLED_PUSH_POSTFIX, null)) {
				Log.i(LOG_TAG, "_reenablePush(): found disabled private push settings,"
						+ " restoring them");
				edit.putString(Configuration.XMPP_HOST_PRIVATE.dbName(), mPrefs.getString(
						Configuration.XMPP_HOST_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
						""));
				edit.putString(Configuration.XMPP_PORT_PRIVATE.dbName(), mPrefs.getString(
						Configuration.XMPP_PORT_PRIVATE.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
						""));
				edit.remove(Configuration.XMPP_HOST_PRIVATE.dbName()
						+ ACCOUNT_DISABLED_PUSH_POSTFIX);
				edit.remove(Configuration.XMPP_PORT_PRIVATE.dbName()
						+ ACCOUNT_DISABLED_PUSH_POSTFIX);
				mods = true;
			}
			if (null != mPrefs.getString(Configuration.XMPP_HOST_PUBLIC.dbName()
					+ ACCOUNT_DISABLED_PUSH_POSTFIX, null)) {
				Log.i(LOG_TAG, "_reenablePush(): found disabled public push settings,"
						+ " restoring them");
				edit.putString(Configuration.XMPP_HOST_PUBLIC.dbName(), mPrefs.getString(
						Configuration.XMPP_HOST_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
						""));
				edit.putString(Configuration.XMPP_PORT_PUBLIC.dbName(), mPrefs.getString(
						Configuration.XMPP_PORT_PUBLIC.dbName() + ACCOUNT_DISABLED_PUSH_POSTFIX,
						""));
				edit.remove(Configuration.XMPP_HOST_PUBLIC.dbName()
						+ ACCOUNT_DISABLED_PUSH_POSTFIX);
				edit.remove(Configuration.XMPP_PORT_PUBLIC.dbName()
						+ ACCOUNT_DISABLED_PUSH_POSTFIX);
				mods = true;
			}
			edit.apply();
			if (mods || force) {
				BSUtils.sendBroadcast(this, new Intent(MOTHER_CONFIG_UPDATED_ACTION));
			}
		}
	}
	
	 /** C2DM  **/
    private void registerForC2DM() {
      // Registration is attempted only while no registration id is stored; a stored id means this
      // device already finished.
      String regId = _getConfigValue(Configuration.C2DM_REG_ID.dbName());

      if(regId == null || regId.equals("")) {
      	GCMRegistrar.checkDevice(this);
      	Log.i(LOG_TAG, "passed checkdevice");
      	GCMRegistrar.checkManifest(this);
      	Log.i(LOG_TAG, "passed checkmanifest");
      	// GCMRegistrar returns "" when it holds no id for this application.
      	String id = GCMRegistrar.getRegistrationId(this);

      	if (id.equals("")) {
            Log.i(LOG_TAG, "start c2dm registration process");
            // Registration starts with the configured sender; the resulting id is not stored by
            // this method.
            String sender = _getConfigValue(Configuration.C2DM_SENDER.dbName());
            GCMRegistrar.register(this, sender);
      	} else {
              Log.i(LOG_TAG, "Previously finished c2dm registration process");
              // An id held by GCMRegistrar is stored and a forced provisioning login with reason
              // "c2dm" is requested so the server learns it.
              _setConfigValue(Configuration.C2DM_REG_ID.dbName(), id, false);
              
              Intent loginIntent = new Intent("com.motorola.blur.service.mmapi.force.login");
              loginIntent.putExtra("KEY_REQUEST_REASON", "c2dm");
              BSUtils.sendBroadcast(this, loginIntent);
      	}
      }
    }

    private void unregisterForC2DM() {
        String regId = _getConfigValue(Configuration.C2DM_REG_ID.dbName());

        // Acts only while an id is stored; an empty stored id means unregistration has already
        // finished.
        if(regId != null && !regId.equals("")) {
        	if (GCMRegistrar.isRegistered(this)) {
                Log.i(LOG_TAG, "start c2dm unregistration process");
                GCMRegistrar.unregister(this);
        	} else {
                Log.i(LOG_TAG, "Previously finished c2dm unregistration process");
                // GCM no longer holds a registration, so the stored id is cleared and a forced
                // login reports the change.
                _setConfigValue(Configuration.C2DM_REG_ID.dbName(), "", false);
                
                Intent loginIntent = new Intent("com.motorola.blur.service.mmapi.force.login");
                loginIntent.putExtra("KEY_REQUEST_REASON", "c2dm");
                BSUtils.sendBroadcast(this, loginIntent);
        	}
        }
    }
    
    private void configC2DM() {
    	// Exactly "1" enables push messaging; the key must be stored, since a null value throws
    	// NullPointerException here.
    	if (_getConfigValue(Configuration.C2DM_ENABLED.dbName()).equals("1")) {
    		registerForC2DM();
    	} else {
    		unregisterForC2DM();
    	}
    }

    /**
     * Static entry point that hands an MMApi request and its callback to the service's
     * MMApiWebService.
     */
    public static void initiateWebRequest(MMApiWSRequest req, MMApiWebService.WSRequestCallback callback) {
        getInstance()._initiateWebRequest(req, callback);
    }

    /**
     * Reads the provisioning flag afresh each time, unlike mGlobalProvisioningEnabled, which holds
     * the value from start.
     */
    public static boolean useGlobalDeviceProvisioning() {
    	return getInstance()._useGlobalDeviceProvisioning();
    }

	/**
	 * Null until push has been set up by _initPush.
	 */
	public static DevicePushListener getDevicePushListener() {
		return getInstance().mPushListener;
	}
}
