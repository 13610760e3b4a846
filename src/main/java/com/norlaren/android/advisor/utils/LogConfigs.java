package com.norlaren.android.advisor.utils;

/**
 * Allows to control logs per application component instead of by log level.
 */
public class LogConfigs {

    /**
     * Compile-time constants, so javac drops code guarded by one that is false.
     */
    public static final boolean debugLogs = true;

    public static final boolean serviceLogs = true;

    public static final boolean miscLogs = true;
    public static final boolean downloaderLogs = true;
    public static final boolean analyticsLogs = true;
    public static final boolean mediaLogs = true;
    public static final boolean billingLogs = true;
    public static final boolean statesLogs = true;

    /**
     * Enable this when debugging file access issues.
     */
    public static final boolean fsLogs = false;

    /**
     * Enable this when debugging ZIP file access issues.
     */
    public static final boolean zipLogs = false;

    /**
     * Holds only constants and is never instantiated.
     */
    private LogConfigs() {
        // prevents from external instantiation
    }

}
