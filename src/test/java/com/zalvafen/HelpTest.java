/*
 * Opens the help screen the way a user reaches it, from the main screen's resources list, then
 * checks the screen's expandable items. The started intent is handed to a new HelpActivity. Each
 * item holds a button and a text whose visibility the tests read, and at most one text is visible
 * at a time.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;

import com.zalvafen.tanpura.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private HelpActivity help;
    private LinearLayout items;

    @Before
    public void openFromResources() {
        final MainActivity main = Screen.launch();
        Screen.click(main, R.id.ResourcesButtonId);
        Screen.pick(0);
        // Built from the intent the main screen started, so it gets whatever that intent carries.
        help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        items = help.findViewById(R.id.help_lo_id);
    }

    private View item(final int index) {
        return items.getChildAt(index);
    }

    private int detail(final int index) {
        return item(index).findViewById(R.id.help_text_id).getVisibility();
    }

    private void tap(final int index) {
        item(index).findViewById(R.id.help_item_button).performClick();
    }

    @Test
    public void eachItemShowsItsTextAndHidesTheOneOpenBefore() {
        assertEquals(8, items.getChildCount());
        assertEquals("Pitch", Screen.text(item(0), R.id.help_item_button));
        assertEquals(View.GONE, detail(0));

        tap(0);
        assertEquals(View.VISIBLE, detail(0));
        tap(1);
        assertEquals(View.GONE, detail(0));
        assertEquals(View.VISIBLE, detail(1));
    }

    @Test
    public void tappingTheOpenItemAgainHidesIt() {
        // A second tap on the same item closes it instead of reopening it.
        tap(2);
        tap(2);

        assertEquals(View.GONE, detail(2));
    }

    @Test
    public void upClosesTheHelpScreen() {
        // Up arrives as the android.R.id.home menu item, and handling it must finish the activity.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));

        assertTrue(help.isFinishing());
    }
}
