package com.motorola.blur.service.blur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import com.motorola.blur.provider.DeviceSetup;
import com.motorola.blur.provider.DeviceSetupProvider;
import com.motorola.provider.checkin.CCECheckin;
import com.motorola.provider.checkin.CheckinProvider;

import standin.cloud.CloudServer;
import standin.xmpp.PushServer;

/**
 * The host's part of a run (what Android does on a device): the device's build version and auto-sync
 * on, the other programs' providers (setup, check-in), the stand-in servers on loopback, the app's settings pointed at them, broadcasts
 * delivered and the services the app asks for started.
 */
public class Host {
    /** The device build's blur version. */
    public static final String BUILD_VERSION = "Blur_Version.1.0.8.MB200.Retail.en.US";
    public final Application app = RuntimeEnvironment.getApplication();
    public final CloudServer cloud;
    public final PushServer push;
    private final java.util.Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int startId;

    /** A device that the server has switched to global provisioning. */
    public Host() throws Exception {
        this(true);
    }

    /** global: the device's settings hold MOTHER_GLOBAL_PROVISION_ENABLED "1"; else it starts as this build's new device. */
    public Host(boolean global) throws Exception {
        newProcess();
        ShadowSystemProperties.override("ro.build.version.full", BUILD_VERSION);
        ContentResolver.setMasterSyncAutomatically(true);
        for (String disk : new String[] {"/cache/", "/data/", "/sdcard/"}) {
            org.robolectric.shadows.ShadowStatFs.registerStats(disk, 262144, 131072, 131072);
        }
        Robolectric.setupContentProvider(DeviceSetupProvider.class, DeviceSetup.AUTHORITY);
        Robolectric.setupContentProvider(CheckinProvider.class, CCECheckin.AUTHORITY);
        // setupContentProvider only hands the provider to the resolver; the platform's package lists it too.
        ProviderInfo checkin = new ProviderInfo();
        checkin.authority = CCECheckin.AUTHORITY;
        checkin.packageName = CCECheckin.AUTHORITY;
        checkin.name = CheckinProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(checkin);
        cloud = new CloudServer(0, 0);
        cloud.start();
        cloud.useAsDefaultTrust();
        push = new PushServer(0, cloud);
        push.start();
        String server = cloud.getHost() + ":" + cloud.getPort();
        String xmppPort = String.valueOf(push.getPort());
        SharedPreferences.Editor settings = app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE).edit();
        settings.putString(Configuration.MMAPI_URL.dbName(), server);
        settings.putString(Configuration.MASTER_CLOUD.dbName(), server);
        settings.putString(Configuration.XMPP_SERVICE.dbName(), cloud.getHost());
        settings.putString(Configuration.XMPP_HOST_PRIVATE.dbName(), cloud.getHost());
        settings.putString(Configuration.XMPP_HOST_PUBLIC.dbName(), cloud.getHost());
        settings.putString(Configuration.XMPP_PORT_PRIVATE.dbName(), xmppPort);
        settings.putString(Configuration.XMPP_PORT_PUBLIC.dbName(), xmppPort);
        settings.putString(Configuration.SHARED_SETTINGS_WAIT_MSECS.dbName(), "1000");
        settings.putString(Configuration.MOTHER_GLOBAL_PROVISION_ENABLED.dbName(), global ? "1" : null);
        settings.commit();
    }

    /** The device's id with the cloud: its legacy device id, or the MMAPI one in global mode; null before it has one. */
    public String deviceId() {
        SharedPreferences config = app.getSharedPreferences("blur_services_config", Context.MODE_PRIVATE);
        return config.getString(BlurServiceMother.CREDENTIAL_CONFIG_NAMES.DEVICE_ID,
                config.getString(Configuration.MMAPI_DEVICE_ID.dbName(), null));
    }

    /** The device has its id and is logged in to push with it. */
    public boolean online() {
        String id = deviceId();
        return id != null && push.isConnected(id);
    }

    /** The broadcasts the app has sent so far: a copy, as the app sends from several threads while a test reads them. */
    public java.util.List<Intent> broadcasts() {
        java.util.List<Intent> sent = new java.util.ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
        sent.removeIf(java.util.Objects::isNull);
        return sent;
    }

    /** Boots the device (BOOT_COMPLETED, as Android sends it) and lets it run until it is online. */
    public boolean boot() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return runUntil(60000, this::online);
    }

    /** Each test is a new start of the app's process: its singletons and static caches begin empty. */
    private static void newProcess() throws Exception {
        String[][] singletons = { { "BlurServiceMother", "_instance" }, { "BlurServiceMother", "mPrefs" },
                { "ws.MMApiWSBase", "instance_" }, { "ws.MMApiWebService", "sInstance" },
                { "deviceprovisioning.MMApiProvisionService", "instance_" }, { "MMApiBackOffService", "sInstance" },
                { "pollingmanager.PollingManagerService", "sInstance" }, { "xmpp.XmppAppSessionManager", "instance" },
                { "androidupgradeimpl.CusAndroidPollingManager", "sInstance" }, { "settings.SettingsSyncAdapter", "m_instance" },
                { "sync.engine.SyncEngineFactory", "m_instance" }, { "sync.ws.SyncWSFactory", "m_instance" } };
        for (String[] s : singletons) {
            ReflectionHelpers.setStaticField(Class.forName("com.motorola.blur.service.blur." + s[0]), s[1], null);
        }
        ReflectionHelpers.setStaticField(com.motorola.blur.adminfeed.AdminFeedNotifierService.class, "mPrefs", null);
        for (Object type : Class.forName("com.motorola.moto_notification.SundryService$RegistrationDatabaseHelper$ProcessState$Type")
                .getEnumConstants()) {
            ReflectionHelpers.setField(type, "mCurrent", -1);
        }
    }

    /** Delivers pending broadcasts and starts every service the app asked to start, until none is left. */
    @SuppressWarnings("unchecked")
    public void settle() throws Exception {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            String pkg = started == null ? null
                    : started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage();
            if (pkg != null && !app.getPackageName().equals(pkg)) {
                continue; // another program's service (bound by this app): its own process runs it
            }
            if (started != null) {
                String name = (started.getComponent() != null) ? started.getComponent().getClassName()
                        : app.getPackageManager().resolveService(started, 0).serviceInfo.name;
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                ServiceController<? extends Service> running = services.get(cls);
                if (running == null) {
                    running = Robolectric.buildService(cls, started).create();
                    services.put(cls, running);
                    bindable(running.get());
                }
                running.withIntent(started).startCommand(0, ++startId);
            }
        } while (started != null);
    }

    /** What binding does on a device: each action the created service declares binds to its onBind answer. */
    private void bindable(Service service) {
        ComponentName cn = new ComponentName(app, service.getClass());
        for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(cn)) {
            for (int i = 0; i < filter.countActions(); i++) {
                Intent bind = new Intent(filter.getAction(i)).setPackage(app.getPackageName());
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, service.onBind(bind));
            }
        }
    }

    /** Lets the app run for up to the given time, its clock going and settling as it goes, until the condition holds. */
    public boolean runUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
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
        services.clear();
    }

    /** Ends the run: the started services are destroyed (their worker threads end), then the servers stop. */
    public void stop() {
        destroyServices();
        push.stop();
        cloud.stop();
    }
}
