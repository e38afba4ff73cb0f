/*
 * Sends device-setup requests from outside the service. The constructor starts the services once.
 * Each call checks its arguments, hands a request to BSUtils and returns that call's error code.
 */
package com.motorola.blur.service.blur.devicesetup.client;

import android.content.Context;
import android.content.Intent;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.devicesetup.VerifyAccountWS;

/**
 * Like the account-setup client: starts the Blur services, then hands each request to WSBase as a
 * broadcast and returns at once.
 */
public class DeviceSetupWSClient implements IDeviceSetupWSClient {

    protected Context mCtx;

    protected DeviceSetupWSClient(Context ctx) {
        mCtx = ctx;
        BSUtils.startService(ctx, new Intent("com.motorola.blur.service.blur.Actions.START_BLUR_SERVICES"));
    }

    @Override
    public ErrorCodes verifyAccount(String email) {
        // A null email is rejected here, and nothing is sent.
        if (email == null) {
            return ErrorCodes.InvalidParamsError;
        }
        return BSUtils.buildAndSendWSRequestIntent(mCtx, new VerifyAccountWS.Request(email),
                VerifyAccountWS.Response.class.getName());
    }
}
