// Plain stand-in for the OpenTok Subscriber (not the real library); see SubscriberKit.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

	public Subscriber(Context context, Stream stream) {
		super(context, stream);
	}
}
