/*
 * Read-only view of connectivity, roaming and credentials, where why() returns an error.
 */
package com.motorola.blur.service.blur.checkin;

public interface IBcsNetState {

    boolean isConnected();

    boolean isWifiConnected();

    boolean isRoaming();

    boolean hasCreds();

    boolean isHappy();

    CheckinUtils.Error why();

}
