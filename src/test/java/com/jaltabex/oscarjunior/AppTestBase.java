package com.jaltabex.oscarjunior;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.koushikdutta.async.AsyncServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;

/**
 * Test support: a fresh stand-in Oscar server for each test class, log in through MainActivity's
 * own form, waiting on the main looper while the socket and HTTP threads answer, and a second
 * user: Petr on a plain socket.io client of his own, as another phone would be.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String ANNA = "anna@example.com", ANNA_PASSWORD = "anna1234";
	static final String PETR = "petr@example.com", PETR_PASSWORD = "petr1234";

	private static Process server;
	protected ServiceController<SocketConnectionService> service;
	/** Petr's client and the events it received, as "event payload". */
	protected volatile SocketIOClient petr;
	protected final List<String> petrGot = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder("node", "stubs/server/server.js").inheritIO().start();
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** The phone's notification sound, which the service plays for messages and pictures arriving while the app shows. */
	@Before
	public void notificationSound() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/**
	 * Petr leaves; the service and LocalBroadcastManager are static: each test starts without them
	 * (also after a test class that does not reset them).
	 */
	@Before
	@After
	public void resetStatics() throws Exception {
		if (petr != null) petr.disconnect();
		// On the socket's own thread: from here the disconnect races the socket's closed callback.
		AsyncServer.getDefault().run(SocketConnectionService::forceDisconnect);
		SocketConnectionService.mainActivityVisible = false;
		Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Takes every window of the test away, so that a late callback of the test's background
	 * threads cannot lay out its views while the next test is being set up.
	 */
	@After
	@SuppressWarnings("unchecked")
	public void closeWindows() throws Exception {
		Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
		views.setAccessible(true);
		for (View view : new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance())))
			WindowManagerGlobal.getInstance().removeView(view, true);
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Types the credentials into the login form, presses the button and runs the started service. */
	protected SocketConnectionService submitLogin(MainActivity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.login_email)).setText(email);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(SocketConnectionService.class, started).create().startCommand(0, 1);
		return service.get();
	}

	/** The system restarting the sticky service after its process died: a null intent. */
	protected SocketConnectionService restartBySystem() {
		service = Robolectric.buildService(SocketConnectionService.class).create();
		service.get().onStartCommand(null, 0, 1);
		return service.get();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Clicks the contacts list row of the user, as a finger would. */
	static void openContact(MainActivity activity, String userId) {
		ListView list = (ListView) activity.findViewById(R.id.contacts_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (userId.equals(row.getTag())) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row for " + userId);
	}

	/** Starts MainActivity, logs in and waits until the contacts list shows at least one contact. */
	protected MainActivity login(String email, String password) throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		submitLogin(activity, email, password);
		waitUntil("the contacts list", () -> {
			ListView list = (ListView) activity.findViewById(R.id.contacts_list);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		return activity;
	}

	/**
	 * Logs Petr in on his own socket.io client, recording his login and the given events in petrGot.
	 * It waits on the main looper, not on the connect future: the connection may need the looper.
	 */
	void connectPetr(String... events) throws Exception {
		SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), "http://client.app.example:80/", (ex, client) -> {
			if (ex != null) ex.printStackTrace();
			petr = client;
		});
		waitUntil("Petr's socket", () -> petr != null);
		List<String> recorded = new ArrayList<>(Arrays.asList(events));
		recorded.add("mobile:login:success");
		for (String event : recorded)
			petr.addListener(event, (args, ack) -> petrGot.add(event + " " + args.opt(0)));
		petr.emit("mobile:login", args("email", PETR, "password", PETR_PASSWORD, "version", "test"));
		waitUntil("Petr's login", () -> petrReceived("mobile:login:success") != null);
	}

	/** The last payload Petr received for the event, or null. */
	String petrReceived(String event) {
		String last = null;
		for (String got : petrGot)
			if (got.startsWith(event + " ")) last = got.substring(event.length() + 1);
		return last;
	}

	/** Waits until Petr receives the event, takes what he received of it out of petrGot and returns the last payload. */
	JSONObject petrAwaits(String event) throws Exception {
		waitUntil("Petr to receive " + event, () -> petrReceived(event) != null);
		String last = null;
		for (String got : petrGot)
			if (got.startsWith(event + " ")) {
				petrGot.remove(got);
				last = got;
			}
		return new JSONObject(last.substring(event.length() + 1));
	}

	/** A socket.io event's arguments: one object of the given keys and values. */
	static JSONArray args(Object... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return new JSONArray().put(o);
	}
}
