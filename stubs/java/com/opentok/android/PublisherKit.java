// Plain stand-in for the OpenTok PublisherKit (not the real library): no camera or microphone is
// used; the view is a plain View, and the listener hears onStreamCreated when a Session publishes it.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

	public interface PublisherListener {
		void onStreamCreated(PublisherKit publisher, Stream stream);

		void onStreamDestroyed(PublisherKit publisher, Stream stream);

		void onError(PublisherKit publisher, OpentokError exception);
	}

	private final View view;
	private PublisherListener listener;

	PublisherKit(Context context, String name) {
		view = new View(context);
	}

	public void setPublisherListener(PublisherListener listener) {
		this.listener = listener;
	}

	/** Nothing is captured, so there is no video to switch on or off. */
	public void setPublishVideo(boolean publishVideo) {
	}

	/** The plain view draws no video, so a style changes nothing. */
	public void setStyle(String key, String value) {
	}

	public View getView() {
		return view;
	}

	void streamCreated(Stream stream) {
		listener.onStreamCreated(this, stream);
	}
}
