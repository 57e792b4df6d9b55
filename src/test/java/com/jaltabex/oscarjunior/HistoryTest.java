package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The history list is item 2 of the contact's ViewPager.
 */
public class HistoryTest extends AppTestBase {

	private MainActivity activity;

	private ListView list() {
		return (ListView) activity.findViewById(R.id.history_list);
	}

	/** The list's row at the position, as the list draws it. */
	private View row(int position) {
		// A null convertView builds a fresh row on each call. A change made on a drawn child, such
		// as the expander's click below, is not seen here.
		return list().getAdapter().getView(position, null, list());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String event(int position) {
		return text(row(position), R.id.history_entry_event);
	}

	private String detail(int position) {
		return text(row(position), R.id.history_entry_detail);
	}

	/** Scrolls to the end of the list, as a finger would, until it holds that many rows. */
	private void scrollUntil(int rows) throws Exception {
		waitUntil(rows + " rows", () -> {
			// Selecting the last row draws the loading row, which asks for the next page. Math.max
			// keeps an empty list from being set to -1.
			list().setSelection(Math.max(0, list().getAdapter().getCount() - 1));
			return list().getAdapter().getCount() == rows;
		});
	}

	/** Picks a filter; the spinner tells its listener once, as on a device (not twice, as Robolectric's shortcut). */
	private void filter(int position, int rows) throws Exception {
		// Set just before each selection and cleared after every test, so that other tests keep
		// Robolectric's default.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		((Spinner) activity.findViewById(R.id.history_filter)).setSelection(position);
		scrollUntil(rows);
	}

	@After
	public void plainSpinner() {
		// Runs even when a test fails, so the property never leaks into the next test.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void pagesOfTwentyLoadAsTheListScrollsAndTheFilterReloads() throws Exception {
		// A phone in hand is in touch mode: no row is selected, so the list stays at its top.
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		activity = login(ANNA, ANNA_PASSWORD);
		openContact(activity, "o1");
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
		// The Oscar has 25 events, newest first: 20 and the row that loads more.
		waitUntil("the first page", () -> list() != null && list().getAdapter().getCount() == 21);
		assertEquals("Picture received", event(0));
		assertEquals("From: Petr Svoboda", detail(0));
		assertEquals("Call answered", event(1));
		assertEquals("Video call from Petr Svoboda", detail(1));
		assertEquals("Oscar connected", event(2));
		assertEquals("Connection: Mobile data", detail(2));
		assertEquals(activity.getResources().getColor(R.color.green_text),
				((TextView) row(2).findViewById(R.id.history_entry_event)).getCurrentTextColor());
		assertEquals("Oscar disconnected", event(3));
		assertEquals(View.GONE, row(3).findViewById(R.id.history_entry_show_detail).getVisibility());
		// The detail opens with a click on the expander.
		View first = list().getChildAt(0);
		assertEquals(View.GONE, first.findViewById(R.id.history_entry_detail).getVisibility());
		first.findViewById(R.id.history_entry_show_detail).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.history_entry_detail).getVisibility());

		// At the end of the list the rest comes, and nothing more is offered.
		scrollUntil(25);
		assertEquals("Oscar registered", event(24));
		assertEquals("Registered by Anna Novak", detail(24));

		// Pictures only (the Oscar's 4), none for the account, then all again.
		TextView empty = (TextView) activity.findViewById(R.id.history_list_empty);
		// Position 3 of the filter keeps picture events only. Position 5 matches none, so the
		// empty view shows. Position 0 brings back all 25.
		filter(3, 4);
		for (int i = 0; i < 4; i++) assertTrue(event(i), event(i).startsWith("Picture"));
		assertEquals("Picture sent", event(2));
		assertEquals("To: Anna Novak", detail(2));
		assertEquals(View.GONE, empty.getVisibility());
		filter(5, 0);
		assertEquals(View.VISIBLE, empty.getVisibility());
		filter(0, 25);
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("Picture received", event(0));
	}

	@Test
	public void onlyTheLastPickedFilterShowsAndNoPageIsAskedAfterTheLast() throws Exception {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		activity = login(ANNA, ANNA_PASSWORD);
		openContact(activity, "o1");
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
		waitUntil("the first page", () -> list() != null && list().getAdapter().getCount() == 21);
		// Pictures, then all events again, before the pictures are in: their late answer is not shown.
		Spinner spinner = (Spinner) activity.findViewById(R.id.history_filter);
		// The listener is called directly twice without waiting, so the picture page's answer
		// arrives after the switch back to all events.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 3, 3);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 0);
		// The wrapped adapter counts events only, never the loading row.
		ListAdapter rows = ((HistoryEndlessAdapter) list().getAdapter()).getWrappedAdapter();
		waitUntil("all 25 events", () -> {
			list().setSelection(list().getAdapter().getCount() - 1);
			return rows.getCount() == 25;
		});
		// The last page said no more follow: its loading row, once drawn, asks for nothing and goes.
		row(25);
		assertEquals(25, list().getAdapter().getCount());
		assertEquals("Picture received", event(0));
		assertEquals("Oscar registered", event(24));
	}
}
