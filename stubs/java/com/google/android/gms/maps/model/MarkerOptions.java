// Plain stand-in for the Google Maps MarkerOptions (not the real library): a marker's position
// and title, which the stand-in GoogleMap shows as text.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private LatLng position;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
