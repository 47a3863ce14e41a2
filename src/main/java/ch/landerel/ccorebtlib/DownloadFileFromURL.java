/*
 * Runs one background POST exchange with the server and reports the outcome as a local broadcast.
 * doInBackground builds the request JSON from the InformationHandler, sends it to the URL, reads
 * the whole response and passes it to ServerResponseHandler.handle. It leaves jsonString,
 * timestamp and jsonValid in fields that onPostExecute reads afterwards on the UI thread. Its
 * returned Context doubles as the success signal: null after an IOException selects the not-synced
 * broadcast, otherwise jsonValid picks between synced and not synced.
 */
package ch.landerel.ccorebtlib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

class DownloadFileFromURL extends AsyncTask<DownloadFileFromURL.UrlAndContext, String, Context> {

    private final Logger logger = Logger.getDefault();
    private static final String TAG = "DownloadFileFromURL";

    static final String ACTION_RESERVATIONS_SYNCED = "ch.landerel.carsharing.ccorebtlib.action001";
    static final String ACTION_RESERVATIONS_NOT_SYNCED = "ch.landerel.carsharing.ccorebtlib.action002";

    /**
     * Stays "" when no request could be built; the empty string is still passed to the response
     * handler.
     */
    private String jsonString = "";
    /**
     * Milliseconds since the epoch at which the response finished reading; 0 if no response was
     * read.
     */
    private long timestamp = 0;
    /**
     * Result of ServerResponseHandler.handle, which selects the broadcast sent in onPostExecute.
     */
    private boolean jsonValid = true;
    /**
     * Before starting background thread
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logger.d(TAG, "Starting...");
    }

    /**
     * Downloading stuff.. in background
     */
    @Override
    protected Context doInBackground(DownloadFileFromURL.UrlAndContext... params) {

        HttpURLConnection connection = null;

        try {

            // Only the first UrlAndContext is used; any further ones are ignored.
            URL httpUrl = new URL(params[0].url);

            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body can be streamed without a
            // known length.
            connection.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());

            // The request body comes from the InformationHandler's current state; a null result
            // skips the whole exchange.
            String requestJSONString = ServerRequestHandler.GetServerRequestJSON(params[0].informationHandler, 1);

            if (requestJSONString != null) {

                logger.d(TAG, "sending:\n" + requestJSONString);

                out.write(requestJSONString.getBytes());
                out.flush();

                // Opening the input stream completes the request and waits for the response, which
                // is then read to end of stream in 1024-byte pieces.
                InputStream in = new BufferedInputStream(connection.getInputStream());

                byte[] bytes = new byte[1024];
                // The bytes are decoded once, whole, so no character is split between reads.
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                int numRead;
                while ((numRead = in.read(bytes)) != -1) {
                    received.write(bytes, 0, numRead);
                }

                // ByteArrayOutputStream.toString decodes with the platform default charset.
                jsonString = received.toString();

                timestamp = Calendar.getInstance().getTimeInMillis();

            } else {
                if (connection != null) connection.disconnect();
                logger.e(TAG, "Could not create server request!!");
            }

        } catch (IOException e) {

            e.printStackTrace();
            if (connection != null) connection.disconnect();
            // Returning null skips response handling and sends onPostExecute down its not-synced
            // branch.
            return null;

        } finally {
            // Runs on every path, including the two where disconnect was already called above.
            if (connection != null) connection.disconnect();
        }

        logger.d(TAG, "received:\n" + jsonString);
        // Still on the background thread, so the handler's work on the InformationHandler happens
        // off the UI thread.
        jsonValid = ServerResponseHandler.handle(jsonString, params[0].informationHandler);

        // A non-null context tells onPostExecute that the exchange finished without an
        // IOException.
        return params[0].context;
    }

    /**
     * After completing background task
     *
     **/
    @Override
    protected void onPostExecute(Context context) {

        if (context != null) {
            logger.d(TAG, "File Downloaded:\n" + jsonString + "\ntimestamp: " + timestamp);
            if (jsonValid)
                broadcastUpdate(ACTION_RESERVATIONS_SYNCED, context);
            else
                broadcastUpdate(ACTION_RESERVATIONS_NOT_SYNCED, context);

        }
        else {
            broadcastUpdate(ACTION_RESERVATIONS_NOT_SYNCED, context);
            logger.d(TAG, "File NOT Downloaded...");
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void broadcastUpdate(final String action, Context context) {
        final Intent intent = new Intent(action);
        // LocalBroadcastManager delivers only to receivers registered with it inside this app
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------

    // Having this static, we can instantiate the URLandContext without providing locals!!!
    static class UrlAndContext {

        /**
         * Bundles the three inputs because AsyncTask accepts a single parameter type.
         */
        UrlAndContext(String url, InformationHandler informationHandler, Context context) {
            this.url = url;
            this.informationHandler = informationHandler;
            this.context = context;
        }

        public String url;
        public InformationHandler informationHandler;
        public Context context;
    }

}
