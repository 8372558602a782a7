/*
 * Wraps android.util.Log behind switches: debugEnabled, changed only by enableForDate, gates info
 * and verbose and lets debug log even when the tag isn't loggable at DEBUG, while warn, error and
 * infoWithThrowable always log. Most methods prefix the tag through buildTag.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.util.Log;

import java.util.Calendar;

/**
 * Logging helpers that prefix tags with a common SDK prefix.
 */
public class MiaodLog {

	private static String tagPrefix = "Miaod_";

    private static boolean debugEnabled = false;
    private static boolean infoEnabled = false;

	/**
	 * Adds the prefix to the tag; long tags are truncated to respect the
	 * length limit of a logcat tag.
	 */
	public static String buildTag(String tag) {
        int prefixLength = tagPrefix.length();
        // With the six-character prefix a tag may keep 17 characters; a longer one is cut to 16,
        // so a 20-character tag gives a 22-character result.
        if (tag.length() > (23 - prefixLength)) {
            return tagPrefix + tag.substring(0, 23 - prefixLength-1);
        }
        return tagPrefix + tag;
    }
	
	public static void enableForDate(int date) {
		// The expected value is the year plus twice the 1-based month plus the day of month; any
		// other argument turns debug output off.
		int dateExpected = Calendar.getInstance().get(
				Calendar.YEAR) + (Calendar.getInstance().get(Calendar.MONTH) + 1) * 2
				+ Calendar.getInstance().get(Calendar.DATE);
		if (date == dateExpected) {
			setDebugEnabled(true);
		} else {
			setDebugEnabled(false);
		}
	}

	public static void debug(String tag, String msg) {
        if (debugEnabled || Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, msg);
		}
	}

	public static void infoWithThrowable(String tag, String msg, Throwable cause) {
		Log.i(tag, msg, cause);
	}

	private static void setDebugEnabled(boolean debugEnabled) {
        MiaodLog.debugEnabled = debugEnabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
    
	public static void verbose(String tag, String msg) {
		// Needs both the flag and Log.isLoggable, checked on the raw tag even though the prefixed
		// tag is what gets logged.
		if (debugEnabled && Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(buildTag(tag), msg);
		}
	}

	public static void info(String tag, String msg) {
		if (tag != null && msg != null && debugEnabled) {
			Log.i(buildTag(tag), msg);
		}
	}
	
	 public static void infoIfForced(String tag, String msg) {
        if (tag != null && msg != null && infoEnabled) {
            Log.i(buildTag(tag), msg);
        }
    }
	
	/**
	 * Logs a warning.
	 */
	public static void warn(String tag, String msg) {
		Log.w(buildTag(tag), msg);
	}

	/**
	 * Logs an error.
	 */
	public static void error(String tag, String msg) {
		Log.e(buildTag(tag), msg);
	}

}
