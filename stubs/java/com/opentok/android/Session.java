// Plain stand-in for the OpenTok Session (not the real library): there is no video service.
// connect() reports onConnected to the session listener, or onError when the api key, the session
// id or the token is missing; publish() reports onStreamCreated to the publisher's listener with
// a new Stream; disconnect() reports onDisconnected once per connection. Callbacks are delivered
// synchronously on the calling (main) thread. No remote stream ever arrives, so onStreamReceived
// and onStreamDropped are never called.
package com.opentok.android;

import android.content.Context;

import java.util.UUID;

public class Session {

	public interface SessionListener {
		void onConnected(Session session);

		void onDisconnected(Session session);

		void onStreamReceived(Session session, Stream stream);

		void onStreamDropped(Session session, Stream stream);

		void onError(Session session, OpentokError exception);
	}

	private final String apiKey;
	private final String sessionId;
	private SessionListener listener;
	private boolean connected = false;

	public Session(Context context, String apiKey, String sessionId) {
		this.apiKey = apiKey;
		this.sessionId = sessionId;
	}

	public void setSessionListener(SessionListener listener) {
		this.listener = listener;
	}

	public void connect(String token) {
		if (isEmpty(apiKey) || isEmpty(sessionId) || isEmpty(token)) {
			listener.onError(this, new OpentokError("Missing api key, session id or token"));
			return;
		}
		connected = true;
		listener.onConnected(this);
	}

	public void disconnect() {
		if (!connected) {
			return;
		}
		connected = false;
		listener.onDisconnected(this);
	}

	public void publish(PublisherKit publisher) {
		publisher.streamCreated(new Stream(UUID.randomUUID().toString()));
	}

	/** Nothing is sent by anyone, so a subscriber never receives data. */
	public void subscribe(SubscriberKit subscriber) {
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
