/*
 * List adapter that draws Contact objects as entry_contacts rows, each with the full name, a
 * profile photo loaded from a URL built from the contact id, an online or busy presence icon and a
 * manageable marker. It also provides a static dp-to-pixel converter.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ContactsArrayAdapter extends ArrayAdapter<Contact> {

	private ArrayList<Contact> contacts = null;
	private final Context context;

	public ContactsArrayAdapter(Context context, ArrayList<Contact> contacts) {
		super(context, R.layout.entry_contacts, contacts);
		this.context = context;
		this.contacts = contacts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is never reused.
		View contactRowView = inflater.inflate(R.layout.entry_contacts, parent,
				false);
		// The row's tag is the contact id, so code holding the row view can tell which contact it
		// shows.
		contactRowView.setTag(contacts.get(position).getId());

		TextView name = (TextView) contactRowView.findViewById(R.id.contact_name);
		ImageView profile = (ImageView) contactRowView.findViewById(R.id.contact_profile_photo);
		ImageView status = (ImageView) contactRowView.findViewById(R.id.contact_indicator);
		ImageView manageable = (ImageView) contactRowView.findViewById(R.id.manageable_icon);
		ImageLoader.getInstance().displayImage("http://files.example/" + contacts.get(position).getId() + "/profile.jpg", profile, JuniorApplication.imageDisplayOptions);
		
		if (contacts.get(position).isOnline()) {
			status.setImageResource(android.R.drawable.presence_online);
		} else {
			status.setImageResource(android.R.drawable.presence_busy);
		}
		
		// The marker is only ever made visible here and is never hidden, so rows for other
		// contacts rely on the layout's default visibility.
		if (contacts.get(position).isManageable()) {
		    manageable.setVisibility(View.VISIBLE);
		}
		name.setText(contacts.get(position).getFullName());
		
		return contactRowView;
	}
	
	@Override
	public int getCount() {
		// Counts this adapter's own list reference and returns 0 when that reference is null.
		return contacts == null ? 0 : contacts.size();
	}
	
	public static int dpToPx(float dp, Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Example: a densityDpi of 320 over the default 160 gives 2.0, so 8 dp becomes 16 px; the
		// cast truncates toward zero.
		int px = (int) (
				displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dp);
		return px;
	}
}
