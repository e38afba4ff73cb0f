/*
 * Declares device provisioning: provisionDevice and login take the app id and secret,
 * createDeviceIdOrLogin picks a path by request_type, and the getters return the resulting device
 * id, session token and expiration.
 */
package com.motorola.blur.service.blur.deviceprovisioning;

/**
 * Device provisioning against the MMAPI server: creating the device id (create_device) or logging
 * the provisioned device in again for a new session (update_device).
 */
public interface IDeviceProvisioning {

    enum request_type {
        create_device, update_device
    }

    String getDeviceId();

    String getSessionToken();

    String getSessionExpiration();

    void provisionDevice(String appId, String appSecret);

    void login(String deviceId, String sessionToken, String settingsVersion, String appId, String appSecret);

    boolean isDeviceProvisioned();

    void createDeviceIdOrLogin(request_type type);
}
