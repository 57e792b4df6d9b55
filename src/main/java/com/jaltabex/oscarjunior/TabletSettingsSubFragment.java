/*
 * Shows one of four settings screens for a single contact: app slot arrangement, books, audiobooks
 * or friends. newInstance stores the contact id and screen type as arguments. onCreate reads them
 * and registers the local broadcast receivers for that type, and onCreateView builds the matching
 * view and reveals the header holder in the parent container. The apps and friends screens load
 * their current data with a JSON POST to the service host. Book actions, friend searches and app
 * layout changes go out as local broadcasts carrying the contact id, and the replies arrive in
 * receivers that update the shared fields bookListResults, bookListProgressBar and
 * resultFriendsAdapter.
 */
package com.jaltabex.oscarjunior;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarjunior.appdialogs.NewsAppSettingsDialog;
import com.jaltabex.oscarjunior.appdialogs.TasksAppSettingsDialog;
import com.jaltabex.oscarjunior.appdialogs.TvAppSettingsDialog;
import com.jaltabex.oscarjunior.appdialogs.WeatherAppSettingsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TabletSettingsSubFragment extends Fragment {
	/**
	 * fragmentType takes one of these values; it chooses the view, the receivers and the analytics
	 * screen name, and any other value falls back to the contacts screen.
	 */
	public final static int TYPE_APPS = 0;
	public final static int TYPE_BOOKS = 1;
	public final static int TYPE_AUDIOBOOKS = 2;
	public final static int TYPE_CONTACTS = 3;

	private final static String KEY_CONTACT_ID = "key.contact.id";
	private final static String KEY_FRAGMENT_TYPE = "key.fragment.type";
	/**
	 * Set as the tag of the unused-apps strip; AppDragListener compares a container's tag with
	 * this same constant object to tell the strip apart from the four slots.
	 */
	private final static String TAG_UNUSED = "unusedLayout";

	private String actionBarTitle;
	/**
	 * Both are filled from the arguments in onCreate; without arguments contactId stays null and
	 * fragmentType stays 0, which is TYPE_APPS.
	 */
	private String contactId;
	private int fragmentType;

	/**
	 * Looked up in the container passed to onCreateView; shown while this fragment is started and
	 * hidden again in onStop.
	 */
	private LinearLayout subfragmentHolder;

	/**
	 * Shared by the search TextWatcher and onSearchResultsReceiver; it stays null unless the
	 * contacts view has been built, which is why both check it.
	 */
	private ContactsSettingsArrayAdapter resultFriendsAdapter;
	private TextView noFriendsResultLabel;
	
	/**
	 * Assigned by whichever of the books or audiobooks views is built; the book receivers are
	 * registered in onCreate, before these exist, so they null-check both fields.
	 */
	private ProgressBar bookListProgressBar;
	private LinearLayout bookListResults;
	
	/**
	 * The values travel in the arguments bundle rather than in fields, so a fragment the system
	 * recreates still has its contact id and type.
	 */
	public static TabletSettingsSubFragment newInstance(String contactId, int fragmentType) {
		TabletSettingsSubFragment fragment = new TabletSettingsSubFragment();
		Bundle args = new Bundle();
		args.putString(KEY_CONTACT_ID, contactId);
		args.putInt(KEY_FRAGMENT_TYPE, fragmentType);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/**
		 * This is a subfragment, make header appear and pretend this container is a layout, it will be removed when
		 * back button is pressed
		 */
		if (container != null) {
			// The holder is searched inside the parent view group, not inside this fragment's own
			// layout.
			subfragmentHolder = (LinearLayout)container.findViewById(R.id.subfragment_holder);
			if (subfragmentHolder != null) {
				subfragmentHolder.setVisibility(View.VISIBLE);
			} else {
				Log.e("TabletSettingsSubFragment", "subfragmentHolder must not be null");
			}
		}

		/**
		 * Prepare basic view formatting depending on fragment type
		 */
		View view;
		// fragmentType was set in onCreate, which runs before onCreateView, so the switch sees the
		// real type.
		switch (fragmentType) {
		case TYPE_APPS:
			view = createAppsView(inflater);
			break;
		case TYPE_BOOKS:
			view = createBooksView(inflater);
			break;
		case TYPE_AUDIOBOOKS:
			view = createAudiobooksView(inflater);
			break;
		case TYPE_CONTACTS:
			view = createContactsView(inflater);
			break;
		default:
			view = createContactsView(inflater);
			break;
		}

		ImageButton back = (ImageButton)view.findViewById(R.id.settings_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d("settings_back","popBackStack");
					// The fragment is removed with a plain transaction instead of a back stack
					// pop; removal runs onStop, which hides the header holder, and then onDestroy,
					// which unregisters the receivers.
					getActivity().getSupportFragmentManager().beginTransaction().remove(TabletSettingsSubFragment.this).commit();
				}
			});
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			contactId = getArguments().getString(KEY_CONTACT_ID);
			fragmentType = getArguments().getInt(KEY_FRAGMENT_TYPE);
		}
		// Only the receivers for this type are registered. The books and audiobooks types listen
		// for the same three action names, each through its own receiver set.
		if (fragmentType == TYPE_CONTACTS) {
			// Register broadcast receiver
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onSearchResultsReceiver,new IntentFilter("searchOscarContactResults"));
		
		} else if (fragmentType == TYPE_BOOKS) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onBookSendResultReceiver,new IntentFilter("sendBookResult"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onBooksRetrieveResultsReceiver,new IntentFilter("retrieveBooksResults"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onBooksRetrieveFailReceiver,new IntentFilter("retrieveBooksFail"));
		
		} else if (fragmentType == TYPE_AUDIOBOOKS) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onAudiobookSendResultReceiver,new IntentFilter("sendBookResult"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onAudiobooksRetrieveResultsReceiver,new IntentFilter("retrieveBooksResults"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onAudiobooksRetrieveFailReceiver,new IntentFilter("retrieveBooksFail"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen name follows the same type-to-screen mapping as onCreateView, with contacts
		// as the fallback.
		Tracker t = ((JuniorApplication)getActivity().getApplication()).getTracker();
		if (t != null) {
			switch (fragmentType) {
			case TYPE_APPS:
				t.setScreenName("Apps Settings");
				break;
			case TYPE_BOOKS:
				t.setScreenName("Books Settings");
				break;
			case TYPE_AUDIOBOOKS:
				t.setScreenName("Audiobooks Settings");
				break;
			case TYPE_CONTACTS:
				t.setScreenName("Contacts Settings");
				break;
			default:
				t.setScreenName("Contacts Settings");
				break;
			}
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A restart does not run onCreateView again, so the header hidden in onStop comes back here.
		if (subfragmentHolder != null)
			subfragmentHolder.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		// This mirrors the VISIBLE set in onCreateView and onStart, so the header disappears when
		// this fragment stops.
		if (subfragmentHolder != null)
			subfragmentHolder.setVisibility(View.GONE);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// All seven receivers are unregistered whatever the type. LocalBroadcastManager skips a
		// receiver that was never registered, so types that registered only some of them are
		// covered.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onSearchResultsReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onBookSendResultReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onBooksRetrieveResultsReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onBooksRetrieveFailReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onAudiobookSendResultReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onAudiobooksRetrieveResultsReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onAudiobooksRetrieveFailReceiver);
		super.onDestroy();
	}

	/**
	 * *********************************************************************************************
	 * VIEWS CREATION METHODS
	 * **********************************************************************************************
	 */

	private ArrayList<RelativeLayout> appSlots;
	/**
	 * These ids pick the settings dialog in showAppSettingsDialog; setup_apps lists the apps that
	 * have one.
	 */
	private String app_news = "news";
	private String app_tasks = "tasks";
	private String app_tv = "tv";
	private String app_weather = "weather";
	private List<String> setup_apps = Arrays.asList(app_news, app_tasks, app_tv, app_weather);

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private View createAppsView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_tablet_settings_apps, null);
		final LinearLayout loader = (LinearLayout)view.findViewById(R.id.settings_apps_loader);
		final ScrollView bodyScroller = (ScrollView)view.findViewById(R.id.settings_apps_body_scroller);

		// View.OnDragListener and DragEvent exist only from Honeycomb on, so older devices get a
		// hidden body and no network request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			view.findViewById(R.id.settings_apps_body).setVisibility(View.INVISIBLE);
			// TODO maybe show some message?
		} else {
			// The loader stays on top until the server reply arrives.
			bodyScroller.setVisibility(View.GONE);
			loader.setVisibility(View.VISIBLE);

			final AppTouchListener touchListener = new AppTouchListener();
			final AppDragListener dragListener = new AppDragListener();

			appSlots = new ArrayList<RelativeLayout>();
			appSlots.add(0, (RelativeLayout)view.findViewById(R.id.app_slot_1));
			appSlots.add(1, (RelativeLayout)view.findViewById(R.id.app_slot_2));
			appSlots.add(2, (RelativeLayout)view.findViewById(R.id.app_slot_3));
			appSlots.add(3, (RelativeLayout)view.findViewById(R.id.app_slot_4));
			// The four slots and the unused strip share one drag listener, which tells them apart
			// by tag.
			for (int i = 0; i < 4; i++) {
				appSlots.get(i).setOnDragListener(dragListener);
			}

			final LinearLayout unusedLayout = (LinearLayout)view.findViewById(R.id.apps_unused);
			unusedLayout.setTag(TAG_UNUSED);
			unusedLayout.setOnDragListener(dragListener);

			// The request body is {"id": contactId}, sent to the host path settings/apps/mobile.
			JsonObject payload = new JsonObject();
			payload.addProperty("id", contactId);

			Ion.with(getActivity()).load(SocketConnectionService.getHost()+"settings/apps/mobile").setJsonObjectBody(payload).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
				@Override
				public void onCompleted(Exception e, JsonObject result) {					
					if (e == null) {
						ArrayList<String> appsList = new ArrayList<String>();
						ArrayList<String> availableList = new ArrayList<String>();
						
						// Entry i of "apps" goes into slot i and a "none" entry leaves that slot
						// empty, so the array must have no more than the four slots.
						JsonArray apps = result.getAsJsonArray("apps");
						for (int i=0; i < apps.size(); i++) {
							final String appId = apps.get(i).getAsString();
							appsList.add(appId);
							if (!appId.equals("none")) {
								ImageView tv = new ImageView(getActivity());
								tv.setTag(appId);
								prepareSlotAppView(tv);
								tv.setOnTouchListener(touchListener);
								appSlots.get(i).addView(tv);
							}
						}

						// Every id in "available" becomes an icon in the unused strip, styled as
						// unused.
						JsonArray available = result.getAsJsonArray("available");
						for (int i=0; i < available.size(); i++) {
							final String appId = available.get(i).getAsString();
							availableList.add(appId);
							ImageView tv = new ImageView(getActivity());
							tv.setTag(appId);
							prepareUnusedAppView(tv);
							tv.setOnTouchListener(touchListener);
							unusedLayout.addView(tv);
						}

						// The loader is swapped for the body only on success; after an error the
						// loader stays visible and the exception is only printed.
						loader.setVisibility(View.GONE);
						bodyScroller.setVisibility(View.VISIBLE);
					} else {
						e.printStackTrace();
					}
				}
			});			
		}

		return view;
	}

	/**
	 * Converts density-independent pixels to pixels for the current display; at density 2.0, 4 dp
	 * gives 8 px, and the cast truncates any fraction.
	 */
	private int dpToPx(int dp) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
	}

	/**
	 * Styles an icon for the unused strip. The drawable is looked up by name, so tag "tv" loads
	 * drawable icon_tv, and zero width with weight 1 makes all icons share the strip width
	 * equally.
	 */
	private void prepareUnusedAppView(ImageView view){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		Log.d("prepareUnusedAppView Tag:" + view.getTag().toString(), "2130837679 : " + getActivity().getResources().getIdentifier("app_icon" + view.getTag().toString(), "drawable", getActivity().getPackageName()));
		view.setImageResource(getResources().getIdentifier("icon_" + view.getTag().toString(), "drawable", getActivity().getPackageName()));
		lp.setMargins(dpToPx(1),dpToPx(2),dpToPx(1),dpToPx(2));
		lp.weight = 1f;
		view.setLayoutParams(lp);
		view.setBackgroundColor(getActivity().getResources().getColor(R.color.orange));
		view.setPadding(dpToPx(4), dpToPx(8), dpToPx(4), dpToPx(8));
	}

	/**
	 * Styles an icon to fill a slot, with the same name-based drawable lookup as
	 * prepareUnusedAppView and a fixed padding of 50 px.
	 */
	private void prepareSlotAppView(ImageView view){
		view.setImageResource(getResources().getIdentifier("icon_" + view.getTag().toString(), "drawable", getActivity().getPackageName()));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(0, 0, 0, 0);
		view.setLayoutParams(lp);
		view.setBackgroundColor(getActivity().getResources().getColor(R.color.green_text));
		view.setPadding(50, 50, 50, 50); // TODO use dimension resource or android:layout_margin
	}

	/**
	 * Resolves string "app_" + appId, so "news" gives app_news. getIdentifier returns 0 when no
	 * such resource exists, and then app_none is used instead.
	 */
	private int getAppNameStringResId(String appId) {
		int id = getActivity().getResources().getIdentifier("app_" + appId, "string", getActivity().getPackageName());
		// TODO make sure id will always be returned
		if (id == 0)
			return R.string.app_none;
		return id;
	}

	/**
	 * Opens the settings dialog for one of the four known app ids, using the id as the fragment
	 * tag; any other id does nothing.
	 */
	private void showAppSettingsDialog(String appId, String contactId) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (appId.equals(app_news)) {
			NewsAppSettingsDialog newsDialog = NewsAppSettingsDialog.newInstance(contactId);
			newsDialog.show(fm, appId);
		} else if (appId.equals(app_tv)) {
			TvAppSettingsDialog tvDialog = TvAppSettingsDialog.newInstance(contactId); 
			tvDialog.show(fm, appId);
		} else if (appId.equals(app_weather)) {
			WeatherAppSettingsDialog weatherDialog = WeatherAppSettingsDialog.newInstance(contactId);
			weatherDialog.show(fm, appId);
		} else if (appId.equals(app_tasks)) {
			TasksAppSettingsDialog tasksDialog = TasksAppSettingsDialog.newInstance(contactId);
			tasksDialog.show(fm, appId);
		}
	}

	/**
	 * Both buttons first check the contact's online flag in the local database. If the contact is
	 * online they broadcast a request carrying the contact id; otherwise they only show a toast.
	 * The replies come back through the book receivers registered in onCreate.
	 */
	private View createBooksView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_tablet_settings_books, null);
		
		bookListProgressBar = (ProgressBar)view.findViewById(R.id.book_list_loader);
		bookListResults = (LinearLayout)view.findViewById(R.id.book_list_results);
				
		Button sendDemoBookButton = (Button)view.findViewById(R.id.send_demo_book_button);
		sendDemoBookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isContactOnline()) {
					Intent intent = new Intent("sendBook");
					intent.putExtra("id", contactId);
					intent.putExtra("bookurl", "http://demo-books.example/demo-holmes.epub");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				} else {
					Toast.makeText(getActivity(), "Book was not sent, Oscar is offline", Toast.LENGTH_LONG).show();
				}
			}
		});

		Button retrieveBooksButton = (Button)view.findViewById(R.id.retrieve_books_button);
		retrieveBooksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isContactOnline()) {
					Intent intent = new Intent("retrieveBooks");
					intent.putExtra("id", contactId);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

					// The old list is cleared and the spinner shown before the reply arrives,
					// because onBooksRetrieveResultsReceiver only appends rows.
					bookListResults.setVisibility(View.GONE);
					bookListResults.removeAllViews();
					bookListProgressBar.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(getActivity(), "Cannot retrieve book list, Oscar is offline", Toast.LENGTH_LONG).show();
				}
			}
		});

		return view;
	}

	/**
	 * Builds the audiobook screen with the same layout ids and shared fields as the books screen;
	 * its demo button sends an audio file url through the same sendBook action.
	 */
	private View createAudiobooksView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_tablet_settings_audiobooks, null);
		
		bookListProgressBar = (ProgressBar)view.findViewById(R.id.book_list_loader);
		bookListResults = (LinearLayout)view.findViewById(R.id.book_list_results);
				
		Button sendDemoBookButton = (Button)view.findViewById(R.id.send_demo_book_button);
		sendDemoBookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isContactOnline()) {
					Intent intent = new Intent("sendBook");
					intent.putExtra("id", contactId);
					intent.putExtra("bookurl", "http://demo-books.example/demo_aesop_fox.mp3");
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				} else {
					Toast.makeText(getActivity(), "Book was not sent, Oscar is offline", Toast.LENGTH_LONG).show();
				}
			}
		});

		Button retrieveBooksButton = (Button)view.findViewById(R.id.retrieve_books_button);

		return view;
	}
	
	
	
	
	
	/**
	 * Builds two lists: the contact's current friends, loaded once from the server, and live
	 * search results that refresh on each change to the search text.
	 */
	private View createContactsView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_tablet_settings_contacts, null);
		final LinearLayout loader = (LinearLayout)view.findViewById(R.id.settings_contacts_loader);
		final LinearLayout body = (LinearLayout)view.findViewById(R.id.settings_contacts_body);
		final ListView currentFriendsList = (ListView)view.findViewById(R.id.oscar_friends_current);
		final ListView resultsFriendsList = (ListView)view.findViewById(R.id.oscar_friends_results);
		noFriendsResultLabel = (TextView)view.findViewById(R.id.oscar_friends_results_none);

		// Prepare current friends list
		ArrayList<Contact> oscarFriends = new ArrayList<Contact>();
		// TYPE_REMOVE marks this adapter as the current-friends list.
		final ContactsSettingsArrayAdapter adapter = new ContactsSettingsArrayAdapter(getActivity(), oscarFriends, contactId, ContactsSettingsArrayAdapter.TYPE_REMOVE);
		currentFriendsList.setAdapter(adapter);

		// Prepare search friends list
		ArrayList<Contact> resultFriends = new ArrayList<Contact>();
		// Search results get the current-friends adapter, so they can act on that list.
		resultFriendsAdapter = new ContactsSettingsArrayAdapter(getActivity(), resultFriends, contactId, ContactsSettingsArrayAdapter.TYPE_ADD, adapter);
		// The search results adapter receives the current-friends adapter as an extra argument.
		resultsFriendsList.setAdapter(resultFriendsAdapter);

		// Load current friends from settings
		JsonObject payload = new JsonObject();
		payload.addProperty("id", contactId);
		// Each "friends" entry needs the fields id, first, second and oscar; the loader is hidden
		// only when the request succeeds.
		Ion.with(getActivity()).load(SocketConnectionService.getHost()+"settings/contacts/mobile").setJsonObjectBody(payload).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, JsonObject result) {
				if (e == null) {
					JsonArray friends = result.getAsJsonArray("friends");
					for (int i=0; i < friends.size(); i++) {
						JsonObject entry = friends.get(i).getAsJsonObject();
						String id = entry.get("id").getAsString();
						String first = entry.get("first").getAsString();
						String second = entry.get("second").getAsString();
						boolean oscar = entry.get("oscar").getAsBoolean();
						Contact c = new Contact(first, second, id);
						c.setOscar(oscar);
						adapter.add(c);
					}
					loader.setVisibility(View.GONE);
					body.setVisibility(View.VISIBLE);
				} else {
					e.printStackTrace();
				}
			}
		});

		// FindViewById.. Get the "search" EditText field
		EditText searchEdit = (EditText)view.findViewById(R.id.oscar_friends_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When text in search edittext changes, send search broadcast for service to run the query
				if (s.length() > 0) {
					Intent intent = new Intent("searchOscarContact");
					intent.putExtra("id", contactId);
					intent.putExtra("query", s.toString());
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
				} else {
					if (resultFriendsAdapter != null) {
						resultFriendsAdapter.clear();
						noFriendsResultLabel.setVisibility(View.GONE);
					}
				}
			}
		});
		
		return view;
	}
	
	private boolean isContactOnline() {
		// Looks up this contact's row in the contacts content provider by userid.
		Cursor c = getActivity().getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS, new String[] { "_id", "userid", "online" }, "userid = ?", new String[] { contactId }, null);
		// The projection puts "online" at index 2. The first matching row for this userid decides
		// the result; with no row the contact counts as offline.
		boolean online = c.moveToFirst() && (c.getInt(2) != 0);
		c.close();
		return online;
	}

	/**
	 * *********************************************************************************************
	 * LISTENERS
	 * **********************************************************************************************
	 */

	/** Broadcast receiver for 'results' list */
	private BroadcastReceiver onSearchResultsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reply's "resultArray" extra must be a JSON array string of objects with the
			// fields id, first, second and oscar.
			JsonParser parser = new JsonParser();
			JsonElement elem = parser.parse(intent.getStringExtra("resultArray"));
			JsonArray results = elem.getAsJsonArray();

			if (resultFriendsAdapter != null) {
				// The results replace the adapter's contents rather than adding to them, so
				// entries from the previous query disappear.
				resultFriendsAdapter.clear();
				// Show the "no results" label only when the search returned nothing
				if (results.size() == 0) {
					noFriendsResultLabel.setVisibility(View.VISIBLE);
				} else {
					noFriendsResultLabel.setVisibility(View.GONE);
				}
				for (int i = 0; i < results.size(); i++) {
					JsonObject entry = results.get(i).getAsJsonObject();
					String id = entry.get("id").getAsString();
					String first = entry.get("first").getAsString();
					String second = entry.get("second").getAsString();
					boolean oscar = entry.get("oscar").getAsBoolean();
					Contact c = new Contact(first, second, id);
					c.setOscar(oscar);
					resultFriendsAdapter.add(c);
				}
			}
		}
	};

	/**
	 * Only the result values "OK" and "ERR" show a toast; any other value is ignored.
	 */
	private BroadcastReceiver onBookSendResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("result").equals("OK")) {
				Toast.makeText(TabletSettingsSubFragment.this.getActivity(), "Book was sent to Oscar, it will appear in few moments", Toast.LENGTH_LONG).show();
			} else if (intent.getStringExtra("result").equals("ERR")) {
				Toast.makeText(TabletSettingsSubFragment.this.getActivity(), "Book was not sent, Oscar probably went offline. Try again later", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Appends one row per book, showing "title (author)", so title "Fox" and author "Aesop" give
	 * "Fox (Aesop)". The list was emptied when the request was sent.
	 */
	private BroadcastReceiver onBooksRetrieveResultsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JsonParser parser = new JsonParser();
			JsonElement elem = parser.parse(intent.getStringExtra("resultArray"));
			JsonArray results = elem.getAsJsonArray();

			if (bookListResults != null) {
				for (int i = 0; i < results.size(); i++) {
					JsonObject entry = results.get(i).getAsJsonObject();
					final String author = entry.get("author").getAsString();
					final String title = entry.get("title").getAsString();
					
					TextView v = (TextView)TabletSettingsSubFragment.this.getActivity().getLayoutInflater().inflate(R.layout.entry_book, null);
					v.setText(title+" ("+author+")");
					bookListResults.addView(v);
				}
				bookListResults.setVisibility(View.VISIBLE);
			}
			
			if (bookListProgressBar != null) {
				bookListProgressBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Hides the spinner and shows a toast; the list stays hidden, because the retrieve click set
	 * it to GONE.
	 */
	private BroadcastReceiver onAudiobooksRetrieveFailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			if (bookListProgressBar != null) {
				bookListProgressBar.setVisibility(View.GONE);
			}
			Toast.makeText(TabletSettingsSubFragment.this.getActivity(), "Failed to retrieve list of books, Oscar is probably offline", Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Shows the same toasts as onBookSendResultReceiver, for the audiobooks screen.
	 */
	private BroadcastReceiver onAudiobookSendResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("result").equals("OK")) {
				Toast.makeText(TabletSettingsSubFragment.this.getActivity(), "Book was sent to Oscar, it will appear in few moments", Toast.LENGTH_LONG).show();
			} else if (intent.getStringExtra("result").equals("ERR")) {
				Toast.makeText(TabletSettingsSubFragment.this.getActivity(), "Book was not sent, Oscar probably went offline. Try again later", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Builds rows the same way as onBooksRetrieveResultsReceiver, in the same shared list fields.
	 */
	private BroadcastReceiver onAudiobooksRetrieveResultsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JsonParser parser = new JsonParser();
			JsonElement elem = parser.parse(intent.getStringExtra("resultArray"));
			JsonArray results = elem.getAsJsonArray();

			if (bookListResults != null) {
				for (int i = 0; i < results.size(); i++) {
					JsonObject entry = results.get(i).getAsJsonObject();
					final String author = entry.get("author").getAsString();
					final String title = entry.get("title").getAsString();
					
					TextView v = (TextView)TabletSettingsSubFragment.this.getActivity().getLayoutInflater().inflate(R.layout.entry_book, null);
					v.setText(title+" ("+author+")");
					bookListResults.addView(v);
				}
				bookListResults.setVisibility(View.VISIBLE);
			}
			
			if (bookListProgressBar != null) {
				bookListProgressBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Clears the spinner for the books screen in the same way as the audiobook fail receiver.
	 */
	private BroadcastReceiver onBooksRetrieveFailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			if (bookListProgressBar != null) {
				bookListProgressBar.setVisibility(View.GONE);
			}
			Toast.makeText(TabletSettingsSubFragment.this.getActivity(), "Failed to retrieve list of books, Oscar is probably offline", Toast.LENGTH_LONG).show();
		}
	};

	/** Drag and Drop implementation for rearranging apps on slots */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class AppDragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			// The local state is the icon passed to startDrag in AppTouchListener; a drag without
			// one is refused. Each container with this listener gets its own copy of the drag
			// events for the same icon.
			View view = (View)event.getLocalState();
			if (view == null) {
				return false;
			}
			ViewGroup owner = (ViewGroup)view.getParent();
			ViewGroup container = (ViewGroup)v;
			// Only the unused strip carries TAG_UNUSED, so every other container is treated as a
			// slot.
			boolean isContainerUnused = ((String)v.getTag() == TAG_UNUSED);

			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				/** Hide the dragged icon while it is being moved */
				view.setVisibility(View.INVISIBLE);
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				/** Drop was not accepted anywhere, show the icon again */
				if (!event.getResult()) {
					view.setVisibility(View.VISIBLE);
				}
				break;
			case DragEvent.ACTION_DROP:
				// A slot holds at most one app. A drop on a filled slot is accepted only when that
				// slot holds the dragged icon itself, which opens its settings; otherwise it is
				// refused and DRAG_ENDED restores the icon.
				if (!isContainerUnused && container.getChildCount() > 0) {
					/** Dropped back onto its own slot: open its settings if it has any */
					if (container.getChildAt(0) == view && setup_apps.contains(view.getTag())) {
						showAppSettingsDialog((String)view.getTag(), contactId);
						view.setVisibility(View.VISIBLE);
						return true;
					} else {
						/** Slot is already taken by another app */
						return false;
					}
				}
				/** Move the icon into the new container and restyle it accordingly */
				owner.removeView(view);
				if (isContainerUnused)
					prepareUnusedAppView((ImageView)view);
				else
					prepareSlotAppView((ImageView)view);
				container.addView(view);
				view.setVisibility(View.VISIBLE);

				/** Collect the new slot layout ('none' for empty slots) and broadcast it */
				String[] appsArray = new String[4];
				// Reads each slot's first child in slot order; if slot 2 was just emptied, the
				// array might be ["news", "none", "tv", "weather"].
				for (int i = 0; i < 4; i++) {
					View child = appSlots.get(i).getChildAt(0);
					appsArray[i] = (child == null) ? "none" : (String)child.getTag();
				}

				// The full four-slot layout is broadcast after every accepted move, including
				// moves into the unused strip.
				Intent intent = new Intent("updateAppsLayout");
				intent.putExtra("id", contactId);
				intent.putExtra("apps", appsArray);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

				/** Open settings for an app that was dropped onto a slot */
				if (!isContainerUnused)
					showAppSettingsDialog((String)view.getTag(), contactId);
				return true;
			default:
				break;
			}
			// Returning true for ACTION_DRAG_STARTED is what makes the system send this container
			// the later events of the drag, including the drop.
			return true;
		}
	}

	/** ViewTouchListener for moving icons */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class AppTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// A drag starts on touch down, so a plain tap is also a drag: releasing it in place
			// drops the icon back on its own slot, which opens the app's settings.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				/** Start dragging the touched icon */
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
				// The icon itself is the local state that AppDragListener reads.
				view.startDrag(null, shadowBuilder, view, 0);

				return true;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				Log.d("onTouch", "as onClick");
				return false;
			}
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ViewGroup view = (ViewGroup)getView();
		if (view == null)
			return;

		LinearLayout unused = (LinearLayout)view.findViewById(R.id.apps_unused);
		// Only the apps screen has this strip, so the other screens return here unchanged.
		if (unused == null)
			return;
		ViewGroup oldParent = (ViewGroup)unused.getParent();
		if (oldParent != null)
			oldParent.removeView(unused);

		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tablet_settings_apps, null);

		View new_unused = v.findViewById(R.id.apps_unused);
		// The fresh copy's layout params carry the sizes for the new configuration, so the moved
		// view adopts them.
		unused.setLayoutParams(new_unused.getLayoutParams());
		ViewGroup parent = (ViewGroup)new_unused.getParent();
		int index = parent.indexOfChild(new_unused);
		parent.removeViewAt(index);
		parent.addView(unused, index);

		View app_slots = view.findViewById(R.id.app_slots);

		View app_slots_new = v.findViewById(R.id.app_slots);
		app_slots.setLayoutParams(app_slots_new.getLayoutParams());
		ViewGroup parent1 = (ViewGroup)app_slots_new.getParent();
		index = parent1.indexOfChild(app_slots_new);
		parent1.removeView(app_slots_new);

		parent = (ViewGroup)app_slots.getParent();
		parent.removeView(app_slots);
		// The slot row goes in at the index its fresh copy had; appSlots still points at the same
		// slot views, so later drops keep working.
		parent1.addView(app_slots, index);

		// The old root keeps its own view but now holds only the rebuilt tree.
		view.removeAllViews();
		view.addView(v);
	}

}
