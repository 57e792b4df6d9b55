// Plain stand-in for the OpenTok SubscriberKit (not the real library): the view is a plain View;
// no audio or video frames ever arrive, so the video listener is never called.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

	public interface VideoListener {
		void onVideoDataReceived(SubscriberKit subscriber);

		void onVideoDisabled(SubscriberKit subscriber, String reason);

		void onVideoEnabled(SubscriberKit subscriber, String reason);

		void onVideoDisableWarning(SubscriberKit subscriber);

		void onVideoDisableWarningLifted(SubscriberKit subscriber);
	}

	private final Stream stream;
	private final View view;

	SubscriberKit(Context context, Stream stream) {
		this.stream = stream;
		view = new View(context);
	}

	public Stream getStream() {
		return stream;
	}

	public View getView() {
		return view;
	}

	public void setSubscribeToAudio(boolean subscribeToAudio) {
	}

	public void setSubscribeToVideo(boolean subscribeToVideo) {
	}

	public void setVideoListener(VideoListener listener) {
	}

	/** The plain view draws no video, so a style changes nothing. */
	public void setStyle(String key, String value) {
	}
}
