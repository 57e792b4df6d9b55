/*
 * Settings panel for one contact's audiobooks that sends a fixed demo audiobook and fetches the
 * contact's book list, all through local broadcasts. The contact id comes from the newInstance
 * arguments. onCreate registers three receivers, for the send result, the list results and the
 * list failure, and onDestroy unregisters them. Both buttons first check the contact's online flag
 * in the contacts content provider and show a toast instead of broadcasting when it is off.
 * Retrieving hides and empties the list and shows a spinner until a results or failure broadcast
 * arrives.
 */
package com.jaltabex.oscarjunior;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AudiobooksSettingsFragment extends Fragment {
	/**
	 * Argument key used by newInstance to store the contact id and by onCreate to read it back.
	 */
	private static final String	KEY_CONTACT_ID	= "key.contact.id";

	private ProgressBar	bookListProgressBar;
	private LinearLayout bookListResults;

	/**
	 * Null when the fragment was created without arguments.
	 */
	private String contactId = null;

	/**
	 * Factory that stores the contact id in the fragment arguments, so onCreate can read it again
	 * when the fragment is recreated.
	 */
	public static AudiobooksSettingsFragment newInstance(String contactId) {
		AudiobooksSettingsFragment f = new AudiobooksSettingsFragment();
		Bundle args = new Bundle();
		args.putString(KEY_CONTACT_ID, contactId);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_tablet_settings_audiobooks, null);
		
		bookListProgressBar = (ProgressBar) rootView.findViewById(R.id.audiobook_list_loader);
		bookListResults = (LinearLayout) rootView.findViewById(R.id.audiobook_list_results);
		
		Button sendAudiobookBtn = (Button) rootView.findViewById(
				R.id.send_demo_audiobook_button);
		sendAudiobookBtn.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				// The online flag is queried fresh on every click, so a contact that has gone
				// offline gets a toast instead of a broadcast.
				if (isContactOnline()) {
					Log.d("AudioBook","sendDemoAuidobookButton");
					Intent audiobookSend = new Intent("sendAudiobook");
					audiobookSend.putExtra("id", contactId);
					// A fixed demo URL is sent together with the contact id; the outcome comes
					// back on "sendAudiobookResult".
					audiobookSend.putExtra("audiobookurl", "http://files.example/demo_aesop_fox.mp3");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(audiobookSend);
				} else {
					Toast.makeText(getActivity(), "Audiobook was not sent, Oscar is offline", Toast.LENGTH_LONG).show();
				}
			}
		});
		Button retrieveBooksButton = (Button) rootView.findViewById(R.id.retrieve_audiobooks_button);
		 
		retrieveBooksButton.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				if (isContactOnline()) {
					Intent intent = new Intent("retrieveAudiobooks");
					intent.putExtra("id", contactId);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					
					// The old rows are hidden and removed before the spinner appears. The spinner
					// is hidden again only by the results receiver or the failure receiver.
					bookListResults.setVisibility(View.GONE);
					bookListResults.removeAllViews(); // empty list of books
					bookListProgressBar.setVisibility(View.VISIBLE); // Show loading indicator
				} else {
					Toast.makeText(getActivity(), "Cannot retrieve book list, Oscar is offline", Toast.LENGTH_LONG).show();
				}
			}
		});

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			contactId = getArguments().getString(KEY_CONTACT_ID);
		}

		// The receivers are registered in onCreate, before onCreateView sets the view fields,
		// which is why they null-check those fields.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onAudiobookSendResultReceiver,
				new IntentFilter("sendAudiobookResult"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onAudiobooksRetrieveResultsReceiver,
				new IntentFilter("retrieveAudiobooksResults"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onAudiobooksRetrieveFailReceiver,
				new IntentFilter("retrieveAudiobooksFail"));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		Log.d("TasksAudiobooksFragment", "onStop");
		View view = getView();
		// Hides the container that holds this fragment's view; nothing here shows it again.
		if (view != null) {
			((View) view.getParent()).setVisibility(View.GONE);
		}
 
		super.onStop();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(onAudiobookSendResultReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onAudiobooksRetrieveResultsReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onAudiobooksRetrieveFailReceiver);
		super.onDestroy();
	}

	/**
	 * Returns true after hiding the parent container and committing the removal; returns false and
	 * does nothing when there is no view.
	 */
	public boolean removeFragment() {
		View view = getView();
		if (view != null) {
			((View) view.getParent()).setVisibility(View.GONE);
			getActivity().getFragmentManager().beginTransaction().remove(this)
					.commit();
			return true;
		}
		return false;
	}
	
	private BroadcastReceiver onAudiobooksRetrieveFailReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the spinner is hidden, so the list stays hidden and empty after a failure.
			if (bookListProgressBar != null) {
				bookListProgressBar.setVisibility(View.GONE);
			}
			
			Toast.makeText(getActivity(), "Failed to retrieve list of books, Oscar is probably offline", Toast.LENGTH_LONG).show();
		}
	};
	
	private BroadcastReceiver onAudiobooksRetrieveResultsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JsonParser parser = new JsonParser();
			JsonElement el = parser.parse(intent.getStringExtra("resultArray"));
			JsonArray resultArray = el.getAsJsonArray();

			if (bookListResults != null) {
				// Rows are rebuilt from scratch for each reply. Example: title "Fox" with author
				// "Aesop" is shown as "Fox (Aesop)".
				bookListResults.removeAllViews();
				for (int i = 0; i < resultArray.size(); i++) {
					JsonObject resultObj = resultArray.get(i).getAsJsonObject();

					String author = resultObj.get("author").getAsString();
					String title = resultObj.get("title").getAsString();

					TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.entry_book, null);
					tv.setText(title + " (" + author + ")");
					
					bookListResults.addView(tv);
				}
				// The list is made visible even when the reply array is empty.
				bookListResults.setVisibility(View.VISIBLE);
			}
			
			if (bookListProgressBar != null) {
				bookListProgressBar.setVisibility(View.GONE); // Hide loading indicator
			}
		}

	};
	
	/**
	 * Looks up the contact row by userid and reads column index 2, which is "online" in the
	 * projection; any nonzero value counts as online. Only the first matching row is read.
	 */
	private boolean isContactOnline() {
		Cursor c = getActivity().getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS,
				new String[] {"_id", "userid", "online"},
				"userid = ?",
				new String[] {contactId},
				null);
		c.moveToFirst();

		boolean isOnline = (c.getInt(2) != 0);

		c.close();
		
		return isOnline;
	}
	
	private BroadcastReceiver onAudiobookSendResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// "OK" and "ERR" each show a toast; any other value shows nothing.
			if (intent.getStringExtra("result").equals("OK")) {
				Toast.makeText(getActivity(), "Book was sent to Oscar, it will appear in few moments", Toast.LENGTH_LONG).show();
			} else if (intent.getStringExtra("result").equals("ERR")) {
				Toast.makeText(getActivity(), "Book was not sent, Oscar probably went offline. Try again later", Toast.LENGTH_LONG).show();
			}
		}
	};
}
