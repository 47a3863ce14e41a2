package ch.landerel.carsharing.models;

import android.content.Context;
import android.util.Log;

import ch.landerel.ccorebtlib.AppKey;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the available Configurations, and can download new configurations from the backend servers.
 */
public class Vendor {
    private static final String TAG = "Vendor";
    /**
     * Created on the first getInstance call; later calls reuse it.
     */
    private static Vendor instance = null;

    private Context context;
    private Config config;
    // One queue, with its dispatcher threads, serves every download.
    private RequestQueue queue;

    /**
     * Loads the Default config.
     *
     * @throws RuntimeException if the instance already exists.
     * @see #getInstance(Context)
     */
    private Vendor(Context context) {
        // Blocks a second construction once the singleton exists.
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the singleton instance of this class");
        }

        // The bundled default is loaded at once, so getConfig has a value before any setConfig
        // call finishes.
        config = readConfig(loadDefaultConfigFile(context));
    }

    /**
     * Get the Vendor singleton instance.
     *
     * @param context The application context.
     * @return Vendor
     */
    public static Vendor getInstance(Context context) {
        if (Vendor.instance == null) {
            Vendor.instance = new Vendor(context);
        }

        // Replaced on every call, so later file and network work uses the context from the latest
        // caller.
        Vendor.instance.context = context;

        return Vendor.instance;
    }

    /**
     * Gets a configuration file that match to the provided AppKey. If no config is available, then the DefaultConfig
     * will be loaded.
     *
     * @param appKey The AppKey that is configured in the backend. {@link ch.landerel.ccorebtlib.AppKey}
     */
    public void setConfig(AppKey appKey, final SetConfigCompletionHandler completion) {
        final File latestFile = getNewestFile(context, appKey);

        String lastModified = null;

        if (latestFile != null) {
            String name = latestFile.getName();
            // Stored names look like <appKey>_<millis>.json. The extension is dropped and the last
            // "_" segment is read as epoch milliseconds.
            name = name.substring(0, name.lastIndexOf("."));
            String[] arr = name.split("_");

            // Without a "_" segment no If-Modified-Since is sent, so the full config is requested.
            if (arr.length > 1) {
                String timestamp = arr[arr.length - 1];
                Date date = new Date(Long.parseLong(timestamp));
                // HTTP date in GMT, the same form onResponse parses. For example, timestamp 0
                // becomes "Thu, 01 Jan 1970 00:00:00 GMT".
                DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                lastModified = df.format(date);
            }
        }

        // The flags passed to completion are configLoaded, defaultConfig and updated, in that
        // order.
        downloadConfig(context, appKey, lastModified, new FileCompletionHandler() {
            @Override
            public void complete(File file) {
                if (file == null) {
                    // Fall back to the newest stored config file.
                    file = latestFile;
                }

                config = readConfig(file);
                // Null means the file could not be read or held only "{}". The bundled default
                // replaces it.
                if (config == null) {
                    config = readConfig(loadDefaultConfigFile(context));
                    completion.complete(true, true, true);
                    return;
                }
                completion.complete(true, false, true);
            }

            @Override
            public void failed() {
                // After a network, JSON or date failure, the newest stored file is used and
                // reported as a non-default config, if it holds one.
                if (latestFile != null) {
                    config = readConfig(latestFile);
                    if (config != null) {
                        completion.complete(true, false, true);
                        return;
                    }
                }

                Log.w(TAG, "config file could not be red, try to load default configuration file");
                config = readConfig(loadDefaultConfigFile(context));
                // Only this path reports configLoaded as false, even though the default has been
                // assigned.
                completion.complete(false, true, false);
            }
        });
    }

    /**
     * @return The loaded configuration.
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Check the config dir for available config files. If any found, then it will return the latest one available.
     *
     * @param context The application context.
     * @return The newest config file available in the config dir.
     */
    private File getNewestFile(Context context, final AppKey appKey) {
        File folder = context.getDir("config", Context.MODE_PRIVATE);

        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Substring match, so any file whose name contains the app key is a candidate.
                return name.contains(appKey.getAppKey());
            }
        });

        Log.d(TAG, "Found " + files.length + " config files for AppKey " + appKey.getAppKey());

        // Sorted as path strings; the last entry is returned as the newest.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
            }
        });

        if (files.length > 0) {
            return files[files.length - 1];
        }

        return null;
    }

    /**
     * Write the config file to the app config dir.
     *
     * @param context  The application Context.
     * @param data     The JSONString of the config.
     * @param appKey   The AppKey.
     * @param modified The Last Modified timestamp.
     * @return The config file.
     */
    private File saveFile(Context context, String data, AppKey appKey, long modified) {
        File folder = context.getDir("config", Context.MODE_PRIVATE);
        // The timestamp must stay the last "_" segment, because setConfig reads it back from
        // there.
        String name = appKey.getAppKey() + "_" + modified + ".json";
        File file = new File(folder, name);

        try {
            FileOutputStream stream = new FileOutputStream(file.getAbsolutePath());

            // Errors are only logged. The File is returned even if the write failed.
            stream.write(data.getBytes());
            stream.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return file;
    }

    /**
     * Downloads the config from the backend and saves it to the config dir.
     *
     * @param context           The application Context.
     * @param appKey            The AppKey.
     * @param lastModified      The Last Modified timestamp.
     * @param completionHandler The completion handler.
     */
    private void downloadConfig(final Context context, final AppKey appKey, final String lastModified, final FileCompletionHandler completionHandler) {
        // Host and path are built from the key's subdomain (or the ch.landerel.backend base) and app key.
        String url = System.getProperty("ch.landerel.backend", "https://" + appKey.getSubdomain() + ".config-backend.example") + "/rest/channel/unit/" + appKey.getAppKey() + "/ble/config";
        if (queue == null) queue = Volley.newRequestQueue(context);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // These are not raw server fields. parseNetworkResponse wraps the body under
                    // "data" and the response headers under "headers".
                    JSONObject data = response.getJSONObject("data");
                    JSONObject headers = response.getJSONObject("headers");
                    // A missing Last-Modified header throws JSONException, which ends in failed().
                    String lastModified = headers.getString("Last-Modified");
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                    long timestamp = sdf.parse(lastModified).getTime();

                    File file = saveFile(context, data.toString(), appKey, timestamp);

                    completionHandler.complete(file);
                } catch (JSONException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    completionHandler.failed();
                } catch (ParseException e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    completionHandler.failed();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                completionHandler.failed();
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Uses the Content-Type charset, falling back to utf-8 when none is given.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject result = new JSONObject();

                    result.put("data", new JSONObject(json));
                    // Headers are kept beside the body so the listener can read Last-Modified, in
                    // whatever case the server wrote its name (Volley's map ignores case, JSON does not).
                    result.put("headers", new JSONObject(response.headers).put("Last-Modified", response.headers.get("Last-Modified")));

                    return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers;

                // Sends a conditional GET when a stored copy's date is known.
                if (lastModified != null) {
                    headers = new HashMap<String, String>();
                    headers.put("If-Modified-Since", lastModified);
                } else {
                    // Otherwise Volley's default headers are used unchanged.
                    headers = super.getHeaders();
                }

                return headers;
            }
        };

        queue.add(request);
    }

    /**
     * Read a predefined config file form the app assets. This should be used as a fail safe, if there is currently no
     * usable file in the config dir.
     *
     * @param context The application Context.
     * @return The InputStream with the contents of the original file.
     */
    private InputStream loadDefaultConfigFile(Context context) {
        // Stays null when the asset cannot be opened; the error is only logged.
        InputStream in = null;

        try {
            in = context.getAssets().open("DefaultConfig.json");
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return in;
    }

    /**
     * Read the given InputStream and parse the JSON string to a Config object.
     *
     * @param in The InputStream.
     * @return The Config object.
     */
    private Config readConfig(InputStream in) {
        StringBuilder buf = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String str;

            while ((str = reader.readLine()) != null) {
                buf.append(str).append("\n");
            }

            reader.close();

            // A body that is exactly "{}" on one line counts as no config. Returning null makes
            // callers fall back.
            if (buf.toString().equals("{}\n")) return null;

            // Read errors are logged and give null.
            return Config.fromJson(buf.toString());
        } catch (FileNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * Read the given file and parse the JSON string to a Config object.
     *
     * @param file The File object.
     * @return The Config object.
     */
    private Config readConfig(File file) {
        // A missing file gives null rather than an exception.
        try {
            InputStream in = new FileInputStream(file);

            return readConfig(in);
        } catch (FileNotFoundException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return null;
    }

    private void createAndAssignAsyncConfigs(Config config) {

    }

    public interface SetConfigCompletionHandler {
        /**
         * updated is false only on the path with no stored file and no usable download.
         */
        void complete(boolean configLoaded, boolean defaultConfig, boolean updated);
    }

    /**
     * complete receives the saved file; failed is called on network, JSON or date parse errors.
     */
    private interface FileCompletionHandler {
        void complete(File file);

        void failed();
    }
}
