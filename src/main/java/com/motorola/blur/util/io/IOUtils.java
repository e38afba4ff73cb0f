/*
 * Closes a Closeable without making the caller deal with a null reference or with an IOException
 * thrown by close.
 */
package com.motorola.blur.util.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    /** Closes c, if any, ignoring a failure to close. */
    public static void closeQuietly(Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do: the stream is done with either way
            }
        }
    }
}
