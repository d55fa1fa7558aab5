/*
 * Keeps the synthesizer's sound settings in the static GlobalParams tree and stores them as named
 * presets in default shared preferences. Each preset lives under BtPreset_ plus its name as a
 * space-separated string written by serializePreset and read back by parsePreset in the same field
 * order. The ordered names live under BtPresetListKey and the active index under
 * BtCurrentSettingKey. applyPreset loads a preset into globalParams, refreshes app state and sends
 * the profile, and falls back to a full reset when an entry cannot be read. init must run before
 * any other method, since all of them use prefs and editor.
 */
package com.zalvafen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class Settings {

    public static int selectedPreset;
    public static String currentPresetName;
    public static int selectedChannel;
    public static GlobalParams globalParams = new GlobalParams();

    // Private static members

    private static boolean loggingEnabled   = true;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    /**
     * In-memory mirror of the stored name list; list positions are the preset indices used
     * throughout, and index 0 is the Default preset created by init or resetPresets.
     */
    private static ArrayList<String> presetList = new ArrayList<String>();

    // Public methods

    public static String getVersion() {
        return prefs.getString("BtVersionKey", "NA");
    }

    public static void init(final Context ctx) {
        prefs  = PreferenceManager.getDefaultSharedPreferences(ctx);
        editor = prefs.edit();
        // Defaults are loaded first so that a Default preset created below captures the
        // channel-specific values from resetDefaults rather than the bare constructor values.
        resetDefaults(); // Load a default configuration in memory

        // Read the preset list

        final String list = prefs.getString("BtPresetListKey", "");

        // Create an ArrayList of preset names

        presetList.clear();

        // Names are split on spaces, so a preset name containing a space would come back as
        // several entries.
        final StringTokenizer st = new StringTokenizer(list, " ");
        while (st.hasMoreTokens()) {
            final String presetName = st.nextToken();
            presetList.add(presetName);
            log("Retreived preset: " + presetName);
        }

        // Check if a different preset format is used

        final String presetVer = prefs.getString("BtPresetVerKey", "");
        // Existing presets are kept only when the stored format is 2 or there are none; for
        // example, a non-empty list with no version key fails this test and every preset is wiped.
        final boolean result = presetVer.equals("2") || (presetList.size() == 0);

        if (!result) {
            resetPresets();
            editor.putString("BtPresetVerKey", "2").commit();
            MainActivity.showAlert("Zalvafen Tanpura Preset", "Preset format version change. Please create your presets again", 0);
        }

        // Only an empty stored list reaches here, since resetPresets above always leaves Default
        // in the list.
        if (presetList.size() == 0) {

            // Create the default preset

            savePreset("Default", serializePreset("Default"));
            // Record the preset format that it uses
            editor.putString("BtPresetVerKey", "2");
            // This commit also writes the version string put just before, because both go through
            // the same editor.
            editor.putInt("BtCurrentSettingKey", 0).commit();
        }

        // An index outside the list makes applyPreset fall back to a full reset.
        applyPreset(prefs.getInt("BtCurrentSettingKey", 0));
    }

    public static void setVersion(final String ver) {
        editor.putString("BtVersionKey", ver).commit();
    }

    public static String[] getPresetNames() {

        final int size = presetList.size();

        // Returns null rather than an empty array when no preset exists.
        if (size == 0) {
            return null;
        }

        final String[] names = new String[size];

        return presetList.toArray(names);
    }

    /**
     * Always returns true, because a preset that fails to load is replaced by a reset inside
     * applyPreset rather than reported here.
     */
    public static boolean loadPreset(final int num) {

        applyPreset(num);

        log("Preset " + currentPresetName + " at index " + num + " is loaded successfully");
        return true;
    }

    public static int addPreset(final String presetName) {

        // A duplicate name returns -1 and nothing is stored.
        if (presetList.contains(presetName)) {
            return -1;
        }

        // The new preset captures the current in-memory settings, not the defaults.
        savePreset(presetName, serializePreset(presetName));

        // savePreset has already appended the name, so size-1 is its index: with Default and A
        // stored, adding B gives size 3 and current index 2; currentPresetName is not changed
        // here.
        final int newPresetId = presetList.size();
        editor.putInt("BtCurrentSettingKey", newPresetId-1).commit();

        return 0;
    }

    public static int removePreset(final String name) {

        if (presetList.contains(name)) {

            // Index 0 is the Default preset, which is never removed.
            if (presetList.indexOf(name) == 0) {
                return -2; // Cannot delete 'Default' preset
            }

            removePresetEntry(name);

            // After removal the stored index could point past the end or at a different preset, so
            // Default is loaded.
            loadPreset(0);
            return 0;

        } else {

            return -1;
        }
    }

    public static boolean resetPresets() {

        // Erase all presets

        for (int n = presetList.size(); n != 0; ) {
            // n is never changed, so the loop keeps removing the last name until the one at index
            // 0 is gone; it is skipped entirely when the list starts empty.
            final int idx = presetList.size() - 1;
            final String presetName = presetList.get(idx);
            removePresetEntry(presetName);
            log("Remove preset:" + presetName);
            if (idx == 0) {
                break;
            }
        }

        // Defaults are restored before saving, so the fresh Default preset holds them.
        resetDefaults();
        savePreset("Default", serializePreset("Default"));
        editor.putInt("BtCurrentSettingKey", 0).commit();
        applyPreset(prefs.getInt("BtCurrentSettingKey", 0));

        return true;
    }

    public static String getCurrentPresetName() {
        // Throws IndexOutOfBoundsException if the stored index lies outside the list.
        return presetList.get(prefs.getInt("BtCurrentSettingKey", 0));
    }

    public static void updateCurrentPreset() {

        // Locking on the class keeps two callers from interleaving the remove and put on the
        // shared editor.
        synchronized (Settings.class) {

            // Remove the old entry

            final String curName = getCurrentPresetName();
            final String name = "BtPreset_" + curName;

            // The remove and put are committed together below, rewriting the entry from the
            // current in-memory globalParams under the same key.
            editor.remove(name);
            final String value = serializePreset(curName);
            editor.putString(name, value).commit();

            log("Current configuration has been updated");
        }
    }

    private static void resetDefaults() {

        App.updateState();

        // Channel reset gives both channels the same values. The lines below then make them
        // differ: pluck 2 and 1, balance 0 and 100, tempo 80 and 90. Volume stays 80 on both from
        // reset.
        globalParams.channels[0].reset();
        globalParams.channels[1].reset();

        // The first two harmonics of each channel are disabled, overriding the enabled value of 1
        // that HarmonicParams.reset sets.
        globalParams.channels[0].harmonics[0].enabled = 0;
        globalParams.channels[0].harmonics[1].enabled = 0;
        globalParams.channels[1].harmonics[0].enabled = 0;
        globalParams.channels[1].harmonics[1].enabled = 0;

        globalParams.channels[0].pluck = 2;
        globalParams.channels[1].pluck = 1;

        globalParams.channels[0].balance = 0;
        globalParams.channels[1].balance = 100;

        globalParams.channels[0].tempo = 80;
        globalParams.channels[1].tempo = 90;

        // Amplitudes for harmonics 0 to 5 become 12, 12, 7, 12, 12 and 0 on both channels; phase
        // and decay keep 50 and 100 from reset.
        for (int n=0; n<2; n++) {
            globalParams.channels[n].harmonics[0].amplitude = 12;
            globalParams.channels[n].harmonics[1].amplitude = 12;
            globalParams.channels[n].harmonics[2].amplitude = 7;
            globalParams.channels[n].harmonics[3].amplitude = 12;
            globalParams.channels[n].harmonics[4].amplitude = 12;
            globalParams.channels[n].harmonics[5].amplitude = 0;
        }

        Settings.globalParams.playing  = 0;
        Settings.globalParams.pitch    = 3;
        Settings.globalParams.fineTune = 0;
        Settings.globalParams.volume   = 100;

        Settings.currentPresetName  = "Default";
        Settings.selectedPreset = 0;
    }

    private static void applyPreset(int num) {

        do {
            try {
                // An out-of-range index throws here and takes the same recovery path as an
                // unreadable entry.
                currentPresetName = presetList.get(num);

                // Read the current preset

                final String presetConfig = prefs.getString("BtPreset_" + currentPresetName, "");
                log(presetConfig);
                if (!parsePreset(presetConfig)) {
                    throw new IllegalStateException("Error reading configuration");
                }

                // The app state is refreshed, the profile sent and the index stored only after a
                // successful parse, so a failure never records a bad index.
                App.refreshState();
                Zalvafen.sendProfile();

                // Update the current preset ID

                editor.putInt("BtCurrentSettingKey", num).commit();

                break;

            } catch (Exception ex) {

                // Recovery erases every preset, recreates Default and shows an alert; the loop
                // then tries again with index 0.
                resetPresets();
                MainActivity.showAlert("Preset Error", "Format version change. Please create your presets again", 0);
                num = 0;
            }

        } while (true);
    }

    private static void log(final String message) {
        if (!loggingEnabled) {
            return;
        }

        Log.d("<BtSettings> ", message);
    }

    /**
     * Each name is followed by a space, so Default and A are stored as "Default A ", which init's
     * tokenizer splits back into two names.
     */
    private static void savePresetList() {

        final int size = presetList.size();

        final StringBuilder builder = new StringBuilder();

        for (int i=0; i<size; i++) {
            builder.append(presetList.get(i));
            builder.append(' ');
        }

        final String list = builder.toString();

        editor.putString("BtPresetListKey", list).commit();
    }

    private static void savePreset(final String name, final String value) {

        final String entryName = "BtPreset_" + name;
        editor.putString(entryName, value).commit();
        // The name is appended, so a new preset always gets the next index.
        presetList.add(name);
        savePresetList(); // Save the list also
        log("Added preset:" + entryName);
    }

    private static void removePresetEntry(final String name) {
        final String entryName = "BtPreset_" + name;
        editor.remove(entryName).commit();
        // Removing a name shifts every later preset down one index; the stored current index is
        // not adjusted here.
        presetList.remove(name);
        savePresetList();
    }

    private static boolean parsePreset(final String presetConfig) {

        // Expects 65 tokens: the name, four global values, then for each of two channels six
        // channel values plus four values for each of six harmonics; any tokens beyond these are
        // ignored.
        final StringTokenizer st = new StringTokenizer(presetConfig, " ");

        try {
            // The name stored inside the entry overwrites the one applyPreset took from the list.
            currentPresetName = st.nextToken();

            // Parse global parameters
            globalParams.playing = Integer.valueOf(st.nextToken());
            globalParams.pitch = Integer.valueOf(st.nextToken());
            globalParams.fineTune = Integer.valueOf(st.nextToken());
            globalParams.volume = Integer.valueOf(st.nextToken());

            for (int c = 0; c < 2; c++) {
                globalParams.channels[c].playing = Integer.valueOf(st.nextToken());
                globalParams.channels[c].volume = Integer.valueOf(st.nextToken());
                globalParams.channels[c].tempo = Integer.valueOf(st.nextToken());
                globalParams.channels[c].balance = Integer.valueOf(st.nextToken());
                globalParams.channels[c].profile = Integer.valueOf(st.nextToken());
                globalParams.channels[c].pluck = Integer.valueOf(st.nextToken());

                for (int h = 0; h < 6; h++) {
                    globalParams.channels[c].harmonics[h].amplitude = Integer.valueOf(st.nextToken());
                    globalParams.channels[c].harmonics[h].phase = Integer.valueOf(st.nextToken());
                    globalParams.channels[c].harmonics[h].decayRate = Integer.valueOf(st.nextToken());
                    globalParams.channels[c].harmonics[h].enabled = Integer.valueOf(st.nextToken());
                }
            }

        } catch (Exception ex) {
            // A missing or non-integer token throws, but fields read before it keep their new
            // values, so globalParams can be left partly updated.
            log("Error reading configuration");
            return false;
        }

        return true;
    }

    // Serialize the global params into a String
    private static String serializePreset(final String name) {

        // The field order must match parsePreset exactly, and every value, including the last, is
        // followed by a space.
        final StringBuilder builder = new StringBuilder();

        // Append the name of this configuration

        builder.append(name);
        builder.append(' ');

        // Serialize the global params

        builder.append(globalParams.playing);
        builder.append(' ');
        builder.append(globalParams.pitch);
        builder.append(' ');
        builder.append(globalParams.fineTune);
        builder.append(' ');
        builder.append(globalParams.volume);
        builder.append(' ');

        for (int c=0; c<2; c++) {

            // First place channel level params

            builder.append(globalParams.channels[c].playing);
            builder.append(' ');
            builder.append(globalParams.channels[c].volume);
            builder.append(' ');
            builder.append(globalParams.channels[c].tempo);
            builder.append(' ');
            builder.append(globalParams.channels[c].balance);
            builder.append(' ');
            builder.append(globalParams.channels[c].profile);
            builder.append(' ');
            builder.append(globalParams.channels[c].pluck);
            builder.append(' ');

            for (int h=0;  h<6; h++) {

                // Write all amplitude sliders

                builder.append(globalParams.channels[c].harmonics[h].amplitude);
                builder.append(' ');
                builder.append(globalParams.channels[c].harmonics[h].phase);
                builder.append(' ');
                builder.append(globalParams.channels[c].harmonics[h].decayRate);
                builder.append(' ');
                builder.append(globalParams.channels[c].harmonics[h].enabled);
                builder.append(' ');
            }
        }

        return builder.toString();
    }

    public static String getPresetName(final int num) {
        return presetList.get(num);
    }

    // Inner classes

    public static final class GlobalParams {
        int playing;
        int pitch;
        int fineTune;
        int volume;

        /**
         * Always two channels; parsePreset, serializePreset and resetDefaults use indices 0 and 1
         * directly.
         */
        ChannelParams[] channels = new ChannelParams[2];

        GlobalParams() {
            // Both channels are created before reset, because reset calls reset on each of them.
            channels[0] = new ChannelParams();
            channels[1] = new ChannelParams();
            reset();
        }

        private void reset() {
            playing  = 0;
            pitch    = 3;
            fineTune = 0;
            volume   = 100;
            channels[0].reset();
            channels[1].reset();
        }
    }

    public static final class ChannelParams {
        int playing;
        int volume;
        int tempo;
        int balance;
        int profile;
        int pluck;

        /**
         * Six harmonics per channel, matching the loops over h in parsing and serializing.
         */
        HarmonicParams[] harmonics = new HarmonicParams[6];

        ChannelParams() {
            // The harmonics must exist before reset, because reset calls reset on each one.
            for (int h=0; h<6; h++) {
                harmonics[h] = new HarmonicParams();
            }

            reset();
        }

        public void reset() {
            playing = 0;
            volume = 80;
            tempo = 80;
            balance = 0;
            profile = 0;
            pluck = 2;

            for (int h=0; h<6; h++) {
                harmonics[h].reset();
            }
        }
    }

    public static final class HarmonicParams {
        int amplitude;
        int phase;
        int decayRate;
        int enabled;

        HarmonicParams() {
            reset();
        }

        public void reset() {
            amplitude = 12;
            phase = 50;
            decayRate =100;
            enabled = 1;
        }
    }
}
