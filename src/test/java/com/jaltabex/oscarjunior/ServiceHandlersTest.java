/*
 * Tests SocketConnectionService through the local broadcasts the app's screens send and receive,
 * with a second client socket (petr) emitting and recording server events as another user would.
 * Each test logs in through MainActivity with loginAnna, which also keeps the activity controller
 * in main so later steps can pause, stop or reopen the screen. broadcast() sends a request,
 * listen() collects the replies of one action, and the outcome is checked in the contacts
 * provider, shared preferences, notifications or toasts. Checks wait on a condition with waitUntil
 * rather than asserting at once, so the service has time to answer.
 */
package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The broadcast API SocketConnectionService offers its callers, against the stand-in server. */
public class ServiceHandlersTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by loginAnna; any test that pauses, stops or reopens the screen must log in first.
	 */
	private ActivityController<MainActivity> main;

	/** Anna logs in through MainActivity's form; waits for her three contacts. */
	private MainActivity loginAnna() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		submitLogin(main.get(), ANNA, ANNA_PASSWORD);
		// Both parts are needed: the three contacts show the login data is stored, and the
		// contacts_list view shows the screen has switched away from the login form.
		waitUntil("Anna's contacts", () -> contactIds().size() == 3
				&& main.get().findViewById(R.id.contacts_list) != null);
		return main.get();
	}

	private void petrSays(String text) throws Exception {
		// Targets user id u1, so the service sees it as a message from petr's user (u2), as
		// checked at the receivedMessage step.
		petr.emit("chat:message", args("id", "u1", "message", text));
	}

	/** Collects the broadcasts of one action. */
	private List<Intent> listen(String action) {
		// Filled as broadcasts arrive and read later by waitUntil conditions, so it is a list that
		// tolerates reading while being added to.
		List<Intent> got = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	/** Sends a broadcast as the app's screens do: action, then extra name/value pairs. */
	private void broadcast(String action, String... extras) {
		Intent intent = new Intent(action);
		// Extras must come in name/value pairs; with an odd count extras[i + 1] runs past the end
		// and throws.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
	}

	private List<String> contactIds() {
		List<String> ids = new CopyOnWriteArrayList<>();
		// Sorted by userid, so callers may compare the result with an ordered list, e.g. o1, o2,
		// u2.
		try (Cursor c = app.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS,
				new String[] { "userid" }, null, null, "userid")) {
			while (c.moveToNext()) ids.add(c.getString(0));
		}
		return ids;
	}

	@Test
	public void chatSendsReceivesAndLoadsMessages() throws Exception {
		loginAnna();
		connectPetr("chat:message");
		// Registered before anything is sent so that no reply broadcast can arrive unheard.
		List<Intent> received = listen(SocketConnectionService.INTENT_RECEIVED_MESSAGE);
		List<Intent> loaded = listen(SocketConnectionService.INTENT_LOADED_MESSAGES);

		broadcast(SocketConnectionService.INTENT_SEND_MESSAGE, "to", "u2", "text", "Hello Petr");
		// The outgoing event must carry both the text and the sender id u1.
		waitUntil("Petr gets Anna's message", () -> petrGot.stream()
				.anyMatch(s -> s.startsWith("chat:message") && s.contains("Hello Petr") && s.contains("u1")));

		petrSays("Hi Anna");
		waitUntil("receivedMessage", () -> received.size() == 1);
		JSONObject m = new JSONObject(received.get(0).getStringExtra("message"));
		assertEquals("u2", m.getString("sender"));
		assertEquals("Hi Anna", m.getString("message"));

		broadcast(SocketConnectionService.INTENT_LOAD_MESSAGES, "contactID", "u2");
		waitUntil("loadedMessages", () -> loaded.size() == 1);
		// The stored conversation holds the sent message first, then the received one from u2.
		JSONArray all = new JSONArray(loaded.get(0).getStringExtra("messages"));
		assertEquals(2, all.length());
		assertEquals("Hello Petr", all.getJSONObject(0).getString("message"));
		assertEquals("u2", all.getJSONObject(1).getString("sender"));
	}

	@Test
	public void messageWhileAwayBecomesANotificationThatOpensTheSender() throws Exception {
		MainActivity activity = loginAnna();
		connectPetr();
		List<Intent> received = listen(SocketConnectionService.INTENT_RECEIVED_MESSAGE);
		// With the screen stopped the service shows a notification instead of the receivedMessage
		// broadcast, which is why received stays empty.
		main.pause().stop();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		petrSays("Are you there?");
		waitUntil("the notification", () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.notification_new_message), shadowOf(n).getContentTitle());
		assertEquals("Petr Svoboda", shadowOf(n).getContentText());
		assertNotNull(n.getLargeIcon()); // the photo host answers 404: the default picture
		assertTrue(received.isEmpty());

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Delivers the notification's saved intent to the same activity, which must then show the
		// sender's contact page.
		main.newIntent(open).restart().resume();
		waitUntil("Petr's page", () -> {
			TextView name = (TextView) activity.findViewById(R.id.contact_name);
			return name != null && "Petr Svoboda".contentEquals(name.getText());
		});
	}

	@Test
	public void messageAndPictureFromASenderNotInTheContactsStillNotify() throws Exception {
		loginAnna();
		connectPetr();
		// Without the contact row the service has no name to show, so the notification text falls
		// back to the sender id u2.
		app.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_CONTACTS, "userid = ?",
				new String[] { "u2" });
		main.pause().stop();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		petrSays("Are you there?");
		waitUntil("the message notification", () -> shadowOf(nm).size() == 1);
		assertEquals("u2", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		petr.emit("picture:send", args("sender", "u2", "receiver", "u1", "filename", "cat.jpg", "description", ""));
		// Checks the notification at index 0, so the picture notification is expected to take the
		// place of the message one.
		waitUntil("the picture notification", () -> app.getString(R.string.notification_new_picture)
				.equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle()));
	}

	@Test
	public void loadFriendsReplacesTheStoredContactsWithTheServerList() throws Exception {
		loginAnna();
		// Removing o2 and adding a stale row means the reload must both restore a missing contact
		// and drop one the server no longer lists.
		app.getContentResolver().delete(DatabaseContentProvider.CONTENT_URI_CONTACTS, "userid = ?",
				new String[] { "o2" });
		ContentValues stale = new ContentValues();
		stale.put("userid", "gone");
		stale.put("first", "Old");
		stale.put("second", "Friend");
		app.getContentResolver().insert(DatabaseContentProvider.CONTENT_URI_CONTACTS, stale);

		broadcast(SocketConnectionService.INTENT_LOAD_FRIENDS);
		waitUntil("the server's contacts", () -> contactIds().equals(Arrays.asList("o1", "o2", "u2")));
		try (Cursor c = app.getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS,
				new String[] { "online", "oscar", "manageable" }, "userid = ?", new String[] { "o2" }, null)) {
			assertTrue(c.moveToFirst());
			// The assertion message names the expected meaning of the three columns: 0, 1, 1.
			assertEquals("offline, Oscar, mine", "0 1 1", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
		}
	}

	@Test
	public void loginStoresOscarRegistrationsAndPromoCodes() throws Exception {
		MainActivity activity = loginAnna();
		waitUntil("registrations", () -> prefs("UserInfo").getString("prefOscarRegistrations", null) != null);
		JSONArray oscars = new JSONArray(prefs("UserInfo").getString("prefOscarRegistrations", null));
		assertEquals(2, oscars.length());
		assertEquals("o1", oscars.getJSONObject(0).getString("id"));
		// Promo codes are kept as a JSON array string, compared here as exact text.
		waitUntil("promo codes", () -> "[\"SPRING-FAMILY-15\"]".equals(prefs("UserInfo").getString("promoCodes", null)));

		// Petr owns no Oscar: Anna's registrations must not stay behind for him.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
		// Destroying the service after logout mirrors the system ending it before the next login.
		service.destroy();
		submitLogin(activity, PETR, PETR_PASSWORD);
		// The userId u2 proves the new login finished, so the missing registrations key is checked
		// after the new user's data arrived.
		waitUntil("no registrations", () -> !prefs("UserInfo").contains("prefOscarRegistrations")
				&& "u2".equals(prefs("UserInfo").getString("userId", null)));
	}

	@Test
	public void restartOscarToastsTheResultForOnlineAndOfflineOscars() throws Exception {
		loginAnna();
		// o1 answers the restart while o2 does not; the second wait needs the latest toast text to
		// change to the failure message.
		broadcast(SocketConnectionService.INTENT_RESTART_OSCAR, "id", "o1");
		waitUntil("success toast", () -> "Restart completed successfully".equals(ShadowToast.getTextOfLatestToast()));
		broadcast(SocketConnectionService.INTENT_RESTART_OSCAR, "id", "o2");
		waitUntil("failure toast", () -> "Restart failed, Oscar is probably offline".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logOutClosesTheSocketStopsTheServiceAndClearsTheUser() throws Exception {
		MainActivity activity = loginAnna();
		connectPetr("set:status");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));

		waitUntil("Petr sees Anna go offline", () -> petrGot.stream()
				.anyMatch(s -> s.startsWith("set:status") && s.contains("u1") && s.contains("false")));
		// Logout ends the service by itself and drops the socket, and MainActivity returns to its
		// login form.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(SocketConnectionService.isConnected());
		assertNotNull(activity.findViewById(R.id.login_button));
		service.destroy(); // the system ends the stopped service
		// User id and contacts are gone only once the service is destroyed.
		assertNull(prefs("UserInfo").getString("userId", null));
		assertTrue(contactIds().isEmpty());
	}

	@Test
	public void rememberedCredentialsLogInAgainAfterASystemRestart() throws Exception {
		loginAnna();
		assertEquals(ANNA, prefs("LoginInfo").getString("email", null));
		assertEquals(ANNA_PASSWORD, prefs("LoginInfo").getString("password", null));
		assertEquals("email", prefs("LoginInfo").getString("loginType", null));
		service.destroy();
		// Destroying the service clears the contacts while the remembered credentials in LoginInfo
		// stay.
		assertTrue(contactIds().isEmpty());

		// Restarted without any activity, the service must log in again on its own from the
		// LoginInfo values.
		restartBySystem();
		waitUntil("the login again", () -> "u1".equals(prefs("UserInfo").getString("userId", null))
				&& contactIds().size() == 3);

		// Without stored credentials the restarted service gives up.
		service.destroy();
		// commit writes synchronously, so the credentials are gone before the restart reads them.
		prefs("LoginInfo").edit().clear().commit();
		SocketConnectionService again = restartBySystem();
		// Without credentials the restarted service stops itself and stores no user id.
		waitUntil("the service stops", () -> shadowOf(again).isStoppedBySelf());
		assertNull(prefs("UserInfo").getString("userId", null));
	}
}
