/*
 * Maps HTTP statuses and exceptions onto one ErrorCodes enum, whose ordinal is the value it
 * travels as.
 */
package com.motorola.blur.service.blur;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Error codes shared by the services, the web-service layers and the account screens. The int
 * value (toValue) travels in intent extras and comes back through fromValue; 0 is success.
 */
public class ErrorTranslator {

    /**
     * A code's value is its position in this list, so a code may only be added at the end: moving
     * or removing one changes what every stored or sent value means.
     */
    public enum ErrorCodes {
        None, UnknownError, InternalError, InternalServerError, ExternalServerError, NullPointerError,
        ProtocolError, IOError, SSLError, ConnectTimeoutError, SocketTimeoutError, NoServerResponseError,
        RadioDownError, ServiceUnavailableError, ServiceDownError, ServiceBusyError, BadRequestError,
        ForbiddenError, UnauthorizedError, NotFoundError, NotAllowedError, InvalidParamsError,
        InvalidAppIdError, IllegalLengthError, SignatureMismatch, TooManyError, SNPError,
        NotInitializedError, AlreadyInitializedError, NotLoggedInError, InvalidSessionError,
        SessionExpiredError, PushNotAvailableError, SyncPolicyOff, CancelledError, ShutdownError,
        ResponseFinishedError, ResponseResetError, MaxRetriesExceededError, MissingPhotoError,
        AccountNotFound, AccountMovedError, AccountDisabledError, AccountDeletedError,
        AccountLockedError, AccountRestoreError, AccountUnverifiedError, AlreadyExists,
        InvalidCredsError, PasswordMismatchError, InvalidNameFormatError, InvalidPasswordFormatError,
        InvalidVerificationCode, WrongDevice, CaptchaInvalidError, CaptchaExpiredError;

        public int toValue() {
            // For example, None is 0, UnknownError is 1 and InternalError is 2.
            return ordinal();
        }

        /** The code of an int from toValue, or null when no code has that value. */
        public static ErrorCodes fromValue(int value) {
            ErrorCodes[] all = values();
            // Out-of-range values, such as -1 or a value from a longer list, give null rather than
            // throwing, so callers must check for null.
            return (value >= 0 && value < all.length) ? all[value] : null;
        }
    }

    /** The code for an HTTP status; 0 means no reply came. */
    public static ErrorCodes toErrorCode(int httpStatus) {
        // Only the listed statuses have their own code: 503 gives ServiceDownError, while 504, 201
        // or 302 fall through to UnknownError.
        switch (httpStatus) {
        case 0: return ErrorCodes.NoServerResponseError;
        case 200: return ErrorCodes.None;
        case 400: return ErrorCodes.BadRequestError;
        case 401: return ErrorCodes.UnauthorizedError;
        case 403: return ErrorCodes.ForbiddenError;
        case 404: return ErrorCodes.NotFoundError;
        case 405: return ErrorCodes.NotAllowedError;
        case 500: return ErrorCodes.InternalServerError;
        case 502: return ErrorCodes.ExternalServerError;
        case 503: return ErrorCodes.ServiceDownError;
        default: return ErrorCodes.UnknownError;
        }
    }

    /** The code for an exception met while talking to a server or handling its data. */
    public static ErrorCodes toErrorCode(Exception e) {
        // The timeout and SSL exceptions are IOException subtypes, so they must be tested before
        // IOException or they would all become IOError.
        if (e instanceof ConnectTimeoutException) {
            return ErrorCodes.ConnectTimeoutError;
        } else if (e instanceof SocketTimeoutException) {
            return ErrorCodes.SocketTimeoutError;
        } else if (e instanceof SSLException) {
            // An SSLHandshakeException is an SSLException and gives SSLError, while a
            // FileNotFoundException gives IOError.
            return ErrorCodes.SSLError;
        } else if (e instanceof IOException) {
            return ErrorCodes.IOError;
        } else if (e instanceof NullPointerException) {
            return ErrorCodes.NullPointerError;
        } else if (e instanceof IllegalArgumentException) {
            return ErrorCodes.InvalidParamsError;
        }
        // Any other exception, and a null argument, give InternalError.
        return ErrorCodes.InternalError;
    }
}
