/*
 * Builds a checkin service. The constructor wraps an Android platform instance in a BcsCore.
 * init(context) sets up framework constants from the context before it starts the platform, and
 * shutdown() stops the platform again.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.Context;
import android.util.Log;

import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;

public final class BlurCheckinService {

    public static final String LOG_TAG = "global frequency";

    private final BcsCore _core;
    private final IBcsPlatform _platform = new BcsPlatformAndroid();

    public BlurCheckinService() {
        _core = new BcsCore(_platform);
    }

    public void init(final Context context) {
        Log.d(LOG_TAG, "BlurCheckinService.init()"); //$NON-NLS-1$
        BlurMotherFrameworkDeps.initConstants(context);
        _platform.init();
    }

    public void shutdown() {
        Log.d(LOG_TAG, "BlurCheckinservice.shutdown()"); //$NON-NLS-1$
        _platform.shutdown();
    }

}
