package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The gallery is looked up again on every call because opening a contact can replace its views.
 * Right after opening, it may still be null (see the waits below).
 */
public class GalleryTest extends PictureTestBase {

	private MainActivity activity;

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.gallery_grid);
	}

	/**
	 * Position 0 is the newest picture. p2.png, sent after p1.png, is at 0.
	 */
	private String filename(int position) {
		return ((GalleryPicture) grid().getAdapter().getItem(position)).getFilename();
	}

	@Test
	public void storedPicturesLoadOpenInTheViewerAndAreDeletedOnBothSides() throws Exception {
		connectPetr("get:s3url", "tablet:picture:delete");
		petrSendsPicture("p1.png", 64, 48, "from Petr");
		petrSendsPicture("p2.png", 32, 32, "from Petr");
		activity = login(ANNA, ANNA_PASSWORD);
		openContact(activity, "u2");
		waitUntil("two pictures", () -> grid().getAdapter().getCount() == 2);
		assertEquals("p2.png", filename(0));

		// Once loaded, a click opens the cached file in a viewer.
		Intent[] viewer = new Intent[1];
		// The click is repeated until a viewer starts, because a click on a picture that is not
		// yet cached starts nothing.
		waitUntil("the viewer", () -> {
			// Position 1 is p1.png, whose 64x48 size is checked below.
			grid().performItemClick(grid().getChildAt(1), 1, 1);
			viewer[0] = shadowOf(activity).getNextStartedActivity();
			return viewer[0] != null;
		});
		assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
		assertEquals("image/*", viewer[0].getType());
		// The viewer's data is a file path, so decoding it checks the cached full-size file rather
		// than the grid's thumbnail.
		Bitmap shown = BitmapFactory.decodeFile(viewer[0].getData().getPath());
		assertEquals("64x48", shown.getWidth() + "x" + shown.getHeight());

		// Select mode: the buttons give way to the contextual bar; choose p2 and delete it.
		activity.findViewById(R.id.select_picture_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.picture_buttons).getVisibility());
		grid().performItemClick(grid().getChildAt(0), 0, 0);
		// Cleared so that the delete found below comes from this click and not from earlier
		// traffic.
		petrGot.clear();
		// The delete action sits on the contextual bar, reached through the window's decor view.
		activity.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
		waitUntil("p2 gone here and at Petr's", () -> grid().getAdapter().getCount() == 1
				&& petrReceived("tablet:picture:delete") != null);
		assertEquals("p1.png", filename(0));
		assertTrue(petrReceived("tablet:picture:delete").contains("p2.png"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.picture_buttons).getVisibility());

		// The server keeps only p1.
		openContact(activity, "u2");
		waitUntil("the reloaded gallery", () -> grid().getAdapter().getCount() == 1);
		assertEquals("p1.png", filename(0));
	}

	@Test
	public void chosenAndCameraPicturesAreScaledUploadedAndShownFirst() throws Exception {
		activity = login(ANNA, ANNA_PASSWORD);
		watchS3Urls(activity);
		openContact(activity, "o1");
		// Right after opening, neither the grid nor its adapter need exist yet.
		waitUntil("the gallery", () -> grid() != null && grid().getAdapter() != null);

		// A 1600x400 image the gallery app keeps turned by 90 degrees: 800 wide at most, turned.
		Uri chosen = galleryImage("chosen.png", 1600, 400, 90);
		activity.findViewById(R.id.add_gallery_picture_button).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Each add asks for an upload URL. The result is handed over only once that URL has come.
		waitUntil("the upload URL", () -> s3Urls.size() == 1);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		waitUntil("the chosen picture", () -> grid().getAdapter().getCount() == 1);
		String first = filename(0);
		// 1600x400 halves to 800x200 to fit 800 wide, and the 90-degree turn swaps it to 200x800.
		assertEquals("200x800", storedSize("u1", first));

		// The camera writes a 1200x900 photo with an EXIF turn of 270 degrees into the given file.
		activity.findViewById(R.id.add_picture_button).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// EXTRA_OUTPUT names the file the camera must fill. Here the test writes it in the
		// camera's place.
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (OutputStream out = new FileOutputStream(photo)) {
			// JPEG, because the orientation tag is written into the file next.
			png(1200, 900).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_270);
		exif.saveAttributes();
		waitUntil("the second upload URL", () -> s3Urls.size() == 2);
		// The camera result carries no data. The app reads the file it named itself.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		waitUntil("the photo", () -> grid().getAdapter().getCount() == 2);
		// The new photo goes first and pushes the chosen picture to position 1.
		assertEquals(first, filename(1));
		// 1200x900 scales to 800x600, and the 270-degree turn makes it 600x800.
		assertEquals("600x800", storedSize("u1", filename(0)));
		assertTrue("the captured file is removed", !photo.exists());

		// Both were sent: the server lists them for this contact.
		String photoName = filename(0);
		openContact(activity, "o1");
		waitUntil("the reloaded gallery", () -> grid().getAdapter().getCount() == 2);
		assertEquals(photoName, filename(0));
		assertEquals(first, filename(1));
	}

	/** JUnit's fixed method order runs this after the test above, which expects Petr's gallery empty; its p1 may stay. */
	@Test
	public void aDescribedPictureKeepsItsCaptionAfterAnUpload() throws Exception {
		connectPetr("get:s3url");
		petrSendsPicture("rex.png", 20, 20, "Our dog Rex");
		activity = login(ANNA, ANNA_PASSWORD);
		watchS3Urls(activity);
		openContact(activity, "u2");
		waitUntil("Rex's caption", () -> captions().startsWith("[Our dog Rex]"));
		String before = captions();
		// Counted before the upload. Afterwards the grid holds exactly one more cell.
		int cells = grid().getChildCount();

		// Anna's own picture, without a description, goes first: the grid refills reusing cells.
		activity.findViewById(R.id.add_gallery_picture_button).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		waitUntil("the upload URL", () -> s3Urls.size() == 1);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage("mine.png", 20, 20, 0)));
		waitUntil("the refilled grid", () -> grid().getChildCount() == cells + 1);
		// The new first cell shows no caption, and every later cell keeps its own, although cells
		// are reused at other positions.
		assertEquals("[]" + before, captions());
	}

	/** Anna leaves Petr's page with an upload on its way, the selection open and Petr's deletion queued. */
	@Test
	public void leavingTheGalleryMidUploadSelectionAndDeletionCrashesNothing() throws Exception {
		connectPetr("get:s3url", "picture:send");
		petrSendsPicture("old.png", 20, 20, "");
		activity = login(ANNA, ANNA_PASSWORD);
		watchS3Urls(activity);
		openContact(activity, "u2");
		waitUntil("Petr's picture", () -> grid() != null && grid().getCount() > 0 && filename(0).equals("old.png"));
		activity.findViewById(R.id.add_gallery_picture_button).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		waitUntil("the upload URL", () -> s3Urls.size() == 1);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage("late.png", 20, 20, 0)));
		// She turns to Marie before her picture is up: the upload ends after its page is gone.
		openContact(activity, "o2");
		// Blocks until u2 gets the picture:send, which shows the upload finished after its page
		// was left.
		String sent = petrAwaits("picture:send").getString("filename");

		openContact(activity, "u2");
		waitUntil("both pictures", () -> grid() != null && grid().getCount() > 1 && filename(0).equals(sent));
		// With the selection open, Petr deletes both; Anna taps Marie while that news waits on her main thread.
		activity.findViewById(R.id.select_picture_button).performClick();
		// Runs the select click's work, so the selection is open before the deletion arrives.
		shadowOf(Looper.getMainLooper()).idle();
		// The deletion lists sender and filename pairs: u2's old.png and the picture u1 just sent.
		petr.emit("picture:delete", new JSONArray().put(new JSONArray()
				.put(new JSONObject().put("sender", "u2").put("filename", "old.png"))
				.put(new JSONObject().put("sender", "u1").put("filename", sent))));
		// Polls every 10 ms, for at most 10000 ms, until the deletion's message is queued on the
		// main looper but not yet run.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10))
			assertTrue("timed out waiting for the deletion's news", System.currentTimeMillis() < end);
		// The contact is switched while that message is still pending.
		openContact(activity, "o2");
		waitUntil("Marie's gallery", () -> grid() != null && grid().getAdapter() != null);
		// Selecting there starts afresh: the closed page's bar went with it.
		activity.findViewById(R.id.select_picture_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.picture_buttons).getVisibility());
		// No thread died: the app's crash reporter caught nothing.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("ACRA"))
			assertFalse(log.msg, log.msg.startsWith("ACRA caught"));
	}

	/** The captions the grid's cells show, in order: "[text]", or "[]" where hidden. */
	private String captions() {
		String out = "";
		for (int i = 0; i < grid().getChildCount(); i++) {
			TextView t = (TextView) grid().getChildAt(i).findViewById(R.id.description_view);
			out += "[" + (t.getVisibility() == View.VISIBLE ? t.getText() : "") + "]";
		}
		return out;
	}
}
