/*
 * Works out the download directory and the package file paths from the shared environment in
 * CusSM._env. It also removes a package's files and checks free space before a download. Every
 * call reads the environment again, so a change of download location takes effect at once.
 */
package com.motorola.blur.service.blur.upgrade;

import java.io.File;

/**
 * Where package files live and how much room there is for them. A package for device version V
 * is stored as "V.zip" in the cache directory, or on the SD card when that is the chosen download
 * location; its CRC, kept between download sessions, sits beside it as "V.zip.crc".
 */
final class CusFileUtils {

    static final String CRC_SUFFIX = ".crc";

    private CusFileUtils() {
    }

    /**
     * True only when the SD card feature is on and the card is also the chosen download location.
     */
    private static boolean onSDCard() {
        return CusSM._env.getServices().getSDCardFeature()
                && CusSM._env.getServices().isSDCardDownloadLocation();
    }

    static String getDownloadDirectory() {
        CusENV.Services s = CusSM._env.getServices();
        String dir = onSDCard() ? s.getSDCardLocation() : s.getCacheDirectory();
        // A null card or cache location falls back to the default SD card path.
        if (dir == null) {
            dir = s.getDefaultSDCardPath();
        }
        // For example, "/cache" becomes "/cache/", so version 1.2 maps to /cache/1.2.zip and its
        // CRC file to /cache/1.2.zip.crc.
        return dir.endsWith("/") ? dir : dir + "/";
    }

    static String getLocalPath(String version) {
        return getDownloadDirectory() + version + ".zip";
    }

    /** Deletes the package file of version and its CRC file. */
    static void cleanupFiles(String version) {
        String path = getLocalPath(version);
        CusSM._log.d(CusENV.TAG, "CusFileUtils.cleanupFiles: " + path);
        // Delete results are not checked, so a file that is already gone causes no error.
        new File(path).delete();
        new File(path + CRC_SUFFIX).delete();
    }

    static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Room for a package of size bytes where it is downloaded. When the cache is short, the
     * download cache is asked to free that much first.
     */
    static boolean isSpaceAvailable(int size) {
        String dir = getDownloadDirectory();
        CusENV.Utilities u = CusSM._env.getUtilities();
        if (u.isSpaceAvailable(dir, size)) {
            return true;
        }
        // Space on the card is not freed here, so a card that is short of room fails at once.
        if (onSDCard()) {
            return false;
        }
        // In the cache, clearSpace is asked for the full package size and the room is checked a
        // second time.
        u.clearSpace(size);
        return u.isSpaceAvailable(dir, size);
    }

    /** Room on the data partition for the extra space the install needs. */
    static boolean isSpaceAvailableData(int extraSpace) {
        return CusSM._env.getUtilities().isSpaceAvailable(CusSM._env.getServices().getDataDirectory(),
                extraSpace);
    }

    /** Turns a package verification exception into the status text stored for the report. */
    static String getStatusVerifyResult(String exceptionText) {
        // Null text is read as empty and ends up as "package corrupt: ".
        String t = (exceptionText == null) ? "" : exceptionText;
        String kind;
        // The file checks are case-sensitive but the signature check is not. For example,
        // "java.io.FileNotFoundException: /cache/1.2.zip" gives "package missing:
        // java.io.FileNotFoundException: /cache/1.2.zip".
        if (t.contains("FileNotFound") || t.contains("No such file")) {
            kind = "package missing";
        } else if (t.toLowerCase().contains("signature")) {
            kind = "signature invalid";
        } else {
            kind = "package corrupt";
        }
        return kind + ": " + t;
    }
}
