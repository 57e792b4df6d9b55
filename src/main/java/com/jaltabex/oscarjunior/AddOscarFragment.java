/*
 * Lets the user search for Oscar users and offer them as new contacts. onCreate reads the stored
 * user id and, only when one exists, registers a local receiver for "searchOscarContactResults".
 * onCreateView wires up an add-mode results adapter and posts the user id to the server to collect
 * the ids of existing friends. It also broadcasts a "searchOscarContact" request each time the
 * search text changes to a non-empty value. The receiver rebuilds the results from each reply,
 * keeping only entries flagged as Oscar that are not already friends.
 */
package com.jaltabex.oscarjunior;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class AddOscarFragment extends Fragment {
	
	/**
	 * Read from the "UserInfo" preferences in onCreate; stays null when nothing is stored, and
	 * then no search receiver is registered.
	 */
	private String userId = null;
	
	/**
	 * Filled asynchronously by the contacts request in onCreateView, so it only filters search
	 * results that arrive after that response has been processed.
	 */
	ArrayList<String> currentContactsIds = new ArrayList<String>();
	
	private TextView noFriendsResultLabel;
	/**
	 * Null until onCreateView runs, which is why the text watcher and the receiver both check it
	 * before use.
	 */
	private ContactsSettingsArrayAdapter resultFriendsAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"UserInfo", Context.MODE_PRIVATE);
		userId = prefs.getString("userId", null);
		
		Log.d("AddOscar ID:", (""+userId));
		
		if(userId != null)
		{
			// Registered in onCreate rather than onCreateView so it lasts for the fragment's whole
			// lifetime; onDestroy unregisters it.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onSearchResultsReceiver, new IntentFilter("searchOscarContactResults"));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contacts, null);
		
		ImageButton moveBackButton = (ImageButton) rootView.findViewById(R.id.settings_back);
		if (moveBackButton != null) {
			moveBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.d("settings_back", "popBackStack");
					// Removes this fragment directly instead of popping the back stack; removal
					// runs onDestroyView, which makes the activity's pager views visible again.
					getActivity().getSupportFragmentManager().beginTransaction().remove(AddOscarFragment.this).commit();
				}
			});
		}
		
		ListView resultsFriendsList = (ListView) rootView.findViewById(R.id.oscar_friends_results);
		noFriendsResultLabel = (TextView) rootView.findViewById(R.id.oscar_friends_results_none);
		
		ArrayList<Contact> oscarContacts = new ArrayList<Contact>();
		// This TYPE_REMOVE adapter is not attached to any list here; it is only passed as the last
		// argument of the results adapter below.
		ContactsSettingsArrayAdapter contactsSettingsArrayAdapter = new ContactsSettingsArrayAdapter(getActivity(), oscarContacts, userId, ContactsSettingsArrayAdapter.TYPE_REMOVE);
		
		
		// Starts empty and is filled only by onSearchResultsReceiver.
		resultFriendsAdapter = new ContactsSettingsArrayAdapter(getActivity(), new ArrayList<Contact>(), userId, ContactsSettingsArrayAdapter.TYPE_ADD_OSCARS, contactsSettingsArrayAdapter);
		
		resultsFriendsList.setAdapter(resultFriendsAdapter);
		
		
		
		// The request body is {"id": userId}, sent even when userId is null.
		JsonObject mpPostParams = new JsonObject();
		mpPostParams.addProperty("id", userId);
		
		Ion.with(getActivity())
			.load(
					SocketConnectionService.getHost() + "settings/contacts/mobile")
				.setJsonObjectBody(mpPostParams)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						
						// On failure the trace is printed and currentContactsIds stays empty, so
						// no search result is filtered out as an existing friend.
						if (e != null) {
							e.printStackTrace();
							return;
						} else {
							// The reply must hold a "friends" array whose objects each carry a
							// string "id".
							JsonArray friendArray = result.getAsJsonArray(
									"friends");
							for (int i = 0; i < friendArray.size(); i++) {
								JsonObject obj = friendArray.get(i).getAsJsonObject();
								String otherId = obj.get("id").getAsString();
								currentContactsIds.add(otherId);
							}
						}
					}
				});
		
		
		EditText searchField = (EditText) rootView.findViewById(
				R.id.oscar_friends_edit);
		
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Any non-empty text sends the whole current query along with the user id.
				// Clearing the field empties the results and hides the "none" label without
				// sending anything.
				if (s.length() > 0) {
					Intent oscarContactIntent = new Intent(
							"searchOscarContact");
					oscarContactIntent.putExtra("id", userId);
					oscarContactIntent.putExtra("query", s.toString());
					LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(oscarContactIntent);
				} else {
					if (resultFriendsAdapter != null) {
						resultFriendsAdapter.clear();
						noFriendsResultLabel.setVisibility(View.GONE);
					}
				}
			}
		});

		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Makes the activity's pager and its indicator visible again when this fragment's view is
		// torn down.
		getActivity().findViewById(R.id.viewpager_indicator).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSearchResultsReceiver);
		super.onDestroy();
	}
	
	
	
	private BroadcastReceiver onSearchResultsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			JsonParser parser = new JsonParser();
			// The "resultArray" extra is a JSON array string whose objects need "id", "first",
			// "second" and "oscar" fields.
			JsonElement el = parser.parse(intent.getStringExtra("resultArray"));
			JsonArray resultArray = el.getAsJsonArray();

			if (resultFriendsAdapter != null) {
				resultFriendsAdapter.clear();

				// The label depends on the raw reply size, so a reply whose entries are all
				// filtered out below leaves an empty list with the label hidden.
				if (resultArray.size() == 0) {
					noFriendsResultLabel.setVisibility(View.VISIBLE);
				} else {
					noFriendsResultLabel.setVisibility(View.GONE);
				}

				for (int i = 0; i < resultArray.size(); i++) {
					JsonObject resultObj = resultArray.get(i).getAsJsonObject();

					String otherUserId = resultObj.get("id").getAsString();

					String otherName = resultObj.get("first").getAsString();
					String otherSurname = resultObj.get("second").getAsString();

					boolean isOscar = resultObj.get("oscar").getAsBoolean();

					Contact contact = new Contact(otherName, otherSurname,
							otherUserId);
					contact.setOscar(isOscar);

					// Example: an entry with oscar true whose id is already in currentContactsIds
					// is skipped, and any entry with oscar false is skipped as well.
					if (isOscar && !currentContactsIds.contains(otherUserId)) {
						resultFriendsAdapter.add(contact);
					}
				}
			}
		}
	};
}
