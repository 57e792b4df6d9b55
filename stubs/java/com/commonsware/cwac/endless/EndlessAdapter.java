// Plain stand-in for the CWAC EndlessAdapter (not the real library), written from its callers: it
// wraps a ListAdapter and shows one pending row after the wrapped rows while more may come. When
// that row is shown and no load is under way, it loads: cacheInBackground() runs (on a background
// thread by default, inline after setRunInBackground(false)), then appendCachedData(); a load ends
// with onDataReady(), which keeps the pending row if cacheInBackground returned true, else drops it.
// In the background mode the adapter calls onDataReady() itself on the main thread; inline, the
// subclass loads on its own and calls onDataReady() when its data is in.
package com.commonsware.cwac.endless;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
	private final ListAdapter wrapped;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean runInBackground = true;
	/** Whether the pending row is shown. */
	private boolean keepOnAppending = true;
	/** What the last cacheInBackground returned, applied when its load ends. */
	private boolean moreAfterLoad = true;
	/** A load is under way and not yet ended by onDataReady. */
	private boolean loading = false;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	protected abstract View getPendingView(ViewGroup parent);

	/** Fetches the next data; returns whether still more may come after it. */
	protected abstract boolean cacheInBackground();

	/** Adds the data fetched by cacheInBackground to the wrapped adapter (on the main thread). */
	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	public void setRunInBackground(boolean runInBackground) {
		this.runInBackground = runInBackground;
	}

	/** Ends the load under way: the pending row stays or goes, and the list is redrawn. */
	public void onDataReady() {
		keepOnAppending = moreAfterLoad;
		loading = false;
		notifyDataSetChanged();
	}

	/**
	 * Shows the pending row again. Inline, the caller has started a load itself (its own
	 * cacheInBackground call) and ends it with onDataReady, so no second load starts before that.
	 */
	public void restartAppending() {
		keepOnAppending = true;
		moreAfterLoad = true;
		if (!runInBackground) {
			loading = true;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount()) {
			return wrapped.getView(position, convertView, parent);
		}
		if (!loading) {
			load();
		}
		return getPendingView(parent);
	}

	private void load() {
		loading = true;
		if (runInBackground) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean more = cacheInBackground();
					handler.post(new Runnable() {
						@Override
						public void run() {
							appendCachedData();
							moreAfterLoad = more;
							onDataReady();
						}
					});
				}
			}).start();
		} else {
			moreAfterLoad = cacheInBackground();
			appendCachedData();
		}
	}
}
