package com.jaltabex.oscarjunior;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test (the plain test run leaves it out): launches the app as a phone would,
 * logs in with -Demail and -Dpassword through the login form, prints the contacts listed and saves
 * a picture of the window as target/contacts.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class Launcher extends AppTestBase {

	@Test
	public void start() throws Exception {
		// Without -Demail or -Dpassword, the ANNA account is used.
		MainActivity activity = login(System.getProperty("email", ANNA), System.getProperty("password", ANNA_PASSWORD));
		// Columns are read by index: 2 and 3 hold the name, 4 is nonzero when online, and 5 is
		// nonzero for an Oscar.
		Cursor c = ((ContactsCursorAdapter) ((ListView) activity.findViewById(R.id.contacts_list)).getAdapter()).getCursor();
		// Moving to -1 first makes the loop see every row, wherever the adapter left the cursor.
		for (c.moveToPosition(-1); c.moveToNext(); )
			System.out.println("CONTACT: " + c.getString(2) + " " + c.getString(3)
					+ (c.getInt(5) != 0 ? " (Oscar)" : "") + (c.getInt(4) != 0 ? " online" : " offline"));
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, which the w800dp-h600dp qualifier fixes. Native
		// graphics mode makes draw() produce real pixels.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/contacts.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("WINDOW: target/contacts.png");
	}
}
