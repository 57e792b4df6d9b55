// Plain stand-in for the Google Maps CameraUpdate (not the real library): a new camera target
// and/or zoom; a null target or a NaN zoom leaves that part of the camera as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
