package com.zalvafen;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public final class CallStateListener extends PhoneStateListener {

	boolean ringing = false;
	boolean offhook = false;
	boolean idle = true;
	boolean wasPlaying = false;
	static boolean instanceCreated = false;

	Logger logger;
	/**
	 * A global handle to the telephony manager, which is used for listening to
	 * telephony state change events
	 */
	TelephonyManager telephonyManager;

	/**
	 * Only the first instance registers with TelephonyManager. Later instances return early with
	 * no logger or manager set.
	 */
	public CallStateListener(Context context) {
		if (!instanceCreated) {
			instanceCreated = true;
		} else {
			return;
		}
		final String TAG = "Listener";
		logger = new Logger(TAG);
		// this comes with READ_PHONE_STATE permission
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		logger.logDebug("Phone state listener started");
    }

    /**
     * Idle restores playback only if it was playing when the call began. Ringing or off-hook
     * records whether it plays, kept from ringing on to off-hook, and stops playback.
     */
    private void resumePlayback() {
		String message = null;
		if (idle) {
			if (wasPlaying) {
				// enable playback
				Settings.globalParams.playing = 1;
				Zalvafen.sendPlaying();
				message = "Enabling playback";
			} else {
				// no-op
				message = "Playback is currently disabled";
			}
			wasPlaying = false;
			logger.logDebug(message);
		} else if (ringing || offhook) {
			// disable playback
			wasPlaying |= Settings.globalParams.playing == 1;
			Settings.globalParams.playing = 0;
			Zalvafen.sendPlaying();
			message = String.format("Disabling playback : %b", wasPlaying);
			logger.logDebug(message);
		}
	}

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // phone is now idle
                logger.logDebug("Phone returned to Idle state");
                // A repeated event for the current state returns early, so playback is not changed
                // twice.
                if (idle) {
                    return;
                }
                idle = true;
                offhook = false;
                ringing = false;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                logger.logDebug("Phone is Offhook");
                // state change
                if (offhook) {
                    return;
                }
                offhook = true;
                idle = false;
                ringing = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                logger.logDebug("Phone is ringing");
                if (ringing) {
                    return;
                }
                idle = false;
                offhook = false;
                ringing = true;
                break;
            // Unrecognised states leave the flags and playback untouched.
            default:
                logger.logDebug("Unknown telephony state");
                return;
        }
        resumePlayback();
    }
}
