// Plain stand-in for the OpenTok PublisherKit (not the real library): no camera or microphone is
// used; the view is a plain View, and the listener hears onStreamCreated when a Session publishes it.
// Whether it sends video decides whether its subscribers get a first frame.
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
	boolean publishVideo = true;

	PublisherKit(Context context, String name) {
		view = new View(context);
	}

	public void setPublisherListener(PublisherListener listener) {
		this.listener = listener;
	}

	public void setPublishVideo(boolean publishVideo) {
		this.publishVideo = publishVideo;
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
