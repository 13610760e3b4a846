/*
 * Routes app logging through Crashlytics. Each v/d/i/w/wtf/e wrapper passes its tag, text and a
 * fixed priority to log. log records the line with Crashlytics.log and, when a Throwable is given,
 * prints its stack trace and reports it as a non-fatal exception. sendNonFatal wraps a plain
 * message in a new Throwable and reports it the same way. No level filtering happens in these
 * methods.
 */
package com.norlaren.android.advisor.utils;

import androidx.annotation.IntDef;

import com.crashlytics.android.Crashlytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Provides data about application flow and custom crash logs.
 * Allows to attach non-fatal exceptions for investigations.
 */

public class Log {

    /**
     * VERBOSE through ERROR, and WTF as ASSERT, use the android.util.Log priority values and are
     * passed straight to Crashlytics.log.
     */
    private static final int LEVEL_VERBOSE  = 2;
    private static final int LEVEL_DEBUG    = 3;
    private static final int LEVEL_INFO     = 4;
    private static final int LEVEL_WARN     = 5;
    private static final int LEVEL_ERROR    = 6;
    private static final int LEVEL_WTF      = 7;

    private static final int LEVEL_MAX      = LEVEL_WARN;

    /**
     * Source-retention IntDef: lint flags any other int passed as the level of log, but nothing
     * checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARN, LEVEL_WTF, LEVEL_ERROR})
    private @interface LogLevel {}


    // ------------ variants with @LogLevel  ------------

    public static void v(String tag, String logTxt) {
        log(tag, logTxt, null, LEVEL_VERBOSE);
    }

    public static void d(String tag, String logTxt) {
        log(tag, logTxt, null, LEVEL_DEBUG);
    }

    public static void d(String tag, String logTxt, Throwable t) {
        log(tag, logTxt, t, LEVEL_DEBUG);
    }

    public static void i(String tag, String logTxt) {
        log(tag, logTxt, null, LEVEL_INFO);
    }

    public static void i(String tag, String logTxt, Throwable t) {
        log(tag, logTxt, t, LEVEL_INFO);
    }

    public static void w(String tag, String logTxt) {
        log(tag, logTxt, null, LEVEL_WARN);
    }

    public static void w(String tag, String logTxt, Throwable t) {
        log(tag, logTxt, t, LEVEL_WARN);
    }

    public static void wtf(String tag, String logTxt) {
        log(tag, logTxt, null, LEVEL_WTF);
    }

    public static void wtf(String tag, Throwable t) {
        // The text is empty, so all detail comes from the Throwable, which log reports as a
        // non-fatal.
        log(tag, "", t, LEVEL_WTF);
    }

    public static void e(String tag, String logTxt) {
        log(tag, logTxt, null, LEVEL_ERROR);
    }

    // ------------ internal methods ------------

    private static void log(String tag, String logTxt, Throwable t, @LogLevel int level) {
        // The line is logged before the exception is reported, at every level including verbose.
        Crashlytics.log(level, tag, logTxt);
        if (t != null) {
            t.printStackTrace();
            Crashlytics.logException(t);
        }
    }

    public static void sendNonFatal(CharSequence error) {
        // error must not be null, because toString is called on it.
        Crashlytics.logException(new Throwable(error.toString()));
    }

}
