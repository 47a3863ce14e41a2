/*
 * Runs as an AsyncTask that uploads the library's log file and the user's chip ID to a URL in one
 * multipart/form-data POST. doInBackground takes the URL from its first parameter and builds a
 * one-entry field map. It then passes the log path to multipartRequest, which streams the file,
 * appends the fields, checks the status and returns the body read by convertStreamToString.
 * Failures are only logged, and the task's result is the caller's Context.
 */
package ch.landerel.ccorebtlib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the log file together with the chip ID as a multipart POST request
 * to the given URL. The server has to respond with 200 OK or 204 No Content.
 */
class SendLogToURL extends AsyncTask<SendLogToURL.UrlAndContext, String, android.content.Context> {
    private final Logger logger = Logger.getDefault();

    private static final String TAG = "sendLogToURL";

    static class UrlAndContext {
        public String url;
        public InformationHandler informationHandler;
        public Context context;

        UrlAndContext(String url, InformationHandler informationHandler, Context context) {
            this.url = url;
            this.informationHandler = informationHandler;
            this.context = context;
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logger.d(TAG, "Starting...");
    }

    @Override
    protected Context doInBackground(UrlAndContext... params) {
        // The chip ID is upper-cased before it is sent, so a value like "a1b2" goes out as "A1B2".
        String id = CCoreBtService.getUserIdOriginString();

        // Only the first UrlAndContext is used; execute must be given at least one, or indexing
        // throws before any network work.
        String url = params[0].url;

        // Capacity 1 because exactly one form field, chipId, is sent alongside the file.
        Map<String, String> FieldMap = new HashMap<>(1);

        FieldMap.put("chipId", id.toUpperCase());

        String returnedString = null;
        // Any exception from the upload, including a status other than 200 or 204, is caught and
        // printed, so returnedString stays null and that is what gets logged.
        try {
            File logFile = Logger.getLogFile();
            if (logFile != null) {
                returnedString = multipartRequest(url, FieldMap, logFile.getPath(), "file", "text/plain");
            }else {
                logger.e(TAG, "Could not open logFile");
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
        logger.d(TAG,"received:\n"+ returnedString);
        // Returns the caller's Context rather than the response, whether or not the upload
        // succeeded.
        return params[0].context;
    }

    /**
     * Sends the file and the given fields as multipart/form-data and returns the response body.
     * Throws if the server answers with anything other than 200 or 204.
     */
    public String multipartRequest(String urlTo, Map<String, String> post, String filepath, String filefield, String fileMimeType) throws Exception {
        HttpURLConnection connection = null;
        DataOutputStream outputStream;
        InputStream inputStream;

        String twoHyphens = "--";
        // The boundary wraps the current millisecond time in asterisks, and every part header and
        // the closing marker below reuse it.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024 * 1024;

        // Only the last '/'-separated segment is sent as the filename, so a path ending in
        // logs/app.log gives "app.log".
        String[] q = filepath.split("/");
        int idx = q.length - 1;

        File file = new File(filepath);
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            URL url = new URL(urlTo);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Request headers must be set before getOutputStream, because that call starts the
            // request and later header changes are rejected.
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + filefield + "\"; filename=\"" + q[idx] + "\"\r\n");
            outputStream.writeBytes("Content-Type: " + fileMimeType + "\r\n");
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
            outputStream.writeBytes("\r\n");
            // The file is copied in chunks of at most 1 MiB, sized by what available() reports, so
            // a 2.5 MiB file goes out as writes of 1, 1 and 0.5 MiB. The loop stops once a read
            // returns 0 or -1, which happens when available() reports nothing left and the
            // requested length becomes 0.
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            outputStream.writeBytes("\r\n");
            // The text fields follow the file part, each with its own boundary line and a
            // text/plain header.
            for (String key : post.keySet()) {
                String value = post.get(key);
                outputStream.writeBytes(twoHyphens + boundary + "\r\n");
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                outputStream.writeBytes("Content-Type: text/plain" + "\r\n");
                outputStream.writeBytes("\r\n");
                outputStream.writeBytes(value);
                outputStream.writeBytes("\r\n");
            }
            // The closing boundary ends with two extra hyphens, which tells the server the
            // multipart body is complete.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + "\r\n");
            // getResponseCode sends the request and waits for the status, so the whole body must
            // already be written; only 200 and 204 are accepted.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT)
                throw new Exception("Failed to upload code:" + connection.getResponseCode() + " " + connection.getResponseMessage());
            inputStream = connection.getInputStream();
            String result = this.convertStreamToString(inputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            return result;
        } catch (Exception e) {
            // Every failure reaches the caller as a plain Exception wrapping the cause; the file
            // is closed by the try, the connection here.
            if (connection != null) connection.disconnect();
            throw new Exception(e);
        }
    }

    /**
     * Reads the response line by line, dropping line terminators and joining lines without
     * separators, so "ok\ndone" becomes "okdone". Read errors are printed and the text read so far
     * is returned, and the stream is closed either way.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(Context context) {

    }
}
