/*
 * Boots the app through its Host, opens TestActivity and prints the text of its result view,
 * without asserting anything. start(boolean) is shared with StartGlobal, and its flag goes to the
 * Host constructor. The Host is stopped only after the text is printed.
 */
package com.motorola.blur.service.blur;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Starts the app in its host the way the device does: BOOT_COMPLETED reaches StartupReceiver,
 * which starts BlurServiceMother; once the device is logged in and push is connected, TestActivity
 * opens and its status text is printed. A new device of this build (legacy provisioning):
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * A device the server has switched to global provisioning: the same with -Dtest=StartGlobal.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    @Test
    public void start() throws Exception {
        start(false);
    }

    static void start(boolean global) throws Exception {
        Host host = new Host(global);
        host.boot();
        // setup() takes the activity through create, start and resume. The settle that follows
        // comes before the text is read, so the printed status includes work done after the
        // activity opened.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        host.settle();
        System.out.println(((TextView) activity.findViewById(R.id.result)).getText());
        host.stop();
    }
}
