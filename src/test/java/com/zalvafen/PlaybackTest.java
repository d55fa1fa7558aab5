/*
 * Checks playback from the main screen through to the fgs service, the trial timers and phone-call
 * handling. The main screen only queues service intents; the tests read these by action and, where
 * needed, hand them to a service built by Robolectric. Trial limits are checked by advancing the
 * paused main looper in whole seconds: play stops after 30 seconds, the buttons return 5 seconds
 * later, and the expiries count toward later dialogs. Call states are set on the shadow telephony
 * manager, which passes them to the app's listeners.
 */
package com.zalvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import com.zalvafen.tanpura.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private MainActivity main;
    private Application app;

    @Before
    public void launch() {
        main = Screen.launch();
        app = RuntimeEnvironment.getApplication();
        // Launch may already queue services, so clearing them makes nextServiceAction read only
        // what a test triggers.
        shadowOf(app).clearStartedServices();
    }

    private String nextServiceAction() {
        return shadowOf(app).getNextStartedService().getAction();
    }

    private boolean visible(final int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Creates a fresh service and delivers the intent with flags 0 and start id 1; each call
     * builds a new instance.
     */
    private static ServiceController<fgs> runService(final Intent intent) {
        return Robolectric.buildService(fgs.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void playAndPauseToggleTheTanpuraAndTheService() {
        Screen.click(main, R.id.Zalvafen1SelId);

        // The button text keeps its trailing space.
        assertEquals("Pause ", Screen.text(main, R.id.Zalvafen1SelId));
        assertEquals(1, Settings.globalParams.channels[0].playing);
        assertTrue(visible(R.id.TD));
        assertEquals("Stop", Screen.text(main, R.id.TD));
        assertEquals("com.zalvafen.fgs.action.action.startforeground", nextServiceAction());

        Screen.click(main, R.id.Zalvafen1SelId);

        assertEquals("Play ", Screen.text(main, R.id.Zalvafen1SelId));
        assertEquals(0, Settings.globalParams.playing);
        assertFalse(visible(R.id.TD));
        assertEquals("com.zalvafen.fgs.action.action.stopforeground", nextServiceAction());
    }

    @Test
    public void serviceShowsAnOngoingNotificationWhoseActionStopsPlayback() {
        Screen.click(main, R.id.Zalvafen1SelId);
        // The service gets the intent the main screen queued, so it runs the start action and
        // posts its notification.
        final fgs service = runService(shadowOf(app).getNextStartedService()).get();

        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Zalvafen Tanpura", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Stop playback", notification.actions[0].title.toString());

        // The action's saved intent goes to a second service instance, and its stop must still
        // reach the shared playback state, the screen and the service queue.
        runService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());

        assertEquals(0, Settings.globalParams.playing);
        assertEquals("Play ", Screen.text(main, R.id.Zalvafen1SelId));
        assertEquals("com.zalvafen.fgs.action.action.stopforeground", nextServiceAction());
    }

    @Test
    public void stopFromTheServiceEndsItsForegroundState() {
        Screen.click(main, R.id.Zalvafen1SelId);
        final ServiceController<fgs> controller = runService(shadowOf(app).getNextStartedService());
        Screen.click(main, R.id.TD);

        // Stop queued a new intent; delivering it to the running service with start id 2 must end
        // the foreground state and stop the service itself.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void aStickyRestartWithNoIntentKeepsTheServiceRunning() {
        final fgs service = Robolectric.buildService(fgs.class).create().get();

        // A null intent, as on a sticky restart, must be accepted and still return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void theOtherTanpuraIsSelectedWithoutTouchingPlayback() {
        Screen.click(main, R.id.Zalvafen1SelId);
        Screen.click(main, R.id.Zalvafen2SelId);

        // selectedPreset becomes 1, the second tanpura, and selecting it leaves the first tanpura
        // playing.
        assertEquals(1, Settings.selectedPreset);
        assertEquals(1, Settings.globalParams.channels[0].playing);
        assertEquals(0, Settings.globalParams.channels[1].playing);
        assertEquals("Play ", Screen.text(main, R.id.Zalvafen2SelId));
        assertEquals("First", Screen.text(main, R.id.Zalvafen1SelId));
        assertEquals("Second Tanpura strings", Screen.text(main, R.id.RefTanpuraId));
        assertEquals("Balance\n100/0", Screen.text(main, R.id.BalanceValueId));
    }

    @Test
    public void stereoProfileStopsTheOtherTanpuraWhenOnePlays() {
        // The stereo profile is picked first. Then the first tanpura plays, the second is
        // selected, and a second click plays it, which must stop the first with a toast.
        Screen.click(main, R.id.ProfSelId2);
        Screen.pick(1);
        Screen.click(main, R.id.Zalvafen1SelId);
        Screen.click(main, R.id.Zalvafen2SelId);
        Screen.click(main, R.id.Zalvafen2SelId);

        assertEquals("Switching tanpura for stereo profile", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Settings.globalParams.channels[0].playing);
        assertEquals(1, Settings.globalParams.channels[1].playing);
    }

    @Test
    public void stopResetsBothTanpurasAndTheService() {
        Screen.click(main, R.id.Zalvafen1SelId);
        Screen.click(main, R.id.Zalvafen2SelId);
        Screen.click(main, R.id.Zalvafen2SelId);
        // Clears the queue so that the stop action read below comes from the Stop click.
        shadowOf(app).clearStartedServices();

        Screen.click(main, R.id.TD);

        assertEquals(0, Settings.globalParams.channels[0].playing);
        assertEquals(0, Settings.globalParams.channels[1].playing);
        assertEquals(0, Settings.selectedPreset);
        assertEquals("Play ", Screen.text(main, R.id.Zalvafen1SelId));
        assertFalse(visible(R.id.TD));
        assertEquals("com.zalvafen.fgs.action.action.stopforeground", nextServiceAction());
    }

    @Test
    public void trialCountdownStopsPlaybackAfterThirtySecondsThenRestoresTheButtons() {
        Screen.click(main, R.id.Zalvafen1SelId);
        shadowOf(app).clearStartedServices();

        // Playback began at second 0: at 29 s the buttons are still shown, and the 30th second
        // hides them.
        Screen.idle(29);
        assertTrue(visible(R.id.Zalvafen1SelId));
        Screen.idle(1);

        assertFalse(visible(R.id.Zalvafen1SelId));
        assertFalse(visible(R.id.Zalvafen2SelId));
        // TD becomes a disabled "Wait" during the 5-second pause.
        assertEquals("Wait", Screen.text(main, R.id.TD));
        assertFalse(main.findViewById(R.id.TD).isEnabled());
        assertEquals(0, Settings.globalParams.playing);
        assertEquals("com.zalvafen.fgs.action.action.stopforeground", nextServiceAction());

        // Five seconds later the play buttons and TD are back.
        Screen.idle(5);
        assertTrue(visible(R.id.Zalvafen1SelId));
        assertTrue(visible(R.id.Zalvafen2SelId));
        assertTrue(main.findViewById(R.id.TD).isEnabled());
    }

    @Test
    public void trialEndDialogShowsOnEverySecondExpiryAndBuyOpensTheStore() {
        Screen.click(main, R.id.Zalvafen1SelId);
        // 35 s covers the 30-second stop and the 5-second pause. The first expiry shows no trial
        // dialog; the second one does.
        Screen.idle(35);
        assertFalse("Zalvafen Tanpura Trial".equals(Screen.title()));

        Screen.click(main, R.id.Zalvafen1SelId);
        Screen.idle(35);
        assertEquals("Zalvafen Tanpura Trial", Screen.title());
        assertEquals(StringLoader.getString("trial-end"), Screen.message());
        assertEquals("Later", Screen.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // The positive button leads to a store page, read as the data of the started activity.
        Screen.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.zalvafen.tanpura.pro",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void pitchChangesExtendTheTrialAtMostNineTimes() {
        Screen.click(main, R.id.Zalvafen1SelId);
        Screen.idle(1);
        // Ten pitch changes 15 s apart, alternating items 0 and 1 so that every pick is a real
        // change, since picking the current pitch leaves it as it is. Playback then stops at 165
        // s, which is 30 plus nine 15-second extensions, so the tenth change added nothing.
        for (int i = 0; i < 10; i++) {
            Screen.click(main, R.id.PitchValueId);
            Screen.pick(i % 2);
            Screen.idle(15);
        }

        Screen.idle(13);
        assertTrue(visible(R.id.Zalvafen1SelId));
        Screen.idle(1);
        assertFalse(visible(R.id.Zalvafen1SelId));
    }

    @Test
    public void trialTimeoutClosesTheAppAfterThreeHundredSeconds() {
        // Each run plays until the 30-second stop and then waits out the 5-second pause. After ten
        // runs, 300 s of play, the timeout dialog appears, and it must not appear before then.
        for (int run = 0; run < 10; run++) {
            Screen.click(main, R.id.Zalvafen1SelId);
            Screen.idle(30);
            if (run < 9) {
                assertFalse("Zalvafen Trial timeout".equals(Screen.title()));
            }
            Screen.idle(5);
        }
        assertEquals("Zalvafen Trial timeout", Screen.title());

        // Its neutral button closes the app.
        Screen.press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
    }

    /**
     * Setting the shadow's call state notifies the registered listeners at once.
     */
    private void callState(final int state) {
        final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state);
    }

    @Test
    public void aCallPausesPlaybackAndIdleResumesIt() {
        Screen.click(main, R.id.Zalvafen1SelId);

        // Ringing pauses playback, off-hook keeps it paused, and idle resumes what the call
        // stopped.
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, Settings.globalParams.playing);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, Settings.globalParams.playing);
    }

    @Test
    public void idleAfterACallResumesNothingThatWasNotPlaying() {
        Screen.click(main, R.id.Zalvafen1SelId);
        callState(TelephonyManager.CALL_STATE_RINGING);
        callState(TelephonyManager.CALL_STATE_IDLE);
        // Stop clears playback, so the end of the next call must not resume it.
        Screen.click(main, R.id.TD);

        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        callState(TelephonyManager.CALL_STATE_IDLE);

        assertEquals(0, Settings.globalParams.playing);
    }

    @Test
    public void backSendsTheAppToTheBackground() {
        // Back must not finish the activity.
        main.onBackPressed();

        assertFalse(main.isFinishing());
    }
}
