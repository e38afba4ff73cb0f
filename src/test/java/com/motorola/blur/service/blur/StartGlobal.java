package com.motorola.blur.service.blur;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Start of a device that the server has switched to global provisioning: see Start. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartGlobal {
    @Test
    public void start() throws Exception {
        // Runs the shared start routine with the global flag set, so the Host is built for a
        // device switched to global provisioning.
        Start.start(true);
    }
}
