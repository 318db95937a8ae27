/*
 * Runs one HTTP GET on a background thread, reading the whole response body into a UTF-8 string.
 * Failures are not thrown; the exception becomes the task's result instead. onPostExecute then
 * sends the body to callback.onResult, or the exception to callback.onError.
 */
package jp.obnotia.vamp.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET in the background. The body goes to onResult as a String on the thread that
 * executed the task, and any failure to onError.
 */
public class AdRequestTask extends AsyncTask<String, Void, Object> {
    /**
     * The request address comes only from here; doInBackground ignores the params passed to
     * execute.
     */
    private String url;
    private ResultCallback callback;

    public AdRequestTask(String url, ResultCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Returned rather than thrown so that onPostExecute can tell failure from a body by
            // type.
            return e;
        } finally {
            // Runs on success and on failure alike, so the connection is released in both cases.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A String result is never an Exception, so only caught failures reach onError.
        if (result instanceof Exception) {
            callback.onError((Exception) result);
        } else {
            callback.onResult(result);
        }
    }
}
