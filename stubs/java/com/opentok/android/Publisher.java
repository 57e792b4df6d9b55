// Plain stand-in for the OpenTok Publisher (not the real library); see PublisherKit.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

	public Publisher(Context context, String name) {
		super(context, name);
	}
}
