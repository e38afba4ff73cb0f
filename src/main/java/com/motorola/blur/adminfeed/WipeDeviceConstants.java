package com.motorola.blur.adminfeed;

/**
 * Constants for device wipe requests.
 */
public final class WipeDeviceConstants {
	/** Intent action of a device wipe request. */
	public static final String ACTION = "com.motorola.blur.ACTION_WIPE_DEVICE";
}
