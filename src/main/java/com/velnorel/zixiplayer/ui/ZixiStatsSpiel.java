/*
 * Shows live playback statistics as a key/value ListView inside a wrapper layout that can be shown
 * or hidden. The outer class finds the views and forwards track info, statistics snapshots and the
 * adaptive flag to its private adapter. The adapter keeps the track info between snapshots and
 * builds each row on demand from the latest statistics object. Case 2, Switches, appears only for
 * adaptive streams, and the list positions from 2 on then map to the case one further on. Rows get
 * no text until setDatum has supplied a statistics object.
 */
package com.velnorel.zixiplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.playersdk.ZixiPlayerSessionStatistics;
import com.velnorel.zixiplayer.R;

public class ZixiStatsSpiel {
	private final ListView      statsListView;
	private ZixiStatsAdapter     	statsAdapter;
	private final LinearLayout statsWrapper;
	private boolean adaptive;

	public void setAdaptive(boolean adaptive) {
		// Needs the adapter that both constructors create. The adapter keeps the flag itself.
		statsAdapter.setAdaptive(adaptive);
	}

	private static class ZixiStatsAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private String videoDecoderName;
		private int videoWidth;
		private int videoHeight;

		private String audioDecoderName;
		private int audioSampleRate;
		private boolean adaptive;

		public ZixiStatsAdapter(Context appCtx) {
			inflater = LayoutInflater.from(appCtx);
			adaptive = false;
		}

		@Override
		public int getCount() {
			// Cases 0 to 10 exist on API 23 and later, and cases 0 to 9 below it, so the last
			// case, Audio Play Rate, is listed only on API 23 and later. A non-adaptive stream
			// loses the Switches row, so a non-adaptive stream on API 23 shows 10 rows.
			int size = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 11 : 10;
			return adaptive ? size : size-1;
		}

		@Override
		public Object getItem(int i) {
			// Rows are built from the adapter's fields in getView, so there is no item object to
			// return.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		private String padString(String s) {
			return s + ":";
		}

		/**
		 * Length of the longest row label, which is 23 characters.
		 */
		static int MAX_LEN = "Audio Q Min/Current/Max".length();

		private int maxItemStringLen() {
			return MAX_LEN;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup viewGroup) {
			// A recycled row view keeps its old text, and the matching case below overwrites it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.zixi_stats_list_item, viewGroup, false);
				convertView.setClickable(false);
			}

			TextView keyTextView = (TextView) convertView.findViewById(R.id.zixi_stats_list_text_key);
			keyTextView.setClickable(false);

			TextView valueTextView = (TextView) convertView.findViewById(R.id.zixi_stats_list_text_value);
			valueTextView.setClickable(false);

			// the "Switches" row is only shown for adaptive streams
			if (!adaptive && index >= 2) {
				// Skipping case 2 shifts each later list position by one. A non-adaptive position
				// 5, for example, shows case 6, the blank row.
				index++;
			}

			if (datum != null) {
				switch (index) {
				case 0: {
					keyTextView.setText(padString("Network Bitrate"));
					// Uses integer division by 1024, so a networkBitrate of 2048000 shows as "2000
					// kbps".
					valueTextView.setText(String.valueOf(datum.networkBitrate/1024) + " kbps");
				}
				break;
				case 1: {
					keyTextView.setText(padString("Not Recovered/Dropped"));
					valueTextView.setText(String.valueOf(datum.unrecoveredPackets) + "/" + String.valueOf(datum.droppedPackets));
				}
				break;
				case 2: {
					keyTextView.setText(padString("Switches"));
					valueTextView.setText(String.valueOf(datum.streamBitratesSwitch));
				}
				break;
				case 3: {
					keyTextView.setText(padString("Video Codec"));
					valueTextView.setText(videoDecoderName);
				}
				break;
				case 4: {
					keyTextView.setText(padString("Video Dimensions"));
					valueTextView.setText(String.valueOf(videoWidth) + "x" + String.valueOf(videoHeight));
				}
				break;
				case 5: {
					keyTextView.setText(padString("Dropped Frames"));


					// Shown as frames dropped over frames decoded.
					valueTextView.setText(String.valueOf(datum.videoDecoderSession.framesDropped) + "/" + String.valueOf(datum.videoDecoderSession.framesDecoded));
				}
				break;
				case 6: {
					// A blank row between the video and audio rows.
					keyTextView.setText("");
					valueTextView.setText("");
				}
				break;
				case 7: {
					keyTextView.setText(padString("Audio Codec"));
					valueTextView.setText(audioDecoderName);
				}
				break;
				case 8: {
					keyTextView.setText(padString("Audio Sampling Rate"));
					valueTextView.setText(String.valueOf(audioSampleRate) + "hz");
				}
				break;
				case 9: {
					keyTextView.setText(padString("Audio Q Min/Current/Max"));
					valueTextView.setText(String.format("%d/%d/%d", datum.audioPlaybackQueueSizeMin, datum.audioPlaybackQueueSize, datum.audioPlaybackQueueSizeMax));
				}
				break;
				case 10: {
					keyTextView.setText(padString("Audio Play Rate"));
					// Shows two decimal places, so a factor of 1.0 appears as "1.00".
					valueTextView.setText(String.format("%.02f", datum.audioPlayrateFactor));
				}
				break;
				}
			}
			return convertView;
		}

		/**
		 * Only stores the values. Rows pick them up on the next redraw, such as the one that
		 * setDatum triggers.
		 */
		public void videoTrackInfo(String decoderName, int width, int height) {
			videoDecoderName = decoderName;
			videoWidth = width;
			videoHeight = height;
		}

		public void audioTrackInfo(String decoderName, int samplingRate) {
			audioDecoderName = decoderName;
			audioSampleRate = samplingRate;
		}


		private ZixiPlayerSessionStatistics datum;

		public void setDatum(ZixiPlayerSessionStatistics datum) {
			this.datum = datum;
			// Each new snapshot redraws the visible rows with its values.
			this.notifyDataSetChanged();
		}

		public void setAdaptive(boolean adaptive) {
			if (this.adaptive != adaptive) {
				this.adaptive = adaptive;
				// The adapter is invalidated rather than just changed, because both the row count
				// and the mapping from position to case change.
				notifyDataSetInvalidated();
			}
		}
	}


	public ZixiStatsSpiel(Activity activity) {
		statsListView = (ListView) activity.findViewById(R.id.zixi_stats_list_dump);

		statsAdapter = new ZixiStatsAdapter(activity);
		statsListView.setAdapter(statsAdapter);

		statsWrapper = (LinearLayout) activity.findViewById(R.id.zixi_stats_wrap);
	}

	/**
	 * Finds the views inside the given view instead of the activity's layout, and takes the
	 * adapter's context from that view.
	 */
	public ZixiStatsSpiel(View v) {
		statsWrapper = (LinearLayout) v.findViewById(R.id.zixi_stats_wrap);
		statsListView = (ListView) v.findViewById(R.id.zixi_stats_list_dump);
		statsAdapter = new ZixiStatsAdapter(v.getContext());
		statsListView.setAdapter(statsAdapter);

	}

	public void videoTrackInfo(String decoderName, int width, int height) {
		statsAdapter.videoTrackInfo(decoderName, width, height);
	}

	public void audioTrackInfo(String decoderName, int channelCount, int samplingRate) {
		statsAdapter.audioTrackInfo(decoderName, samplingRate);
	}

	public void setDatum(ZixiPlayerSessionStatistics datum) {
		statsAdapter.setDatum(datum);
	}

	public void setVisible(boolean vis) {
		// Uses GONE rather than INVISIBLE, so the hidden statistics take up no layout space.
		statsWrapper.setVisibility(vis ? View.VISIBLE : View.GONE);
	}



}
