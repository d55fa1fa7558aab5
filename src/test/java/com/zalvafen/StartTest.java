/*
 * Launches the app through Screen under Robolectric and checks that the main screen starts with
 * the default pitch, the default swara labels and the unauthorized-install notice.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zalvafen.tanpura.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainScreenWithDefaultPresetAndNotice() {
        final MainActivity main = Screen.launch();

        // Default preset: pitch C with no cent offset, first swara Sa, third swara Pa.
        assertEquals("C + 0 Cents", Screen.text(main, R.id.PitchValueId));
        assertEquals("Sa", Screen.text(main, R.id.Swara1Id));
        assertEquals("Pa.", Screen.text(main, R.id.Swara3Id));
        final TextView notice = main.findViewById(R.id.AuthFailureId);
        // The notice must actually be shown, not merely present in the layout.
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("Non Play-Store / Unauthorized", notice.getText().toString());
    }
}
