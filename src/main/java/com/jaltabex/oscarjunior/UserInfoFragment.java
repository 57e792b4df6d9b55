/*
 * Shows one contact's name, online marker and profile photo, with buttons for voice and video
 * calls. onCreate reads the contact id from the arguments and looks up the name in the contacts
 * content provider. onCreateView then reads the online flag through isContactOnline and wires the
 * buttons. When the contact is online, a button sends a local "startCall" broadcast carrying the
 * id and a video flag, and asks MainActivity to show a calling dialog; otherwise it shows an
 * offline toast. updateStatus lets other code change the marker once the view exists.
 */
package com.jaltabex.oscarjunior;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserInfoFragment extends Fragment
{
	private static final String KEY_CONTACT_ID = "key.contact.id";
	/**
	 * Static, so it is shared by every instance of this fragment; a voice-call tap sets it and a
	 * worker thread clears it one second later.
	 */
	private static boolean isCalling = false;
	private String contactId;
	private String contactName;
	
	public static UserInfoFragment newInstance(String contactId)
	{
		UserInfoFragment fragment = new UserInfoFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, contactId);
        fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_user_info, null);

		TextView nameView = (TextView) view.findViewById(R.id.contact_name);
		nameView.setText(contactName);
		// Marker drawn at the right end of the name text: presence_online when the stored flag is
		// set, presence_busy otherwise.
		int onlineIndicator = isContactOnline() ?
				android.R.drawable.presence_online :
				android.R.drawable.presence_busy;
		nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, onlineIndicator, 0);
		
		ImageView profilePhotoView = (ImageView) view.findViewById(R.id.contact_profile_photo);
		// Universal Image Loader fetches the photo from a URL built from contactId and uses the
		// application's shared display options.
		ImageLoader.getInstance().displayImage("http://profile-photos.example/" + contactId + "/profile.jpg",
				profilePhotoView, JuniorApplication.imageDisplayOptions);
        
		ImageButton voiceCallButton = (ImageButton) view.findViewById(R.id.voice_call_button);
		voiceCallButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// For one fixed contact id the button only shows the demo_call toast; it places no
				// call and sends no analytics event.
				if (contactId.equals("55a3b25fee137b0df8977379"))
					Toast.makeText(getActivity(), R.string.demo_call, Toast.LENGTH_LONG).show();
				else if(!isCalling) {
					isCalling = true;
					if (isContactOnline())
					{
						// LocalBroadcastManager delivers only to receivers inside this app that
						// are registered for "startCall"; "to" carries the contact id and "video"
						// is false for voice.
						Intent callIntent = new Intent("startCall");
						callIntent.putExtra("to", contactId);
						callIntent.putExtra("video", false);
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(callIntent);
						
						((MainActivity) getActivity()).showCallingDialog(contactId, false);
					}
					else
						Toast.makeText(getActivity(), contactName + " is offline", Toast.LENGTH_LONG).show();
					// Sent whether or not the contact was online.
					Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
	        		t.send(new HitBuilders.EventBuilder()
	                	.setCategory("UI action")
	                	.setAction("Button pressed")
	                	.setLabel("Voice call")
	                	.build());
					// Allow a new call only after a short delay
					new Thread(new Runnable(){
						@Override
						public void run() {
							Log.d("InThread","1");
							try {
								// The wait happens off the UI thread; if it is interrupted, the
								// stack trace is printed and the flag is cleared at once.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							isCalling=false;
							Log.d("InThread","2");
						}
						}).start();
				}
			}
		});
		
		ImageButton videoCallButton = (ImageButton) view.findViewById(R.id.video_call_button);
		videoCallButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same fixed-id demo check as the voice button, but no isCalling check, so every
				// tap while the contact is online sends a broadcast.
				if (contactId.equals("55a3b25fee137b0df8977379"))
					Toast.makeText(getActivity(), R.string.demo_call, Toast.LENGTH_LONG).show();
				else {
					if (isContactOnline())
					{
						Intent callIntent = new Intent("startCall");
						callIntent.putExtra("to", contactId);
						callIntent.putExtra("video", true);
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(callIntent);
						
						((MainActivity) getActivity()).showCallingDialog(contactId, true);
					}
					else
						Toast.makeText(getActivity(), contactName + " is offline", Toast.LENGTH_LONG).show();
					Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
	        		t.send(new HitBuilders.EventBuilder()
	                	.setCategory("UI action")
	                	.setAction("Button pressed")
	                	.setLabel("Video call")
	                	.build());
				}
			}
		});
		
		return view;
    }
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			contactId = getArguments().getString(KEY_CONTACT_ID);
			// Column indexes 2 and 3 are "first" and "second", joined with one space; a first of
			// "A" and a second of "B" give "A B".
			Cursor c = getActivity().getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS,
					new String[] {"_id", "userid", "first", "second"}, 
					"userid = ?", new String[] {contactId}, null);
			// With no matching row contactName stays null, and the name view then shows empty
			// text.
			if (c != null && c.moveToFirst())
			{
				contactName = c.getString(2) + " " + c.getString(3);
				c.close();
			}
            else
            {
            	Log.d("UserInforFragment onCreate", "contactName Cursor null or empty");
            	if (c != null)
            		c.close();
            }
		}
	}
	
	@Override public void onResume()
	{
		super.onResume();
		
        // Send a screen view when the Fragment is displayed to the user.
        Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
		t.setScreenName("User Info");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private boolean isContactOnline()
	{
		// Queries the provider again on each call; column 2 is "online", any nonzero value counts
		// as online, and a missing row gives false.
		Cursor c = getActivity().getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS, 
				new String[] {"_id", "userid", "online"}, 
				"userid = ?", new String[] {contactId}, null);
		boolean isOnline = false;
		if (c.moveToFirst())
		{
            int on = c.getInt(2);
            isOnline = on != 0;
		}
		c.close();
		return isOnline;
	}
	
	public void updateStatus(boolean isOnline)
	{
		// getView is null before onCreateView and after the view is destroyed, so this must only
		// be called while the view exists.
		View view = getView();
		TextView nameView = (TextView) view.findViewById(R.id.contact_name);
		int onlineIndicator = isOnline ?
				android.R.drawable.presence_online :
				android.R.drawable.presence_busy;
		nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, onlineIndicator, 0);
	}
	
}
