/*
 * Bridges Apache Commons Logging to the Android log. The factory returns a new AndroidLog for
 * every class or name asked for, and that log forwards each call to android.util.Log with the name
 * as its tag. init() stores an instance in the nullClassLoaderFactory field inherited from
 * LogFactory, so it has to run before code looks up its loggers through that path;
 * DevicePushListener calls it from its static initializer.
 */
package com.motorola.blur.service.blur.push;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

public class AndroidLogFactory extends LogFactoryImpl {

    /**
     * Levels map one to one onto android.util.Log calls, with trace going to verbose, except that
     * fatal shares the error call with error; a null message is logged as the text "null" instead
     * of throwing.
     */
    public static class AndroidLog implements Log {
        private String name;

        public AndroidLog(String name) {
            this.name = name;
        }

        public void debug(Object message) {
            android.util.Log.d(name, (message != null ? message.toString() : "null"));
        }

        public void debug(Object message, Throwable t) {
            android.util.Log.d(name, (message != null ? message.toString() : "null"), t);
        }

        public void error(Object message) {
            android.util.Log.e(name, (message != null ? message.toString() : "null"));
        }

        public void error(Object message, Throwable t) {
            android.util.Log.e(name, (message != null ? message.toString() : "null"), t);
        }

        public void fatal(Object message) {
            android.util.Log.e(name, (message != null ? message.toString() : "null"));
        }

        public void fatal(Object message, Throwable t) {
            android.util.Log.e(name, (message != null ? message.toString() : "null"), t);
        }

        public void info(Object message) {
            android.util.Log.i(name, (message != null ? message.toString() : "null"));
        }

        public void info(Object message, Throwable t) {
            android.util.Log.i(name, (message != null ? message.toString() : "null"), t);
        }

        /**
         * All six level checks report true, so callers that guard on them always build the
         * message, and any filtering is left to the Android log call itself.
         */
        public boolean isDebugEnabled() {
            return true;
        }

        public boolean isErrorEnabled() {
            return true;
        }

        public boolean isFatalEnabled() {
            return true;
        }

        public boolean isInfoEnabled() {
            return true;
        }

        public boolean isTraceEnabled() {
            return true;
        }

        public boolean isWarnEnabled() {
            return true;
        }

        public void trace(Object message) {
            android.util.Log.v(name, (message != null ? message.toString() : "null"));
        }

        public void trace(Object message, Throwable t) {
            android.util.Log.v(name, (message != null ? message.toString() : "null"), t);
        }

        public void warn(Object message) {
            android.util.Log.w(name, (message != null ? message.toString() : "null"));
        }

        public void warn(Object message, Throwable t) {
            android.util.Log.w(name, (message != null ? message.toString() : "null"), t);
        }

    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Log getInstance(Class clazz) {
        // The fully qualified class name, such as
        // com.motorola.blur.service.blur.push.DevicePushListener, becomes the Android tag.
        return new AndroidLog(clazz.getName());
    }

    @Override
    public Log getInstance(String name) {
        return new AndroidLog(name);
    }

    /**
     * Replaces the factory instance held in the inherited static field each time it is called.
     */
    public static void init() {
        nullClassLoaderFactory = new AndroidLogFactory();
    }

}
