/*
 * Holds the views of one clip row and sends its taps to the adapter as positions. The constructor
 * looks up both the grid and the list parts once, so the adapter can switch modes on bind without
 * searching again. When a handler is given, it attaches a click listener, a long-click listener
 * and two delete listeners, and each passes getAdapterPosition to that handler.
 */
package com.velnorel.zixiplayer.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.zixiplayer.R;

public class ClipMetadataViewHolder extends RecyclerView.ViewHolder {
	/**
	 * When this is null, no listeners are attached and the row ignores taps.
	 */
	private final ClipMetadataViewHolderEvents eventsHandler;
	/**
	 * Package-private so the adapter in the same package can set text and visibility on these
	 * views directly.
	 */
	View listLayout;
	View gridLayout;

	TextView gridText;
	ImageView gridDelete;

	ImageView listMovieIcon;
	ImageView listDeleteIcon;

	TextView listKeyText;
	TextView listValueText;


	public interface ClipMetadataViewHolderEvents {
		void onClick(int pos);

		void onLongClick(int position);

		void onDelete(int pos);
	}

	public ClipMetadataViewHolder(View itemView, ClipMetadataViewHolderEvents events) {
		super(itemView);
		this.eventsHandler = events;
		gridLayout = itemView.findViewById(R.id.item_grid_layout);
		listLayout = itemView.findViewById(R.id.item_list_layout);


		listMovieIcon = (ImageView) itemView.findViewById(R.id.item_movie_icon);
		listDeleteIcon = (ImageView) itemView.findViewById(R.id.item_delete_icon);

		listKeyText = (TextView) itemView.findViewById(R.id.item_text_key);
		listValueText = (TextView) itemView.findViewById(R.id.item_text_value);

		gridText = (TextView) itemView.findViewById(R.id.item_grid_text);
		gridDelete = (ImageView) itemView.findViewById(R.id.item_grid_delete);

		if (eventsHandler != null) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter position indexes the adapter's current list. It is NO_POSITION
					// while a changed list waits for layout, and the tap is then dropped.
					if (getAdapterPosition() != RecyclerView.NO_POSITION) {
						eventsHandler.onClick(getAdapterPosition());
					}
				}
			});

			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (getAdapterPosition() != RecyclerView.NO_POSITION) {
						eventsHandler.onLongClick(getAdapterPosition());
					}
					// Returning true consumes the long press, so no plain click follows it, even
					// when the position was invalid and nothing was sent.
					return true;
				}
			});

			// Both delete icons lead to onDelete. Which of them is visible depends on the
			// adapter's grid mode.
			gridDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getAdapterPosition() != RecyclerView.NO_POSITION) {
						eventsHandler.onDelete(getAdapterPosition());
					}
				}
			});

			listDeleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getAdapterPosition() != RecyclerView.NO_POSITION) {
						eventsHandler.onDelete(getAdapterPosition());
					}
				}
			});

		}
	}
}
