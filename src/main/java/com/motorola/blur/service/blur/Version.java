/*
 * Parses a dot-separated blur version string into numeric major, minor and build fields plus text
 * fields, and keeps the original text for toString. fromString is the only way to build one: it
 * checks the prefix and the field count, then lets the constructor parse, and turns any failure
 * into IOException. A Version that exists therefore always has all eight required fields set, and
 * a flavour that is at worst empty.
 */
package com.motorola.blur.service.blur;

import java.io.IOException;

/**
 * A blur version string, e.g. "Blur_Version.1.0.8.MB200.T-Mobile.en.US": a prefix, the
 * major, minor and build numbers, then hardware, carrier, language and geography, and an optional
 * flavour after them.
 */
public class Version {
    private static final String PREFIX = "Blur_Version";

    private final String mText;
    private final int mMajor;
    private final int mMinor;
    private final int mBuildNumber;
    private final String mHardware;
    private final String mCarrier;
    private final String mLanguage;
    private final String mGeography;
    private final String mFlavour;

    /**
     * Relies on fromString having checked that parts holds at least eight entries; the three
     * parseInt calls are what can still throw.
     */
    private Version(String text, String[] parts) {
        mText = text;
        mMajor = Integer.parseInt(parts[1]);
        mMinor = Integer.parseInt(parts[2]);
        mBuildNumber = Integer.parseInt(parts[3]);
        mHardware = parts[4];
        mCarrier = parts[5];
        mLanguage = parts[6];
        mGeography = parts[7];
        // A ninth part exists only when the text had more than eight fields; otherwise the flavour
        // is the empty string, never null.
        mFlavour = (parts.length > 8) ? parts[8] : "";
    }

    /** Parses a version string; throws IOException when it is not one. */
    public static Version fromString(String text) throws IOException {
        // The limit of 9 keeps any further dots inside the flavour, so
        // "Blur_Version.1.0.8.MB200.T-Mobile.en.US.a.b" gives the flavour "a.b"; a null text
        // becomes an empty array and fails the check below.
        String[] parts = (null == text) ? new String[0] : text.split("\\.", 9);
        // Fewer than eight parts, or a first part other than the prefix, is rejected before the
        // constructor indexes parts[1] to parts[7].
        if (parts.length < 8 || !PREFIX.equals(parts[0])) {
            throw new IOException("not a blur version: " + text);
        }
        try {
            return new Version(text, parts);
        } catch (NumberFormatException e) {
            // A major, minor or build part that is not a number, or is out of int range, surfaces
            // as IOException with the original cause kept.
            throw new IOException("bad number in blur version: " + text, e);
        }
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getBuildNumber() {
        return mBuildNumber;
    }

    public String getHardware() {
        return mHardware;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getGeography() {
        return mGeography;
    }

    public String getFlavour() {
        return mFlavour;
    }

    @Override
    public String toString() {
        return mText;
    }
}
