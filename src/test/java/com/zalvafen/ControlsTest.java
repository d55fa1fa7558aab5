/*
 * Drives the main screen's controls through a freshly launched app and checks both the text they
 * show and the values they leave in Settings.globalParams. Each test starts from Screen.launch,
 * which resets the app's static state, so no test sees another's pitch or open dialogs. The touch
 * helpers send raw down and up events, so press-and-hold repeaters can be timed against the paused
 * main looper. The dialog helpers click a control and then pick an item from the list dialog it
 * opens. Pitch is read back as its label, where the fine-tune seek bar's progress 100 stands for
 * zero cents.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zalvafen.tanpura.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Replaced by a recreated activity in one test, so the helpers read views from whichever
     * instance is current.
     */
    private MainActivity main;

    @Before
    public void launch() {
        main = Screen.launch();
    }

    /**
     * The label combines note and fine tune, for example "C + 30 Cents" after the tune bar moves
     * from 100 to 130.
     */
    private String pitch() {
        return Screen.text(main, R.id.PitchValueId);
    }

    /**
     * Down time and event time are both now, at coordinate 0,0, and the event goes straight to the
     * view's dispatch. The zero-second idle runs whatever the press posted without moving the
     * clock, so timed repeats fire only under idleMillis or Screen.idle.
     */
    private void touch(final int id, final int action) {
        final long now = SystemClock.uptimeMillis();
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        Screen.idle(0);
    }

    /**
     * Advances the same main looper that Screen.idle advances, but in milliseconds, for checking
     * repeat intervals finer than a second.
     */
    private void idleMillis(final int millis) {
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Index into the pitch list, whose item 0 is A, so 3 is C, 5 is D and 11 is G#, as the tests
     * below read back.
     */
    private void pickPitch(final int index) {
        Screen.click(main, R.id.PitchValueId);
        Screen.pick(index);
    }

    private void seek(final int id, final int progress) {
        ((SeekBar) main.findViewById(id)).setProgress(progress);
    }

    /**
     * Picks from the resources list: 0 is help, 1 the information message, 2 the store page and 3
     * what's new.
     */
    private void resources(final int choice) {
        Screen.click(main, R.id.ResourcesButtonId);
        Screen.pick(choice);
    }

    @Test
    public void holdingPitchUpStepsFasterUntilReleased() {
        // The first step comes on the press itself, C to C#.
        touch(R.id.PitchUpId, MotionEvent.ACTION_DOWN);
        assertEquals("C# + 0 Cents", pitch());
        // After 500 ms the repeater steps to D, and the next step must come within 438 ms, so the
        // interval has to shrink after the first repeat.
        idleMillis(500);
        assertEquals("D + 0 Cents", pitch());
        idleMillis(438);
        assertEquals("D# + 0 Cents", pitch());

        // After release, two idle seconds must leave D#, which shows the repeater was cancelled
        // rather than merely slow.
        touch(R.id.PitchUpId, MotionEvent.ACTION_UP);
        Screen.idle(2);
        assertEquals("D# + 0 Cents", pitch());

        // A single down and up on the other button steps exactly once, D# back to D.
        touch(R.id.PitchDnId, MotionEvent.ACTION_DOWN);
        touch(R.id.PitchDnId, MotionEvent.ACTION_UP);
        assertEquals("D + 0 Cents", pitch());
    }

    @Test
    public void pitchButtonsStillStepAfterTheScreenIsRecreated() {
        // Recreation builds a new activity from the same controller, so the button listeners must
        // be attached again for the step to happen.
        main = Screen.controller.recreate().get();
        touch(R.id.PitchUpId, MotionEvent.ACTION_DOWN);
        touch(R.id.PitchUpId, MotionEvent.ACTION_UP);

        assertEquals("C# + 0 Cents", pitch());
    }

    @Test
    public void pitchRepeaterStopsAtTheEnd() {
        // G#, index 11, is the last pitch; a second of holding must neither wrap nor pass it, and
        // the stored pitch equals the list index.
        pickPitch(11);
        touch(R.id.PitchUpId, MotionEvent.ACTION_DOWN);
        Screen.idle(1);

        assertEquals("G# + 0 Cents", pitch());
        assertEquals(11, Settings.globalParams.pitch);
    }

    @Test
    public void pitchListPicksAPitchAndResetsTheFineTune() {
        // Progress 130 is +30 cents; picking a different pitch must bring the bar back to 100,
        // which is zero cents.
        seek(R.id.FineTuneSeeker, 130);
        Screen.click(main, R.id.PitchValueId);

        assertEquals("Pick the pitch", Screen.title());
        assertEquals("A (Safed 6)", shadowOf(Screen.dialog()).getItems()[0].toString());
        Screen.pick(5);
        assertEquals("D + 0 Cents", pitch());
        assertEquals(100, ((SeekBar) main.findViewById(R.id.FineTuneSeeker)).getProgress());
    }

    @Test
    public void pitchListLeavesTheCurrentPitchAsItIs() {
        // Picking C, the pitch already shown, keeps the +30 cents, unlike the pick of D in the
        // test above.
        seek(R.id.FineTuneSeeker, 130);
        pickPitch(3);

        assertEquals("C + 30 Cents", pitch());
    }

    @Test
    public void fineTuneStepsWithTheButtonsAndFollowsItsSeekBar() {
        // Each tap moves one cent and the bar follows it: 100 minus one is 99, shown as "C - 1
        // Cents".
        touch(R.id.TuneDnId, MotionEvent.ACTION_DOWN);
        touch(R.id.TuneDnId, MotionEvent.ACTION_UP);
        assertEquals("C - 1 Cents", pitch());
        assertEquals(99, ((SeekBar) main.findViewById(R.id.FineTuneSeeker)).getProgress());

        touch(R.id.TuneUpId, MotionEvent.ACTION_DOWN);
        touch(R.id.TuneUpId, MotionEvent.ACTION_UP);
        assertEquals("C + 0 Cents", pitch());

        // Progress 200 is +100 cents, and the stored fineTune holds cents rather than bar
        // progress.
        seek(R.id.FineTuneSeeker, 200);
        assertEquals("C + 100 Cents", pitch());
        assertEquals(100, Settings.globalParams.fineTune);
    }

    @Test
    public void seekBarsSetTheSelectedTanpura() {
        // Selecting the second tanpura routes the bars to channels[1], while channel 0 keeps its
        // volume of 80.
        Screen.click(main, R.id.Zalvafen2SelId);

        seek(R.id.TnpVolSeeker, 55);
        // Balance is stored as 100 minus the bar's progress: 30 becomes 70 and is shown as 70/30.
        seek(R.id.BalanceSeeker, 30);
        // Tempo progress 40 is both shown and stored as 100 ppm.
        seek(R.id.TempoSeeker, 40);

        assertEquals("Volume\n55%", Screen.text(main, R.id.VolValueId));
        assertEquals("Balance\n70/30", Screen.text(main, R.id.BalanceValueId));
        assertEquals("Tempo\n100ppm", Screen.text(main, R.id.TempoValueId));
        assertEquals(55, Settings.globalParams.channels[1].volume);
        assertEquals(70, Settings.globalParams.channels[1].balance);
        assertEquals(100, Settings.globalParams.channels[1].tempo);
        assertEquals(80, Settings.globalParams.channels[0].volume);
        assertEquals(View.GONE, main.findViewById(R.id.VolMainLayoutId).getVisibility());
    }

    @Test
    public void tappingAStringPicksItsSwaraAndResetsItsOffset() {
        // Phase 60 is a non-zero offset on string 3 (harmonics index 2). Picking a swara must put
        // it back to 50, the zero-offset value, and item 6, "ma.", sets amplitude 5.
        Settings.globalParams.channels[0].harmonics[2].phase = 60;
        Screen.click(main, R.id.Swara3Id);

        assertEquals("Pick Swara", Screen.title());
        Screen.pick(6);
        assertEquals("ma.", Screen.text(main, R.id.Swara3Id));
        assertEquals(5, Settings.globalParams.channels[0].harmonics[2].amplitude);
        assertEquals(50, Settings.globalParams.channels[0].harmonics[2].phase);
    }

    @Test
    public void offTurnsAStringOffAndTappingItTurnsItBackOn() {
        // Item 0 turns the string off, and a plain tap then turns it back on; the toast counts
        // tanpura and string from zero.
        Screen.click(main, R.id.Swara3Id);
        Screen.pick(0);
        assertEquals(0, Settings.globalParams.channels[0].harmonics[2].enabled);

        Screen.click(main, R.id.Swara3Id);
        assertEquals(1, Settings.globalParams.channels[0].harmonics[2].enabled);
        assertEquals("Tanpura 0, String 2 is now playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOpensTheOffsetDialog() {
        // Item 6 makes string 3 one whose offset can be edited. Long-press opens a plain Dialog,
        // so it is read through ShadowDialog rather than through Screen's AlertDialog helpers.
        Screen.click(main, R.id.Swara3Id);
        Screen.pick(6);
        main.findViewById(R.id.Swara3Id).performLongClick();
        final Dialog offset = ShadowDialog.getLatestDialog();

        assertEquals("Normal  0.0 Cents ", Screen.text(offset.getWindow().getDecorView(), R.id.SeekerTextId));
        // Each plus or minus moves the phase by one, which the label shows as half a cent: 50 to
        // 51 is +0.5, and two minus presses reach 49, which is -0.5.
        offset.findViewById(R.id.ibplusid).performClick();
        assertEquals("Higher by   0.5 Cents ", Screen.text(offset.getWindow().getDecorView(), R.id.SeekerTextId));
        assertEquals(51, Settings.globalParams.channels[0].harmonics[2].phase);
        offset.findViewById(R.id.ibminusid).performClick();
        offset.findViewById(R.id.ibminusid).performClick();
        assertEquals("Lower by   -0.5 Cents ", Screen.text(offset.getWindow().getDecorView(), R.id.SeekerTextId));
        // Set0 puts the phase back to 50.
        offset.findViewById(R.id.Set0Id).performClick();
        assertEquals(50, Settings.globalParams.channels[0].harmonics[2].phase);
    }

    @Test
    public void longPressOnAProtectedSwaraShowsSorryAndInertStringsDoNothing() {
        // String 3 starts on a swara whose offset cannot be edited, so long-press answers with an
        // AlertDialog whose message starts with "Sorry".
        main.findViewById(R.id.Swara3Id).performLongClick();
        assertEquals("Zalvafen Tanpura !", Screen.title());
        assertTrue(Screen.message().startsWith("Sorry"));

        // Clicks on strings 5 and 6 must open no dialog, so the latest dialog stays the same
        // object.
        final Dialog before = ShadowDialog.getLatestDialog();
        Screen.click(main, R.id.Swara5Id);
        Screen.click(main, R.id.Swara6Id);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void profileIsSharedAndAStereoOneStopsTheOtherTanpura() {
        // The first click plays the first tanpura and the second click selects the second; the
        // profile is then picked from ProfSelId2.
        Screen.click(main, R.id.Zalvafen1SelId);
        Screen.click(main, R.id.Zalvafen2SelId);
        Screen.click(main, R.id.ProfSelId2);

        assertEquals("Pick Profile", Screen.title());
        // Item 1 is a stereo profile. It is written to both channels, stops the first tanpura that
        // was playing, and warns in an AlertDialog.
        Screen.pick(1);
        assertEquals("Stereo Wide", Screen.text(main, R.id.ProfSelId2));
        assertEquals(1, Settings.globalParams.channels[0].profile);
        assertEquals(1, Settings.globalParams.channels[1].profile);
        assertEquals(0, Settings.globalParams.channels[0].playing);
        assertEquals("Stereo Profile!!", Screen.title());
        assertTrue(Screen.message().contains("experimental"));
        assertTrue(Screen.message().contains("only one tanpura can be played"));
    }

    @Test
    public void pluckStyleIsSetForTheSelectedTanpura() {
        // The pluck pick applies only to the selected first tanpura; channel 1 keeps pluck 1.
        Screen.click(main, R.id.PluckSelId1);

        assertEquals("Pick Pluck Style", Screen.title());
        Screen.pick(3);
        assertEquals("1-1-1-1-1-1", Screen.text(main, R.id.PluckSelId2));
        assertEquals(3, Settings.globalParams.channels[0].pluck);
        assertEquals(1, Settings.globalParams.channels[1].pluck);
    }

    @Test
    public void resourcesOpenHelpAboutTheStorePageAndWhatsNew() {
        // Without the polling preference the list has four items; the fifth, Activate, appears
        // only when that preference is set, as the next test shows.
        Screen.click(main, R.id.ResourcesButtonId);
        assertEquals(4, shadowOf(Screen.dialog()).getItems().length);
        Screen.pick(0);
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        resources(1);
        // The information message embeds the start timestamp read at run time, so the expected
        // text is built from it.
        assertEquals("Version - 1.0\nUser -   Trial\nLast Preset -  Default\nTimes: " + Zalvafen.startTimestamp
                + "\nVendor: NA\nSupport - support@appsupport.example", Screen.message());

        resources(2);
        assertEquals("market://details?id=com.zalvafen.tanpura.trial", shadowOf(main).getNextStartedActivity().getDataString());

        resources(3);
        assertEquals("What's new !!", Screen.title());
        assertEquals(StringLoader.getString("whats-new"), Screen.message());
    }

    @Test
    public void activateIsRefusedByTheLicenceServer() throws InterruptedException {
        // The preference is committed before the list opens, because it is what adds the fifth
        // item, Activate.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("BtEnableFModePollingKey", true).commit();
        Screen.click(main, R.id.ResourcesButtonId);
        assertEquals("Activate", shadowOf(Screen.dialog()).getItems()[4].toString());
        Screen.pick(4);

        // The activation answer takes real time, not looper time. Sleeping lets it progress and
        // idle(0) runs what it posts back, checking up to 100 times at 50 ms, about five seconds,
        // before the message is asserted.
        for (int i = 0; i < 100 && !Screen.title().equals("Zalvafen Activation"); i++) {
            Thread.sleep(50);
            Screen.idle(0);
        }
        assertEquals("Device cannot be authenticated at this point of time. Please try again later", Screen.message());
        assertFalse(Authenticator.isFModeEnabled());
    }

    @Test
    public void optionsMenuHelpOpensTheHelpScreenAndPresetsDoesNothing() {
        // The presets item counts as handled, returning true, yet it starts no activity.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_presets));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_help));
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
