package com.motorola.blur.service.blur.devicesetup.client;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

/** Device-setup calls made outside the service; each only sends its request. */
public interface IDeviceSetupWSClient {

    /** Tells the server the account's email address is verified (it is an account on this device). */
    ErrorCodes verifyAccount(String email);
}
