/*
 * Downloads one feed URL on a background thread and passes the open stream to the owning
 * activity's parseContent before disconnecting. The task takes the URL and an optional "true" or
 * "false" string for isAudio. Completion is reported on the UI thread through
 * CompletionRetrieveFeedTask, unless the task was cancelled. The activity is held weakly, so the
 * task does not keep it alive.
 */
package com.telvolix.eng;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class RetrieveFeedTask extends AsyncTask<Object, BaseActivity, InputStream> {
    private HttpsURLConnection connection = null;
    private WeakReference<BaseActivity> context;
    private boolean isAudio;
    private String urlString;


    RetrieveFeedTask(final Context activity) {
        context = new WeakReference<BaseActivity>((BaseActivity) activity);
    }

    @Override
    protected InputStream doInBackground(Object... urls) {
        InputStream in = null;
        try {
            urlString = ((URL) urls[0]).toString();
            // With no second parameter, isAudio stays false.
            if(urls.length > 1)
                isAudio = Boolean.parseBoolean(((String)urls[1]));
            connection = (HttpsURLConnection) ((URL) urls[0]).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int responsecode = connection.getResponseCode();
            // A non-OK status is only printed; getInputStream then throws for error codes and the
            // catch below handles it.
            if (responsecode != HttpsURLConnection.HTTP_OK) {
                System.out.println("error");
            }
            // The length is stored in a static field shared by all tasks, so the last task to
            // connect wins.
            BaseActivity.contentLength = connection.getContentLength();

            in = connection.getInputStream();
            // Parsing happens here, before disconnect, so the stream returned below is already
            // consumed.
            context.get().parseContent(this, in);

            connection.disconnect();
        } catch (Exception e) {
            Log.d("hello", "goto e");
            e.printStackTrace();
            in = null;
            if (connection != null)
                connection.disconnect();
        }
        return in;
    }

    @Override
    protected void onPostExecute(InputStream result) {
        // The activity may have been collected while the download ran.
        BaseActivity activity = context.get();
        if (activity != null)
            activity.CompletionRetrieveFeedTask(this);
    }

    @Override
    protected void onCancelled() {
        // The task may be cancelled before a connection was opened
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    /**
     * Read by parseContent to tag parsed items as audio or video.
     */
    public boolean getisAudio()
    {
        return isAudio;
    }
}
