// Plain stand-in for the OpenTok Stream (not the real library): a stream known by its id.
package com.opentok.android;

public class Stream {
	private final String streamId;

	Stream(String streamId) {
		this.streamId = streamId;
	}

	public String getStreamId() {
		return streamId;
	}
}
