/*
 * Wraps one file path for the upgrade code. It provides byte reads and writes through streams that
 * open() creates and close() releases, a text read and a signature check both handed to CusSM._env
 * utilities, and an optional CRC32. When asked for, the CRC is computed over the file's existing
 * bytes at construction and then extended by each successful write.
 */
package com.motorola.blur.service.blur.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/*
 * A fairly primitive general interface to a file.
 *
 */

class CusFile {

    /**
     * Cap for read(), passed to readTextFile negated.
     */
    private static final int MAX_READ_SIZE = 8024;

    private final String _path;
    private final File _file;
    private FileInputStream _in;
    private FileOutputStream _out;
    /**
     * Stays null unless the two-argument constructor got crc=true, in which case getCrc returns
     * Long.MAX_VALUE.
     */
    private CRC32 _crc;

    CusFile(String path) {
        this(path, false);
    }

    CusFile(final String path, final boolean crc) {
        super();
        _path = path;
        _file = new File(path);
        _in = null;
        _out = null;
        if (crc) {
            _crc = new CRC32();
            // Covering the existing bytes first keeps getCrc equal to the file's CRC as long as
            // later writes append to those bytes.
            computeCrc();
        }
    }

    private void computeCrc() {
        if (this.exists()) {
            try {
                byte[] buf = new byte[4096];
                FileInputStream in = new FileInputStream(_file);
                int len;
                while ((len = in.read(buf, 0, buf.length)) != -1) _crc.update(buf, 0, len);
                in.close();
            } catch (Exception ex) {
                // A read error leaves the CRC covering only the bytes read before it.
                CusSM._log.e(CusENV.TAG, "CusFile.computeCrc: error", ex);
            }
        }
    }

    //
    // only call when crc is specified
    public long getCrc() {
        // A CRC32 value fits in 32 bits, so Long.MAX_VALUE can't be mistaken for a real checksum.
        return (_crc != null ? _crc.getValue() : Long.MAX_VALUE);
    }

    public boolean exists() {
        return _file.exists();
    }

    public boolean remove() {
        // Closing first releases any open streams before the file is deleted.
        this.close();
        return _file.delete();
    }

    public int size() {
        // File.length() returns 0 for a missing file, and the int cast wraps lengths above 2^31-1.
        return (int)_file.length();
    }

    public boolean isOpen() {
        // Only the input stream is checked; open sets both streams, and close clears both.
        return _in != null;
    }

    public boolean open() {
        return open(true);
    }

    public boolean open(boolean append) {
        try {
            // The output stream is opened first, which creates a missing file so the input stream
            // can then open it; append=false truncates existing content.
            _out = new FileOutputStream(_file, append); // previous file data remains if append is set
            _in = new FileInputStream(_file);
            return true;
        } catch (FileNotFoundException ex) {
            // Releases the output stream when only the input stream failed to open.
            this.close();
            CusSM._log.e(CusENV.TAG, "CusFile.open: tried to open file "
                    + _path + " with append " + append + " Error", ex);
            return false;
        }
    }

    public boolean close() {
        boolean rv = true;
        try {
            // If closing _in throws, _out is left open and false is returned.
            if (_in != null) {
              _in.close();
              _in = null;
            }
            if (_out != null) {
              _out.close();
              _out = null;
            }
        } catch (IOException ex) {
            CusSM._log.e(CusENV.TAG, "CusFile.close: error", ex);
            rv = false;
        }
        return rv;
    }

    public int write(byte[] buffer) {
        try {
            _out.write(buffer);
            // The CRC is updated only after the write succeeds, so a failed write leaves it
            // unchanged.
            if (_crc != null) _crc.update(buffer);
            return buffer.length;
        } catch (IOException ex) {
            CusSM._log.e(CusENV.TAG, "CusFile.write: tried to wrte file " + _path);
            CusSM._log.e(CusENV.TAG, "CusFile.write: " + buffer.length, ex);
            return -1;
        }
    }

    public int read(byte[] buffer) {
        try {
            // Returns the byte count, -1 at end of file, and -1 on an error as well.
            return _in.read(buffer);
        } catch (IOException ex) {
            CusSM._log.e(CusENV.TAG, "CusFile.read: tried to read file " + _path);
            CusSM._log.e(CusENV.TAG, "CusFile.read: " + buffer.length, ex);
            return -1;
        }
    }

    // reads the file as a primitive string
    public String read() {
        String rv;
        try {
            rv = CusSM._env.getUtilities().readTextFile(_file, -MAX_READ_SIZE, "\n...\n"); // read at most MAX_READ_SIZE bytes; report overflow
        } catch (Exception e) {
            CusSM._log.e(CusENV.TAG, "CusFile.read: tried to read file " + _path);
            CusSM._log.e(CusENV.TAG, "CusFile.read failed: could not readTextFile", e);
            rv = "failed to read file " + _path;
        }
        return rv;
    }

    public boolean verify() {
        boolean rv;
        try {
            CusSM._log.d(CusENV.TAG, "CusFile.verify: signature verification start for file " + _path);
            // Uses a fresh File for the same path as _file.
            File packageFile = new File(_path);
            CusSM._env.getUtilities().verifyPackage(packageFile);
            CusSM._log.i(CusENV.TAG, "CusFile.verify: signature verification success for file " + _path);
            rv = true;
        } catch (Exception e) {
            CusSM._log.e(CusENV.TAG, "CusFile.verify failed: could not verify file " + _path, e);
            CusSM._env.getServices().setStatusVerify(CusFileUtils.getStatusVerifyResult(e.toString()));
            rv = false;
        }
        return rv;
    }
}
