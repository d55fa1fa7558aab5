/*
 * Main screen of a tanpura trial. On creation it sizes the layout and text to the physical screen
 * width and records package and installer details into App. It then starts Settings and the native
 * layer through Zalvafen, and wires press-and-hold repeaters for pitch and fine tune. Layout
 * clicks arrive in ButtonClicked, which opens dialogs for resources, pluck style, presets and
 * profiles, or selects a tanpura and then starts or stops the foreground service to match the
 * playing value. Most state is static and shared with App, Settings and Zalvafen, and App.activity
 * must point at this instance before any dialog or intent is built from it.
 */
package com.zalvafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvafen.tanpura.trial.R;

import java.util.ArrayList;

/**
 * Suppresses deprecation warnings for calls used below, such as setInverseBackgroundForced and the
 * no-argument Handler constructor.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {


    // Global variables

    static CallStateListener viewHelper ;

    /**
     * Counts the calls to showTrialEnd that get past the trialEnded check; its parity decides
     * whether the trial-end dialog appears.
     */
    static int trialLaunchCount ;

    /**
     * Assigned in the static initializer at the end of the class, so it exists as soon as the
     * class is loaded, before any onCreate.
     */
    static Logger log ;


    /**
     * Converts the view's current text size from pixels to dp by dividing by density, multiplies
     * by textScale, and floors the result at 18 dp. For example, 20 px at density 2.0 is 10 dp;
     * with textScale 1.5 that gives 15 dp, which is raised to 18. It needs density and textScale
     * already set, as onCreate does before calling it.
     */
    private void scaleTextView(int id) {
        TextView tw = (TextView) findViewById(id) ;
        float origSize = tw.getTextSize() / density ;
        float factoredSize = textScale * origSize ;

        if (factoredSize < 18.0f)
            factoredSize = 18.0f ;

        tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, factoredSize) ;

        App.trace() ;
    }


    /**
     * Same computation and 18 dp floor as scaleTextView, applied to a Button found by id.
     */
    private void scaleButton(int id) {
        Button tw = (Button) findViewById(id) ;
        float origSize = tw.getTextSize() / density ;
        float factoredSize = textScale * origSize ;

        if (factoredSize < 18.0f)
            factoredSize = 18.0f ;

        tw.setTextSize(TypedValue.COMPLEX_UNIT_DIP, factoredSize) ;

        App.trace() ;
    }


    /**
     * Uses App.activity as the intent's context, so it may only run after onCreate has assigned
     * it.
     */
    private void updateForegroundService() {
        Intent fgS = new Intent(App.activity, fgs.class) ;

        // Playing value 1 starts the foreground service and the engine. Any other value sends the
        // stop action through the same startService call.
        if (Settings.globalParams.playing == 1) {
            fgS.setAction("com.zalvafen.fgs.action.action.startforeground") ;
            startService(fgS) ;

            // The engine is started only in the playing branch, after the start request has been
            // sent to the service.
            Zalvafen.startZalvafen() ;
        }
        else {
            fgS.setAction("com.zalvafen.fgs.action.action.stopforeground") ;
            startService(fgS) ;
        }
    }


    /**
     * Passes action 0, so dismissing the alert leaves the app open.
     */
    static void showWhatsNew() {
        MainActivity.showAlert("What's new !!", StringLoader.getString("whats-new"), 0) ;
    }


    // An action of 1 closes the app once the alert is dismissed

    public static void showAlert(String title, String message, final int action) {
        // Built on App.activity rather than a passed context, so this static helper works from any
        // caller once onCreate has set it.
        AlertDialog.Builder builder = new AlertDialog.Builder(App.activity) ;

        if (title != null)
            builder.setTitle(title) ;

        // Not cancelable, so OK is the only way out and the close action for value 1 cannot be
        // bypassed with back or an outside touch.
        builder.setIcon(R.drawable.ic_launcher).setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // action is captured by the listener; any value other than 1 only
                        // dismisses the dialog.
                        if (action == 1) {
                            App.trace() ;
                            App.activity.finish() ;
                        }
                    }

                }).setCancelable(false).create().show() ;
    }


    /**
     * Screen metrics filled in by onCreate; they are static so other code can read them without an
     * instance.
     */
    static int screenWidth ;
    static int screenHeight ;
    static float xDpi ;
    static float yDpi ;
    /**
     * widthInches is capped at 3.5 in onCreate, so it never exceeds 3.5 after that point.
     */
    static float widthInches ;
    static float heightInches ;
    /**
     * density is the dp-to-pixel factor; the two scaling helpers divide text sizes by it.
     */
    static float density ;
    /**
     * textScale is widthInches / 2.2, set in onCreate before any view is scaled.
     */
    static float textScale ;


    /**
     * Becomes 1 once the trial-end dialog has been shown; showTrialEnd returns at once while it is
     * 1.
     */
    static int trialEnded = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById call below, which would otherwise find nothing.
        setContentView(R.layout.activity_main) ;

        // Hide the volume controls

        LinearLayout volumeLayout = (LinearLayout) findViewById(R.id.VolMainLayoutId) ;
        volumeLayout.setVisibility(View.GONE) ;

        // Static, so it is created once per process with the first MainActivity instance, and
        // later instances reuse it.
        if (viewHelper == null)
            viewHelper = new CallStateListener(this) ;

        // Scale the view based on the width and density of the device

        DisplayMetrics dm = getResources().getDisplayMetrics() ;

        screenWidth = dm.widthPixels ;
        screenHeight = dm.heightPixels ;

        xDpi = dm.xdpi ;
        yDpi = dm.ydpi ;
        density = dm.density ;

        // Raises each dpi to at least the value implied by density (160 dpi per density unit), so
        // a device reporting a low dpi does not inflate its inch size. For example, density 2.0
        // gives a floor of 320; a reported 300 becomes 320.
        if (density * 160.0f > xDpi) xDpi = density * 160.0f ;
        if (density * 160.0f > yDpi) yDpi = density * 160.0f ;

        // Physical size in inches, for example 1080 px / 320 dpi = 3.375 in.
        widthInches = (float) screenWidth / xDpi ;
        heightInches = (float) screenHeight / yDpi ;

        // On large screens the sized block stays 3.5 inches wide and the text scale stops growing.
        if (widthInches > 3.5f)
            widthInches = 3.5f ;

        // Sets the SizedId block width back in pixels as xDpi * widthInches. This equals the full
        // screen width unless the 3.5 inch cap applied, in which case it is, for example, 320 *
        // 3.5 = 1120 px.
        ViewGroup.LayoutParams sp = ((LinearLayout) findViewById(R.id.SizedId)).getLayoutParams() ;
        ((LinearLayout.LayoutParams) sp).width = (int) (xDpi * widthInches) ;
        ((LinearLayout) findViewById(R.id.SizedId)).setLayoutParams(sp) ;

        // Scale relative to a 2.2 inch reference width: 3.375 in gives about 1.53, and the 3.5 in
        // cap limits it to about 1.59.
        textScale = widthInches / 2.2f ;

        // Each view is scaled from the sizes in the layout that setContentView just inflated.
        scaleTextView(R.id.PitchValueId) ;
        scaleTextView(R.id.MainVolDispId);
        scaleTextView(R.id.VolValueId);
        scaleTextView(R.id.BalanceValueId);
        scaleTextView(R.id.PluckSelId1);
        scaleTextView(R.id.TempoValueId);
        scaleTextView(R.id.TD);
        scaleTextView(R.id.ProfSelId1);

        scaleButton(R.id.ResetAppId);
        scaleButton(R.id.ResourcesButtonId);
        scaleButton(R.id.ProfSelId2);
        scaleButton(R.id.Zalvafen1SelId);
        scaleButton(R.id.Zalvafen2SelId);
        scaleButton(R.id.PluckSelId2);
        scaleButton(R.id.Swara1Id);
        scaleButton(R.id.Swara2Id);
        scaleButton(R.id.Swara3Id);
        scaleButton(R.id.Swara4Id);
        scaleButton(R.id.Swara5Id);
        scaleButton(R.id.Swara6Id);

        // Cleared again in onDestroy.
        activityVisible = true ;

        // This must be set before anything below builds a dialog or intent from
        // App.activity, such as showAlert and updateForegroundService.
        App.activity = this ;
        App.resources = this.getResources() ;

        // Any failure while reading package info falls back to versionName NA and installer local.
        try {

            PackageManager manager = getPackageManager();

            // firstTanpuraLabel holds the package name here and is the key for the two package
            // manager lookups.
            App.firstTanpuraLabel = getPackageName() ;

            App.versionName = manager.getPackageInfo(App.firstTanpuraLabel, 0).versionName ;

            // lastMessage holds the installer package name. It is later compared with storestring
            // to decide App.authorized, and it is shown as Vendor in the about dialog.
            App.lastMessage = manager.getInstallerPackageName(App.firstTanpuraLabel) ;

            App.startTime = 1556959024201L ;

            // A null installer becomes NA, which then fails the storestring match below.
            if (App.lastMessage == null)
                App.lastMessage = "NA" ;
        }
        catch (Exception e) {
            App.versionName = "NA" ;
            App.lastMessage = "local" ;
        }

        // startApp, initUi and Settings.init run in this order, after App.activity and
        // App.resources are set.
        Zalvafen.startApp() ;

        App.initUi() ;

        Settings.init(this) ;

        // Set up the auto-repeaters for the pitch and fine tune

        if (! repeatersStarted) {
            // Set before the repeaters are built. The flag is an instance field, so each new
            // MainActivity attaches touch listeners to its own freshly inflated buttons.
            repeatersStarted = true ;

            // Mode 2 repeaters step the fine tune by +1 or -1 within -100..100 and show the raw
            // number in PitchValueId.
            AutoRepeater autor1 = new AutoRepeater(
                    (Button) findViewById(R.id.TuneUpId), (TextView) findViewById(R.id.PitchValueId), 2, -100, 100, 1, false, null) ;
            AutoRepeater autor2 = new AutoRepeater(
                    (Button) findViewById(R.id.TuneDnId), (TextView) findViewById(R.id.PitchValueId), 2, -100, 100, -1, false, null) ;

            // Mode 1 repeaters step the pitch index within 0..pitchNames.length - 1 and show the
            // pitch name. The objects are not stored, because each constructor registers a touch
            // listener on its button that keeps the repeater reachable.
            AutoRepeater autor3 = new AutoRepeater(
                    (Button) findViewById(R.id.PitchUpId), (TextView) findViewById(R.id.PitchValueId), 1, 0, App.pitchNames.length - 1, 1, true, App.pitchNames) ;
            AutoRepeater autor4 = new AutoRepeater(
                    (Button) findViewById(R.id.PitchDnId), (TextView) findViewById(R.id.PitchValueId), 1, 0, App.pitchNames.length - 1, -1, true, App.pitchNames) ;
        }

        // Authorization can only be cleared here, never set to true; it is cleared whenever the
        // installer differs from storestring.
        if (App.lastMessage == null ||
                ! App.lastMessage.equals(App.resources.getString(R.string.storestring)))
            App.authorized = false ;

        // Unauthorized runs show a visible banner in AuthFailureId.
        if (! App.authorized) {
            TextView tv = (TextView) findViewById(R.id.AuthFailureId) ;
            tv.setVisibility(View.VISIBLE) ;
            tv.setText("Non Play-Store / Unauthorized") ;
        }

        Zalvafen.passNativeStatus() ;

        // A stored version that differs from the installed one shows the release notes. Otherwise
        // the welcome alert shows once per process, selects tanpura 0 with flag 0 and syncs the
        // foreground service.
        if (! Settings.getVersion().equals(App.versionName)) {
            Settings.setVersion(App.versionName) ;

            showAlert("Version " + App.versionName, StringLoader.getString("whats-new"), 0) ;
            Settings.setVersion(App.versionName) ;
        }
        else if (! welcomeShown) {
            showAlert("Zalvafen Tanpura Trial", StringLoader.getString("trial-welcome"), 0) ;
            welcomeShown = true ;

            App.selectTanpura(0, 0) ;

            updateForegroundService() ;
        }
    }


    /**
     * Static, so the welcome alert is not repeated when the activity is recreated in the same
     * process.
     */
    static boolean welcomeShown = false ;

    static boolean activityVisible ;

    static boolean checkedFlag = false ;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /**
     * Each call that gets past the trialEnded check increments trialLaunchCount. Odd counts
     * return, so from a count of 0 the first call shows nothing and the second shows the dialog
     * and sets trialEnded, after which every call returns at once.
     */
    public static void showTrialEnd() {
        if (MainActivity.trialEnded == 1)
            return ;

        MainActivity.trialLaunchCount++ ;

        new StringBuilder("TrialC").append(MainActivity.trialLaunchCount) ;
        App.trace() ;

        // Show this only on every second call

        if ((MainActivity.trialLaunchCount & 1) != 0)
            return ;

        MainActivity.trialEnded = 1 ;

        // Built on App.activity so this static method can be called without an instance.
        AlertDialog.Builder builder = new AlertDialog.Builder(App.activity) ;

        builder.setTitle("Zalvafen Tanpura Trial") ;
        builder.setIcon(R.drawable.ic_launcher) ;
        builder.setMessage(StringLoader.getString("trial-end")) ;

        builder.setPositiveButton("Buy !",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Buy opens the store through App.openStore; Later only dismisses the
                        // dialog.
                        App.openStore() ;
                    }

                }
        ) ;

        builder.setNeutralButton("Later",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                    }

                }
        ) ;

        // Not cancelable, so the user must pick Buy or Later.
        builder.setCancelable(false) ;

        AlertDialog alert = builder.create() ;
        alert.show() ;
    }


    /**
     * Per-instance guard for the repeater setup in onCreate.
     */
    boolean repeatersStarted = false ;


    /**
     * Click handler that dispatches on the clicked view's id; ids not listed in the switch do
     * nothing.
     */
    public void ButtonClicked(View tb) {
        int buttonId = tb.getId() ;

        App.trace() ;

        int tanpuraId ;

        switch (buttonId) {
            case R.id.ResourcesButtonId:

                // List of help, info and store actions

                final ArrayList<String> rcList = new ArrayList<String>() ;

                AlertDialog.Builder rcBuilder = new AlertDialog.Builder(this) ;
                rcBuilder.setTitle("Zalvafen Resources") ;

                rcList.add("Help with usage") ;
                rcList.add("About the app") ;
                rcList.add("Like the app!!") ;
                rcList.add("Whats new!") ;

                // The optional Activate entry is appended last at index 4, which the listener
                // handles as case 4.
                if (Authenticator.isFModePollingEnabled())
                    rcList.add(rcList.size(), "Activate") ;

                // listId is the position in rcList, so 0 to 3 always match the four fixed entries
                // in the order they were added.
                rcBuilder.setItems(rcList.toArray(new String[rcList.size()]), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int listId) {

                        Intent intent ;

                        switch (listId) {
                            case 0:
                                intent = new Intent(MainActivity.this, HelpActivity.class) ;
                                startActivityForResult(intent, 0) ;

                                break ;

                            case 1:
                                AlertDialog.Builder builder = new AlertDialog.Builder(App.activity) ;

                                builder.setTitle("Zalvafen Tanpura") ;
                                builder.setIcon(R.drawable.ic_launcher) ;
                                // Shows the stored version, user, last preset,
                                // Zalvafen.startTimestamp and the installer name held in
                                // lastMessage.
                                builder.setMessage("Version - " + Settings.getVersion() + "\n" +
                                                   "User -   "  + Authenticator.getUserName() + "\n" +
                                                   "Last Preset -  "  + Settings.getCurrentPresetName() + "\n" +
                                                   "Times: " + Zalvafen.startTimestamp + "\n" +
                                                   "Vendor: " + App.lastMessage + "\n" +
                                                   "Support - support@appsupport.example") ;

                                builder.setNeutralButton("OK",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }

                                        }
                                ) ;

                                AlertDialog alert = builder.create() ;
                                alert.show() ;

                                break ;

                            case 2:
                                // Tries the market scheme first; if starting that activity throws,
                                // the catch opens the store's web page for the same package
                                // instead.
                                Uri uri = Uri.parse("market://details?id=" + App.activity.getPackageName()) ;

                                App.trace() ;

                                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri) ;
                                try {
                                    startActivity(intent2) ;
                                } catch (Exception anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + App.activity.getPackageName()))) ;
                                }
                                break ;

                            case 3:
                                showWhatsNew() ;
                                break ;

                            // Reachable only when the Activate entry was added above.
                            case 4:
                                Authenticator.checkActivation() ;

                                break ;
                        }
                    }
                });

                // The dialog from create() is not kept; show() on the builder creates and shows
                // its own dialog.
                rcBuilder.create() ;
                rcBuilder.show() ;

                break ;

            // Both pluck controls fall through to the same picker.
            case R.id.PluckSelId1:

            case R.id.PluckSelId2:

                AlertDialog.Builder builder = new AlertDialog.Builder(App.activity);

                builder.setTitle("Pick Pluck Style");

                builder.setItems(App.pluckPatterns, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int listId) {
                        // listId indexes App.pluckPatterns and is stored on the selected preset's
                        // channel before Zalvafen.sendPluck sends it.
                        Settings.globalParams.channels[Settings.selectedPreset].pluck = listId ;

                        // The label is always written to PluckSelId2, whichever pluck control was
                        // tapped.
                        App.setTextById(R.id.PluckSelId2, 0, App.pluckPatterns[Settings.globalParams.channels[Settings.selectedPreset].pluck]) ;

                        Zalvafen.sendPluck() ;
                    }

                });

                builder.setInverseBackgroundForced(true);
                AlertDialog fileSelDialog = builder.create();
                fileSelDialog.show();
                break;

            case R.id.ResetAppId:

                // The position in menuList picks the case in the listener below, so the order of
                // the entries and the cases must match.
                final String [] menuList = { "Load Preset", "Save as new preset", "Remove a Preset", "Clear All" } ;

                AlertDialog.Builder presets = new AlertDialog.Builder(this) ;

                presets.setTitle("Zalvafen Presets") ;

                presets.setItems(menuList, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface d, int which) {
                        switch(which) {
                            case 0:
                                // item is a position in presetNames and is passed unchanged to
                                // Settings.loadPreset, so both must use the same preset ordering.
                                String [] presetNames = Settings.getPresetNames() ;

                                AlertDialog.Builder loadBuilder = new AlertDialog.Builder(MainActivity.this) ;

                                loadBuilder.setTitle("Zalvafen Presets") ;

                                loadBuilder.setItems(presetNames, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        Settings.loadPreset(item) ;

                                        App.refreshUi() ;
                                    }

                                }).create().show() ;
                            break ;

                            case 1:
                                final EditText edittext = new EditText(App.activity) ;

                                AlertDialog.Builder alert = new AlertDialog.Builder(App.activity) ;
                                alert.setMessage("Enter a short one-word nickname") ;

                                alert.setView(edittext) ;

                                alert.setCancelable(true) ;

                                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Empty input saves nothing. Otherwise spaces, newlines
                                        // and carriage returns are stripped before saving, so "my
                                        // raga" becomes "myraga".
                                        String newNickName = edittext.getText().toString() ;
                                        if (newNickName.equals(""))
                                            return ;

                                        newNickName = newNickName.replaceAll(" ", "").replaceAll("\\n", "").replaceAll("\\r", "") ;
                                        App.trace() ;

                                        Settings.addPreset(newNickName) ;
                                    }
                                });

                                AlertDialog edit = alert.create() ;

                                edit.show() ;
                            break ;

                            case 2:
                                showRemovePresets() ;
                            break ;

                            case 3:
                                AlertDialog.Builder clearAlert = new AlertDialog.Builder(MainActivity.this) ;

                                clearAlert.setTitle("Clear all the stored presets?") ;

                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // YES and NO share this listener; only the positive button
                                        // clears the presets.
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            Settings.resetPresets() ;

                                            App.trace() ;
                                        }
                                    }
                                } ;

                                clearAlert.setPositiveButton("YES", dialogClickListener).setNegativeButton("NO", dialogClickListener)
                                        .setIcon(R.drawable.ic_launcher).setCancelable(false).setInverseBackgroundForced(true).show() ;

                            break ;
                        }
                    }
                }) ;

                AlertDialog d2 = presets.create() ;
                presets.show() ;

            break ;

            case R.id.ProfSelId2:
                AlertDialog.Builder profileBuilder = new AlertDialog.Builder(App.activity);

                profileBuilder.setTitle("Pick Profile");

                profileBuilder.setItems(AssetHandler.getProfileNames(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int listId) {
                        String warnings = "" ;

                        // profileModes and profileChannels are indexed with the same listId as the
                        // names list, so those arrays must line up with getProfileNames.
                        if (AssetHandler.profileModes[listId].equals("Experimental"))
                            warnings += "This is an experimental profile !!\n" ;

                        // For a two-channel profile, the other tanpura (selectedPreset ^ 1 flips 0
                        // and 1) gets playing 0, and that channel is resent.
                        if (AssetHandler.profileChannels[listId].equals("2")) {
                            warnings += "You have selected a stereo profile and only one tanpura can be played" ;

                            int other = Settings.selectedPreset ^ 1 ;

                            Settings.globalParams.channels[other].playing = 0 ;

                            Zalvafen.sendChannel(other) ;

                            if (other == 0)
                                findViewById(R.id.Zalvafen1SelId) ;
                            else
                                findViewById(R.id.Zalvafen2SelId) ;
                        }

                        if (! warnings.isEmpty())
                            MainActivity.showAlert("Stereo Profile!!", warnings, 0) ;

                        // Both channels always get the same profile, then sendChannelProfiles
                        // sends both to the engine.
                        Settings.ChannelParams first = Settings.globalParams.channels[0] ;
                        Settings.ChannelParams second = Settings.globalParams.channels[1] ;

                        second.profile = listId ;
                        first.profile = listId ;

                        // The label comes from channel 0's profile, which equals listId after the
                        // assignments above.
                        App.setTextById(R.id.ProfSelId2, 0, AssetHandler.profileNames[Settings.globalParams.channels[0].profile]) ;

                        App.trace() ;

                        Zalvafen.sendChannelProfiles() ;
                    }
                });

                profileBuilder.setInverseBackgroundForced(true);

                AlertDialog profileSelDialog = profileBuilder.create();
                profileSelDialog.show();
                break ;

            case R.id.Zalvafen1SelId:
                // Selects with flag 1, then starts or stops the foreground service to match the
                // playing value.
                tanpuraId = 0 ;

                // Flag 1 here, where onCreate's welcome path and the TD button pass 0.
                App.selectTanpura(tanpuraId, 1) ;

                updateForegroundService() ;
                break;

            case R.id.Zalvafen2SelId:
                tanpuraId = 1 ;

                App.selectTanpura(tanpuraId, 1) ;
                updateForegroundService() ;

                break;

            // Resets the engine, reselects the current tanpura with flag 0, then syncs the
            // foreground service to the resulting playing value.
            case R.id.TD:
                Zalvafen.sendReset() ;

                tanpuraId = Settings.selectedPreset ;

                App.selectTanpura(tanpuraId, 0) ;

                updateForegroundService() ;
                break ;
        }
    }


    public void ChangePitchDirect(View tb) {

        // Builds each label as the pitch name plus the matching PitchNamesAppend entry in
        // parentheses; that array needs at least as many entries as pitchNames.
        int n = App.pitchNames.length ;
        String strings[] = new String[n] ;
        String strings2[] = App.resources.getStringArray(R.array.PitchNamesAppend) ;

        for (int i = 0; i < n; i++)
            strings[i] = App.pitchNames[i] + " (" + strings2[i] + ")" ;

        AlertDialog.Builder builder = new AlertDialog.Builder(App.activity) ;

        builder.setTitle("Pick the pitch") ;
        builder.setItems(strings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int listId) {
                // Picking the current pitch changes nothing and keeps the fine tune. Any other
                // pick resets fine tune to 0 and sends both values, as the mode 1 repeater does.
                if (listId == Settings.globalParams.pitch)
                    return ;

                Settings.globalParams.pitch = listId ;
                Settings.globalParams.fineTune = 0 ;

                Zalvafen.sendPitch() ;
                Zalvafen.sendFineTune() ;

                App.updateFineTuneSeeker() ;
                App.updatePitchText() ;
                App.tickExtension() ;
            }
        }) ;

        AlertDialog alert = builder.create() ;
        alert.show() ;
    }


    // Recursively show the preset deletion dialog

    final void showRemovePresets() {
        final String [] menuList = Settings.getPresetNames() ;

        AlertDialog.Builder presets = new AlertDialog.Builder(this) ;

        presets.setTitle("Remove User Presets") ;

        presets.setItems(menuList, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface d, int which) {
                // The name is looked up by position through Settings rather than read from
                // menuList.
                String presetName = Settings.getPresetName(which) ;

                int ret = Settings.removePreset(presetName) ;

                // A negative result is only logged. The list is shown again either way, rebuilt
                // from the current names, until the user dismisses it.
                if (ret < 0)
                    App.log("Preset " + presetName + " cannot be deleted!!") ;

                showRemovePresets() ;
            }

        }) ;

        AlertDialog d2 = presets.create() ;
        d2.show() ;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml
        int id = item.getItemId() ;

        // action_presets is consumed with no effect; action_help opens HelpActivity, the same way
        // the resources list does.
        if (id == R.id.action_presets)
            return true ;
        else if (id == R.id.action_help) {
            Intent intent = new Intent(MainActivity.this, HelpActivity.class) ;
            startActivityForResult(intent, 0) ;

            return true ;
        }

        return super.onOptionsItemSelected(item) ;
    }

    @Override
    protected void onPause() {
        // Saves the live settings into the current preset each time the activity leaves the
        // foreground.
        Settings.updateCurrentPreset() ;

        super.onPause() ;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy() ;

        activityVisible = false ;

        App.trace() ;
    }


    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity is
        // kept.
        moveTaskToBack(true);
    }


    static {
        log = new Logger("G") ;
        log.logDebug("Starting global logger ") ;
    }


    /**
     * Press-and-hold stepper. The touch listener records the action and posts repeatTask. On DOWN
     * the task sets a 500 ms delay and steps once, then keeps rescheduling itself through
     * advanceValue while the button stays pressed, with a shorter delay each time. On UP it
     * removes any pending runs.
     */
    final class AutoRepeater {

        Button button ;
        int mode ;
        int minValue ;
        int maxValue ;
        int step ;
        TextView valueView ;
        boolean useLabels ;
        String labels[] ;
        int repeatDelay ;
        Handler handler ;
        /**
         * Last touch action seen. The listener sets it, and advanceValue resets it to -1 after
         * each step so later runs take the held path.
         */
        int touchAction ;


        Runnable repeatTask = new Runnable() {

            @Override
            public void run() {
                boolean first = false ;

                // DOWN resets the delay and skips the pressed check for the first step; UP cancels
                // pending runs and steps nothing.
                switch (touchAction) {
                    case MotionEvent.ACTION_DOWN:
                        repeatDelay = 500 ;
                        first = true ;
                        break ;

                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(repeatTask) ;
                        return ;
                }

                // Later runs stop as soon as the button is no longer pressed, even if no UP was
                // seen.
                if (! first && ! MainActivity.this.findViewById(button.getId()).isPressed()) {
                    App.trace() ;

                    handler.removeCallbacks(repeatTask) ;
                    return ;
                }


                int current ;
                int origCurrent ;

                // Mode 1 steps the pitch index. Mode 2 steps the fine tune.
                switch (mode) {
                    case 1:
                        // Stepping the pitch resets fine tune to 0 and sends both values. Nothing
                        // is sent when the step would leave the range.
                        origCurrent = Settings.globalParams.pitch ;
                        current = advanceValue(origCurrent) ;

                        if (current != origCurrent) {
                            Settings.globalParams.pitch = current ;
                            Settings.globalParams.fineTune = 0 ;

                            Zalvafen.sendPitch() ;
                            Zalvafen.sendFineTune() ;

                            App.updateFineTuneSeeker() ;
                            App.updatePitchText() ;
                            App.tickExtension() ;
                        }
                        break ;

                    case 2:
                        // Fine tune steps only resend the fine tune and refresh its seeker and the
                        // pitch text.
                        origCurrent = Settings.globalParams.fineTune ;

                        current = advanceValue(origCurrent) ;

                        if (current != origCurrent) {
                            Settings.globalParams.fineTune = current ;

                            App.updateFineTuneSeeker() ;

                            App.updatePitchText() ;

                            Zalvafen.sendFineTune() ;
                        }
                        break ;
                }
            }
        } ;


        public AutoRepeater(Button b, TextView tw, int tmode, int tmin, int tmax, int tstep, boolean tlabel, String [] tlabels) {
            button = b ;
            mode = tmode ;
            minValue = tmin ;
            maxValue = tmax ;
            step = tstep ;
            valueView = tw ;
            useLabels = false ;

            if (tlabel) {
                useLabels = true ;
                labels = tlabels ;
            }

            // A Handler created without a looper binds to the calling thread's looper, here the
            // main thread, since onCreate builds the repeaters.
            handler = new Handler() ;

            button.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent m) {
                    touchAction = m.getAction() ;

                    if (touchAction == MotionEvent.ACTION_UP || touchAction == MotionEvent.ACTION_DOWN) {
                        handler.post(repeatTask) ;
                    }

                    // Returns false so the button still receives the event and updates its pressed
                    // state, which repeatTask checks.
                    return false ;
                }

            });
        }


        // Step the value while it stays in range and schedule the next, faster repeat

        final int advanceValue(int current) {
            int next = current ;
            int potential = next + step ;

            // Out-of-range steps return current unchanged and schedule nothing, so repeating stops
            // at the limit; for example, fine tune 100 with step +1 gives 101, which is rejected.
            if (potential >= minValue && potential <= maxValue) {
                next = potential ;

                // Shows pitchNames[next] when labels are in use, otherwise the number.
                valueView.setText("" + (useLabels ? labels[next] : next)) ;

                // Marks later runs as repeats, so repeatTask checks isPressed instead of resetting
                // the delay.
                touchAction = -1 ;

                handler.postDelayed(repeatTask, repeatDelay) ;

                // Each repeat shortens the delay by about 12%: 500, then 438, then 383, and so on.
                // It stops shrinking once it reaches 40 or less.
                if (repeatDelay > 40)
                    repeatDelay = (int) (0.8765 * repeatDelay) ;
            }

            return next ;
        }
    }
}
