// Plain stand-in for the OpenTok Stream (not the real library): a stream known by its id, published
// by a PublisherKit of this process.
package com.opentok.android;

public class Stream {
	private final String streamId;
	final PublisherKit publisher;

	Stream(String streamId, PublisherKit publisher) {
		this.streamId = streamId;
		this.publisher = publisher;
	}

	public String getStreamId() {
		return streamId;
	}
}
