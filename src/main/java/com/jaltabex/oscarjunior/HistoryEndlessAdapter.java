/*
 * Feeds a history list page by page from the server through the EndlessAdapter wrapper around a
 * HistoryArrayAdapter. cacheInBackground posts the contact id, the current offset and an optional
 * filter. The asynchronous callback appends the returned entries, shows or hides the empty view,
 * calls onDataReady and advances offset. setFiltering resets offset and paging state and starts
 * the first request again.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class HistoryEndlessAdapter extends EndlessAdapter {
	private HistoryArrayAdapter wrappedAdapter;
	private final Context context;
	private final String contactId;
	private final View emptyView;
	
	/**
	 * Index of the first entry to ask for; it grows by 20 after each successful page, so the
	 * second request asks from 20.
	 */
	private int offset = 0;
	private String currentFilter = null;
	/**
	 * Cleared once the server reports lastResults, which stops further requests until setFiltering
	 * sets it again.
	 */
	private boolean getNextItems = true;
	/** The request last sent; an answer to an earlier one belongs to a list since cleared. */
	private JsonObject lastRequest = null;
	
	public HistoryEndlessAdapter(Context c, ArrayList<HistoryItem> objects, String contactId, View emptyView) {
		super(new HistoryArrayAdapter(c, objects));
		this.context = c;
		this.contactId = contactId;
		this.emptyView = emptyView;
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
		// Inflated without a parent; this loader row sits at the list's end while a page is
		// awaited.
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.entry_history_loader, null);
		return row;
	}
	
	/**
	 * Items are added to the wrapped adapter in the request callback, so there is nothing to
	 * append here. After the last page no request was sent, so the load ends here.
	 */
	@Override
	protected void appendCachedData() {
		if (!getNextItems)
			onDataReady();
	}
	
	@Override
	protected boolean cacheInBackground() {
		// The last answer said no more follow: nothing to ask, and the loading row goes.
		if (!getNextItems)
			return false;
		JsonObject json = new JsonObject();
		json.addProperty("id", contactId);
		json.addProperty("offset", offset);
		if (currentFilter != null)
			json.addProperty("filter", currentFilter);
		lastRequest = json;
		
		Ion.with(context)
	        .load(SocketConnectionService.getHost()+"loadhistory/mobile")
	        .setJsonObjectBody(json)
	        .asJsonObject()
	        .setCallback(new FutureCallback<JsonObject>() {
	        	@Override
	        	public void onCompleted(Exception e, JsonObject result) {
	        		// Compared by identity, so an earlier request is ignored even when its body is
	        		// the same.
	        		if (json != lastRequest)
	        			return;
	        		if (e == null) {
	        			// The wrapped adapter is fetched on the first answer; before then the
	        			// field is null.
	        			wrappedAdapter = (HistoryArrayAdapter) getWrappedAdapter();
	        			JsonArray jsonHistory = result.getAsJsonArray("history");
	        			boolean lastResults = result.get("lastResults").getAsBoolean();
	        			getNextItems = !lastResults;
	        			for (int i = 0; i < jsonHistory.size(); i++) {
	        				JsonObject entry = jsonHistory.get(i).getAsJsonObject();
	        				String timestamp = entry.get("timestamp").getAsString();
	        				String event = entry.get("event").getAsString();
	        				if (entry.get("detail") == null) {
	        					wrappedAdapter.add(new HistoryItem(timestamp, event));
	        				}
	        				else {
	        					wrappedAdapter.add(new HistoryItem(timestamp, event, entry.get("detail").getAsJsonObject()));
	        				}
	        			}
	        			
	        			if (wrappedAdapter.isEmpty()) {
	        				emptyView.setVisibility(View.VISIBLE);
	        			}
	        			else {
	        				emptyView.setVisibility(View.GONE);
	        			}
	        			
	        			onDataReady();
	        			// Offset advances only on success; after a failure the stack trace is
	        			// printed and a later request repeats the same offset.
	        			offset = offset + 20;
	        		}
	        		else {
	        			e.printStackTrace();
	        		}
	        	}
	        });
		
		// Returns the flag as it stood before this answer arrives, since the request only
		// completes later.
		return getNextItems;
	}
	
	public void setFiltering(String filterExpression) {
		offset = 0;
		// filterExpression must not be null; the value all clears the filter, so no filter
		// property is sent.
		if (filterExpression.equals("all"))
			currentFilter = null;
		else
			currentFilter = filterExpression;
		
		if (wrappedAdapter != null)
			wrappedAdapter.clear();
		emptyView.setVisibility(View.GONE);
		getNextItems = true;
		cacheInBackground();
		restartAppending();
	}
}
