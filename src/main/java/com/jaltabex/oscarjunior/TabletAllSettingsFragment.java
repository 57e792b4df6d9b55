/*
 * Shows the settings menu for one contact on tablets. The contact id comes from the fragment
 * arguments in onCreate, which runs before onCreateView builds the list the click handler uses.
 * Each row position picks an action: most replace the content of subfragment_holder with a
 * settings screen for that contact, the location row opens a dialog, and the reset row broadcasts
 * a rebootOscar intent. Every click except on the location row, and every resume, sends an
 * analytics hit through the application's shared tracker.
 */
package com.jaltabex.oscarjunior;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaltabex.oscarjunior.appdialogs.LocationDialog;

public class TabletAllSettingsFragment extends Fragment {
	/**
	 * Bundle key under which newInstance stores the contact id.
	 */
	private static final String KEY_CONTACT_ID = "key.contact.id";
	private String contactId;
	
	/**
	 * Row positions, in the order of SettingsAdapter's seven icons; a position outside 0 to 6
	 * matches no case and does nothing.
	 */
	final int BASIC = 0;
	final int APPS = 1;
	final int BOOKS = 2;
	final int TASKS = 3;
	final int CONTACTS = 4;
	final int LOCATION = 5;
	final int RESET = 6;

	public TabletAllSettingsFragment() {
		// Required empty public constructor
	}

	/**
	 * The id goes into the arguments Bundle rather than a field, so it is restored when the system
	 * recreates the fragment through the empty constructor.
	 */
	public static TabletAllSettingsFragment newInstance(String id) {
		TabletAllSettingsFragment fragment = new TabletAllSettingsFragment();
		Bundle args = new Bundle();
		args.putString(KEY_CONTACT_ID, id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_tablet_all_settings, null);

		SettingsAdapter settingAdapter = new SettingsAdapter(getActivity());
		ListView settingsList = (ListView) view.findViewById(R.id.settings_list);
		settingsList.setAdapter(settingAdapter);

		// Shows the local indicator only when the service reports a local server; otherwise the
		// layout's default visibility stays.
		if (SocketConnectionService.isLocalServer()) {
			view.findViewById(R.id.local_indicator).setVisibility(View.VISIBLE);
		}

		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taken from the host activity on each click, so the transactions act on its
				// current fragment stack.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			    
				switch(position) {
				case BASIC: 
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    		TabletSettingsFragment settingsFragment = TabletSettingsFragment.newInstance(contactId);
		    		// replace removes whatever screen the holder showed before; unlike the other
		    		// screens, this one is added without a tag.
		    		fragmentTransaction.replace(R.id.subfragment_holder, settingsFragment);
		    		fragmentTransaction.commit();
		    		
		    		Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
		    		t.send(new HitBuilders.EventBuilder()
		    		    .setCategory("UI action")
		    		    .setAction("Button pressed")
		    		    .setLabel("Basic settings")
		    		   .build());
		    		
					break;
				case APPS: 
					FragmentTransaction fragmentTransaction1 = fragmentManager.beginTransaction();
		    		TabletSettingsSubFragment settingsSubFragment = TabletSettingsSubFragment.newInstance(contactId, TabletSettingsSubFragment.TYPE_APPS);
		    		// The tag lets other code find this screen later with findFragmentByTag.
		    		fragmentTransaction1.replace(R.id.subfragment_holder, settingsSubFragment, "settingsApps");
		    		fragmentTransaction1.commit();
		    		
		    		Tracker t1 = ((JuniorApplication) getActivity().getApplication()).getTracker();
		    		t1.send(new HitBuilders.EventBuilder()
		    		    .setCategory("UI action")
		    		    .setAction("Button pressed")
		    		    .setLabel("Manage apps")
		    		   .build());
		    		
					break;
				case BOOKS: 
					FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
					// Same pattern as the apps row, with the books type and its own tag.
					TabletSettingsSubFragment settingsSubFragment1 = TabletSettingsSubFragment.newInstance(contactId, TabletSettingsSubFragment.TYPE_BOOKS);
		    		fragmentTransaction2.replace(R.id.subfragment_holder, settingsSubFragment1, "settingsBooks");
		    		fragmentTransaction2.commit();
		    		
		    		Tracker t2 = ((JuniorApplication) getActivity().getApplication()).getTracker();
		    		t2.send(new HitBuilders.EventBuilder()
		    		    .setCategory("UI action")
		    		    .setAction("Button pressed")
		    		    .setLabel("Manage books")
		    		   .build());
		    		
					break;
				case TASKS: 
					FragmentTransaction fragmentTransaction7 = fragmentManager.beginTransaction();
					// Tasks use a separate fragment class, again tagged for later lookup.
					TasksSettingsFragment tasksSettingsFragment = TasksSettingsFragment.newInstance(contactId);
		    		fragmentTransaction7.replace(R.id.subfragment_holder, tasksSettingsFragment, "settingsTasks");
		    		fragmentTransaction7.commit();
		    		
		    		Tracker t7 = ((JuniorApplication) getActivity().getApplication()).getTracker();
		    		t7.send(new HitBuilders.EventBuilder()
		    		    .setCategory("UI action")
		    		    .setAction("Button pressed")
		    		    .setLabel("Manage tasks")
		    		   .build());
		    		
					break;
				case CONTACTS: 
					FragmentTransaction fragmentTransaction3 = fragmentManager.beginTransaction();
					TabletSettingsSubFragment settingsSubFragment2 = TabletSettingsSubFragment.newInstance(contactId, TabletSettingsSubFragment.TYPE_CONTACTS);
		    		fragmentTransaction3.replace(R.id.subfragment_holder, settingsSubFragment2, "settingsContacts");
		    		fragmentTransaction3.commit();
		    		
		    		Tracker t3 = ((JuniorApplication) getActivity().getApplication()).getTracker();
		    		t3.send(new HitBuilders.EventBuilder()
		    		    .setCategory("UI action")
		    		    .setAction("Button pressed")
		    		    .setLabel("contacts")
		    		   .build());
		    		
					break;
				case LOCATION:
					// The dialog appears over the menu instead of going into the holder, and this
					// row sends no analytics event.
					LocationDialog.newInstance(contactId).show(fragmentManager, "location");					
					break;
				case RESET: 
		    		// Nothing on screen changes here; the broadcast carries the contact id under
		    		// the key id to a local receiver.
		    		Intent intent = new Intent("rebootOscar");
		    		intent.putExtra("id", contactId);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					
					Tracker t5 = ((JuniorApplication) getActivity().getApplication()).getTracker();
		    		t5.send(new HitBuilders.EventBuilder()
		    		    .setCategory("UI action")
		    		    .setAction("Button pressed")
		    		    .setLabel("Reset Oscar")
		    		   .build());
		    		
					break;
				}
			}
		});	
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments contactId stays null, and every action passes that null on.
			contactId = getArguments().getString(KEY_CONTACT_ID);

		}
		
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
	    // Setting the screen name on the tracker before the view hit tags this hit, and later hits
	    // from the same tracker, with this screen.
	    t.setScreenName("Oscar Settings");
	    t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
}
