/*
 * Renders history entries as rows with a date and time stamp, a localized event label and an
 * optional expandable detail line. The label comes from a string resource whose name is derived
 * from the event name. The text colour comes from a fixed set of connect and disconnect events,
 * and the detail text from event-specific keys in the item's JSON detail object. Each getView
 * inflates a fresh row, so settings made for one entry never reach another.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryArrayAdapter extends ArrayAdapter<HistoryItem> {
	private final Context context;
	private ArrayList<HistoryItem> historyItems;
	
	public HistoryArrayAdapter(Context c, ArrayList<HistoryItem> objects) {
		super(c, R.layout.entry_history, objects);
		this.context = c;
		this.historyItems = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.entry_history, parent, false);
		TextView historyTimestamp = (TextView) rowView.findViewById(R.id.history_entry_timestamp);
		// Date and time use the device's own formats and are joined on two lines.
		String historyDate = DateFormat.getDateFormat(context).format(historyItems.get(position).time);
		String historyTime = DateFormat.getTimeFormat(context).format(historyItems.get(position).time);
		historyTimestamp.setText(historyDate+"\n"+historyTime);
		
		TextView historyEvent = (TextView) rowView.findViewById(R.id.history_entry_event);
		historyEvent.setText(getEventStringResId(historyItems.get(position).event));
		setEventTextColor(historyEvent, historyItems.get(position).event);
		
		// The expander appears only when the item has a detail object and getDetailString finds
		// the keys its event needs; otherwise the row shows no detail.
		if (historyItems.get(position).detail != null) {
			final TextView historyDetail = (TextView) rowView.findViewById(R.id.history_entry_detail);
			final String historyDetailContent = getDetailString(historyItems.get(position));
			if (historyDetailContent != null) {
				historyDetail.setText(historyDetailContent);
				final ImageView historyShowDetail = (ImageView) rowView.findViewById(R.id.history_entry_show_detail);
				historyShowDetail.setVisibility(View.VISIBLE);
				// One listener serves both the arrow and the detail text, so tapping either
				// toggles the line, and the arrow icon follows the new state.
				View.OnClickListener detailListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (historyDetail.getVisibility() == View.VISIBLE) {
							historyDetail.setVisibility(View.GONE);
							historyShowDetail.setImageResource(R.drawable.expander_closed);
						}
						else {
							historyDetail.setVisibility(View.VISIBLE);
							historyShowDetail.setImageResource(R.drawable.expander_opened);
						}
					}
				};
				
				historyShowDetail.setOnClickListener(detailListener);
				historyDetail.setOnClickListener(detailListener);
			}
		}
		
		return rowView;
	}
	
	/**
	 * Maps an event name to a string resource by replacing each dot with an underscore, so an
	 * event a.b looks up a resource named a_b. getIdentifier returns 0 when no such string exists,
	 * and log_unknown is used instead.
	 */
	private int getEventStringResId(String eventName) {
		eventName = eventName.replace('.', '_');
		int resId = context.getResources().getIdentifier(eventName, "string", context.getPackageName());
		if (resId == 0)
			resId = R.string.log_unknown;
		return resId;
	}
	
	private void setEventTextColor(TextView tv, String eventName) {
		// Events other than these four keep the text colour from the layout.
		if (eventName.equals(HistoryItem.Events.OSCAR_CONNECTED) || eventName.equals(HistoryItem.Events.WEB_LOGIN))
			tv.setTextColor(context.getResources().getColor(R.color.green_text));
		else if (eventName.equals(HistoryItem.Events.OSCAR_DISCONNECTED) || eventName.equals(HistoryItem.Events.WEB_LOGOUT))
			tv.setTextColor(context.getResources().getColor(R.color.red_text));
	}
	
	private String getDetailString(HistoryItem item) {
		// Stays null when the event has no detail form or its required keys are missing, which
		// tells getView to leave the expander hidden.
		String detail = null;
		
		if (item.event.equals(HistoryItem.Events.OSCAR_REGISTERED)) {
			if (item.detail.get("owner") != null)
				detail = context.getString(R.string.registered_by)+" "+item.detail.get("owner").getAsString();
		}
		else if (item.event.equals(HistoryItem.Events.OSCAR_CONNECTED)) {
			if (item.detail.get("conn") != null) {
				String conn = item.detail.get("conn").getAsString();
				detail = context.getString(R.string.connection_type) + ": "+ getConnectionTypeString(conn);
			}
		}
		else if (item.event.equals(HistoryItem.Events.MESSAGE_SENT) || item.event.equals(HistoryItem.Events.PICTURE_SENT)) {
			if (item.detail.get("to") != null)
				detail = context.getString(R.string.receiver) + ": " + item.detail.get("to").getAsString();
		}
		else if (item.event.equals(HistoryItem.Events.MESSAGE_RECEIVED) || item.event.equals(HistoryItem.Events.PICTURE_RECEIVED)) {
			if (item.detail.get("from") != null)
				detail = context.getString(R.string.sender) + ": " + item.detail.get("from").getAsString();
		}
		else if (item.event.equals(HistoryItem.Events.CALL_STARTED) || item.event.equals(HistoryItem.Events.CALL_ATTEMPTED)) {
			// Calls need both the peer and the video flag; a true video flag switches the label
			// from voice to video.
			if (item.detail.get("to") != null && item.detail.get("video") != null) {
				String callType = context.getString(R.string.voice_call_to);
				if (item.detail.get("video").getAsBoolean()) {
					callType = context.getString(R.string.video_call_to);
				}
				detail = callType+" "+item.detail.get("to").getAsString();
			}
		}
		else if (item.event.equals(HistoryItem.Events.CALL_ANSWERED)) {
			if (item.detail.get("from") != null && item.detail.get("video") != null) {
				String callType = context.getString(R.string.voice_call_from);
				if (item.detail.get("video").getAsBoolean()) {
					callType = context.getString(R.string.video_call_from);
				}
				detail = callType+" "+item.detail.get("from").getAsString();
			}
		}
		
		return detail;
	}
	
	private String getConnectionTypeString(String conn) {
		// The connection code is appended to a fixed prefix, so conn x looks up
		// oscar_connection_x; an unmatched code falls back to oscar_connection_unknown.
		int id = context.getResources().getIdentifier("oscar_connection_"+conn, "string", context.getPackageName());
		if (id == 0)
			id = R.string.oscar_connection_unknown;
		return context.getResources().getString(id);
	}
}
