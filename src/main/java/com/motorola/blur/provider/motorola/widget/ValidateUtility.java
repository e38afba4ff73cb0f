/*
 * Form validators that append localized error messages to a shared StringBuilder, one message per
 * line via addCrIfNecessary. Each validator reports an empty field first. The length and format
 * checks for name, email and code run only while the builder is still empty, so an error from an
 * earlier field skips them. Callers check the builder's length afterwards to decide whether the
 * form passed.
 */
package com.motorola.blur.provider.motorola.widget;

import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.EditText;

import com.motorola.blur.service.blur.R;

import java.util.regex.Pattern;

public class ValidateUtility {
    
    // Min password length is currently 6 chars
    public static int MIN_PASSWORD_LENGTH = 6;
        
    /**
     * Adds a newline only between messages, so the first message has no leading line break.
     */
    public static void addCrIfNecessary(StringBuilder errors) {
        if (errors.length() > 0) {
            errors.append('\n');
        }
    }

    public static void validateEmpty(String field, int resId, StringBuilder errors, Resources resources) {
        if (TextUtils.isEmpty(field)) {
            addCrIfNecessary(errors);
            errors.append(resources.getString(resId));
        }
    }

    public static void validateName(String name, EditText[] views, StringBuilder errors, Resources resources) {
        if (TextUtils.isEmpty(name)) {
            addCrIfNecessary(errors);
            errors.append(resources.getString(R.string.error_emptyName));
        } else if (errors.length() <= 0) {
            if (name.length() < 1) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.must_be_at_least).replace("{0}",
                        resources.getString(R.string.name)).replace("{1}", Integer
                        .toString(1)));
            } else if (name.length() > 100) {
                // Names over 100 characters get the must_not_be_more_than text, with {0} set to
                // the name label and {1} set to 100.
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.must_not_be_more_than).replace("{0}",
                        resources.getString(R.string.name)).replace("{1}", Integer
                        .toString(100)));
            }
        }
    }

    public static void validateEmail(String email, EditText[] views, StringBuilder errors, Resources resources) {
        if (TextUtils.isEmpty(email)) {
            addCrIfNecessary(errors);
            errors.append(resources.getString(R.string.error_emptyEmail));
        } else if (errors.length() <= 0) {
            if (email.length() < 6) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.must_be_at_least).replace("{0}",
                        resources.getString(R.string.email)).replace("{1}", Integer
                        .toString(6)));
            } else if (email.length() > 128) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.must_not_be_more_than).replace("{0}",
                        resources.getString(R.string.email)).replace("{1}", Integer
                        .toString(128)));
            } else if (!Pattern.matches("^[\\w\\.=-]+@[\\w\\.-]+\\.[\\w]{2,6}$", email)) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.email_address_error));
            }
        }
    }

    public static void validateFourDigitCode(String fourDigitCode, EditText[] views, StringBuilder errors, Resources resources) {
        if (TextUtils.isEmpty(fourDigitCode)) {
            addCrIfNecessary(errors);
            errors.append(resources.getString(R.string.error_emptyFourDigitCode));
        } else if (errors.length() <= 0) {
            // Length is checked first, then digits; Pattern.matches must match the whole string,
            // so "^[0-9]*" accepts only all-digit input. "123" and "12a4" get the same message by
            // different routes.
            if (fourDigitCode.length() != 4) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.fourDigitCode_error)
                        .replace("{0}", Integer.toString(4)).replace("{1}",Integer.toString(4)));
            } else if (!Pattern.matches("^[0-9]*", fourDigitCode)) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.fourDigitCode_error)
                        .replace("{0}", Integer.toString(4)).replace("{1}",Integer.toString(4)));
            }
        }
    }
    
    /**
     * Both empty checks run on their own, so two messages can be added. The remaining checks need
     * the builder to be empty, so any earlier error in it also skips them.
     */
    public static void validateCreatePassword(String password, String confirmPassword, StringBuilder errors, Resources resources) {
        // Create password
        if (TextUtils.isEmpty(password)) {
            addCrIfNecessary(errors);
            errors.append(resources.getString(R.string.error_emptyPassword));
        }
        // Confirm password
        if (TextUtils.isEmpty(confirmPassword)) {
            addCrIfNecessary(errors);
            errors.append(resources.getString(R.string.error_emptyConfirmPassword));
        }

        if (errors.length() <= 0) {
            // If both password fields are not empty but not equal
            if (!password.equals(confirmPassword)) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.values_must_match));
            }
            // Check the password length
            else if (password.length() < MIN_PASSWORD_LENGTH) {
                // Checks stop at the first failure: mismatch, then length outside 6 to 20, then
                // whitespace. For example, "abc 123" with the same confirmation passes the length
                // check but fails the whitespace pattern.
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.must_be_at_least).replace("{0}",
                        resources.getString(R.string.password)).replace("{1}", Integer
                        .toString(MIN_PASSWORD_LENGTH)));
            } else if (password.length() > 20) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.must_not_be_more_than).replace("{0}",
                        resources.getString(R.string.password)).replace("{1}", Integer
                        .toString(20)));
            }
            // Check if the password contains spaces
            else if (!Pattern.matches("^[^\\s]*$", password)) {
                addCrIfNecessary(errors);
                errors.append(resources.getString(R.string.bad_password_format));
            }
        }    
    }
}
