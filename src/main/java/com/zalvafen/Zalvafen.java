/*
 * Bridges the app to the native audio library. It loads the library and calls nativeinit when the
 * class is first used, then turns values from Settings.globalParams into space-separated text
 * messages passed to nConfigureZalvafen. Global messages have the form "0 param value" and channel
 * messages "1 channel param [harmonic] value", with most channel senders taking the channel from
 * Settings.selectedPreset. Messages are dropped until startApp runs, since send forwards only
 * forced messages or those sent after mScheduled is set. Forwarded messages push mPollTask back by
 * 10 seconds, so Settings.updateCurrentPreset runs only after a pause in messages.
 */
package com.zalvafen;

import android.os.Handler;

import com.zalvafen.tanpura.trial.R;

/**
 * Zalvafen contains the native functions to initialize and config the audio lib
 */
public class Zalvafen {
    static Logger mLogger = new Logger("Zalvafen");
    /**
     * Joins the fields of every outgoing message.
     */
    static String separator = " ";
    /**
     * Created during class initialization, so it posts to the looper of the thread that first uses
     * Zalvafen; mPollTask runs on that thread.
     */
    static Handler mHandler = new Handler();
    /**
     * Built in startApp, so it is still null during that method's first send.
     */
    static Runnable mPollTask;
    /**
     * Set once startApp has sent its first message; until then send drops every unforced message.
     */
    static boolean mScheduled;
    static boolean enabled = true;
    /**
     * Guards startApp so its setup runs at most once while the class is loaded.
     */
    static boolean started;
    static boolean libLoaded = false;
    /**
     * Native timestamp taken once in startApp.
     */
    static String startTimestamp;
    static int counter = 0;

    static {
        mLogger.logDebug("Starting Zalvafen logger ");
        try {
            System.loadLibrary("bheemasynth");
            mLogger.logDebug ("Success loading the shared lib");
            // Set only after loadLibrary returns; nativeinit below runs after the load attempt
            // either way.
            libLoaded = true;
        }
        catch (Exception e) {
            mLogger.logDebug ("Unable to load the shared lib");
        }
        nativeinit();
    }
    /**
     * Start the native audio engine
     */

    public static void startZalvafen() {
        nStartZalvafen();
    }

    public static void startApp() {
        if (!started) {
            // The second argument is 1 when App.lastMessage equals the storestring resource, else
            // 0; App.lastMessage and App.activity must both be set before this call.
            int res = nStartApp(App.startTime, App.lastMessage.equals (App.activity.getString(R.string.storestring)) ? 1 : 0);
            // A zero result is only logged, leaving App.functional as it was.
            if (res == 0) {
                mLogger.logDebug("Application functionality is broken");
            }
            else {
                App.functional = true;
                mLogger.logInfo("Application functionality is enabled");
            }
            startTimestamp = getts();
            // The profile-loading result is only logged; startup continues either way.
            if (!AssetHandler.loadProfiles(App.activity)) {
                mLogger.logDebug("Failure, Audio assets cannot be loaded");
            } else {
                mLogger.logDebug("Success loading audio asset files");
            }

            // Forced with true because mScheduled is still false here; setting it on the next line
            // lets later unforced messages through.
            send("0" + separator + "4" + separator + "1", true);
            mScheduled = true;

            // create the runnable task that will call
            // Settings.updateCurrentPreset() when
            // a dwell time seconds of no activity is detected
            mPollTask = new Runnable() {
                @Override
                public void run() {
                    Settings.updateCurrentPreset();
                }
            };

            started = true;
        }
    }

    /**
     * Zeroes the play flags and sends them, channel 1 then channel 0; selectedPreset ends
     * at 0 whatever it was before.
     */
    public static void sendReset() {
        Settings.globalParams.playing = 0;
        Settings.globalParams.channels[0].playing = 0;
        Settings.globalParams.channels[1].playing = 0;
        sendPlaying();
        Settings.selectedPreset = 1;
        sendChannelPlaying();
        Settings.selectedPreset = 0;
        sendChannelPlaying();
    }

    /**
     * Stops playback, sends the global pitch, fine tune and volume, then the full state of
     * channels 0 and 1, six harmonics each. It reuses the selectedPreset-based senders by pointing
     * selectedPreset at each channel in turn, then restores the caller's value at the end.
     */
    public static void sendProfile() {
        Settings.globalParams.playing = 0;
        Settings.globalParams.channels[0].playing = 0;
        Settings.globalParams.channels[1].playing = 0;
        sendPlaying();
        sendPitch();
        sendFineTune();
        sendMainVolume();
        int oldpreset = Settings.selectedPreset;
        for (int c = 0; c < 2; c++) {
            Settings.selectedPreset = c;
            sendChannelProfiles();
            sendPluck();
            sendVolume();
            sendTempo();
            sendBalance();
            sendChannelPlaying();
            for (int h = 0; h < 6; h++) {
                sendSwara(h);
                sendOffset(h);
                // Sends the harmonic's phase under parameter 8, the same value sendOffset sends
                // under 7; for example, channel 0, harmonic 2 and phase 90 give "1 0 8 2 90".
                String msgstring = "1" + separator + Settings.selectedPreset + separator + "8" + separator + h + separator + Settings.globalParams.channels[Settings.selectedPreset].harmonics[h].phase;
                send(msgstring, false);
                sendEnabled(h);
            }
        }
        Settings.selectedPreset = oldpreset;
    }

    public static void sendPitch() {
        // For example, a pitch of 3 gives "0 1 3".
        send("0" + separator + "1" + separator + Settings.globalParams.pitch, false);
    }

    public static void sendFineTune() {
        send("0" + separator + "2" + separator + Settings.globalParams.fineTune, false);
    }

    public static void sendMainVolume() {
        send("0" + separator + "3" + separator + Settings.globalParams.volume, false);
    }

    public static void sendChannelProfiles() {
        // Both channels are sent with explicit indexes, so this does not depend on selectedPreset.
        send("1" + separator + "0" + separator + "4" + separator + Settings.globalParams.channels[0].profile, false);
        send("1" + separator + "1" + separator + "4" + separator + Settings.globalParams.channels[1].profile, false);
    }

    static public native void nativeinit();

    static public native String getts();

    static public native int nStartApp( long appId, int playStoreStatus);

    static public native int nStartZalvafen();

    static public native void nInitializeProfile(String name, int id);

    static public native void nConfigureZalvafen(String s);

    static public native int nPassNative( int installStatus );

    // helper function to call native config
    private static void applyConfig (String s) {
        // Every forwarded message passes through here, so each one sets App.timeoutSeconds again.
        nConfigureZalvafen(s);
        // bump up timer to 30
        App.timeoutSeconds = 30;
    }

    public static void initializeProfile(String s, int id) {
        nInitializeProfile(s, id );
    }
    /**
     * Same message as sendChannelPlaying, but for an explicit channel c instead of selectedPreset,
     * e.g. c=1 playing gives "1 1 0 1".
     */
    public static void sendChannel(int c) {
// messaging format is msgtype prm1 prm2 prm3, separated by spaces
// msg type:
        // 0 global
        // 1 channel
        send("1" + separator + c + separator + "0" + separator + Settings.globalParams.channels[c].playing, false);
    }

    private static void sendChannelPlaying() {
        // Reached through sendReset and sendProfile, which set selectedPreset before each call.
        send("1" + separator + Settings.selectedPreset + separator + "0" + separator + Settings.globalParams.channels[Settings.selectedPreset].playing, false);
    }

    public static void sendVolume() {
        send("1" + separator + Settings.selectedPreset + separator + "1" + separator + Settings.globalParams.channels[Settings.selectedPreset].volume, false);
    }

    public static void sendTempo() {
        send("1" + separator + Settings.selectedPreset + separator + "2" + separator + Settings.globalParams.channels[Settings.selectedPreset].tempo, false);
    }

    public static void sendBalance() {
        send("1" + separator + Settings.selectedPreset + separator + "3" + separator + Settings.globalParams.channels[Settings.selectedPreset].balance, false);
    }

    public static void sendPluck() {
        send("1" + separator + Settings.selectedPreset + separator + "5" + separator + Settings.globalParams.channels[Settings.selectedPreset].pluck, false);
    }

    public static void sendSwara(int h) {
        // Harmonic messages add the index h, which sendProfile keeps in 0 to 5; for example,
        // channel 1, harmonic 2 and amplitude 50 give "1 1 6 2 50".
        send("1" + separator + Settings.selectedPreset + separator + "6" + separator + h + separator + Settings.globalParams.channels[Settings.selectedPreset].harmonics[h].amplitude, false);
    }

    public static void sendOffset(int h){
        send("1" + separator + Settings.selectedPreset + separator + "7" + separator + h + separator + Settings.globalParams.channels[Settings.selectedPreset].harmonics[h].phase, false);
    }

    public static void sendEnabled(int h){
        // Same harmonic message shape as sendSwara, with parameter 9 carrying the enabled value.
        send("1" + separator + Settings.selectedPreset + separator + "9" + separator + h + separator + Settings.globalParams.channels[Settings.selectedPreset].harmonics[h].enabled, false);
    }

    public static void sendPlaying() {
        send("0" + separator + "0" + separator + Settings.globalParams.playing, false);
    }

    public static void passNativeStatus() {
        int res = 0;
        // Passes 1 when startApp marked the app functional, else 0; the native result is only
        // logged.
        res = nPassNative(App.functional ? 1 : 0);
        mLogger.logInfo("passnative returned " + res);
    }

    private static void send(String s, boolean b) {
        if (b || mScheduled) // post startup
        {
            applyConfig(s);

            // Removing before posting keeps at most one pending mPollTask, so a burst of messages
            // leads to one updateCurrentPreset call 10 seconds after the last of them.
            mHandler.removeCallbacks(mPollTask);
            mHandler.postDelayed(mPollTask, 10000); // 10 second delay
        }
    }

}
