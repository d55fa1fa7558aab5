/*
 * Checks the device's activation over the network and keeps the outcome in default shared
 * preferences. checkActivation runs only while the polling flag is set and a network is connected.
 * It starts a ValidationTask whose background step fetches the reply and, when the reply begins
 * with Success, stores the enabled flag and the user name. onPostExecute then reads that stored
 * flag rather than the task result, shows one of two alerts and clears the polling flag on
 * success. init must be called first because every method reads prefs or editor.
 */
package com.zalvafen;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

public final class Authenticator {

    static {

        // Load Shared library

        System.loadLibrary("bheemasynth");
    }

    /**
     * Raw AsyncTask: doInBackground runs requestLicense off the main thread, and onPostExecute
     * receives its result on the main thread.
     */
    static final class ValidationTask extends AsyncTask {

        private static String requestLicense(final String... urls) {

            // Each URL is tried in turn; an exception on one is logged and the loop moves on, and
            // a success on any of them still writes the preferences.
            for (final String url : urls) {

                try {
                    final URL getURL = new URL(url);
                    final HttpURLConnection urlConn = (HttpURLConnection) getURL.openConnection();
                    final InputStream inputStream = urlConn.getInputStream();
                    final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    String result = null;

                    while ((count = bufferedInputStream.read(buffer)) != -1) {
                        result = new String(buffer, 0, count);
                    }

                    App.updateState();

                    // The reply is read as comma-separated fields, so for example Success,Name
                    // stores true under BTFModeEnabledKey and Name under BtUserNameKey, while any
                    // other first field leaves both keys unchanged.
                    StringTokenizer st = new StringTokenizer(result, ",");
                    String response = st.nextToken();
                    if (response.equals("Success")) {
                        String name = st.nextToken();
                        editor.putBoolean("BTFModeEnabledKey", true).commit();
                        editor.putString("BtUserNameKey", name).commit();
                    }
                } catch (Exception ex) {
                    // A null or empty reply makes the tokenizer throw, and that is logged here in
                    // the same way as a connection error.
                    log(ex.getLocalizedMessage());
                }
            }

            return "";
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            // The cast holds because checkActivation passes a String array as the varargs array.
            return requestLicense((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            log("Web request successful");

            // The outcome is taken from preferences, not from the returned value, so a flag stored
            // on an earlier run also produces the success alert.
            final boolean isFModeEnabled = prefs.getBoolean("BTFModeEnabledKey", false);

            if (isFModeEnabled == false) {
                MainActivity.showAlert("Zalvafen Activation", "Device cannot be authenticated at this point of time. Please try again later", 0);
                return;
            }

            MainActivity.showAlert("Zalvafen Activation", "Congratulations!!\n" +
                    "Your app is now fully functional and licensed to " + getUserName() + "\n" +
                    "The application will now close to enable this functionality. You can manually restart the application", 1);

            // Clearing the polling flag makes later checkActivation calls return without making a
            // request.
            disableFModePolling();
        }
    }

    // Static variables

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static String userId;
    private static String email;
    private static boolean loggingEnabled = true;
    private static Context context;

    // Public method

    public static void checkActivation() {

        // Defaults to false, so no request is made until BtEnableFModePollingKey has been set to
        // true.
        final boolean enablePolling = prefs.getBoolean("BtEnableFModePollingKey", false); // Global Flag
        if (enablePolling) {

            // Check if the network is available
            final ConnectivityManager cm = (ConnectivityManager) App.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm.getActiveNetworkInfo();
            // A null active network is treated as offline.
            final boolean netAvailable = (info != null && info.isConnected());

            if (netAvailable == false) {
                log("No network connection available");
                return;
            }

            // An AsyncTask instance can run only once, so a new task is created for each check.
            final ValidationTask task = new ValidationTask();
            task.execute(new String[]{"https://license-validation.example/request?" +
                    "userid=" + userId +
                    "&email=" + email +
                    "&platform=Android"});

            App.updateState();
        }
    }

    public static void init(final Context ctx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        editor = prefs.edit();
        context = ctx;
    }

    // User name

    public static String getUserName() {
        // Returns Trial until a successful reply has stored a name.
        return prefs.getString("BtUserNameKey","Trial");
    }

    // Logging related functions

    private static void log(final String msg) {
        // Messages are dropped when loggingEnabled is false.
        if (!loggingEnabled) {
            return;
        }

        Log.d("BtAuth: ", msg);
    }

    // FMode related functions

    public static boolean isFModeEnabled() {
        return prefs.getBoolean("BTFModeEnabledKey", false);
    }

    /**
     * commit writes synchronously, so the cleared flag is stored before this returns.
     */
    public static void disableFModePolling() {

        // First disable that flag
        editor.putBoolean("BtEnableFModePollingKey", false).commit();
    }

    public static boolean isFModePollingEnabled() {
        return prefs.getBoolean("BtEnableFModePollingKey", false);
    }
}
