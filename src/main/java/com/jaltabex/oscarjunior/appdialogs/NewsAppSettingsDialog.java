/*
 * Edits a contact's news app settings: which feeds to follow, at most three, and how many articles
 * to show, from 1 to 20. onCreateDialog builds the form and posts the contact id, with the
 * fragment's tag as app id, to the server's "settings/app/mobile" endpoint. It then fills the
 * checkboxes and the number field from the returned prefs. Only after that fill succeeds is the
 * body made visible. Save then gathers the checked boxes into feed objects and sends them with the
 * article count in an "updateAppSettings" local broadcast. onCreate runs first and reads contactId
 * from the arguments.
 */
package com.jaltabex.oscarjunior.appdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.jaltabex.oscarjunior.R;
import com.jaltabex.oscarjunior.SocketConnectionService;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsAppSettingsDialog extends DialogFragment {
	/**
	 * Read from the arguments in onCreate; sent in both the load request and the save broadcast.
	 */
	private String contactId;
	/**
	 * Every checkbox of the CZ list followed by every one of the US list, in layout order; Save
	 * walks this list.
	 */
	private ArrayList<CheckBox> checkBoxes;
	/**
	 * Maps a checkbox tag to its feed URL. The keys must match the tags: Save looks up each
	 * checked box's tag here, and loading finds boxes by feed id through findViewWithTag.
	 */
	private HashMap<String, String> sources;
	/**
	 * Set when the load fails or returns incomplete prefs; nothing clears it, so from then on Save
	 * sends nothing for this dialog.
	 */
	private boolean loadingErrorOccured = false;
	/**
	 * Number of boxes now checked; changed only by checkedListener, including the checks made
	 * while loading prefs.
	 */
	private int checkedCount = 0;
	/**
	 * Sent as "articles"; stays 10 until the field or loaded prefs change it.
	 */
	private int articleCount = 10;
	
	private static final String KEY_CONTACT_ID = "key.contact.id";

	/**
	 * Caps selections at three: a fourth check is undone at once. setChecked from within this
	 * listener does not call it again, so the count stays at three.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				// Also holds for loaded prefs: if the server lists four feeds that all match
				// boxes, the fourth setChecked(true) is undone here.
				if (checkedCount >= 3) {
					buttonView.setChecked(false);
				} else {
					checkedCount++;
				}
			} else {
				checkedCount--;
			}
		}
	};

	/**
	 * Stores the contact id under KEY_CONTACT_ID for onCreate to read.
	 */
	public static NewsAppSettingsDialog newInstance(String id) {
		NewsAppSettingsDialog fragment = new NewsAppSettingsDialog();
		Bundle args = new Bundle();
		args.putString(KEY_CONTACT_ID, id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// sources
		sources = new HashMap<>();
		// CZE 
		sources.put("idnes.cz", "http://servis.idnes.cz/rss.aspx?c=zpravodaj");
		sources.put("lidovky.cz", "http://servis.lidovky.cz/rss.aspx?r=ln_domov");
		sources.put("ihned.cz", "http://ihned.cz/?p=000000_rss"); 
		// USA 
		sources.put("cnn.com", "http://rss.cnn.com/rss/edition_world.rss");
		sources.put("nytimes.com", "http://www.nytimes.com/services/xml/rss/nyt/HomePage.xml"); 
		sources.put("foxnews.com", "http://feeds.foxnews.com/foxnews/latest?format=xml");
		

		View view = inflater.inflate(R.layout.dialog_app_settings_news, null);

		// checboxes
		final LinearLayout newsListCZ = (LinearLayout) view
				.findViewById(R.id.checkboxes_cz);
		final LinearLayout newsListUS = (LinearLayout) view
				.findViewById(R.id.checkboxes_us);
		final EditText articlesNumberField = (EditText) view
				.findViewById(R.id.articles_number);

		articlesNumberField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Empty or non-numeric text throws and leaves articleCount at its previous
					// value.
					int val = Integer.parseInt(s.toString());
					articleCount = val;
					// Clamps by rewriting the text: typing "35" sets articleCount to 20 and
					// replaces the text with "20", which runs this watcher again, parses 20 and
					// changes nothing more.
					if (val > 20) { 
						articleCount = 20;
						s.replace(0, s.length(), "20", 0, 2);
					} else if (val < 1) {
						articleCount = 1;
						s.replace(0, s.length(), "1", 0, 1);
					}
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}

			}
		});

		// Every child of both lists is cast to CheckBox, so any other view there makes the cast
		// throw.
		checkBoxes = new ArrayList<>();
		for (int i = 0; i < newsListCZ.getChildCount(); i++) {
			CheckBox cb = (CheckBox) newsListCZ.getChildAt(i);
			checkBoxes.add(cb);
		}
		for (int i = 0; i < newsListUS.getChildCount(); i++) {
			CheckBox cb = (CheckBox) newsListUS.getChildAt(i);
			checkBoxes.add(cb);
		}

		for (int i = 0; i < checkBoxes.size(); i++) {
			checkBoxes.get(i).setOnCheckedChangeListener(checkedListener);
		}

		final ProgressBar loader = (ProgressBar) view
				.findViewById(R.id.app_settings_loader);
		final ScrollView body = (ScrollView) view
				.findViewById(R.id.app_settings_body);
		// load values
		JsonObject request = new JsonObject();
		request.addProperty("id", contactId);
		// getTag gives the tag this fragment was shown with, used here as the app id.
		request.addProperty("appid", getTag());
		// send the JSON data
		Ion.with(getActivity())
				.load(SocketConnectionService.getHost() + "settings/app/mobile")
				.setJsonObjectBody(request).asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					// Ion delivers this asynchronously, so the dialog may already be showing; the
					// body is made visible only in this callback.
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// On a network error the flag is set and the loader stays visible, so saving
						// is blocked.
						if (e != null) {
							e.printStackTrace();
							loadingErrorOccured = true;
						} else {
							if (result != null) {
								JsonObject prefs = result
										.getAsJsonObject("prefs");
								if (prefs == null) {
									loadingErrorOccured = true;
								} else {
									// Prefs without feeds means no feeds saved yet: none
									// are checked.
									JsonArray feeds = prefs.has("feeds") ? prefs
											.getAsJsonArray("feeds") : new JsonArray();
									if (feeds == null) {
										loadingErrorOccured = true;
									} else {
										if (prefs.get("articles") != null) {
											// Setting the text runs the watcher, so a stored value
											// of 50 ends as 20 in both the field and articleCount.
											articleCount = prefs.get("articles")
													.getAsInt();
											articlesNumberField.setText(String
													.valueOf(articleCount));
											// Each feed's "id" names a checkbox tag; ids with no
											// matching box in either list are skipped.
											for (int i = 0; i < feeds.size(); i++) {
												JsonObject obj = feeds.get(i)
														.getAsJsonObject();
												String source = obj.get("id")
														.getAsString();
												CheckBox cb;
												cb = (CheckBox) newsListCZ
														.findViewWithTag(source);
												if (cb == null) {
													cb = (CheckBox) newsListUS
															.findViewWithTag(source);
												}
												if (cb != null) {
													cb.setChecked(true);
												}
											}
											// The body is shown only when prefs and articles
											// are present.
											loader.setVisibility(View.GONE);
											body.setVisibility(View.VISIBLE);
										} else {
											loadingErrorOccured = true;
										}
									}

								}
							} else {
								loadingErrorOccured = true;
							}
						}
					}
				});

		builder.setView(view);
		builder.setTitle(getResources().getString(R.string.settings_of) + " "
				+ getResources().getString(R.string.app_news));
		// Add action buttons
		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// Nothing is sent before the saved settings are shown, so
						// they cannot be overwritten unseen.
						if (!loadingErrorOccured
								&& body.getVisibility() == View.VISIBLE) {
							JsonArray prefsFeeds = new JsonArray(); 
							
							for (int i = 0; i < checkBoxes.size(); i++) { 
								if (checkBoxes.get(i).isChecked()) {
 
									JsonObject cbObj = new JsonObject();
									String source = (String) checkBoxes.get(i).getTag();
									// A tag missing from sources gives null, and that box is left
									// out of the feeds.
									String src = sources.get(source);
									
									cbObj.addProperty("id", source);
									cbObj.addProperty("src", src); 
									
									if (src != null) {
										prefsFeeds.add(cbObj);
									}
								} 
							} 
							
							// E.g. only cnn.com checked with 5 articles gives
							// {"articles":5,"feeds":[{"id":"cnn.com","src":<its URL from
							// sources>}]}.
							JsonObject prefs = new JsonObject();
							prefs.addProperty("articles", articleCount);
							prefs.add("feeds", prefsFeeds);
							
							Log.d("TAG", prefs.toString());
							
							// The dialog does not post the prefs to the server itself; they leave
							// as a local broadcast carrying app id, contact id and the prefs JSON
							// as a string.
							Intent intent = new Intent("updateAppSettings");
							intent.putExtra("appid", getTag());
							intent.putExtra("id", contactId);
							intent.putExtra("prefs", prefs.toString());
							LocalBroadcastManager.getInstance(getActivity())
									.sendBroadcast(intent);
						}
					}
				});
		// No action of its own; pressing it only closes the dialog.
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// cancel dialog
					}
				});

		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateDialog, so contactId is set before the load request uses it.
		if (getArguments() != null) {
			contactId = getArguments().getString(KEY_CONTACT_ID);
		}
	}
}
