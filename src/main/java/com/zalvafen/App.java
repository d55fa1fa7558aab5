/*
 * Holds the app's screen state in static fields and keeps the controls in step with
 * Settings.globalParams. initUi binds six string buttons and five seek bars to App.activity, and
 * refreshUi then repaints every control from the selected preset. User changes flow back through
 * SeekListener and the button listeners, which write the new value into Settings and then call the
 * matching Zalvafen send method. selectTanpura both switches the selected tanpura and toggles
 * playback. When playback starts and Authenticator.isFModeEnabled() is false, it begins a trial
 * countdown on a Handler; on expiry the countdown hides both play buttons, stops the fgs
 * foreground service and resets the engine.
 */
package com.zalvafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvafen.tanpura.trial.R;

import java.util.Timer;

public final class App extends Activity {

	/**
	 * The countdown step. Each tick re-posts it to uiHandler, and startTrialTimer replaces both on
	 * every start.
	 */
	static Runnable trialTimerTask;
	static Handler uiHandler;
	static Timer trialTimer;
    public static int screenWidth;
    public static int screenHeight;
    public static String firstTanpuraLabel;
    public static String versionName;
    public static String lastMessage;
    public static long startTime;
    public static Activity activity;
    public static Resources resources;
    /**
     * Stays 0 until the first initUi call has built the shared globals; later calls skip that
     * block but still rebind every view.
     */
    public static int initialized = 00;
    public static Button[] swaraButtons = null;
    public static String[] pitchNames;
    public static String[] swaraNames;
    public static SeekBar fineTuneSeeker;
    public static SeekBar mainVolumeSeeker;
    public static SeekBar tanpuraVolumeSeeker;
    public static SeekBar balanceSeeker;
    public static SeekBar tempoSeeker;
    /**
     * One listener shared by all five seek bars; it tells them apart by view id.
     */
    static SeekListener seekListener;
    /**
     * Indexed by the selected channel's pluck in refreshUi, so its order must match the
     * stored values.
     */
    final static String[] pluckPatterns = new String[] { "1-1-1.5-1-1-1.5",	"1-1-2-1-1-2", "1-1-1-1-1-2", "1-1-1-1-1-1", "1-1-2-1-1-1" };
    public static long lastUpdateTime = 0;
    public static float volumeLevel = 0.0f;
    public static float tuningLevel = 0.0f;
    /** Cleared by MainActivity's installer check when the app did not come from the store. */
    public static boolean authorized = true;
    /** Set by Zalvafen.startApp when the engine enables the app's functionality. */
    public static boolean functional = false;
    public static int timeoutSeconds;
    static Logger log = new Logger("G");

    static {
        log.logDebug("Starting global logger ");
    }

	/**
	 * Swara values that block the long-press offset dialog: a long press on a string whose
	 * amplitude equals any of these shows an alert instead.
	 */
	final static int[] protectedSwaraIndexes = new int[] { 0, 7, 12, 19 };
    static int longPressCounter = 00;
    /**
     * Set when either counter reaches zero; the next tick, or the next selectTanpura call, clears
     * it together with trialRunning.
     */
    static boolean trialExpired = false;
    /**
     * Stops selectTanpura from starting a second countdown while one runs, and is the condition
     * tickExtension checks first.
     */
    static boolean trialRunning = false;
    /**
     * selectTanpura sets this to 30 on each start, so the initial 60 is replaced before the first
     * tick reads it.
     */
    public static int trialSecondsLeft = 60;
    /**
     * Unlike trialSecondsLeft, this is not reset when a countdown starts, so it keeps counting
     * down across countdowns until it reaches zero and is reloaded to 300.
     */
    public static int trialPromptSeconds = 300;
    /**
     * Number of extensions granted in the current countdown; reset to 0 each time a countdown
     * starts.
     */
    static int extensionCount = 0;

    /**
     * Creates a fresh Handler, which binds to the calling thread's Looper, and posts the first
     * tick one second later, so the view calls in the Runnable run on that thread. Each tick
     * decrements both counters and re-posts itself after 1 s while seconds remain. When
     * trialSecondsLeft reaches 0, the tick hides the play buttons, sets trialExpired and posts one
     * last tick 5 s later, which restores the buttons and ends the chain. For example, starting
     * from 30, the 30th tick at 30 s expires the countdown and the restore runs at 35 s.
     */
    private static void startTrialTimer() {
        // attach a class, to be run after the timer period
        trialTimer = new Timer();
        uiHandler = new Handler();
        trialTimerTask = new Runnable() {
            @Override
            public void run() {
                final Button play1Button = (Button) App.activity.findViewById(R.id.Zalvafen1SelId);
                final Button play2Button = (Button) App.activity.findViewById(R.id.Zalvafen2SelId);
                if (!trialExpired) {
                    trialSecondsLeft--;
                    // If this counter hits zero while seconds remain, trialExpired is set and the
                    // next tick takes the restore branch, so the countdown ends early.
                    if(--trialPromptSeconds <= 0) {
                        trialExpired = true;
                        Zalvafen.sendReset();
                        MainActivity.showAlert("Zalvafen Trial timeout", "Hope you the liked the tanpura and the app. Please consider upgrading to the PRO version", 1);
                        trialPromptSeconds = 5 * 60;
                    }
                    if (trialSecondsLeft > 0) {
                        uiHandler.postDelayed(trialTimerTask, 1000);
                    } else {
                        play1Button.setVisibility(View.INVISIBLE);
                        play2Button.setVisibility(View.INVISIBLE);
                        trialExpired = true;
                        // Sends the fgs service its stopforeground action, which removes the
                        // notification and stops the service.
                        final Intent serviceIntent = new Intent(App.activity, fgs.class);
                        serviceIntent.setAction("com.zalvafen.fgs.action.action.stopforeground");
                        App.activity.startService(serviceIntent);

                        Zalvafen.sendReset();
                        MainActivity.showTrialEnd();
                        ((TextView) App.activity.findViewById(R.id.TD)).setText("Wait");
                        ((TextView) App.activity.findViewById(R.id.TD)).setEnabled(false);
                        // This post arrives with trialExpired already set, so after 5 s it runs
                        // the restore branch instead of counting.
                        uiHandler.postDelayed(trialTimerTask, 5000);
                    }
                } else {
                    ((TextView) App.activity.findViewById(R.id.TD)).setEnabled(true);
                    play1Button.setVisibility(View.VISIBLE);
                    play2Button.setVisibility(View.VISIBLE);
                    // Clearing trialRunning lets the next selectTanpura call that finds a tanpura
                    // playing start a new countdown.
                    trialRunning = false;
                    trialExpired = false;
                    // refreshUi calls selectTanpura with toggle 0, which starts another countdown
                    // at once if Settings still marks either channel as playing.
                    refreshUi();
                }
            }
        };
        uiHandler.postDelayed(trialTimerTask, 1000);
    }

    /**
     * Each case maps the bar's progress to its stored setting, repaints that value's text and
     * sends it to the engine. The equality checks skip both the write and the send when progress
     * already matches Settings, as happens when initUi or refreshUi calls setProgress with a value
     * just read from Settings.
     */
    static final class SeekListener
            implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            switch (seekBar.getId()) {
                case R.id.FineTuneSeeker:
                    if (progress != Settings.globalParams.fineTune + 100) {
                        // The bar runs 0..200 (max set in initUi) and maps to fine tune -100..+100.
                        // For example, progress 130 gives fine tune 30.
                        Settings.globalParams.fineTune = progress - 100;
                        updatePitchText();
                        Zalvafen.sendFineTune();
                    }
                    return;

                case R.id.TempoSeeker:
                    if (progress != Settings.globalParams.channels[Settings.selectedPreset].tempo - 60) {
                        // The bar runs 0..90 and maps to tempo 60..150. For example, progress
                        // 20 stores 80, shown as "80ppm".
                        Settings.globalParams.channels[Settings.selectedPreset].tempo = progress + 60;
                        updateTempoText();
                        Zalvafen.sendTempo();
                    }
                    return;

                case R.id.TnpVolSeeker:
                    // Volume maps one to one: progress 0..100 is the stored percentage.
                    if (progress != Settings.globalParams.channels[Settings.selectedPreset].volume) {
                        Settings.globalParams.channels[Settings.selectedPreset].volume = progress;
                        updateVolumeText();
                        Zalvafen.sendVolume();
                    }
                    return;

                case R.id.MainVolSeeker:
                    if (progress != Settings.globalParams.volume) {
                        Settings.globalParams.volume = progress;
                        updateMainVolumeText();
                        Zalvafen.sendMainVolume();
                    }
                    return;

                case R.id.BalanceSeeker:
                    if (progress != 100 - Settings.globalParams.channels[Settings.selectedPreset].balance) {
                        // The bar is stored inverted. For example, progress 30 stores balance 70,
                        // and updateBalanceText shows "70/30".
                        Settings.globalParams.channels[Settings.selectedPreset].balance = 100 - progress;
                        updateBalanceText();
                        Zalvafen.sendBalance();
                    }
                    return;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public static void reset() {
    }

    /**
     * If tanpuraIndex is already selected, toggle == 1 flips its play flag (channel playing, 0 or 1)
     * and the buttons are repainted. Toggle 0 only repaints and resends. If another tanpura is
     * picked, it is selected without touching playback.
     */
    public static void selectTanpura(final int tanpuraIndex, int toggle) {

		// A call after the countdown has expired clears both trial flags and is turned into a
		// repaint, so a press that would have toggled playback only refreshes the buttons.
		if (trialExpired == true) {
			trialExpired = false;
			trialRunning = false;
			toggle = 0;
		}
		int playing = Settings.globalParams.channels[tanpuraIndex].playing;

		if (Settings.selectedPreset == tanpuraIndex) {
			// we just toggle the pause/play mode
			if (AssetHandler.profileChannels[Settings.globalParams.channels[Settings.selectedPreset].profile].equals("2") && toggle == 1) {
				// check if the other channel is playing
				int other_preset = tanpuraIndex ^ 0x1;
				// XOR with 1 swaps index 0 and 1. For a profile whose AssetHandler.profileChannels
				// entry is "2", toggling first stops the other tanpura if it plays and resends its
				// channel, so the two do not play together after this toggle.
				if (Settings.globalParams.channels[other_preset].playing == 1) {
					String toastText = "Switching tanpura for stereo profile";
					Toast toast = Toast.makeText(App.activity, toastText,
							Toast.LENGTH_LONG);
					toast.show();
					Settings.globalParams.channels[other_preset].playing = 0;
					Zalvafen.sendChannel(other_preset);
				}
			}
			if (toggle == 1) {
				playing ^= 0x1;
			}
			Settings.globalParams.channels[tanpuraIndex].playing = playing;
			// The global play flag is 1 when either tanpura plays, e.g. flags 0 and 1 give 1.
			Settings.globalParams.playing = Settings.globalParams.channels[0].playing
					| Settings.globalParams.channels[1].playing;
			Zalvafen.sendPlaying();
			Zalvafen.sendChannel(tanpuraIndex);

			// otherTanpura holds the selected index and curTanpura its partner.
			int otherTanpura = Settings.selectedPreset;
			int curTanpura = Settings.selectedPreset ^ 0x1;
			Button[] buttons = new Button[2];
			// buttons[0] is always the selected tanpura's button and shows Play/Pause. buttons[1]
			// is the other's and shows its label. With preset 0, Zalvafen2 reads "Second" and the
			// reference text reads "First Tanpura strings".
			if (Settings.selectedPreset == 0) {
				buttons[0] = (Button) activity.findViewById(R.id.Zalvafen1SelId);
				buttons[1] = (Button) activity.findViewById(R.id.Zalvafen2SelId);
			} else {
				buttons[1] = (Button) activity.findViewById(R.id.Zalvafen1SelId);
				buttons[0] = (Button) activity.findViewById(R.id.Zalvafen2SelId);
			}
			final String strings_1 = (curTanpura == 0) ? "First" : "Second";
			if (playing == 1) {
				buttons[0].setText("Pause ");
				buttons[0].setTextColor(-1);
			} else {
				buttons[0].setText("Play ");
				buttons[0].setTextColor(-1);
			}
			buttons[1].setText(strings_1);
			buttons[1].setTextColor(-8355712);
			final String strings_2 = (otherTanpura == 0) ? "First" : "Second";
			((TextView) App.activity.findViewById(R.id.RefTanpuraId))
					.setText(strings_2 + " Tanpura strings");
			// The backgrounds mark which button belongs to the selected tanpura.
			buttons[1].setBackgroundResource(R.drawable.normal_inactive_button);
			buttons[0].setBackgroundResource(R.drawable.normal_active_button);

			// A countdown starts only when none is running and at least one tanpura plays, and
			// refreshUi can trigger it through this method. startTrialTimer runs before
			// trialSecondsLeft is set to 30, which still works because the first tick runs one
			// second later on this same thread.
			if (!Authenticator.isFModeEnabled() && trialRunning == false
					&& ((Settings.globalParams.channels[0].playing | Settings.globalParams.channels[1].playing) == 1)) {
				startTrialTimer();
				trialSecondsLeft = 30;
				trialRunning = true;
				extensionCount = 0;
			}

			final Button warnTV = (Button) App.activity.findViewById(R.id.TD);
			// This follows the global flag, not the selected tanpura, so it stays visible while
			// the other tanpura plays even when the selected one is paused.
			if (Settings.globalParams.playing == 1) {
				warnTV.setVisibility(View.VISIBLE);
				warnTV.setText("Stop");
			} else {
				warnTV.setVisibility(View.INVISIBLE);
			}

		} else {
			// we select the select tanpura, do not touch the playback state
			Settings.selectedPreset = tanpuraIndex;
			App.refreshUi();
		}
	}

    /**
     * Binds slot index to its view and shows swaraNames[ml] as the first text. With alreadySetup
     * equal to 1, the button gets a long-press offset dialog and a click that either re-enables a
     * disabled string or opens a swara picker. With any other value, it gets a click listener that
     * does nothing. refreshUi later overwrites both the text, with swaraNames[amplitude + 1], and
     * the colour.
     */
    private static void setupSwaraButton(final int index ,
											final int buttonId,
											final int ml,
											final int alreadySetup) {
		App.swaraButtons[index] = (Button) App.activity
				.findViewById(buttonId);
		App.swaraButtons[index].setTextColor(App.resources
				.getColor(R.color.button_fg));
		App.swaraButtons[index].setMaxWidth(100);
		App.swaraButtons[index].setText(swaraNames[ml]);
		if (alreadySetup == 1) {
			App.swaraButtons[index]
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// The protected check compares the string's swara value, not its slot,
							// against protectedSwaraIndexes. Returning true consumes the long
							// press, so no click follows it.
							int amplitude_val = Settings.globalParams.channels[Settings.selectedPreset].harmonics[index].amplitude;
							longPressCounter = 00;
							for (int i = 0; i < protectedSwaraIndexes.length; i++) {
								if (amplitude_val == App.protectedSwaraIndexes[i]) {
									final String errorString = "Sorry, "
											+ " You do not want to modify this";
									MainActivity
											.showAlert("Zalvafen Tanpura !",
													errorString, 0);
									return true;
								}
							}
							// Opens SeekerDialog with the pair {1, index} and the string's current
							// phase.
							SeekerDialog sd = new SeekerDialog(new int[] {
									1, index },
									Settings.globalParams.channels[Settings.selectedPreset].harmonics[index].phase);
							sd.label = "Offset ";
							sd.showDialog();
							return true;
						}
					});
			App.swaraButtons[index]
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// A single tap re-enables a disabled string; on an enabled string,
								// the tap opens the picker.
								if (Settings.globalParams.channels[Settings.selectedPreset].harmonics[index].enabled == 0) {
									Settings.globalParams.channels[Settings.selectedPreset].harmonics[index].enabled = 1;
									Zalvafen.sendEnabled(index);
									App.refreshSwaraButtons();
									final String toastText = "Tanpura "
											+ Settings.selectedPreset
											+ ", String "
											+ index
											+ " is now playing";
									final Toast toast = Toast.makeText(App.activity,
											toastText,
											Toast.LENGTH_LONG);
									toast.show();
								} else {
									longPressCounter = 0;
									final AlertDialog.Builder builder = new AlertDialog.Builder(App.activity);
									builder.setTitle("Pick Swara");
									builder.setItems(R.array.SwaraNames, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											final int selectedIndex = which;
											log.logDebug("selected index for: " + index + " is " + selectedIndex);
											// Picker row 0 disables the string, and row n stores
											// swara n - 1, matching the +1 offset
											// refreshSwaraButton uses to index swaraNames. For
											// example, row 5 stores amplitude 4.
											final int tempSelectedIndex = selectedIndex - 1;
											if (tempSelectedIndex == -1) {
												Settings.globalParams.channels[Settings.selectedPreset].harmonics[index].enabled = 0;
												Zalvafen.sendEnabled(index);
											} else {
												if (tempSelectedIndex != Settings.globalParams.channels[Settings.selectedPreset].harmonics[index].amplitude) {
													// Choosing a different swara resets the phase to 50,
													// the value for which refreshSwaraButton keeps the
													// default colour, and sends the offset before the
													// swara. Picking the current swara sends nothing.
													Settings.globalParams.channels[Settings.selectedPreset].harmonics[index].phase = 50;
													Zalvafen.sendOffset(index);
													Settings.globalParams.channels[Settings.selectedPreset].harmonics[index].amplitude = tempSelectedIndex;
													Zalvafen.sendSwara(index);
												}
											}
											App.refreshSwaraButtons();
										}
									});

									builder.create();
									builder.show();
								}
							}
					});
		} else {
			// Flag 0 gives the pressed colour and a click listener that ignores taps.
			App.swaraButtons[index].setTextColor(App.resources
					.getColor(R.color.play_pressed));
			App.swaraButtons[index]
					.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
				}
			});
		}
        log.logDebug("Swara-2");
    }

    /**
     * Flag 1 casts the view to TextView and any other value to Button; Button extends TextView, so
     * both reach the same setText.
     */
    public static void setTextById(final int textId, final int textViewFlag, final String string) {
        if (textViewFlag == 1) {
            final TextView tv = (TextView) App.activity.findViewById(textId);
            tv.setText(string);
        } else {
            final Button b = (Button) App.activity.findViewById(textId);
            b.setText(string);
        }
    }

    public synchronized static void logError(final Exception ex) {
        App.log.logDebug("Error: " + ex);
    }

    public static void log(String string) {
        App.log.logDebug(string);
    }

    /** Writes a debug line naming the method that called it. */
    public static void trace() {
        // Index 0 of the stack trace is this method, so index 1 is its caller.
        App.log.logDebug("Trace: " + new Throwable().getStackTrace()[1].getMethodName());
    }

    /** Records the time of the last change. It is also called off the UI thread. */
    public static void updateState() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /** Called when Settings has applied a preset, so the screen shows it. */
    public static void refreshState() {
        refreshUi();
    }

    /**
     * Pushes Settings into every control. Seek positions use the same mappings as SeekListener
     * (fine tune + 100, balance inverted, tempo - 60), so the listener's checks find no change and
     * nothing is sent. The seek bars and name arrays are null until initUi sets them.
     */
    public static void refreshUi() {
        updateFineTuneSeeker();
        updatePitchText();
        mainVolumeSeeker.setProgress(Settings.globalParams.volume);
        updateMainVolumeText();
        App.selectTanpura(Settings.selectedPreset, 0);
        App.tanpuraVolumeSeeker.setProgress(Settings.globalParams.channels[Settings.selectedPreset].volume);
        updateVolumeText();
        balanceSeeker.setProgress(100 - Settings.globalParams.channels[Settings.selectedPreset].balance);
        updateBalanceText();
        tempoSeeker.setProgress(Settings.globalParams.channels[Settings.selectedPreset].tempo - 60);
        updateTempoText();
        final String string = pitchNames[Settings.globalParams.pitch] + " " + (Settings.globalParams.fineTune < 0 ? "- " : "+ ") + Math.abs(Settings.globalParams.fineTune) + " Cents";
        setTextById(R.id.PitchValueId, 1, string);
        final String tempoString = "Tempo\n" + Settings.globalParams.channels[Settings.selectedPreset].tempo + "ppm";
        setTextById(R.id.TempoValueId, 1, tempoString);
        final String volumeString = "Volume\n" + Settings.globalParams.channels[Settings.selectedPreset].volume + "%";
        setTextById(R.id.VolValueId, 1, volumeString);
        setTextById(R.id.ProfSelId2, 0, AssetHandler.profileNames[Settings.globalParams.channels[Settings.selectedPreset].profile]);
        // pluck indexes the five entries of pluckPatterns, so it must stay within 0..4.
        setTextById(R.id.PluckSelId2, 0, pluckPatterns[Settings.globalParams.channels[Settings.selectedPreset].pluck]);
        setTextById(R.id.PitchDnId, 0, "-");
        setTextById(R.id.PitchUpId, 0, "+");
        setTextById(R.id.TuneDnId, 0, "-");
        setTextById(R.id.TuneUpId, 0, "+");
        refreshSwaraButtons();
        log.logDebug("Refresh UI elements complete");
    }

    /**
     * index holds a view id and pos the string slot. The text is swaraNames[amplitude + 1], so
     * amplitude 0 shows entry 1, and the colour marks a phase other than 50.
     */
    private static void refreshSwaraButton(final int index, final int pos) {
            final Button b = (Button) activity.findViewById(index);
            int fg = -1;
            if (Settings.globalParams.channels[Settings.selectedPreset].harmonics[pos].phase != 50) {
                fg = -13261;
            }
            // disabled strings are drawn half transparent
            if (Settings.globalParams.channels[Settings.selectedPreset].harmonics[pos].enabled == 0) {
                // Both possible colours are negative ints, so subtracting Integer.MIN_VALUE flips
                // bit 31 and lowers the alpha byte from 0xFF to 0x7F.
                fg -= Integer.MIN_VALUE;
            }
            b.setTextColor(fg);
            final int ml = Settings.globalParams.channels[Settings.selectedPreset].harmonics[pos].amplitude;
            setTextById(index, 0, swaraNames[ml + 1]);
    }

    /**
     * Pairs each of the six button ids with string slot 0..5 in order.
     */
    public static void refreshSwaraButtons() {
        refreshSwaraButton(R.id.Swara1Id, 0);
        refreshSwaraButton(R.id.Swara2Id, 1);
        refreshSwaraButton(R.id.Swara3Id, 2);
        refreshSwaraButton(R.id.Swara4Id, 3);
        refreshSwaraButton(R.id.Swara5Id, 4);
        refreshSwaraButton(R.id.Swara6Id, 5);
    }

    /**
     * Only the first call creates the button array and listener, loads pitchNames and swaraNames,
     * and initializes Authenticator. Every call rebinds the swara buttons and seek bars from
     * App.activity, sets each bar's maximum before its progress so the value is not clamped to the
     * default range, attaches the shared listener and finishes with refreshUi.
     */
    public static void initUi() {
        String message = "Skipping initialization ";
        if (App.initialized == 0) {
            App.swaraButtons = new Button[6];
            seekListener = new SeekListener();
            pitchNames = App.resources.getStringArray(R.array.PitchNames);
            swaraNames = App.resources.getStringArray(R.array.SwaraNames);
            App.initialized = 1;
            Authenticator.init(App.activity);
            message = "All globals initialized";
        }
        App.log.logDebug(message);
        App.log.logDebug("Trial Version: true");
        App.log.logDebug("Debug: false");
        App.log.logDebug("NoStrings: 6" + " NoTanpuras: " + 2 + " NoProfiles: " + 2);
        setTextById(R.id.ResourcesButtonId, 0, "Resources");
        setTextById(R.id.ResetAppId, 0, "Presets");
        // Slots 0..3 get flag 1 and the full listeners; slots 4 and 5 get flag 0, so taps on them
        // do nothing.
        setupSwaraButton(0, R.id.Swara1Id, Settings.globalParams.channels[Settings.selectedPreset].harmonics[0].amplitude, 1);
        setupSwaraButton(1, R.id.Swara2Id, Settings.globalParams.channels[Settings.selectedPreset].harmonics[1].amplitude, 1);
        setupSwaraButton(2, R.id.Swara3Id, Settings.globalParams.channels[Settings.selectedPreset].harmonics[2].amplitude, 1);
        setupSwaraButton(3, R.id.Swara4Id, Settings.globalParams.channels[Settings.selectedPreset].harmonics[3].amplitude, 1);
        setupSwaraButton(4, R.id.Swara5Id, Settings.globalParams.channels[Settings.selectedPreset].harmonics[4].amplitude, 0);
        setupSwaraButton(5, R.id.Swara6Id, Settings.globalParams.channels[Settings.selectedPreset].harmonics[5].amplitude, 0);
        App.log.logDebug("MT:" + Settings.globalParams.fineTune);
        fineTuneSeeker = App.activity.findViewById(R.id.FineTuneSeeker);
        // A maximum of 200 gives fine tune -100..+100 around the centre value 100.
        fineTuneSeeker.setMax(200);
        // setProgress comes before setOnSeekBarChangeListener, so on a newly found bar this first
        // value reaches no listener.
        fineTuneSeeker.setProgress(Settings.globalParams.fineTune + 100);
        fineTuneSeeker.setOnSeekBarChangeListener(App.seekListener);
        mainVolumeSeeker = App.activity.findViewById(R.id.MainVolSeeker);
        mainVolumeSeeker.setMax(100);
        mainVolumeSeeker.setProgress(Settings.globalParams.volume);
        mainVolumeSeeker.setOnSeekBarChangeListener(App.seekListener);
        tanpuraVolumeSeeker = App.activity.findViewById(R.id.TnpVolSeeker);
        tanpuraVolumeSeeker.setMax(100);
        tanpuraVolumeSeeker.setProgress(Settings.globalParams.channels[Settings.selectedPreset].volume);
        tanpuraVolumeSeeker.setOnSeekBarChangeListener(App.seekListener);
        balanceSeeker = App.activity.findViewById(R.id.BalanceSeeker);
        balanceSeeker.setMax(100);
        // The balance bar is stored inverted, as in SeekListener.
        balanceSeeker.setProgress(100 - Settings.globalParams.channels[Settings.selectedPreset].balance);
        balanceSeeker.setOnSeekBarChangeListener(App.seekListener);
        tempoSeeker = App.activity.findViewById(R.id.TempoSeeker);
        // A maximum of 90 gives tempo 60..150 after the + 60 offset.
        tempoSeeker.setMax(90);
        tempoSeeker.setProgress(Settings.globalParams.channels[Settings.selectedPreset].tempo - 60);
        tempoSeeker.setOnSeekBarChangeListener(App.seekListener);
        refreshUi();
    }

    /**
     * For example, volume 75 shows "Volume\n75%".
     */
    public static void updateMainVolumeText() {
        String volumeText = "Volume\n";
        volumeText += Settings.globalParams.volume + "%";

        final String text = volumeText;
        setTextById(R.id.MainVolDispId, 1, text);
    }

    /**
     * Tries the market: URI first. If starting that fails, any exception sends the same details
     * page as an http URL instead.
     */
    public static void openStore() {
        final Uri uri = Uri.parse("market://details?id=com.zalvafen.tanpura.pro");
        final Intent open = new Intent(Intent.ACTION_VIEW, uri);
        try {
            App.activity.startActivity(open);
        } catch (Exception ex) {
            String storeUrl = "http://play.google.com/store/";
            storeUrl += "apps/details?id=com.zalvafen.tanpura.pro";
            final String urlToOpen = storeUrl;
            final Uri uri2 = Uri.parse(urlToOpen);
            final Intent openUrl = new Intent(Intent.ACTION_VIEW, uri2);
            App.activity.startActivity(openUrl);
        }
    }

    /**
     * Adds 15 s to a running countdown with fewer than 30 s left, at most nine times per
     * countdown: the pre-increment lets counts 1..9 pass, and the tenth qualifying call fails. For
     * example, at 20 s a call raises it to 35. A call at 35 neither extends nor uses up a count,
     * because && skips the increment.
     */
    static void tickExtension() {
        if (trialRunning == true) {
            if (trialSecondsLeft < 30 && ++extensionCount < 10) {
                trialSecondsLeft += 15;
            }
        }
    }

    public static void updateTempoText() {
        final String text = "Tempo\n" + Settings.globalParams.channels[Settings.selectedPreset].tempo + "ppm";
        setTextById(R.id.TempoValueId, 1, text);
    }

    /**
     * The two numbers always add up to 100, e.g. balance 70 shows "70/30".
     */
    public static void updateBalanceText() {
        final String text = "Balance\n"
                + Settings.globalParams.channels[Settings.selectedPreset].balance
                + "/"
                + (100 - Settings.globalParams.channels[Settings.selectedPreset].balance);
        setTextById(R.id.BalanceValueId, 1, text);
    }

    public static void updateVolumeText() {
        String volumeText = "Volume\n";
        volumeText += Settings.globalParams.channels[Settings.selectedPreset].volume + "%";
        final String text = volumeText;
        setTextById(R.id.VolValueId, 1, text);
    }

    /**
     * Any change callback this triggers finds the value equal to Settings and sends nothing.
     */
    public static void updateFineTuneSeeker() {
        fineTuneSeeker.setProgress(Settings.globalParams.fineTune + 100);
    }

    /**
     * For example, fine tune -12 gives "<pitch name> - 12 Cents", with pitch indexing PitchNames.
     */
    public static void updatePitchText() {
        String s = App.pitchNames[Settings.globalParams.pitch];
        s = s + " " + ((Settings.globalParams.fineTune < 0) ? "- " : "+ ") + Math.abs(Settings.globalParams.fineTune) + " Cents";
        App.setTextById(R.id.PitchValueId, 1, s);
        App.log.logDebug("Tuning: " + fineTuneSeeker.getProgress() + "/" + Settings.globalParams.fineTune);
    }

    /**
     * Fills screenWidth and screenHeight in pixels from the default display's metrics; the
     * requested orientation is only logged.
     */
    static void readScreenMetrics() {
        @SuppressWarnings("deprecation") final Display display = ((WindowManager) App.activity
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
        final int orientation = App.activity.getRequestedOrientation();
        App.log.logDebug("Orientation: " + orientation);
    }
}
