/*
 * Holds one timestamped history entry: an event key, its parsed time and optional JSON detail,
 * with the known event keys kept as string constants in the nested Events class.
 */
package com.jaltabex.oscarjunior;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class HistoryItem {
	
	public Date time;
	public String event;
	public JsonObject detail;	
	
	/**
	 * Parses the timestamp text into a Date; if parsing fails, time is left null instead of the
	 * constructor throwing.
	 */
	public HistoryItem(String time, String event, JsonObject detail) {
        this.time = getTimeFromTimestamp(time);
        this.event = event;
        this.detail = detail;
    }
	
	/**
	 * Leaves detail null, so readers must check it before use.
	 */
	public HistoryItem(String time, String event) {
        this.time = getTimeFromTimestamp(time);
        this.event = event;
    }
	
	private Date getTimeFromTimestamp(String timestamp) {
		// The '.S' field reads the fraction as a plain millisecond count, so '.5' gives 5 ms while
		// '.500' gives 500 ms.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
		// The trailing Z is matched only as literal text, so the zone is set here to make the
		// parsed fields count as UTC.
		sdf.setTimeZone(TimeZone.getTimeZone("Zulu"));		
		Date time = null;
		try {
			time = sdf.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}		
		
		return time;
	}
	
	/**
	 * Event key strings that the event field is expected to hold.
	 */
	public static class Events {
		public static String OSCAR_CONNECTED = "log.oscar.connect";
		public static String OSCAR_DISCONNECTED = "log.oscar.disconnect";
		public static String OSCAR_REGISTERED = "log.oscar.register";
		public static String PICTURE_SENT = "log.picture.sent";
		public static String PICTURE_RECEIVED = "log.picture.received";
		public static String MESSAGE_SENT = "log.message.sent";
		public static String MESSAGE_RECEIVED = "log.message.received";
		public static String CALL_STARTED = "log.call.started";
		public static String CALL_ATTEMPTED = "log.call.attempted";
		public static String CALL_ANSWERED = "log.call.answered";
		public static String WEB_LOGIN = "log.web.login";
		public static String WEB_LOGOUT = "log.web.logout";
		public static String WEB_REGISTER = "log.web.register";
	}
}
