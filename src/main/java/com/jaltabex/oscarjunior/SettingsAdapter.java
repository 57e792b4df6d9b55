/*
 * Feeds the settings list: each row pairs a name from the settings string array with the icon at
 * the same position, and rows are inflated once and then recycled through a ViewHolder kept in the
 * view's tag.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	
	/**
	 * Static, so each new adapter replaces the names for all instances.
	 */
	private static String[] settingsNames;
	/**
	 * Seven icons indexed by row position; the settings string array must not hold more entries
	 * than this, or binding a row throws ArrayIndexOutOfBoundsException.
	 */
	private static int[] settingsIcons = {R.drawable.ic_settings, R.drawable.ic_applications, R.drawable.book, R.drawable.tasks,  R.drawable.ic_action_group_black, R.drawable.ic_action_location_found, R.drawable.ic_settings_backup_restore};
	
	public SettingsAdapter(Context ctx) {
		mContext = ctx;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		settingsNames = mContext.getResources().getStringArray(R.array.settings);
	}

	@Override
	public int getCount() {
		return settingsNames.length;
	}

	@Override
	public Object getItem(int position) {
		return settingsNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {		
		ImageView settingIcon;
		TextView settingName;
	}
	
	
	private void bindView(int position, View view) {
		// Relies on the ViewHolder that getView put in the tag when the row was first inflated.
		ViewHolder holder = (ViewHolder)view.getTag(); 
	 	holder.settingIcon.setImageResource(settingsIcons[position]);
	 	holder.settingName.setText(settingsNames[position]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View v;
		// A null convertView means there is no row to recycle, so one is inflated and its child
		// views looked up once; recycled rows skip findViewById.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			v = mInflater.inflate(R.layout.right_drawer_item, parent, false);				
			holder.settingIcon = (ImageView)v.findViewById(R.id.setting_icon);
			holder.settingName = (TextView)v.findViewById(R.id.setting_name);	
			v.setTag(holder);
		} else {
			v = convertView;
		}	
	
		bindView(position, v);

		return v;
	}

}
