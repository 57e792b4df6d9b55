/*
 * Shows a contact's last reported position on a map inside a dialog. onCreate asks for the
 * position with a local "getOscarLocation" broadcast carrying the contact id. It then listens for
 * one of two replies: "loadedOscarLocation", whose lat and lon extras become a marker and a camera
 * move, or "offlineOscarLocation", which shows a notice and closes the dialog. onCreateView places
 * the map fragment, either the one newInstance built or the one restored after recreation, so that
 * the loaded-location receiver can reach it. Both receivers are registered in onCreate and
 * unregistered in onDestroy.
 */
package com.jaltabex.oscarjunior.appdialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jaltabex.oscarjunior.R;

public class LocationDialog extends DialogFragment {

	/**
	 * This dialog's own map fragment; after a recreation, the one its child fragment manager
	 * restored.
	 */
	private SupportMapFragment mapFragment;
	private GoogleMap map = null;
	private LatLng location;
	private double lat, lon;

	private String contactId;

	/**
	 * Expects lat and lon as decimal strings, e.g. "50.08" and "14.42" become LatLng(50.08,
	 * 14.42); each reply adds one more marker to the map.
	 */
	private BroadcastReceiver onLocationLoadedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			lat = Double.parseDouble(intent.getStringExtra("lat"));
			lon = Double.parseDouble(intent.getStringExtra("lon"));
			location = new LatLng(lat, lon);
			Log.d("onLocLoadRec", "lat "+lat+ "lon " + lon);
			// The map is looked up only when a location arrives, so map stays null until then.
			// It is null while the map is not ready or maps are unavailable: nothing is drawn.
			map = mapFragment.getMap();
			if (map == null)
				return;
			map.addMarker(new MarkerOptions().position(location).title(
					"Oscar Senior"));

			// Jumps straight to zoom 10 on the point, then animates in to zoom 15 over 2000 ms
			// with no completion callback.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 10));
			map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

		}
	};
	/**
	 * The toast uses the hosting activity, and dismiss closes this dialog once the position is
	 * reported unavailable.
	 */
	private BroadcastReceiver onLocationOfflineReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(getActivity(), R.string.location_offline,
					Toast.LENGTH_LONG).show();
			dismiss();
		}
	};
	private static final String KEY_CONTACT_ID = "key.contact.id";

	/**
	 * Builds the map fragment that onCreateView adds and stores the id under KEY_CONTACT_ID, which
	 * onCreate reads back.
	 */
	public static LocationDialog newInstance(String id) {
		LocationDialog fragment = new LocationDialog();
		fragment.mapFragment = new SupportMapFragment();
		Bundle args = new Bundle();
		args.putString(KEY_CONTACT_ID, id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map_dialog, container, false);

		getDialog().setTitle(R.string.location);
		// A recreated dialog (e.g. after a rotation) gets its map back from its child fragment
		// manager, and is not made through newInstance.
		if (savedInstanceState == null)
			getChildFragmentManager().beginTransaction()
					.add(R.id.mapView, mapFragment).commit();
		else
			mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapView);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments contactId stays null and the request goes out with a null id.
		if (getArguments() != null) {
			contactId = getArguments().getString(KEY_CONTACT_ID);
		}

		// request last position
		Intent questionIntent = new Intent("getOscarLocation");
		questionIntent.putExtra("id", contactId);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
				questionIntent);

		// Both registrations go through the activity's LocalBroadcastManager, the same manager
		// onDestroy unregisters them from.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onLocationLoadedReceiver, new IntentFilter("loadedOscarLocation"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onLocationOfflineReceiver, new IntentFilter("offlineOscarLocation"));
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				onLocationLoadedReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				onLocationOfflineReceiver);
		super.onDestroy();
	}
}
