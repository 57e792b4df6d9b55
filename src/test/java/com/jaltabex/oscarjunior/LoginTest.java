/*
 * Drives sign-in end to end through the AppTestBase helpers against the test server. A good
 * password lists the seeded contacts, and a wrong one toasts and keeps the form. Presence events
 * flip a contact's online mark. Account-based starts of SocketConnectionService store their login
 * data and survive both a system restart and a logout. A failed socket handshake is tried again on
 * the next start command. The inherited service field holds the running service, and tests destroy
 * it where a later step or test needs a fresh one.
 */
package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	@Test
	public void goodLoginListsTheSeededContacts() throws Exception {
		MainActivity activity = login(ANNA, ANNA_PASSWORD);
		ListView list = (ListView) activity.findViewById(R.id.contacts_list);
		// Three is the seeded account's contact count. The adapter fills asynchronously, so the
		// test waits rather than asserting at once.
		waitUntil("three contacts", () -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void wrongPasswordShowsTheFailureAndKeepsTheForm() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitLogin(activity, ANNA, "wrong");
		waitUntil("the failure toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		// A findable login button shows the form layout was not swapped for the contacts screen.
		assertNotNull(activity.findViewById(R.id.login_button));
	}

	@Test
	public void statusEventsChangeTheOnlineMark() throws Exception {
		MainActivity activity = login(ANNA, ANNA_PASSWORD);
		ListView list = (ListView) activity.findViewById(R.id.contacts_list);
		// Before the second seeded user's socket connects, the row shows the busy drawable, which
		// the list uses for offline.
		assertEquals(android.R.drawable.presence_busy, mark(list, "Petr Svoboda"));
		connectPetr();
		waitUntil("Petr online", () -> mark(list, "Petr Svoboda") == android.R.drawable.presence_online);
		petr.disconnect();
		waitUntil("Petr offline", () -> mark(list, "Petr Svoboda") == android.R.drawable.presence_busy);
	}

	@Test
	public void facebookAndGoogleAccountsLogInThroughTheService() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// LoginInfo holds the sign-in type and the account extras; UserInfo holds the server's
		// user id and name.
		SharedPreferences login = prefs("LoginInfo"), user = prefs("UserInfo");
		signIn("facebook", "fb-7", "Eva", "Dvorak", "eva@example.com");
		// Waiting on both the list and a stored userId makes sure the server has answered, not
		// only that the layout switched.
		waitUntil("Eva's contacts screen", () -> activity.findViewById(R.id.contacts_list) != null && user.contains("userId"));
		String eva = user.getString("userId", null);
		assertEquals("new account, no contacts", "Eva Dvorak 0", user.getString("userName", null) + " "
				+ ((ListView) activity.findViewById(R.id.contacts_list)).getCount());
		assertEquals("facebook fb-7 Eva Dvorak eva@example.com", login.getString("loginType", null) + " "
				+ login.getString("facebookId", null) + " " + login.getString("facebookFirst", null) + " "
				+ login.getString("facebookSecond", null) + " " + login.getString("facebookEmail", null));
		service.destroy();
		// With the service destroyed, a restart by the system must log the same account in from
		// the stored LoginInfo alone.
		restartBySystem();
		waitUntil("Eva logged in again", () -> eva.equals(user.getString("userId", null)));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		service.destroy();
		signIn("google", "g-1", "Anna", "Novak", ANNA);
		waitUntil("Anna's three contacts", () -> {
			ListView list = (ListView) activity.findViewById(R.id.contacts_list);
			return list != null && list.getCount() == 3;
		});
		// The second sign-in uses the seeded account's email, and the assertion shows it maps onto
		// the existing user id u1.
		assertEquals("u1 google", user.getString("userId", null) + " " + login.getString("loginType", null));
	}

	@Test
	public void aStartAfterAFailedSocketConnectTriesAgain() throws Exception {
		// The local server setting's host, answering the cookie request but not socket.io's handshake.
		AtomicInteger heads = new AtomicInteger();
		// Binding the loopback port fails with an exception if another process already holds it.
		HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 4321), 0);
		local.createContext("/", ex -> {
			boolean head = "HEAD".equals(ex.getRequestMethod());
			if (head) heads.incrementAndGet();
			ex.getResponseHeaders().add("Set-Cookie", "sid=1; Path=/");
			// HEAD requests get 200 and a session cookie. Every other request, socket.io's
			// handshake included, gets 404, so the socket connect fails; a length of -1 sends
			// headers without a body.
			ex.sendResponseHeaders(head ? 200 : 404, -1);
			ex.close();
		});
		local.start();
		try {
			prefs("LoginInfo").edit().putBoolean("localServer", true).commit();
			submitLogin(Robolectric.buildActivity(MainActivity.class).setup().get(), ANNA, ANNA_PASSWORD);
			waitUntil("a second cookie request", () -> {
				// Each poll sends another start command. A second HEAD shows the service tried
				// again after the failed connect.
				service.startCommand(0, 2); // the user presses Log in again
				return heads.get() >= 2;
			});
		} finally {
			service.destroy(); // a later test starts without this attempt
			local.stop(0);
		}
	}

	/** Starts the service as a caller holding a sign-in account would: loginType and the account's extras. */
	private void signIn(String type, String id, String first, String second, String email) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocketConnectionService.class)
				.putExtra("loginType", type).putExtra("id", id).putExtra("first", first)
				.putExtra("second", second).putExtra("email", email);
		// Runs onCreate, then onStartCommand with flags 0 and start id 1. The controller is kept
		// in the inherited field so later steps can destroy it.
		service = Robolectric.buildService(SocketConnectionService.class, intent).create().startCommand(0, 1);
	}

	/** The online mark the list shows in the named contact's row. */
	static int mark(ListView list, String name) {
		// Builds each row afresh through the adapter, so rows that are not laid out are found too.
		// It returns the resource id of the indicator's drawable, and a name that is not listed
		// fails the test.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.contact_name)).getText().toString()))
				return shadowOf(((ImageView) row.findViewById(R.id.contact_indicator)).getDrawable()).getCreatedFromResId();
		}
		throw new AssertionError(name + " not listed");
	}
}
