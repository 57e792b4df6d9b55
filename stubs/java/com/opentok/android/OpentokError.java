// Plain stand-in for the OpenTok OpentokError (not the real library): an error with a message.
package com.opentok.android;

public class OpentokError {
	private final String message;

	OpentokError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
