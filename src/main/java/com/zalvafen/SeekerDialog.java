/*
 * Shows a slider dialog that edits one setting of the selected preset, picked by config[0]: the
 * channel balance, or the phase of the harmonic at index config[1]. The constructor stores the
 * config and starting value, and the caller sets label before calling showDialog. Each bar change
 * goes through setProgress, which writes the value into Settings, sends it through Zalvafen and
 * rewrites the label text. Cancelling the dialog refreshes the swara buttons.
 */
package com.zalvafen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvafen.tanpura.trial.R;

final class SeekerDialog {
	SeekBar seekBar;
	String label;
	private TextView valueText;
	private Button minusButton;
	private Button plusButton;
	/**
	 * config[0] chooses the case in setProgress (0 balance, 1 phase shift); config[1] is read only
	 * by case 1, as the harmonic index.
	 */
	private int[] config;
	int progress;
	private boolean showButtons;

	// CONSTRUCTOR
	public SeekerDialog(int[] config, int init_value) {
		// Read here because showDialog sizes its layout from App.screenWidth.
		App.readScreenMetrics();
		this.config = config;
		progress = init_value;
		showButtons = true; // false hides the minus/plus buttons
	}

	public final SeekerDialog showDialog() {

		LinearLayout layout = new LinearLayout(App.activity);
		layout.setMinimumWidth( (int) (App.screenWidth*0.75f));
		LayoutInflater mInflater = App.activity.getLayoutInflater();
		
		View view = mInflater.inflate(R.layout.seeker, layout, false);

		try {
			valueText = (TextView) view.findViewById(R.id.SeekerTextId);
			valueText.setText(label);

		} catch (Exception e) {
			App.logError(e);
		}
		layout.setPadding(5, 5, 5, 5);
		layout.addView(view);
		
		seekBar = (SeekBar) view.findViewById(R.id.SeekId);
		// SeekBar only fires onProgressChanged when the value actually changes, so setProgress is
		// also called directly to fill in the text for the starting value.
		seekBar.setProgress(progress);// synchronize seeker & prog
		setProgress(progress); // set text value
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public final void onProgressChanged(SeekBar seekbar, int value,
					boolean fromUser) {
				setProgress(value);
			}

			@Override
			public final void onStartTrackingTouch(SeekBar bar) {
				
			}

			@Override
			public final void onStopTrackingTouch(SeekBar bar) {
				
			}
		});

		if (!showButtons) {
			minusButton = (Button) view.findViewById(R.id.ibminusid);
			plusButton = (Button) view.findViewById(R.id.ibplusid);

			plusButton.setVisibility(View.INVISIBLE);
			minusButton.setVisibility(View.INVISIBLE);
		} else {
			((Button) view.findViewById(R.id.ibminusid))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							// SeekBar clamps to its own range, so minus at 0 or plus at the
							// maximum leaves progress unchanged.
							seekBar.setProgress(progress - 1);
						}
					});

			((Button) view.findViewById(R.id.ibplusid)).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							seekBar.setProgress(progress + 1);
						}
					});

			((Button) view.findViewById(R.id.Set0Id)).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public final void onClick(View v) {
							// 50 is the midpoint: zero shift ("Normal") in case 1, an even 50/50
							// split in case 0.
							seekBar.setProgress(50);
						}
					});
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				App.activity);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				// Runs only when the dialog is cancelled, for example with back or a tap outside
				// it.
				App.refreshSwaraButtons();
				App.log("Updated Swara Buttons");
			}
		}).setView(layout).show();
		return this;
	}

	final void setProgress(int value) {
		this.progress = value;

		switch (config[0]) {
		case 0: // main volume balance
			Settings.globalParams.channels[Settings.selectedPreset].balance = value;
			Zalvafen.sendBalance();
			// For example, value 30 gives perc 70 and the text "L/R  70/30".
			int perc = 100 - value;
			valueText.setText(label + " L/R  " + perc + "/" + (100 - perc));
			App.log("Progress:" + value + " Gain:" + perc);
			break;
		case 1: // slot shift in cents
			Settings.globalParams.channels[Settings.selectedPreset].harmonics[config[1]].phase = value;
			Zalvafen.sendOffset(config[1]);
			// The bar already holds this value when the call comes from the listener, so this does
			// not fire the listener again.
			seekBar.setProgress(value);
			// Each step is half a cent around 50: value 60 gives +5.0 ("Higher by"), and 40 gives
			// -5.0 ("Lower by").
			float shift_value = (float) ((value - 50) * 0.5);
			String direction = "Normal";
			if (shift_value > 0)
				direction = "Higher by ";
			else if (shift_value < 0)
				direction = "Lower by ";
			valueText.setText(direction + "  " + shift_value + " Cents ");

			App.log("Progress:" + value + " Shift:" + shift_value);
			break;
		default:
			break;
		}
	}

}
