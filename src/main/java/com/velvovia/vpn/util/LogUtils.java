package com.velvovia.vpn.util;

/**
 * Holds the debug switch in a static field for the whole process.
 */
public class LogUtils {
    private static boolean debug;

    public static void setDebug(boolean debug) {
        LogUtils.debug = debug;
    }
}
