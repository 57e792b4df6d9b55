package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 3-5: the contact info page, outgoing and incoming calls, the call screen. Petr is a second
 * socket.io client run by the test; Anna is the app.
 */
public class CallTest extends AppTestBase {

	private static final String OPENTOK_KEY = "46112233"; // seed.json config

	/** The voice button ignores taps on every page for a second after a tap. */
	@After
	public void voiceButtonTakesTapsAgain() throws Exception {
		Field f = UserInfoFragment.class.getDeclaredField("isCalling");
		f.setAccessible(true);
		f.set(null, false);
	}

	@Test
	public void infoPageOfAnOfflineContactShowsNameAndMarkAndRefusesCalls() throws Exception {
		MainActivity a = login(ANNA, ANNA_PASSWORD);
		View page = openContact(a, "o2", "Marie Novakova");
		assertEquals(android.R.drawable.presence_busy, mark(page));
		AtomicInteger startCalls = new AtomicInteger();
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				startCalls.incrementAndGet();
			}
		}, new IntentFilter(SocketConnectionService.INTENT_START_CALL));

		for (int button : new int[] { R.id.voice_call_button, R.id.video_call_button }) {
			ShadowToast.reset();
			page.findViewById(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Marie Novakova is offline", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, startCalls.get());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void videoCallToAnOnlineOscarOpensTheCallScreenAndHangUpClosesIt() throws Exception {
		MainActivity a = login(ANNA, ANNA_PASSWORD);
		View page = openContact(a, "o1", "Jan Novak");
		assertEquals(android.R.drawable.presence_online, mark(page));
		page.findViewById(R.id.video_call_button).performClick();
		AlertDialog calling = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Calling Jan Novak", shadowOf(calling).getMessage().toString());

		Intent call = nextStartedActivity();
		assertFalse(calling.isShowing());
		assertCallIntent(call, "o1", true);
		VideoCallActivity v = Robolectric.buildActivity(VideoCallActivity.class, call).setup().get();
		// Connected to the session and publishing: the own picture is shown.
		assertEquals(1, ((ViewGroup) v.findViewById(R.id.publisherview)).getChildCount());
		v.findViewById(R.id.button_hangup).performClick();
		assertTrue(v.isFinishing());
	}

	@Test
	public void voiceCallToAUserCountsTimeHangsUpAndCancelledOrRejectedCallsEnd() throws Exception {
		connectPetr("call:invite", "call:accept", "call:reject", "call:hangup");
		MainActivity a = login(ANNA, ANNA_PASSWORD);
		View page = openContact(a, "u2", "Petr Svoboda");

		page.findViewById(R.id.voice_call_button).performClick();
		JSONObject invite = petrAwaits("call:invite");
		assertEquals("u1", invite.getString("from"));
		assertFalse(invite.getBoolean("video"));
		petr.emit("call:answer", args("from", "u1", "to", "u2", "video", false));
		Intent call = nextStartedActivity();
		assertCallIntent(call, "u2", false);
		VideoCallActivity v = Robolectric.buildActivity(VideoCallActivity.class, call).setup().get();
		TextView info = (TextView) v.findViewById(R.id.call_info);
		waitUntil("the call duration", () -> info.getText().toString().startsWith("Call duration: 0:0"));
		// The microphone button mutes, the button that then shows unmutes.
		AudioManager audio = (AudioManager) v.getSystemService(Context.AUDIO_SERVICE);
		v.findViewById(R.id.button_mute).performClick();
		assertTrue(audio.isMicrophoneMute());
		v.findViewById(R.id.button_unmute).performClick();
		assertFalse(audio.isMicrophoneMute());
		assertEquals(View.VISIBLE, v.findViewById(R.id.button_mute).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.button_unmute).getVisibility());
		petr.emit("call:hangup", args("id", "u1"));
		waitUntil("the call screen to close", v::isFinishing);

		// Cancelled by me while it rings.
		page.findViewById(R.id.video_call_button).performClick();
		assertTrue(petrAwaits("call:invite").getBoolean("video"));
		AlertDialog calling = ShadowAlertDialog.getLatestAlertDialog();
		calling.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("u1", petrAwaits("call:hangup").getString("id"));
		assertFalse(calling.isShowing());

		// Rejected by Petr.
		page.findViewById(R.id.video_call_button).performClick();
		petrAwaits("call:invite");
		AlertDialog calling2 = ShadowAlertDialog.getLatestAlertDialog();
		petr.emit("call:reject", args("from", "u1", "video", true));
		waitUntil("the rejection", () -> !calling2.isShowing());
		assertEquals(a.getString(R.string.main_call_rejected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void incomingCallAnsweredLeadsBothToTheCallAndRejectedTellsTheCaller() throws Exception {
		connectPetr("call:invite", "call:accept", "call:reject", "call:hangup");
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		submitLogin(first.get(), ANNA, ANNA_PASSWORD);
		waitUntil("the contacts screen", () -> first.get().findViewById(R.id.contacts_list) != null);
		first.pause().stop().destroy(); // Anna leaves the app; the service stays

		petr.emit("call:invite", args("from", "u2", "to", "u1", "video", true));
		Intent incoming = nextStartedActivity();
		assertEquals("incomingVideoCall", incoming.getStringExtra("type"));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, incoming).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Petr Svoboda is calling you", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JSONObject accept = petrAwaits("call:accept");
		assertEquals("u1", accept.getString("from"));
		Intent call = nextStartedActivity();
		assertCallIntent(call, "u2", true);
		assertEquals(accept.getString("session"), call.getStringExtra("session"));
		VideoCallActivity v = Robolectric.buildActivity(VideoCallActivity.class, call).setup().get();
		// Petr's phone opens its call screen with the session the server gave him.
		Intent petrCall = new Intent(RuntimeEnvironment.getApplication(), VideoCallActivity.class).putExtra("callerId", "u1").putExtra("video", true)
				.putExtra("openTokApiKey", OPENTOK_KEY).putExtra("session", accept.getString("session"))
				.putExtra("token", accept.getString("token"));
		VideoCallActivity pv = Robolectric.buildActivity(VideoCallActivity.class, petrCall).setup().get();
		for (VideoCallActivity screen : new VideoCallActivity[] { v, pv }) {
			TextView info = (TextView) screen.findViewById(R.id.call_info);
			waitUntil("the other's picture and the call duration", () -> info.getText().toString().startsWith("Call duration")
					&& ((ViewGroup) screen.findViewById(R.id.subscriberview)).getChildCount() == 1);
		}
		v.findViewById(R.id.button_hangup).performClick();
		assertTrue(pv.isFinishing());
		assertEquals("u1", petrAwaits("call:hangup").getString("id"));

		// A second call reaches the open MainActivity as a new intent; Anna rejects it.
		petr.emit("call:invite", args("from", "u2", "to", "u1", "video", false));
		main.newIntent(nextStartedActivity());
		AlertDialog dialog2 = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Petr Svoboda is calling you", shadowOf(dialog2).getMessage().toString());
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(petrAwaits("call:reject").getBoolean("video"));
	}

	@Test
	public void infoPageMarkFollowsTheContactLoggingInAndOut() throws Exception {
		MainActivity a = login(ANNA, ANNA_PASSWORD);
		View page = openContact(a, "u2", "Petr Svoboda");
		assertEquals(android.R.drawable.presence_busy, mark(page));
		connectPetr();
		waitUntil("Petr's online mark", () -> mark(page) == android.R.drawable.presence_online);
		petr.disconnect();
		waitUntil("Petr's offline mark", () -> mark(page) == android.R.drawable.presence_busy);
	}

	/** Clicks the contact's row and returns its info page once it shows the contact's name. */
	private View openContact(MainActivity a, String id, String name) throws Exception {
		openContact(a, id);
		TextView[] nameView = new TextView[1];
		waitUntil(name + "'s info page", () -> {
			nameView[0] = (TextView) a.findViewById(R.id.viewpager).findViewById(R.id.contact_name);
			return nameView[0] != null && name.equals(nameView[0].getText().toString());
		});
		return (View) nameView[0].getParent();
	}

	private static int mark(View page) {
		TextView name = (TextView) page.findViewById(R.id.contact_name);
		return shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	private static void assertCallIntent(Intent call, String callerId, boolean video) {
		assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(callerId, call.getStringExtra("callerId"));
		assertEquals(video, call.getBooleanExtra("video", !video));
		assertEquals(OPENTOK_KEY, call.getStringExtra("openTokApiKey"));
		assertNotNull(call.getStringExtra("session"));
		assertNotNull(call.getStringExtra("token"));
	}

	private static Intent nextStartedActivity() throws Exception {
		Intent[] next = new Intent[1];
		waitUntil("a started activity", () ->
				(next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}
}
