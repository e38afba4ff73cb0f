/*
 * Contract for reaching AdminFlunky: register and unregister an app under a name and secret, close
 * the client, and report a wipe or a lock status to the server. wipe and lock return
 * ErrorTranslator codes, while the others return plain ints.
 */
package com.motorola.blur.service.blur.adminflunky.client;

import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.lockdevice.protocol.LockDeviceProtocol;

/**
 * What an app uses to reach AdminFlunky: registration for admin messages, and the wipe and lock
 * reports to the server.
 */
public interface IAdminFlunkyClient {

    int register(String appName, String appSecret, String cbAction, boolean sendBroadcast,
            int messageTypes);

    int unregister(String appName, String appSecret);

    int close();

    ErrorTranslator.ErrorCodes wipe();

    ErrorTranslator.ErrorCodes lock(LockDeviceProtocol.LockDeviceRequest.Status status);
}
