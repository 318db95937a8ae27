/*
 * Combines a small retry counter with static helpers for running AsyncTasks, testing flag bits,
 * parsing JSON without exceptions, building query strings and replacing Timers.
 */
package jp.obnotia.vamp.util;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryCounter {

    public static void executeTask(AsyncTask task, Object... params) {
        try {
            // From Honeycomb on, the thread pool executor is requested explicitly so tasks run in
            // parallel; a rejected task is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        } catch (RejectedExecutionException e) {
            Logger.warn(e.getMessage());
        }
    }

    /**
     * True if any bit of flag is set in value, e.g. hasFlag(262146, 2) is true because 262146 is
     * 262144 plus 2.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    public static JSONObject parseJson(String str) {
        try {
            if (str == null) {
                throw new JSONException("String is null");
            }
            return new JSONObject(str);
        } catch (JSONException e) {
            Logger.info("toJson:JsonParseError");
            // Null or malformed input yields an empty JSONObject instead of an exception.
            return new JSONObject();
        }
    }

    /** maximum count; 0 means no limit */
    int maxCount;

    /** current count */
    int count;

    public RetryCounter(int max) {
        maxCount = max;
        count = 0;
    }

    public void increment() {
        this.count++;
    }

    public void reset() {
        this.count = 0;
    }

    /**
     * Exceeded only once count passes maxCount: with max 3, counts 0 to 3 pass and 4 is exceeded.
     */
    public boolean isExceeded() {
        if (this.maxCount == 0) {
            return false;
        } else {
            return this.maxCount < this.count;
        }
    }

    public static void appendQueryParam(StringBuilder sb, String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            // The first parameter gets ? and later ones get &; an empty key is skipped and a
            // missing value becomes empty, e.g. key id with a null value on an empty builder gives
            // ?id=.
            sb.append(sb.length() == 0 ? "?" : "&").append(key).append("=").append(value);
        }
    }

    /**
     * Cancels the old timer, if there is one, and always returns a new one, since a cancelled
     * Timer can't schedule tasks.
     */
    public static Timer resetTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
        return new Timer();
    }
}
