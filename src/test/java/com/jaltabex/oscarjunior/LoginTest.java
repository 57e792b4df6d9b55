package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void goodLoginListsTheSeededContacts() throws Exception {
		MainActivity activity = login(ANNA, ANNA_PASSWORD);
		ListView list = (ListView) activity.findViewById(R.id.contacts_list);
		waitUntil("three contacts", () -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void wrongPasswordShowsTheFailureAndKeepsTheForm() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitLogin(activity, ANNA, "wrong");
		waitUntil("the failure toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.findViewById(R.id.login_button));
	}

	@Test
	public void statusEventsChangeTheOnlineMark() throws Exception {
		MainActivity activity = login(ANNA, ANNA_PASSWORD);
		ListView list = (ListView) activity.findViewById(R.id.contacts_list);
		assertEquals(android.R.drawable.presence_busy, mark(list, "Petr Svoboda"));
		connectPetr();
		waitUntil("Petr online", () -> mark(list, "Petr Svoboda") == android.R.drawable.presence_online);
		petr.disconnect();
		waitUntil("Petr offline", () -> mark(list, "Petr Svoboda") == android.R.drawable.presence_busy);
	}

	/** The online mark the list shows in the named contact's row. */
	static int mark(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.contact_name)).getText().toString()))
				return shadowOf(((ImageView) row.findViewById(R.id.contact_indicator)).getDrawable()).getCreatedFromResId();
		}
		throw new AssertionError(name + " not listed");
	}
}
