/*
 * Shows contacts as share targets: each row gets the contact's name, a profile photo loaded
 * asynchronously by the shared ImageLoader and an online or busy presence icon, and is tagged with
 * the contact id that the share screen reads as the recipient.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ShareContactsArrayAdapter extends ArrayAdapter<Contact>{
	private final Context context;
	/**
	 * The same list passed to the superclass, so contacts added through add() are also read here
	 * by position.
	 */
	private ArrayList<Contact> contacts;
	
	public ShareContactsArrayAdapter(Context c, ArrayList<Contact> items) {
		super(c, R.layout.entry_contacts, items);
		this.context = c;
		this.contacts = items;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row on every call instead of reusing convertView.
		View rowView = inflater.inflate(R.layout.entry_contacts_share, parent,
				false);	
		rowView.setTag(contacts.get(position).getId());
		
		TextView textView = (TextView) rowView
				.findViewById(R.id.contact_name);
		
		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.contact_profile_photo);
		
		ImageView indicatorView = (ImageView) rowView
				.findViewById(R.id.contact_indicator);
		
		// The photo address is built from the contact id; the image loader fetches and caches it
		// using the shared display options.
		String url = "http://images.example/" + contacts.get(position).getId() + "/profile.jpg";
		ImageLoader.getInstance().displayImage(url, imageView, JuniorApplication.imageDisplayOptions);
		
		if (contacts.get(position).isOnline()) {
			indicatorView.setImageResource(android.R.drawable.presence_online);
		} else {
			indicatorView.setImageResource(android.R.drawable.presence_busy);
		}
		textView.setText(contacts.get(position).getFullName());		
		
		return rowView;
	}
}
