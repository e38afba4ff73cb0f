/*
 * MMApiBackOffService implements this: success resets its back-off, and failure starts one.
 */
package com.motorola.blur.service.blur;

/** Told whether an app's last attempt to reach the server worked, so it can back off. */
public interface IConnectStatus {
    void connectStatus(String appName, boolean success);
}
