/*
 * Contract for starting each account-setup call from a screen. Every method returns an ErrorCodes
 * value at once, while the server's result arrives later as a separate broadcast, so a caller
 * needs a receiver for the matching reply.
 */
package com.motorola.blur.service.blur.accountsetup.client;

import com.motorola.blur.service.accounts.protocol.MotoAccount.AccountInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserProfile;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

/**
 * The account-setup calls the screens make. Each only sends its request; the answer comes as the
 * matching com.motorola.blur.service.blur.accountsetup.*.resp broadcast.
 */
public interface IUserAccountSetupWSClient {

    ErrorCodes newUser(String email, String password, String alias);

    /**
     * Two overloads: a password sign-in, and a provider-token sign-in that may also carry a
     * profile and AccountInfo for linking or creating an account.
     */
    ErrorCodes loginUser(String login, String password, boolean restoreDevice);

    ErrorCodes loginUser(String login, String token, String provider, UserProfile profile, AccountInfo accountInfo,
            boolean restoreDevice);

    ErrorCodes changeLogin(String newLogin);

    ErrorCodes changePassword(String oldPassword, String newPassword);

    ErrorCodes forgotPassword(String login);

    ErrorCodes validateSession(String userId, String token);

    ErrorCodes restoreDevice(String userId);

    ErrorCodes logoutUser();

    ErrorCodes requestVerificationEmail();

    ErrorCodes getVerifiedStatus();

    ErrorCodes verifyAccount(String pin);
}
