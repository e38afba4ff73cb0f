/*
 * Keeps named statistics in BlurServiceMother's registry. Single holds the latest string value and
 * the time it was set, and formats them as one report line with the time before or after the
 * value.
 */
package com.motorola.blur.service.blur;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Statistics registered with BlurServiceMother (registerStat/getStat). */
public class Stat {

    /** Holds the last value set and when it was set. */
    public static class Single implements IStat {
        private final String mName;
        private String mValue;
        /**
         * Milliseconds since the epoch of the last set; it has no meaning while mValue is null.
         */
        private long mTime;

        private Single(String name) {
            mName = name;
        }

        /** The stat registered under name, registering a new one if there is none. */
        public static Single newInstance(String name, BlurServiceMother.StatLevels level) {
            Single stat = new Single(name);
            // When registerStat returns false, the stat already held under the name is reused if
            // it is a Single, so every caller of the same name shares one object; otherwise the
            // fresh instance is returned as it is.
            if (!BlurServiceMother.registerStat(name, stat, level)) {
                IStat old = BlurServiceMother.getStat(name);
                if (old instanceof Single) {
                    return (Single) old;
                }
            }
            return stat;
        }

        public synchronized void set(String value) {
            // Value and time change together under the object's lock, so report never pairs a new
            // value with an old time.
            mValue = value;
            mTime = System.currentTimeMillis();
        }

        public synchronized String report(boolean dateFirst) {
            // Before the first set there is nothing to report, so the caller gets null instead of
            // a line.
            if (null == mValue) {
                return null;
            }
            // A new formatter is made on each call and uses the device's default time zone;
            // Locale.US keeps the digits ASCII.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(mTime));
            // With dateFirst the time leads, as in "<time> name: value"; otherwise the line reads
            // "name: value (<time>)".
            return dateFirst ? date + " " + mName + ": " + mValue : mName + ": " + mValue + " (" + date + ")";
        }
    }
}
