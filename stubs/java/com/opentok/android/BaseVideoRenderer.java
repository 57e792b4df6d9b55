// Plain stand-in for the OpenTok BaseVideoRenderer (not the real library): only the style
// constants; the stand-in views draw no video, so a style changes nothing.
package com.opentok.android;

public abstract class BaseVideoRenderer {
	public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
	public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
}
