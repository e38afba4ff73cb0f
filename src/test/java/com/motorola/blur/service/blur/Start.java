package com.motorola.blur.service.blur;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Starts the app in its host the way the device does: BOOT_COMPLETED reaches StartupReceiver,
 * which starts BlurServiceMother; once it has provisioned with the cloud, TestActivity opens and
 * its status text is printed. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.runUntil(20000, () -> !host.cloud.getDeviceIds().isEmpty());
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        host.settle();
        System.out.println(((TextView) activity.findViewById(R.id.result)).getText());
        host.stop();
    }
}
