/*
 * Names the error codes a device-provisioning reply can carry, with OK for success.
 */
package com.motorola.dp.exception;

/**
 * The errors of the device-provisioning server; their names are what its replies carry in
 * "error".
 */
public class DPException extends Exception {

    public enum Error {
        OK, DM_INVALID_CREDENTIALS, DM_INVALID_PARAMETERS, DM_SERVER_ERROR
    }
}
