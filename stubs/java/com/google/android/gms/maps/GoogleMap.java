// Plain stand-in for the Google Maps GoogleMap (not the real library): no tiles are drawn; the
// map's view is a TextView listing each marker's title and position and the camera's target and
// zoom, rewritten whenever a marker is added or the camera moves.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {

	public interface CancelableCallback {
		void onFinish();
	}

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLng target;
	private float zoom = 0;
	private TextView view;

	GoogleMap() {
	}

	void setView(TextView view) {
		this.view = view;
		render();
	}

	/**
	 * Returns nothing here, unlike Google Maps, which returns the added Marker.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
		render();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		render();
	}

	/** Moves at once; the duration is not played out, and the callback hears onFinish. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	private void render() {
		if (view == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (MarkerOptions marker : markers) {
			text.append(marker.getTitle()).append(": ").append(format(marker.getPosition())).append('\n');
		}
		text.append("Camera: ").append(target == null ? "none" : format(target))
				.append(", zoom ").append(zoom);
		view.setText(text.toString());
	}

	private static String format(LatLng position) {
		return String.format(Locale.US, "%.6f, %.6f", position.latitude, position.longitude);
	}
}
