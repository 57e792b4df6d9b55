/*
 * Robolectric tests of picture exchange between the logged-in user u1 and a second connected
 * party, driven through helpers inherited from PictureTestBase. The first test follows a shared
 * gallery image into ShareImageActivity, both before and after login. It then clicks a contact row
 * and checks what that party receives and what size the stored image has. The second test checks
 * that an incoming picture raises a notification while MainActivity is paused. While the activity
 * is resumed, the same kind of picture arrives as a local broadcast instead.
 */
package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PictureExchangeTest extends PictureTestBase {

	@Test
	public void sharedImageIsUploadedAndSentToTheChosenContact() throws Exception {
		// The event name passed here is the same one later read back through petrReceived.
		connectPetr("picture:send");
		Uri image = galleryImage("shared.png", 100, 50, 0);
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
		// Shared before anybody is logged in: the image waits for the login.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, send).setup();
		// With nobody logged in yet, handling the share intent must start no activity.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		submitLogin(main.get(), ANNA, ANNA_PASSWORD);
		// A one-element array lets the lambda store the started intent, since lambdas can only
		// capture effectively final locals. That intent is reused below to build
		// ShareImageActivity.
		Intent[] started = new Intent[1];
		waitUntil("the share screen", () -> (started[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
		assertEquals(ShareImageActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(image, started[0].getParcelableExtra("imageUri"));
		// Shared while logged in: straight on.
		main.newIntent(send);
		assertEquals(image, shadowOf(main.get()).getNextStartedActivity().getParcelableExtra("imageUri"));

		watchS3Urls(main.get());
		ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class, started[0]).setup().get();
		// The screen is expected to request exactly one upload URL as it opens.
		waitUntil("the upload URL", () -> s3Urls.size() == 1);
		ListView list = (ListView) share.findViewById(R.id.friends_list);
		List<String> names = new ArrayList<>();
		View petrRow = null;
		// Rows are built straight from the adapter. names keeps the display order, and the tag
		// "u2" picks the row to click.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.contact_name)).getText().toString());
			if ("u2".equals(row.getTag())) petrRow = row;
		}
		assertEquals("[Petr Svoboda, Jan Novak, Marie Novakova]", names.toString());
		// Clearing petrGot first means petrReceived can only find the message caused by this
		// click.
		petrGot.clear();
		list.performItemClick(petrRow, names.indexOf("Petr Svoboda"), 0);
		// Both conditions are needed, because the message can arrive before or after the screen
		// finishes.
		waitUntil("the picture at Petr's", () -> petrReceived("picture:send") != null && share.isFinishing());
		JSONObject sent = new JSONObject(petrReceived("picture:send"));
		assertEquals("u1", sent.getString("sender"));
		// The stored image must keep the source size, width 100 and height 50, giving "100x50".
		assertEquals("100x50", storedSize("u1", sent.getString("filename")));
	}

	@Test
	public void pictureFromPetrNotifiesWhileAwayAndIsBroadcastWhileShown() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		submitLogin(main.get(), ANNA, ANNA_PASSWORD);
		waitUntil("the contacts", () -> main.get().findViewById(R.id.contacts_list) != null);
		connectPetr("get:s3url");

		// Away: a notification that opens Petr's pictures.
		main.pause();
		petrSendsPicture("away.png", 20, 20, "from Petr");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil("the notification", () -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(main.get().getString(R.string.notification_new_picture), shadowOf(n).getContentTitle());
		assertEquals("Petr Svoboda", shadowOf(n).getContentText());
		// Replaying the notification's saved intent and resuming must switch the pager to page 1.
		main.newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
		ViewPager pager = (ViewPager) main.get().findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		GridView grid = (GridView) main.get().findViewById(R.id.gallery_grid);
		waitUntil("Petr's picture", () -> grid.getAdapter().getCount() == 1);
		assertEquals("away.png", ((GalleryPicture) grid.getAdapter().getItem(0)).getFilename());

		// Shown: the app is told instead.
		List<String> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(main.get()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				received.add(i.getStringExtra("sender") + " " + i.getStringExtra("filename"));
			}
		}, new IntentFilter(SocketConnectionService.INTENT_RECEIVED_PICTURE));
		// The receiver is registered while the activity is resumed, so this picture should be
		// broadcast.
		petrSendsPicture("shown.png", 20, 20, "from Petr");
		waitUntil("the broadcast", () -> received.size() == 1);
		assertEquals("u2 shown.png", received.get(0));
		// The count stays at one, which shows that no new notification was posted while the app
		// was shown.
		assertEquals(1, shadowOf(nm).size());
	}
}
