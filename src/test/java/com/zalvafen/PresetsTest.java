/*
 * Exercises the presets menu reached from ResetAppId, where item 0 loads, 1 saves under a
 * nickname, 2 removes and 3 clears all. Presets live in stored preferences, so relaunching through
 * Screen.launch, which resets only static state, shows what survives a restart. The fine-tune bar
 * serves as the marker value, since its label shows at once whether a preset was applied.
 */
package com.zalvafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;

import com.zalvafen.tanpura.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

    private MainActivity main;

    @Before
    public void launch() {
        main = Screen.launch();
    }

    private void presets(final int choice) {
        Screen.click(main, R.id.ResetAppId);
        assertEquals("Zalvafen Presets", Screen.title());
        Screen.pick(choice);
    }

    /**
     * The nickname dialog's view is the EditText itself. The positive button commits the name, and
     * the idle runs what that posts.
     */
    private void save(final String nickname) {
        presets(1);
        final AlertDialog edit = Screen.dialog();
        ((EditText) shadowOf(edit).getView()).setText(nickname);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle(0);
    }

    /**
     * Bar progress 100 is zero cents, so 30 cents is progress 130.
     */
    private void fineTune(final int cents) {
        ((SeekBar) main.findViewById(R.id.FineTuneSeeker)).setProgress(cents + 100);
    }

    private String pitch() {
        return Screen.text(main, R.id.PitchValueId);
    }

    private static void assertPresets(final String... names) {
        assertArrayEquals(names, Settings.getPresetNames());
    }

    @Test
    public void saveAsNewPresetStripsSpacesAndBecomesCurrent() {
        // Spaces and the newline are removed, so "My Raga\n" is stored as "MyRaga".
        save("My Raga\n");

        assertPresets("Default", "MyRaga");
        assertEquals("MyRaga", Settings.getCurrentPresetName());
    }

    @Test
    public void saveRefusesEmptyAndExistingNicknames() {
        save("");
        assertPresets("Default");

        save("MyRaga");
        save("MyRaga");
        assertPresets("Default", "MyRaga");
        // Adding an existing name directly returns -1 and changes nothing.
        assertEquals(-1, Settings.addPreset("Default"));
        assertPresets("Default", "MyRaga");
    }

    @Test
    public void loadPresetAppliesItToTheScreen() {
        fineTune(30);
        save("MyRaga");

        // Item 0 opens the preset list, where index 0 is Default and index 1 is the saved preset.
        presets(0);
        Screen.pick(0);
        assertEquals("C + 0 Cents", pitch());
        assertEquals("Default", Settings.getCurrentPresetName());

        presets(0);
        Screen.pick(1);
        assertEquals("C + 30 Cents", pitch());
        assertEquals(30, ((SeekBar) main.findViewById(R.id.FineTuneSeeker)).getProgress() - 100);
    }

    @Test
    public void removePresetLoadsDefaultAndReopensTheList() {
        fineTune(30);
        save("MyRaga");

        // Removing the current preset loads Default, which resets fine tune to 0, and the removal
        // list opens again.
        presets(2);
        Screen.pick(1);

        assertPresets("Default");
        assertEquals("Default", Settings.getCurrentPresetName());
        assertEquals("C + 0 Cents", pitch());
        assertEquals("Remove User Presets", Screen.title());
    }

    @Test
    public void defaultPresetCannotBeRemoved() {
        presets(2);
        // Index 0, Default, stays in the list.
        Screen.pick(0);

        assertPresets("Default");
        assertEquals("Remove User Presets", Screen.title());
    }

    @Test
    public void clearAllLeavesOnlyAFreshDefault() {
        fineTune(30);
        save("MyRaga");

        // Clear all asks for confirmation: yes leaves a fresh Default with zero offset, and no
        // keeps everything.
        presets(3);
        Screen.press(AlertDialog.BUTTON_POSITIVE);

        assertPresets("Default");
        assertEquals("C + 0 Cents", pitch());
    }

    @Test
    public void clearAllNoKeepsThePresets() {
        save("MyRaga");

        presets(3);
        Screen.press(AlertDialog.BUTTON_NEGATIVE);

        assertPresets("Default", "MyRaga");
    }

    @Test
    public void currentSettingsAreSavedOnPause() {
        fineTune(30);
        // Pausing saves, and the relaunch reads the saved value back.
        Screen.controller.pause();

        main = Screen.launch();
        assertEquals("C + 30 Cents", pitch());
    }

    @Test
    public void currentSettingsAreSavedTenSecondsAfterTheLastChange() {
        fineTune(40);
        // With no pause, the save comes 10 s after the last change.
        Screen.idle(10);

        main = Screen.launch();
        assertEquals("C + 40 Cents", pitch());
    }

    @Test
    public void restartKeepsASavedPresetAndItsChanges() {
        // Switching to Default and back makes MyRaga current before the change, so the restart
        // must keep both the name and the +40.
        save("MyRaga");
        presets(0);
        Screen.pick(0);
        presets(0);
        Screen.pick(1);
        fineTune(40);
        Screen.controller.pause();

        main = Screen.launch();
        assertPresets("Default", "MyRaga");
        assertEquals("MyRaga", Settings.getCurrentPresetName());
        assertEquals("C + 40 Cents", pitch());
    }
}
