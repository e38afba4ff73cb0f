package com.motorola.blur.provider.motorola.widget;

/**
 * Shared extra keys, provider values and request codes for the account setup screens.
 */
public interface IMotorolaAccountSetup {

    /* MOTOROLA account fields */
    public static final String MOTO_EMAIL = "motoEmail";

    /**
     * Stores the token string.
     */
    public static final String TOKEN = "token";

    /**
     * Stores the redirect string.
     */
    public static final String REDIRECT = "redirect";

    /**
     * Stores the profile string.
     */
    public static final String PROFILE = "profile";

    /**
     * Stores the user's name.
     */
    public static final String NAME = "name";

    /* Stores the user's email. */
    public static final String EMAIL = "email";

    /**
     * Stores the provider string (eg. Facebook, Google, MotoID).
     */
    public static final String PROVIDER = "provider";

    /* These are the known authentication providers, from "PROVIDER" key */
    public static final String PROVIDER_FACEBOOK = "Facebook";
    /**
     * Provider values are matched against the PROVIDER extra exactly as written, including case.
     */
    public static final String PROVIDER_GOOGLE = "Google";
    public static final String PROVIDER_MOTO_ID = "MotoID";

    /* Restore field */
    public static final String RESTORE = "restore";

    /**
     * Request codes must stay distinct so activity results can be told apart.
     */
    public static final int SUCCESS_REQUEST_CODE = 1;
    public static final int REQUEST_SETUP_BLUR = 2;
    public static final int PROVIDER_REQUEST_CODE = 3;
}
