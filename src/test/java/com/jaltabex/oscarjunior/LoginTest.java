package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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
}
