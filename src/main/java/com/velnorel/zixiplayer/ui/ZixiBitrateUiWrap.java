/*
 * Drives a spinner that lets the user pick a fixed bitrate or Auto, and reports the choice through
 * ZixiBitrateUiEvents. setBitrates fills the spinner with one "N kbps" entry per rate plus a
 * trailing Auto entry, then selects the rate that is playing. The listener turns a user pick into
 * onBitrateChanged, passing -1 for Auto. selectionTag holds the position last selected by code, so
 * a selection event at that position is ignored instead of being reported back.
 */
package com.velnorel.zixiplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnorel.zixiplayer.R;

public class ZixiBitrateUiWrap {
	private final Spinner currentBitrate;
	/**
	 * Position of the Auto entry, which is the last one. It is set by setBitrates.
	 */
	private int autoModeIndex;
	/**
	 * Position chosen by the last setBitrates call. Selecting Auto moves the spinner back to it.
	 */
	private int lastSetIndex = -1;
	/**
	 * Position last selected by code. A selection event that matches it is treated as programmatic
	 * and is not reported.
	 */
	private int selectionTag = -1;
	private boolean autoMode = false;
	private final ZixiBitrateUiEvents events;
	private final Context context;

	public interface ZixiBitrateUiEvents {
		public void onBitrateChanged(int which);
	}

	public ZixiBitrateUiWrap(Activity act, ZixiBitrateUiEvents events) {
		this.events = events;

		currentBitrate = (Spinner) act.findViewById(R.id.play_clip_title_bitrate_spinner);
		autoMode = true;
		currentBitrate.setOnItemSelectedListener(spinnerListener);
		currentBitrate.setBackgroundColor(Color.TRANSPARENT);

		// Stays hidden until setBitrates supplies more than one rate.
		currentBitrate.setVisibility(View.INVISIBLE);

		context = act;
	}

	public void setVisible(boolean visible) {
		currentBitrate.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
			if (selectionTag != position) {
				// Choosing Auto does not leave Auto on display. The spinner is moved back to the
				// last set position, and selectionTag is updated first so that the event caused by
				// this move is ignored.
				if (position == autoModeIndex) {
					autoMode = true;
					selectionTag = lastSetIndex;
					currentBitrate.setSelection(selectionTag, false);

					if (events != null) {
						events.onBitrateChanged(-1);
					}
				} else {
					autoMode = false;
					// A fixed pick disables the spinner and dims its text, and setBitrates enables
					// it again. The OR gives 0x7AFFFFFF, which is white with partial alpha.
					currentBitrate.setEnabled(false);
					TextView textView = (TextView) currentBitrate.getSelectedView();
					textView.setTextColor(0x7a000000 | 0x00FFFFFF);
					if (events != null) {
						Log.e("BitrateSelector", "Change bitrate user -> " + l);
						// An ArrayAdapter row id is its position, so this passes the index of the
						// chosen rate in the array given to setBitrates.
						events.onBitrateChanged((int) l);
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	public void setBitrates(int[] bitrates, int playThisBitrate) {
		// With a single rate there is nothing to choose, so the spinner is hidden.
		if (bitrates == null || bitrates.length <= 1) {
			currentBitrate.setVisibility(View.INVISIBLE);
		} else {
			// Holds one extra slot for Auto. For rates {1000000, 2000000} the entries are "1000
			// kbps", "2000 kbps" and "Auto", and autoModeIndex becomes 2.
			String[] outBitrates = new String[bitrates.length + 1];

			int idx = 0;
			for (int bitrate : bitrates) {
				outBitrates[idx] = String.format("%d kbps", bitrates[idx] / 1000);
				// playThisBitrate changes here from a rate to its index. If no rate matches, it
				// keeps the raw value until the check below.
				if (playThisBitrate == bitrate) {
					playThisBitrate = idx;
				}
				idx++;
			}
			autoModeIndex = outBitrates.length - 1;
			outBitrates[outBitrates.length - 1] = "Auto";
			// A rate not in the list shows the first entry.
			if (playThisBitrate < 0 || playThisBitrate >= outBitrates.length) {
				playThisBitrate = 0;
			}

			currentBitrate.setEnabled(true);
			// Both tags are set before setAdapter and setSelection, so the listener ignores the
			// selection event that those calls cause.
			selectionTag = playThisBitrate;
			lastSetIndex = playThisBitrate;

			ArrayAdapter arr = new ArrayAdapter<>(context, R.layout.bitrate_spinner_item_in_list_layout, outBitrates);
			arr.setDropDownViewResource(R.layout.bitrates_list_spinner_layout);

			currentBitrate.setAdapter(arr);
			currentBitrate.setVisibility(View.VISIBLE);

			// getSelectedView can be null before the spinner has laid out its new adapter.
			if (currentBitrate.getSelectedView() != null) {
				TextView view = (TextView) currentBitrate.getSelectedView();
				view.setTextColor(Color.WHITE);
			}
			currentBitrate.setSelection(playThisBitrate, false);
		}
	}
}
