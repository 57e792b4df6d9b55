// Plain stand-in for the OpenTok Session (not the real library): there is no video service, so the
// sessions of this process that share a session id relay to each other, as the service does
// between devices. connect() reports onConnected to the session listener, or onError when the api
// key, the session id or the token is missing, then onStreamReceived for the streams the others
// already publish; publish() reports onStreamCreated to the publisher's listener and
// onStreamReceived to the other connected sessions; subscribe() to a stream whose publisher sends
// video reports its first frame to the subscriber's video listener, posted to the main thread;
// disconnect() reports onStreamDropped for its streams to the others and onDisconnected to its own
// listener, once per connection. The other callbacks run synchronously on the calling (main)
// thread. No media is sent.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	public interface SessionListener {
		void onConnected(Session session);

		void onDisconnected(Session session);

		void onStreamReceived(Session session, Stream stream);

		void onStreamDropped(Session session, Stream stream);

		void onError(Session session, OpentokError exception);
	}

	/** The connected sessions of this process. */
	private static final List<Session> connectedSessions = new ArrayList<Session>();

	private final String apiKey;
	private final String sessionId;
	private final List<Stream> published = new ArrayList<Stream>();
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
		List<Session> others = others();
		connectedSessions.add(this);
		listener.onConnected(this);
		for (Session other : others) {
			for (Stream stream : new ArrayList<Stream>(other.published)) {
				if (connected) {
					listener.onStreamReceived(this, stream);
				}
			}
		}
	}

	public void disconnect() {
		if (!connected) {
			return;
		}
		connected = false;
		connectedSessions.remove(this);
		for (Session other : others()) {
			for (Stream stream : published) {
				if (other.connected) {
					other.listener.onStreamDropped(other, stream);
				}
			}
		}
		published.clear();
		listener.onDisconnected(this);
	}

	public void publish(PublisherKit publisher) {
		Stream stream = new Stream(UUID.randomUUID().toString(), publisher);
		published.add(stream);
		publisher.streamCreated(stream);
		for (Session other : others()) {
			if (other.connected) {
				other.listener.onStreamReceived(other, stream);
			}
		}
	}

	/** The first frame arrives once the caller has set the video listener, as after a network trip. */
	public void subscribe(final SubscriberKit subscriber) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected && subscriber.getStream().publisher.publishVideo) {
					subscriber.firstFrame();
				}
			}
		});
	}

	/** The other connected sessions of this session id. */
	private List<Session> others() {
		List<Session> others = new ArrayList<Session>();
		for (Session session : connectedSessions) {
			if (session != this && session.sessionId.equals(sessionId)) {
				others.add(session);
			}
		}
		return others;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
