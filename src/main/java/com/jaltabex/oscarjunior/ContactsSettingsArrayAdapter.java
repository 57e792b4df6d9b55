/*
 * Builds the rows of a contact-management list, each showing a contact's photo, name and an oscar
 * marker, plus one action button chosen by adapterType. Remove mode asks for confirmation and then
 * broadcasts removeOscarContact; the two add modes broadcast addOscarContact or addContact at
 * once. In every mode the handled contact is then dropped from the backing list and the list
 * redrawn. In the add modes the contact is first appended to adapterToUpdate when one was given,
 * so two adapters can pass contacts between them. Broadcasts go through LocalBroadcastManager, so
 * only receivers in the same process get them.
 */
package com.jaltabex.oscarjunior;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ContactsSettingsArrayAdapter extends ArrayAdapter<Contact> {
	private final Context context;
	/**
	 * The same list handed to ArrayAdapter, so removals made here change the adapter's own data
	 * before notifyDataSetChanged redraws it.
	 */
	private ArrayList<Contact> contacts;
	private String oscarId;
	/**
	 * One of TYPE_REMOVE, TYPE_ADD or TYPE_ADD_OSCARS; any other value gives rows with no action
	 * button.
	 */
	private int adapterType;
	/**
	 * Receives contacts added from this list; stays null with the four-argument constructor, and
	 * then an added contact only disappears from this list.
	 */
	private ContactsSettingsArrayAdapter adapterToUpdate = null;
	
	public static final int TYPE_REMOVE = 0;
	public static final int TYPE_ADD = 1;
	public static final int TYPE_ADD_OSCARS = 2;
	
	public ContactsSettingsArrayAdapter(Context c, ArrayList<Contact> objects, String oscarId, int adapterType) {
		super(c, R.layout.entry_contacts, objects);
		this.context = c;
		this.contacts = objects;
		this.oscarId = oscarId;
		this.adapterType = adapterType;
	}
	
	public ContactsSettingsArrayAdapter(Context c, ArrayList<Contact> objects, String oscarId, int adapterType, ContactsSettingsArrayAdapter adapterToUpdate) {
		super(c, R.layout.entry_contacts, objects);
		this.context = c;
		this.contacts = objects;
		this.oscarId = oscarId;
		this.adapterType = adapterType;
		this.adapterToUpdate = adapterToUpdate;
	}
	
	/**
	 * Scales dp by densityDpi over the 160 dpi baseline and truncates toward zero; for example 10
	 * dp at 320 dpi gives 20 px, and 1.5 dp at 240 dpi gives 2.25, cut to 2 px.
	 */
	public static int dpToPx(float dp, Context context) {
		return (int) (dp * ((float)context.getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT));
	}
    
	/**
	 * Inflates a fresh row on every call and ignores convertView, so no visibility or listener set
	 * for an earlier contact carries over. The position and id are copied into finals because the
	 * click listeners run later and need them.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.entry_contacts_settings, parent, false);
		// The row's tag holds the contact id, readable by any code that holds the row view.
		rowView.setTag(contacts.get(position).getId());
		TextView contactName = (TextView) rowView.findViewById(R.id.contact_name);
		ImageView profilePhoto = (ImageView) rowView.findViewById(R.id.contact_profile_photo);
		ImageView oscarIcon = (ImageView) rowView.findViewById(R.id.oscar_icon);
		Button unfriendButton = (Button) rowView.findViewById(R.id.unfriend_button);
		Button addFriendButton = (Button) rowView.findViewById(R.id.add_friend_button);
		
		ImageLoader.getInstance().displayImage("http://media.example/"+contacts.get(position).getId()+"/profile.jpg",
				profilePhoto, JuniorApplication.imageDisplayOptions);
			
		// Only ever turned visible here; for other contacts the marker keeps the layout's own
		// visibility.
		if (contacts.get(position).isOscar())
			oscarIcon.setVisibility(View.VISIBLE);
		
		final String fullName = contacts.get(position).getFullName();
		final int contactPosition = position;
		final String contactId = contacts.get(position).getId();
		contactName.setText(fullName);
		
		if (adapterType == TYPE_REMOVE) {
			//Do not show unfriend button if contact is currently logged in user
			SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			String currentUserId  = prefs.getString("userId",null);
			
			// When no userId is stored the stored value is null, equals returns false, and every
			// contact gets the button.
			if (!contacts.get(position).getId().equals(currentUserId))
				unfriendButton.setVisibility(View.VISIBLE);
			
			unfriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder unfriendAlert = new AlertDialog.Builder(context);
					unfriendAlert.setTitle(R.string.confirm_friend_remove);
					unfriendAlert.setMessage(fullName+" "+context.getString(R.string.proceed_friend_remove));
					
					unfriendAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent("removeOscarContact");
							intent.putExtra("oscarId", oscarId);
							intent.putExtra("contactId", contactId);
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
							
							// Removal follows the broadcast and uses the index captured when the
							// row was built.
							contacts.remove(contactPosition);
							notifyDataSetChanged();
						}
					});
					unfriendAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//Do nothing
						}
					});
					AlertDialog alert = unfriendAlert.create();
					alert.show();
				}
			});
		}
		else if (adapterType == TYPE_ADD) {
			addFriendButton.setVisibility(View.VISIBLE);
			addFriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("addOscarContact");
					intent.putExtra("oscarId", oscarId);
					intent.putExtra("contactId", contactId);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					
					// The contact goes to the other adapter before it is removed here, since
					// contacts.get(contactPosition) must still find it.
					if (adapterToUpdate != null) {
						adapterToUpdate.add(contacts.get(contactPosition));
						adapterToUpdate.notifyDataSetChanged();
					}
					
					contacts.remove(contactPosition);
					notifyDataSetChanged();
				}
			});
		}
		else if (adapterType == TYPE_ADD_OSCARS) {
			addFriendButton.setVisibility(View.VISIBLE);
			addFriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike TYPE_ADD, this broadcast carries no oscarId.
					Intent intent = new Intent("addContact");
					intent.putExtra("contactId", contactId);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					
					if (adapterToUpdate != null) {
						adapterToUpdate.add(contacts.get(contactPosition));
						adapterToUpdate.notifyDataSetChanged();
					}
					
					contacts.remove(contactPosition);
					notifyDataSetChanged();
				}
			});
		}
		
		return rowView;
	}
}
