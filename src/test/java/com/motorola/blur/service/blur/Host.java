package com.motorola.blur.service.blur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.motorola.blur.provider.DeviceSetup;
import com.motorola.blur.provider.DeviceSetupProvider;
import com.motorola.provider.checkin.CCECheckin;
import com.motorola.provider.checkin.CheckinProvider;

import standin.cloud.CloudServer;
import standin.xmpp.PushServer;

/**
 * The host's part of a run (what Android does on a device): the other programs' providers (setup,
 * check-in), the stand-in servers on loopback, the app's settings pointed at them, broadcasts
 * delivered and the services the app asks for started.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final CloudServer cloud;
    public final PushServer push;

    public Host() throws Exception {
        Robolectric.setupContentProvider(DeviceSetupProvider.class, DeviceSetup.AUTHORITY);
        Robolectric.setupContentProvider(CheckinProvider.class, CCECheckin.AUTHORITY);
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
        settings.commit();
    }

    /** Delivers pending broadcasts and starts every service the app asked to start, until none is left. */
    @SuppressWarnings("unchecked")
    public void settle() throws Exception {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(cls, started).create().startCommand(0, 1);
            }
        } while (started != null);
    }

    /** Lets the app run for up to the given time, settling as it goes, until the condition holds. */
    public boolean runUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public void stop() {
        push.stop();
        cloud.stop();
    }
}
