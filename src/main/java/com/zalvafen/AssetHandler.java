/*
 * Reads the bundled profile index JSON from the app's assets and records each profile's name,
 * mode, channels, path and version in parallel static arrays. It copies each profile file into the
 * app's private files directory and passes that copy to Zalvafen.initializeProfile with its index,
 * then copies the index file itself last. copyAsset opens through the assets field that
 * loadProfiles sets, so loadProfiles must run first. getProfileNames then returns only the first
 * profileCount entries.
 */
package com.zalvafen;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AssetHandler {

    /**
     * Parallel arrays indexed by profile position with eight slots each, so a ninth JSON entry
     * throws out of range, which loadProfiles catches and reports as failure.
     */
    static String[] profileNames    = new String[8];
    static String[] profileModes    = new String[8];
    static String[] profileChannels = new String[8];
    static String[] profileVersions = new String[8];
    static String[] profilePaths    = new String[8];
    /**
     * Counts profiles fully copied and initialized; it only grows, and getProfileNames sizes its
     * result from it.
     */
    static int      profileCount    = 0;
    static AssetManager assets = null;
    static Logger log  = new Logger("AssetHandler");

    static {
        log.logDebug("Starting logger for assetHandler");
    }

    static boolean loadProfiles(final Context ctx) {

        try {
            // The manager is kept in the static field because copyAsset opens every asset through
            // it.
            assets = ctx.getAssets();
            final InputStream is = assets.open("profiles/bt-tnp-profiles.json");
            final int size = is.available();
            final byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            final String jsonString = new String(buffer, "UTF-8");
            final JSONObject object = new JSONObject(jsonString);

            log.logDebug("Application:" + object.getString("application"));
            log.logDebug("File Version:" + object.getString("fileVersion"));

            final JSONArray array = object.getJSONArray("tanpuraProfiles");

            // Entry i fills slot i of every array, so the arrays stay aligned with the JSON order
            // and with the index passed to initializeProfile.
            for (int i=0; i<array.length(); i++) {
                final JSONObject elem = array.getJSONObject(i);

                if (elem == null) {
                    break;
                }

                profileNames[i]     = elem.getString("name");
                profileModes[i]     = elem.getString("mode");
                profileChannels[i]  = elem.getString("channels");
                profilePaths[i]     = elem.getString("path");
                profileVersions[i]  = elem.getString("version");

                log.logDebug("/" + profileNames[i] + "/" + profileModes[i] + "/" + profileChannels[i] + "/" + profilePaths[i] + "/" + profileVersions[i]);

                final String assetPath = "profiles/" + profilePaths[i];
                final String filePath = ctx.getFilesDir().toString() + "/" + profilePaths[i];

                // A failed copy stops the whole load, leaving profileCount at the number of
                // profiles set up before it.
                if (!copyAsset(assetPath, filePath)) {
                    return false;
                }

                Zalvafen.initializeProfile(filePath, i);
                profileCount++;
            }

            // Copy JSON file to application directory also

            if (!copyAsset("profiles/bt-tnp-profiles.json", ctx.getFilesDir().toString() + "/bt-tnp-profiles.json")) {
                return false;
            }

            return true;

        } catch (final Exception ex) {
            // A missing JSON key, a read error or overflowing the arrays all land here, and the
            // method returns false.
            log.logDebug("Asset handler Exception " + ex.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until read reports -1; the result is always true, and read or
     * write errors propagate as IOException.
     */
    private static boolean copyStream(final InputStream is, final FileOutputStream fos) throws IOException {
        final byte[] buf = new byte[1024];
        int len = 0;

        while (true) {
            len = is.read(buf);

            if (len == -1) {
                break;
            }

            fos.write(buf, 0, len);
        }
        return true;
    }

    private static boolean copyAsset(final String assetPath, final String filePath) {
        try {
            File file = new File(filePath);
            // An existing destination is kept as is, so files copied on an earlier run are neither
            // rewritten nor compared with the asset.
            if (file.exists()) {
                log.logDebug("Skipping " + filePath);
                return true;
            }

            // try-with-resources closes both streams even when the copy throws.
            try (InputStream is = assets.open(assetPath);
                 FileOutputStream fos = new FileOutputStream(filePath)) {
                copyStream(is, fos);
            }

        } catch (final Exception ex) {
            log.logDebug("assets cannot be read:" + ex.getLocalizedMessage());
            // Deleting the destination after a failure keeps a partial file from passing the
            // exists check on the next run.
            new File(filePath).delete();
            return false;
        }

        log.logDebug("Copied file " + assetPath + " to " + filePath);

        return true;
    }

    public static String[] getProfileNames() {

        // The result holds exactly profileCount names, so unfilled slots of the fixed arrays are
        // never returned.
        String[] names = new String[profileCount];
        for (int i=0; i<profileCount; i++) {
            names[i] = profileNames[i];
        }
        return names;
    }
}
