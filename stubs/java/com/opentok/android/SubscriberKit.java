// Plain stand-in for the OpenTok SubscriberKit (not the real library): the view is a plain View and
// no media arrives; the video listener hears onVideoDataReceived when a Session reports the first
// frame of a stream that sends video, if video is subscribed to.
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
	private boolean subscribeToVideo = true;
	private VideoListener videoListener;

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

	/**
	 * The argument is ignored in this stub, unlike OpenTok, which stops or resumes the stream's
	 * audio.
	 */
	public void setSubscribeToAudio(boolean subscribeToAudio) {
	}

	public void setSubscribeToVideo(boolean subscribeToVideo) {
		this.subscribeToVideo = subscribeToVideo;
	}

	public void setVideoListener(VideoListener listener) {
		videoListener = listener;
	}

	void firstFrame() {
		if (subscribeToVideo && videoListener != null) {
			videoListener.onVideoDataReceived(this);
		}
	}

	/** The plain view draws no video, so a style changes nothing. */
	public void setStyle(String key, String value) {
	}
}
