package com.motorola.blur.service.blur;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import com.motorola.blur.provider.DeviceSetup;
import com.motorola.blur.provider.DeviceSetupProvider;
import com.motorola.provider.checkin.CCECheckin;
import com.motorola.provider.checkin.CheckinProvider;

import standin.cloud.CloudServer;
import standin.telephony.CarriersProvider;
import standin.xmpp.PushServer;

/**
 * The host's part of a run (what Android does on a device): the device's build version and auto-sync
 * on, the other programs' providers (setup, check-in, the platform's APN table) and Google's authenticator, the stand-in servers on loopback, the app's settings pointed at them, broadcasts
 * delivered and the services the app asks for started. Where Robolectric's system services fall short of
 * Android's, the host shadows below ({@link Accounts}, {@link LegacyRouting}) stand in: every run has them
 * (src/test/resources/robolectric.properties lists them).
 */
public class Host {
    /** The device build's blur version. */
    public static final String BUILD_VERSION = "Blur_Version.1.0.8.MB200.Retail.en.US";
    /**
     * The single application Robolectric creates for the test; every context call here goes
     * through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final CloudServer cloud;
    public final PushServer push;
    /**
     * One controller per service class. A second start request reuses the running instance, as
     * Android does, instead of creating another; destroyServices empties it.
     */
    private final java.util.Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    /**
     * Grows on every startCommand, so each delivered start gets an id distinct from all others in
     * the run.
     */
    private int startId;

    /** A device that the server has switched to global provisioning. */
    public Host() throws Exception {
        this(true);
    }

    /** global: the device's settings hold MOTHER_GLOBAL_PROVISION_ENABLED "1"; else it starts as this build's new device. */
    public Host(boolean global) throws Exception {
        // Static resets come first, before anything below can make the app's classes build their
        // singletons.
        newProcess();
        ShadowSystemProperties.override("ro.build.version.full", BUILD_VERSION);
        ContentResolver.setMasterSyncAutomatically(true);
        // Each storage root gets fixed block figures, so free-space checks in the app see the same
        // numbers on every run.
        for (String disk : new String[] {"/cache/", "/data/", "/sdcard/"}) {
            org.robolectric.shadows.ShadowStatFs.registerStats(disk, 262144, 131072, 131072);
        }
        Robolectric.setupContentProvider(DeviceSetupProvider.class, DeviceSetup.AUTHORITY);
        Robolectric.setupContentProvider(CheckinProvider.class, CCECheckin.AUTHORITY);
        Robolectric.setupContentProvider(CarriersProvider.class, Telephony.Carriers.CONTENT_URI.getAuthority());
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google"); // the Google account app's
        // setupContentProvider only hands the provider to the resolver; the platform's package lists it too.
        ProviderInfo checkin = new ProviderInfo();
        checkin.authority = CCECheckin.AUTHORITY;
        checkin.packageName = CCECheckin.AUTHORITY;
        checkin.name = CheckinProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(checkin);
        // Both servers are built with port 0 and report the port actually chosen, so the settings
        // below can only be written after they start.
        cloud = new CloudServer(0, 0);
        cloud.start();
        cloud.useAsDefaultTrust();
        push = new PushServer(0, cloud);
        push.start();
        String server = cloud.getHost() + ":" + cloud.getPort();
        String xmppPort = String.valueOf(push.getPort());
        // Written into the same preferences file the app reads its configuration from. commit
        // writes synchronously, so the values are in place before any service starts.
        SharedPreferences.Editor settings = app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE).edit();
        settings.putString(Configuration.MMAPI_URL.dbName(), server);
        settings.putString(Configuration.MASTER_CLOUD.dbName(), server);
        settings.putString(Configuration.XMPP_SERVICE.dbName(), cloud.getHost());
        settings.putString(Configuration.XMPP_HOST_PRIVATE.dbName(), cloud.getHost());
        settings.putString(Configuration.XMPP_HOST_PUBLIC.dbName(), cloud.getHost());
        settings.putString(Configuration.XMPP_PORT_PRIVATE.dbName(), xmppPort);
        settings.putString(Configuration.XMPP_PORT_PUBLIC.dbName(), xmppPort);
        settings.putString(Configuration.SHARED_SETTINGS_WAIT_MSECS.dbName(), "1000");
        // Putting null removes the key, so a non-global host leaves the flag unset rather than
        // storing a value.
        settings.putString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), global ? "1" : null);
        settings.commit();
    }

    /** The device's id with the cloud: its legacy device id, or the MMAPI one in global mode; null before it has one. */
    public String deviceId() {
        SharedPreferences config = app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        // The legacy id wins when both are present; the MMAPI id is only the fallback default.
        return config.getString(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.DEVICE_ID,
                config.getString(Configuration.MMAPI_DEVICE_ID.dbName(), null));
    }

    /** The device has its id and is logged in to push with it. */
    public boolean online() {
        String id = deviceId();
        // An id alone is not enough: the push server must also report a connection logged in under
        // that id.
        return id != null && push.isConnected(id);
    }

    /** The broadcasts the app has sent so far: a copy, as the app sends from several threads while a test reads them. */
    public java.util.List<Intent> broadcasts() {
        java.util.List<Intent> sent = new java.util.ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
        // Null entries are dropped, so callers can call getAction on every element without
        // checking.
        sent.removeIf(java.util.Objects::isNull);
        return sent;
    }

    /** Boots the device (BOOT_COMPLETED, as Android sends it) and lets it run until it is online. */
    public boolean boot() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits up to a minute of wall time, settling between checks.
        return runUntil(60000, this::online);
    }

    /** Each test is a new start of the app's process: its singletons and static caches begin empty. */
    private static void newProcess() throws Exception {
        // Each pair names a class relative to com.motorola.blur.service.blur and a static field to
        // null, so no instance or cached preferences from an earlier test carry over.
        String[][] singletons = { { "BlurServiceMother", "_instance" }, { "BlurServiceMother", "mPrefs" },
                { "ws.MMApiWSBase", "instance_" }, { "ws.MMApiWebService", "sInstance" },
                { "deviceprovisioning.MMApiProvisionService", "instance_" }, { "MMApiBackOffService", "sInstance" },
                { "pollingmanager.PollingManagerService", "sInstance" }, { "xmpp.XmppAppSessionManager", "instance" },
                { "androidupgradeimpl.CusAndroidPollingManager", "sInstance" }, { "settings.SettingsSyncAdapter", "m_instance" },
                { "sync.engine.SyncEngineFactory", "m_instance" }, { "sync.ws.SyncWSFactory", "m_instance" } };
        for (String[] s : singletons) {
            ReflectionHelpers.setStaticField(Class.forName("com.motorola.blur.service.blur." + s[0]), s[1], null);
        }
        // This class lies outside that package, so it is reset through its class reference.
        ReflectionHelpers.setStaticField(com.motorola.blur.adminfeed.AdminFeedNotifierService.class, "mPrefs", null);
        // Enum constants live as long as the JVM, so each constant of this nested enum has its
        // mCurrent field put back to -1; otherwise it would keep the previous test's value.
        for (Object type : Class.forName("com.motorola.moto_notification.SundryService$RegistrationDatabaseHelper$ProcessState$Type")
                .getEnumConstants()) {
            ReflectionHelpers.setField(type, "mCurrent", -1);
        }
    }

    /** Delivers pending broadcasts and starts every service the app asked to start, until none is left. */
    @SuppressWarnings("unchecked")
    public void settle() throws Exception {
        Intent started;
        // Idling comes first in each pass, so work it runs can issue new start requests, and the
        // same loop then picks those up. The loop ends only when a pass finds no request left.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            // The target package comes from an explicit component if there is one, else from the
            // intent's package. An intent with neither gives null and is treated as one for this
            // app.
            String pkg = started == null ? null
                    : started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage();
            if (pkg != null && !app.getPackageName().equals(pkg)) {
                // Inside do-while, continue jumps to the condition. started is non-null there, so
                // the loop goes on to the next request.
                continue; // another program's service (bound by this app): its own process runs it
            }
            if (started != null) {
                // An implicit intent is resolved to a service class through the package manager.
                String name = (started.getComponent() != null) ? started.getComponent().getClassName()
                        : app.getPackageManager().resolveService(started, 0).serviceInfo.name;
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                ServiceController<? extends Service> running = services.get(cls);
                // The first start of a class creates the service and registers its bindings. Later
                // starts only deliver onStartCommand, as Android does for a service that is
                // already running.
                if (running == null) {
                    running = Robolectric.buildService(cls, started).create();
                    services.put(cls, running);
                    bindable(running.get());
                }
                // withIntent swaps in this request's intent, so onStartCommand sees its extras
                // rather than those of the first start.
                running.withIntent(started).startCommand(0, ++startId);
            }
        } while (started != null);
    }

    /** What binding does on a device: each action the created service declares binds to its onBind answer. */
    private void bindable(Service service) {
        ComponentName cn = new ComponentName(app, service.getClass());
        // Uses the intent filters declared for the service in the manifest.
        for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(cn)) {
            for (int i = 0; i < filter.countActions(); i++) {
                Intent bind = new Intent(filter.getAction(i)).setPackage(app.getPackageName());
                // Registers the service's onBind binder for an intent holding just that action and
                // this package. A bindService call the app makes in that form is then connected to
                // the instance already created.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, service.onBind(bind));
            }
        }
    }

    /** Lets the app run for up to the given time, its clock going and settling as it goes, until the condition holds. */
    public boolean runUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The deadline uses wall time, while each round moves the looper's clock 100 ms, so
        // scheduled delays run out about as fast as real time. With millis 20000 there are at most
        // about 200 rounds, each advancing the looper clock 100 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            // Checked after settling, so work posted before the call is already done. A condition
            // that holds at once returns without any sleep.
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The alarm set for a broadcast like the given one (action, data, package), or null. */
    public org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm(Intent intent) {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped. filterEquals compares action, data,
            // type, package, component and categories but not extras, so any alarm aimed at the
            // same target matches.
            if (alarm.operation != null && intent.filterEquals(shadowOf(alarm.operation).getSavedIntent())) {
                return alarm;
            }
        }
        return null;
    }

    /** Destroys the started services (as Android does when it stops them); a later start creates them anew. */
    public void destroyServices() {
        for (ServiceController<? extends Service> running : services.values()) {
            try {
                running.destroy();
                if (running.get() instanceof android.app.IntentService) {
                    // its worker finishes the intent at hand before the service is gone
                    ((Looper) ReflectionHelpers.getField(running.get(), "mServiceLooper")).getThread().join(10000);
                }
            } catch (RuntimeException | InterruptedException e) {
                // a service that fails to shut down does not keep the next run from starting
            }
        }
        // Once cleared, the next settle creates new instances instead of reusing destroyed ones.
        services.clear();
    }

    /** Ends the run: the started services are destroyed (their worker threads end), then the servers stop. */
    public void stop() {
        // Services go first, so no service thread is still using the servers when they close.
        destroyServices();
        push.stop();
        cloud.stop();
    }

    /**
     * Android's account manager where Robolectric's falls short of it: a token asked for by account type or
     * one that Google's authenticator no longer holds, an account added through the authenticator that an
     * installed service declares for the type, an account renamed.
     */
    @Implements(AccountManager.class)
    public static class Accounts extends ShadowAccountManager {
        /** With one account of the type: its token for the screen. */
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
                String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            // Assumes at least one account of the type exists and uses only the first. Features
            // and the add-account options are not used.
            return getAuthToken(getAccountsByType(accountType)[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }

        /** A token that another program's authenticator (Google's) no longer holds, it asks its server for anew. */
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
                Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            // Only a type registered through addAuthenticator, as the constructor does for
            // Google's, gets a missing token filled with a random UUID before the base lookup.
            // Accounts of other types get whatever the base shadow holds.
            for (AuthenticatorDescription other : getAuthenticatorTypes()) {
                if (other.type.equals(account.type) && peekAuthToken(account, authTokenType) == null) {
                    setAuthToken(account, authTokenType, UUID.randomUUID().toString());
                }
            }
            return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
        }

        /**
         * As the system does: binds the installed service whose authenticator meta-data declares the type and,
         * holding ACCOUNT_MANAGER, asks its authenticator; an intent in the answer is started from the caller's
         * activity. A type that no service declares is left to Robolectric.
         */
        @Implementation
        @SuppressWarnings("unchecked")
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
                String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            Application app = RuntimeEnvironment.getApplication();
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
            try {
                // Only services answering the authenticator intent are considered, with meta-data
                // loaded so their authenticator XML can be read.
                for (ResolveInfo found : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
                    XmlResourceParser meta = found.serviceInfo.loadXmlMetaData(app.getPackageManager(),
                            AccountManager.AUTHENTICATOR_META_DATA_NAME);
                    // Advances to the first start tag, the authenticator element. A service with
                    // no such meta-data ends at END_DOCUMENT and is passed over.
                    int event = meta == null ? XmlResourceParser.END_DOCUMENT : meta.next();
                    while (event != XmlResourceParser.START_TAG && event != XmlResourceParser.END_DOCUMENT) {
                        event = meta.next();
                    }
                    // Skips services whose android:accountType attribute differs from the
                    // requested type.
                    if (event != XmlResourceParser.START_TAG
                            || !accountType.equals(meta.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) {
                        continue;
                    }
                    // A fresh service is built just for this request and destroyed in the finally
                    // below; it never enters the host's service map.
                    ServiceController<? extends Service> service = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(found.serviceInfo.name), bind).create();
                    // A one-element array lets the anonymous response store the result. The result
                    // is read right after the call, so only an authenticator that answers before
                    // returning is seen.
                    Bundle[] answer = new Bundle[1];
                    // For the duration of the call, the calling uid becomes the system uid and
                    // ACCOUNT_MANAGER is granted to it. The finally restores the caller's uid even
                    // if the authenticator throws.
                    int caller = Binder.getCallingUid();
                    shadowOf(app).grantPermissions(Process.myPid(), Process.SYSTEM_UID, android.Manifest.permission.ACCOUNT_MANAGER);
                    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                    try {
                        IAccountAuthenticator.Stub.asInterface(service.get().onBind(bind)).addAccount(
                                new IAccountAuthenticatorResponse.Stub() {
                                    public void onResult(Bundle result) {
                                        answer[0] = result;
                                    }

                                    public void onRequestContinued() {
                                    }

                                    public void onError(int code, String message) {
                                    }
                                }, accountType, authTokenType, requiredFeatures, addAccountOptions);
                    } finally {
                        ShadowBinder.setCallingUid(caller);
                        service.destroy();
                    }
                    // KEY_INTENT in the answer, if present, is the screen the authenticator asks
                    // to show.
                    Intent intent = answer[0] == null ? null : answer[0].getParcelable(AccountManager.KEY_INTENT, Intent.class);
                    if (activity != null && intent != null) {
                        activity.startActivity(intent);
                    }
                    // Returns after the first matching service; the rest are not consulted.
                    return answered(answer[0], callback, handler);
                }
            } catch (Exception e) {
                // Reflection, XML and remote-call failures are rethrown unchecked, so the calling
                // test fails at once.
                throw new IllegalStateException(e);
            }
            // Reached only when no installed service declares the type.
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
        }

        /** The account goes on under the new name with its password and data, the old name its previous one. */
        @Implementation
        protected AccountManagerFuture<Account> renameAccount(Account account, String newName,
                AccountManagerCallback<Account> callback, Handler handler) {
            Account renamed = new Account(newName, account.type);
            Bundle data = new Bundle();
            // The base shadow's private user-data map is read directly to copy every key. An
            // account with no data gives an empty bundle.
            ReflectionHelpers.<Map<Account, Map<String, String>>>getField(this, "userData")
                    .getOrDefault(account, Collections.emptyMap()).forEach(data::putString);
            // The new account is added before the old one is removed, so the password is still
            // readable when copied.
            addAccountExplicitly(renamed, getPassword(account), data);
            removeAccountExplicitly(account);
            setPreviousAccountName(renamed, account.name);
            return answered(renamed, callback, handler);
        }

        /** An answer that is there already; the callback gets it on the handler's thread, as Android's does. */
        private static <T> AccountManagerFuture<T> answered(T result, AccountManagerCallback<T> callback, Handler handler) {
            // The future is already done and cannot be cancelled. Both getResult variants return
            // at once, without blocking or throwing.
            AccountManagerFuture<T> future = new AccountManagerFuture<T>() {
                public boolean cancel(boolean interrupt) {
                    return false;
                }

                public boolean isCancelled() {
                    return false;
                }

                public boolean isDone() {
                    return true;
                }

                public T getResult() {
                    return result;
                }

                public T getResult(long timeout, TimeUnit unit) {
                    return result;
                }
            };
            if (callback != null) {
                // The callback is always posted, never run inside this call. With no handler it
                // goes to the main looper, so a test must idle that looper to see it.
                new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper()).post(() -> callback.run(future));
            }
            return future;
        }
    }

    /** The carrier platform's legacy routing (gone from Android since API 23): its zero-rated APN comes up when asked. */
    @Implements(ConnectivityManager.class)
    public static class LegacyRouting extends ShadowConnectivityManager {
        /**
         * Whether the routed APN is currently up; only requestRouteToHostAddress reads it.
         */
        private boolean mUp;

        @Implementation
        protected int startUsingNetworkFeature(int networkType, String feature) {
            apn(true);
            return 0; // already active
        }

        @Implementation
        protected int stopUsingNetworkFeature(int networkType, String feature) {
            apn(false);
            return 1;
        }

        @Implementation
        protected boolean requestRouteToHostAddress(int networkType, InetAddress address) {
            // A route is granted for any address, but only for type 10 while it is up.
            return mUp && networkType == 10;
        }

        /** The APN is network type 10. */
        private void apn(boolean up) {
            mUp = up;
            // Replaces the shadow's network info for type 10 with a connected or disconnected
            // state, so the app reading network info sees the change.
            setNetworkInfo(10, ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, 10, 0, true, up ? NetworkInfo.State.CONNECTED
                    : NetworkInfo.State.DISCONNECTED));
        }
    }
}
