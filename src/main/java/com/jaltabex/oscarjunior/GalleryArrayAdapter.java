/*
 * Shows GalleryPicture items as list rows: the shared ImageLoader loads each picture's path into
 * the row's image view while a spinner marks the pending load, and the description appears below
 * it or is hidden when absent. Because rows are recycled, getView sets every view it touches for
 * the current item.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class GalleryArrayAdapter extends ArrayAdapter<GalleryPicture> {
	private final Context context;
	private LayoutInflater inflater;
	private ArrayList<GalleryPicture> pictures;

	public GalleryArrayAdapter(Context context, ArrayList<GalleryPicture> pictures) {
		super(context, R.layout.entry_pictures, pictures);
		this.context = context;
		this.pictures = pictures;
		
		// Fetched a single time here; every getView call reuses it.
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Together these overrides mark all rows as enabled, so every picture row accepts clicks and
	 * selection.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A non-null view is a recycled row of this layout and is reused unchanged; inflation
		// happens only when none is passed.
		if (view == null) {
			view = inflater.inflate(R.layout.entry_pictures, parent, false);
		}
		ImageView pictureView = (ImageView) view.findViewById(R.id.picture_view);
		final ProgressBar pictureLoading = (ProgressBar) view.findViewById(R.id.picture_loading);
		
		// The listener holds on to this row's spinner, so each load shows and hides the spinner of
		// the row that started it.
		ImageLoader.getInstance().displayImage(pictures.get(position).getPath(), pictureView, JuniorApplication.imageDisplayOptions,
			new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// The spinner is hidden on completion or failure; after a cancel it stays
					// visible.
					pictureLoading.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					pictureLoading.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					pictureLoading.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		
		TextView descriptionView = (TextView) view.findViewById(R.id.description_view);
		String description = pictures.get(position).getDescription();
		// Null and empty descriptions both hide the text view; a recycled row that hid it is made
		// visible again when a description is present.
		if (description == null || description.isEmpty()) {
			descriptionView.setVisibility(View.GONE);
		} else {
			descriptionView.setText(description);
			descriptionView.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
}
