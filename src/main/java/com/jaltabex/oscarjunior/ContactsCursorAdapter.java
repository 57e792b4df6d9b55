/*
 * Cursor-backed list adapter for contact rows. newView only inflates the row. bindView fills in
 * the name, profile image, presence icon and manageable marker, reading the id, name, surname,
 * online and manageable values from cursor columns 1, 2, 3, 4 and 6. It also records whether any
 * row it has bound was manageable.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ContactsCursorAdapter extends CursorAdapter {
	/**
	 * A missing or failed image falls back to the default profile drawable. Images are cached in
	 * memory and on disc, and the view is reset before loading so a recycled row doesn't keep the
	 * previous contact's photo.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.profile_default)
			.showImageOnFail(R.drawable.profile_default)
			.cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true)
			.build();
	
	/**
	 * Set to true the first time a manageable row is bound and never reset, so it reflects rows
	 * bound so far rather than the current cursor.
	 */
	private boolean hasManageable = false;

	public ContactsCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String id = cursor.getString(1);
		String name = cursor.getString(2);
		String surname = cursor.getString(3);
		boolean online = (cursor.getInt(4) != 0);
		// Column 5 is not read; a nonzero int counts as true.
		boolean manageable = (cursor.getInt(6) != 0);
		
		view.setTag(id);
		TextView tvName = (TextView) view.findViewById(R.id.contact_name);
		ImageView profile = (ImageView) view
				.findViewById(R.id.contact_profile_photo);
		ImageView status = (ImageView) view.findViewById(R.id.contact_indicator);
		ImageView manageableView = (ImageView) view.findViewById(R.id.manageable_icon);

		tvName.setText(name + " " + surname);
		
		ImageLoader.getInstance().displayImage(
				"http://files.example/" + id + "/profile.jpg",
				profile, imageOptions);

		if (online) {
			status.setImageResource(android.R.drawable.presence_online);
		} else {
			status.setImageResource(android.R.drawable.presence_busy);
		}
		
		if (manageable) {
			hasManageable = true;
			manageableView.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly because row views are recycled and may still show the marker from
			// an earlier manageable contact.
			manageableView.setVisibility(View.GONE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contactRowView = inflater.inflate(R.layout.entry_contacts, parent,
				false);

		return contactRowView;
	}
	
	/**
	 * Returns false until bindView has handled at least one manageable row.
	 */
	public boolean hasManageable() {
		return hasManageable;
	}
}
