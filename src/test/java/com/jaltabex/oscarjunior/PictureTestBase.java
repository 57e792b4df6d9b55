package com.jaltabex.oscarjunior;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Pictures need real pixels, a gallery app's provider to pick images from, and Petr sending some. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PictureTestBase extends AppTestBase {

	static final String BUCKET = "http://gallery-bucket.example/";

	/** A gallery app's provider: the test's images from the cache dir, with their orientation. */
	public static class ImageProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself. galleryImage sets it, and every
		 * query reports it, so all images in a test share the last value set.
		 */
		static int orientation;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			// One row whatever the uri. The row has one value, so the projection must name exactly
			// one column; any other count makes MatrixCursor.addRow throw.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { orientation });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// The last path segment is the file name in the cache dir, as galleryImage builds
				// the uri.
				return ParcelFileDescriptor.open(new File(getContext().getCacheDir(),
						uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Upload URLs the service handed to the app (the getS3Url broadcast). */
	final List<String> s3Urls = new CopyOnWriteArrayList<>();

	/** Counts the upload URLs the app receives, so a test can wait until it may upload. */
	void watchS3Urls(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				s3Urls.add(i.getStringExtra("S3Url"));
			}
		}, new IntentFilter(SocketConnectionService.INTENT_GET_S3_URL));
	}

	/** A PNG of the given size in the cache dir, offered through the gallery provider. */
	static Uri galleryImage(String name, int width, int height, int orientation) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		try (OutputStream out = new FileOutputStream(new File(app.getCacheDir(), name))) {
			// PNG is lossless, so the quality argument has no effect.
			png(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(ImageProvider.class, "test.gallery");
		// Set after registering because the provider reads it only at query time. An image picked
		// after a later call reports the later orientation.
		ImageProvider.orientation = orientation;
		return Uri.parse("content://test.gallery/images/" + name);
	}

	static Bitmap png(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 40, 40));
		return b;
	}

	/** Decodes the picture stored on the server and returns "widthxheight". */
	static String storedSize(String sender, String filename) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BUCKET + sender + "/" + filename).openConnection();
		// Asserted first, so a missing picture fails with its status rather than with an
		// IOException from getInputStream.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			// Bytes that are not an image give null here, which then fails as a
			// NullPointerException.
			Bitmap b = BitmapFactory.decodeStream(in);
			return b.getWidth() + "x" + b.getHeight();
		}
	}

	/** Petr, recording get:s3url, uploads a picture (width x height) and sends it to Anna with the description, as his phone would. */
	void petrSendsPicture(String filename, int width, int height, String description) throws Exception {
		// Cleared so that an earlier get:s3url reply cannot satisfy the wait below.
		petrGot.clear();
		petr.emit("get:s3url", args("filename", filename));
		waitUntil("Petr's upload URL", () -> petrReceived("get:s3url") != null);
		HttpURLConnection c = (HttpURLConnection) new URL(new JSONObject(petrReceived("get:s3url")).getString("url"))
				.openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		png(width, height).compress(Bitmap.CompressFormat.PNG, 100, bytes);
		c.getOutputStream().write(bytes.toByteArray());
		// The upload must be acknowledged before picture:send, so the picture is stored when Anna
		// is told of it.
		assertEquals(200, c.getResponseCode());
		// u2 is Petr and u1 is Anna.
		petr.emit("picture:send", args("sender", "u2", "receiver", "u1", "filename", filename,
				"description", description));
	}
}
