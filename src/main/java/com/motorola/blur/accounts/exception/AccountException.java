/*
 * Carries an ErrorTranslator.ErrorCodes value beside the message, so a caller can branch on
 * getError() instead of parsing the text.
 */
package com.motorola.blur.accounts.exception;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

/** A failed account-service call, with the code of what went wrong. */
public class AccountException extends Exception {
    private final ErrorCodes mError;

    public AccountException(ErrorCodes error, String msg) {
        super(msg);
        mError = error;
    }

    public ErrorCodes getError() {
        return mError;
    }
}
