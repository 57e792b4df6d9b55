package com.jaltabex.oscarjunior;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.SocketIOClient;

/**
 * Test support: a fresh stand-in Oscar server for each test class, log in through MainActivity's
 * own form, and waiting on the main looper while the socket and HTTP threads answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String ANNA = "anna@example.com", ANNA_PASSWORD = "anna1234";
	static final String PETR = "petr@example.com", PETR_PASSWORD = "petr1234";

	private static Process server;
	protected ServiceController<SocketConnectionService> service;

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

	/**
	 * The service and LocalBroadcastManager are static: each test starts without them (also after
	 * a test class that does not reset them).
	 */
	@Before
	@After
	public void resetStatics() throws Exception {
		// On the socket's own thread: from here the disconnect races the socket's closed callback.
		AsyncServer.getDefault().run(SocketConnectionService::forceDisconnect);
		SocketConnectionService.mainActivityVisible = false;
		Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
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

	/** Another user, logged in on the server through a plain socket.io client of its own. */
	static SocketIOClient connectAs(String email, String password) throws Exception {
		SocketIOClient client = SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(),
				"http://client.app.example:80/", (ex, c) -> { }).get(10, TimeUnit.SECONDS);
		CountDownLatch loggedIn = new CountDownLatch(1);
		client.on("mobile:login:success", (args, ack) -> loggedIn.countDown());
		client.emit("mobile:login", new JSONArray().put(
				new JSONObject().put("email", email).put("password", password).put("version", "test")));
		if (!loggedIn.await(10, TimeUnit.SECONDS)) fail("second user not logged in");
		return client;
	}
}
