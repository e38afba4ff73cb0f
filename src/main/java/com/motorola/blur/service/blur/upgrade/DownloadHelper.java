/*
 * Tracks one package file as it is written: the bytes on disk against an expected total, the last
 * whole percent reported, and a CRC saved beside the file (the name plus CusFileUtils.CRC_SUFFIX).
 * A caller opens the file, writes chunks, asks needNotify (or notifyProgress with
 * incrementPercentDownloaded) when to report, and calls maybeClose after each chunk. The CRC
 * written by close is what checkCrc compares against in a later session.
 */
package com.motorola.blur.service.blur.upgrade;

import java.io.File;
import java.io.FileWriter;

/**
 * One partial package file being downloaded: what has arrived, what is left, when to report
 * progress, and the CRC that lets a later session resume the file.
 */
class DownloadHelper {

    private final String _version;
    private final String _fileName;
    private final long _expected;
    private final CusFile _file;
    /**
     * Starts at the file's current percent, so a resumed file does not report progress it already
     * had.
     */
    private int _percentNotified;

    DownloadHelper(String version, String fileName, long expected) {
        _version = version;
        _fileName = fileName;
        _expected = expected;
        _file = new CusFile(fileName, true);
        _percentNotified = percent();
    }

    String version() {
        return _version;
    }

    String fileName() {
        return _fileName;
    }

    long expected() {
        return _expected;
    }

    long size() {
        return _file.size();
    }

    long left() {
        return _expected - size();
    }

    boolean isDone() {
        return size() >= _expected;
    }

    boolean isFirstChunk() {
        return size() == 0;
    }

    private int percent() {
        // Rounds down: 999 of 2000 bytes gives 99900 / 2000 = 49. A non-positive expected size
        // counts as 100, which avoids dividing by zero.
        return (_expected <= 0) ? 100 : (int) (size() * 100 / _expected);
    }

    boolean open() {
        return _file.isOpen() || _file.open(true);
    }

    boolean write(byte[] data) {
        // Null data fails without touching the file, and so does a short write.
        return data != null && _file.write(data) == data.length;
    }

    /** Closes the file once all of it has arrived. */
    boolean maybeClose() {
        if (isDone()) {
            close();
            return true;
        }
        return false;
    }

    /** True, once per whole percent, when the written file has grown past the last report. */
    boolean needNotify() {
        int p = percent();
        // Jumps straight to the current percent, so a move from 10 to 13 gives one true and then
        // false until the file reaches 14.
        if (p > _percentNotified) {
            _percentNotified = p;
            return true;
        }
        return false;
    }

    /** True while the file is ahead of the reported percentage. */
    boolean notifyProgress() {
        // Changes nothing; with incrementPercentDownloaded a caller can step one percent at a
        // time, three steps for 10 to 13.
        return percent() > _percentNotified;
    }

    void incrementPercentDownloaded() {
        _percentNotified++;
    }

    /** True when the file still matches the CRC saved when it was last closed. */
    boolean checkCrc() {
        try {
            String saved = new CusFile(_fileName + CusFileUtils.CRC_SUFFIX).read().trim();
            // A missing CRC file, unreadable text or a non-numeric value ends in the catch and
            // gives false, as a mismatch does.
            return Long.parseLong(saved) == _file.getCrc();
        } catch (Exception e) {
            CusSM._log.e(CusENV.TAG, "DownloadHelper.checkCrc: no usable crc for " + _fileName);
            return false;
        }
    }

    /** Closes the file and saves its CRC for the next session. */
    void close() {
        _file.close();
        if (!_file.exists()) {
            return;
        }
        try {
            FileWriter w = new FileWriter(new File(_fileName + CusFileUtils.CRC_SUFFIX));
            // Written as decimal text, the form that checkCrc trims and parses back.
            w.write(Long.toString(_file.getCrc()));
            w.close();
        } catch (Exception e) {
            CusSM._log.e(CusENV.TAG, "DownloadHelper.close: could not save crc for " + _fileName, e);
        }
    }
}
