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

    private static String text(final MainActivity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherReachesMainScreenWithDefaultPresetAndNotice() {
        final MainActivity main = Screen.launch();

        assertEquals("C + 0 Cents", text(main, R.id.PitchValueId));
        assertEquals("Sa", text(main, R.id.Swara1Id));
        assertEquals("Pa.", text(main, R.id.Swara3Id));
        final TextView notice = main.findViewById(R.id.AuthFailureId);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("Non Play-Store / Unauthorized", notice.getText().toString());
    }
}
