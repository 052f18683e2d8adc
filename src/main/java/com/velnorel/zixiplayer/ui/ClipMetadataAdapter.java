/*
 * Shows a list of clip records in a RecyclerView and turns taps on a row into calls on the
 * caller's OnItemClicked handler. Each holder is built with internalItemClickedHandler, which
 * looks up the tapped holder's position in the current list and forwards a click, long click or
 * delete to that handler. The list, the grid switch and the edit switch are shared state that
 * onBindViewHolder reads on each bind. setClipMetadata and setEditMode call notifyDataSetChanged
 * to rebind, but setGridMode does not, so a grid change shows only on the next bind.
 */
package com.velnorel.zixiplayer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnorel.zixiplayer.R;
import com.velnorel.zixiplayer.room.ClipMetadata;

import java.util.List;

public class ClipMetadataAdapter extends RecyclerView.Adapter<ClipMetadataViewHolder> {
	/**
	 * Held by reference as passed to setClipMetadata. While it is null, getItemCount reports zero
	 * items and binding does nothing.
	 */
	private List<ClipMetadata> data;

	public interface OnItemClicked {
		void onItemClicked(ClipMetadata item);
		void onItemLongClicked(ClipMetadata item);
		void onItemDelete(ClipMetadata item);
	}

	private final LayoutInflater layoutInflater;
	private final OnItemClicked onItemClickedHandler;
	private final OnItemClicked itemClickedIntern = new OnItemClicked() {
		@Override
		public void onItemClicked(ClipMetadata item) {
			if (onItemClickedHandler != null) {
				onItemClickedHandler.onItemClicked(item);
			}
		}

		@Override
		public void onItemLongClicked(ClipMetadata item) {
			if (onItemClickedHandler != null) {
				onItemClickedHandler.onItemLongClicked(item);
			}
		}

		@Override
		public void onItemDelete(ClipMetadata item) {
			if (onItemClickedHandler != null) {
				onItemClickedHandler.onItemDelete(item);
			}
		}
	};
	private boolean gridMode;
	private boolean editMode;
	/**
	 * Loaded once in the constructor and reused by every list-mode row that is not in edit mode.
	 */
	private Drawable movieDrawable;
	/**
	 * Maps a holder's adapter position to the current list before calling the caller's handler.
	 */
	private ClipMetadataViewHolder.ClipMetadataViewHolderEvents internalItemClickedHandler = new ClipMetadataViewHolder.ClipMetadataViewHolderEvents() {
		@Override
		public void onLongClick(int pos) {
			if (onItemClickedHandler != null) {
				onItemClickedHandler.onItemLongClicked(data.get(pos));
			}
		}

		@Override
		public void onClick(int pos) {
			if (onItemClickedHandler != null) {
				onItemClickedHandler.onItemClicked(data.get(pos));
			}
		}


		@Override
		public void onDelete(int pos) {
			if (onItemClickedHandler != null) {
				onItemClickedHandler.onItemDelete(data.get(pos));
			}
		}
	};

	public ClipMetadataAdapter(Context ctx, OnItemClicked onItemClicked) {
		layoutInflater = LayoutInflater.from(ctx);
		onItemClickedHandler = onItemClicked;
		movieDrawable = ContextCompat.getDrawable(ctx, R.drawable.default_movie);
	}

	public void setEditMode(boolean mode) {
		// Rebinding only on a real change avoids a full redraw when the mode is set to the value
		// it already has.
		if (editMode != mode) {
			editMode = mode;
			notifyDataSetChanged();
		}
	}

	public void setGridMode(boolean isInGrid) {
		if (gridMode != isInGrid) {
			gridMode = isInGrid;
		}
	}

	@Override
	public ClipMetadataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row view to the parent itself.
		View view = layoutInflater.inflate(R.layout.item_layout, parent, false);
		return new ClipMetadataViewHolder(view, internalItemClickedHandler);
	}

	@Override
	public void onBindViewHolder(ClipMetadataViewHolder holder, int position) {
		if (data != null) {
			ClipMetadata clipMetadata = data.get(position);
			// Every row layout holds both a grid part and a list part. Binding shows one and hides
			// the other, so a recycled holder last bound in the other mode is corrected here.
			if (gridMode) {
				holder.listLayout.setVisibility(View.GONE);
				holder.gridLayout.setVisibility(View.VISIBLE);
				holder.gridText.setText(clipMetadata.getClipName());
				holder.gridDelete.setVisibility(editMode ? View.VISIBLE : View.GONE);
			} else {
				holder.listLayout.setVisibility(View.VISIBLE);
				holder.gridLayout.setVisibility(View.GONE);
				holder.listKeyText.setText(clipMetadata.getClipName());
				// findViewById may have returned null for this view, so its text is set only when
				// the view is present.
				if (holder.listValueText != null) {
					holder.listValueText.setText(clipMetadata.getUrl());
				}

				// Edit mode swaps the movie icon for the delete icon, and the holder routes a
				// click on that icon to onItemDelete.
				if (editMode) {
					holder.listMovieIcon.setVisibility(View.GONE);
					holder.listDeleteIcon.setVisibility(View.VISIBLE);
				} else {
					holder.listMovieIcon.setImageDrawable(movieDrawable);
					holder.listMovieIcon.setVisibility(View.VISIBLE);
					holder.listDeleteIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		if (data != null) {
			return data.size();
		} else {
			return 0;
		}
	}

	/**
	 * Replaces the list by reference. Positions reported by holders after this call index into the
	 * new list.
	 */
	public void setClipMetadata(List<ClipMetadata> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	/**
	 * Returns the same list reference that the adapter binds from.
	 */
	public List<ClipMetadata> getData() {
		return data;
	}
}
