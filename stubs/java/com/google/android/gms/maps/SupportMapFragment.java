// Plain stand-in for the Google Maps SupportMapFragment (not the real library): a support
// Fragment whose view is a TextView in which its GoogleMap writes the markers and the camera.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	/** The same map before and after the view exists; it shows its state once the view is made. */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		map.setView(view);
		return view;
	}
}
