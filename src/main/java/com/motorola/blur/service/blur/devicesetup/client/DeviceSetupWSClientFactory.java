/*
 * Each call builds a new client, which starts the services again.
 */
package com.motorola.blur.service.blur.devicesetup.client;

import android.content.Context;

public class DeviceSetupWSClientFactory {

    public static IDeviceSetupWSClient getClient(Context ctx) {
        return new DeviceSetupWSClient(ctx);
    }
}
