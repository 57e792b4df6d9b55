/*
 * Shows the history list for one contact, with a spinner that changes which entries the list
 * shows. newInstance puts the contact id in the argument bundle, onCreate reads it back, and
 * onCreateView passes it to a HistoryEndlessAdapter that fills a shared list. Android runs
 * onCreate before onCreateView, which is the order this flow relies on. Spinner choices and screen
 * views are sent to the analytics tracker held by the application.
 */
package com.jaltabex.oscarjunior;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class UserHistoryFragment extends Fragment
{
	/**
	 * Bundle key written by newInstance and read by onCreate; both must use the same string or
	 * contactId stays null.
	 */
	private static final String KEY_CONTACT_ID = "key.contact.id";
	private HistoryEndlessAdapter adapter;
	private String contactId;
	private ArrayList<HistoryItem> items;
	/**
	 * Lets the first spinner callback pass without changing the adapter's filter.
	 */
	private boolean spinnerInitialized = false;
	
	public static UserHistoryFragment newInstance(String contactId)
	{
		UserHistoryFragment fragment = new UserHistoryFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTACT_ID, contactId);
        fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_history, null);
		
		items = new ArrayList<HistoryItem>();
		TextView noResultsView = (TextView) view.findViewById(R.id.history_list_empty);
		// contactId was set in onCreate; items starts empty and is the list the adapter works on,
		// and the empty-results TextView is handed over with it.
		adapter = new HistoryEndlessAdapter(getActivity(), items, contactId, noResultsView);
		adapter.setRunInBackground(false);
		
   		ListView historyList = (ListView) view.findViewById(R.id.history_list);
		historyList.setAdapter(adapter);
		
		Spinner historyFilter = (Spinner) view.findViewById(R.id.history_filter);
		// Reset on every view creation because a Spinner calls onItemSelected once for its initial
		// selection after layout, and that call should not refilter the list.
		spinnerInitialized = false;
		historyFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
            		long id)
            {
            	if (spinnerInitialized)
            	{
            		// position indexes R.array.history_filter_values, so that array must follow
            		// the same order as the spinner's shown entries; position 2 picks the third
            		// value.
            		String filter = getResources().getStringArray(R.array.history_filter_values)[position];
                	adapter.setFiltering(filter);
            	}
            	spinnerInitialized = true;
                
                // Sent on every callback, including the initial one that the flag skips.
                Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
        		t.send(new HitBuilders.EventBuilder()
                	.setCategory("UI action")
                	.setAction("Option selected")
                	.setLabel("History filter")
                	.build());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}               
        });
		
		return view;
    }
	
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			contactId = getArguments().getString(KEY_CONTACT_ID);
	}
	
	@Override public void onResume()
	{
		super.onResume();
		
        // Send a screen view when the Fragment is displayed to the user.
        Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
		t.setScreenName("History");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
