/*
 * Static logger that writes under the VAMPSDK tag, drops messages below a settable minimum level
 * and prefixes each with the calling class, method and line.
 */
package jp.obnotia.vamp.util;

import android.util.Log;

public final class Logger {
    /**
     * With the default INFO (4), debug (3) is dropped while info and warn are written;
     * setLevel(Log.DEBUG) lets debug through.
     */
    private static int level = Log.INFO; // DEBUG is Log.DEBUG => 3, INFO is Log.INFO => 4

    public static void setLevel(int pLevel) {
        level = pLevel;
    }

    private static boolean isLoggable(int pLevel) {
        return pLevel >= level;
    }

    public static void debug(String msg) {
        if (isLoggable(Log.DEBUG)) {
            Log.d("VAMPSDK", (callerTag() + nullToString(msg)));
        }
    }

    public static void info(String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i("VAMPSDK", (callerTag() + nullToString(msg)));
        }
    }

    public static void warn(String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w("VAMPSDK", (callerTag() + nullToString(msg)));
        }
    }

    private static String nullToString(final String str) {
        if (str == null) {
            return "(null)";
        }

        return str;
    }

    private static String callerTag() {
        // Fixed depth 4 skips the stack-trace calls, callerTag and the debug, info or warn frame,
        // so it fits only callers that go straight through those methods; messages from logDetail
        // are tagged with logDetail itself.
        StackTraceElement stackTraceClient = Thread.currentThread().getStackTrace()[4];
        String className = stackTraceClient.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        String methodName = stackTraceClient.getMethodName();
        int lineNo = stackTraceClient.getLineNumber();
        return "[" + className + "#" + methodName + ":" + lineNo + "] ";
    }

    /**
     * Builds funcName(tag:logLevel), adds the message after a space only when it is non-empty,
     * e.g. load(ad:E) failed, and logs the result at debug level.
     */
    public static void logDetail(String funcName, String tag, String logLevel, String msg) {
        StringBuffer logMessage = new StringBuffer();
        logMessage.append(funcName);
        logMessage.append("(");
        logMessage.append(tag);
        logMessage.append(":");
        logMessage.append(logLevel);
        logMessage.append(")");

        if (msg != null) {
            if (msg.length() > 0) {
                logMessage.append(" ");
                logMessage.append(msg);
            }
        }
        debug(logMessage.toString());
    }
}
