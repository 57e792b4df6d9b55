/*
 * Shares one image with a chosen contact. On creation it asks for an upload URL tied to a
 * timestamp file name and lists contacts from the content provider. A contact tap rotates and
 * scales the image into a temporary JPEG, and a worker thread PUTs it to the URL the broadcast
 * receiver stored, broadcasting sendPicture on HTTP 200 and closing whether or not the upload
 * worked. The url field is shared between the receiver on the main thread and that worker thread,
 * so a tap made before the URL arrives uploads nothing.
 */
package com.jaltabex.oscarjunior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

public class ShareImageActivity extends Activity {
	/**
	 * Stays null until the getS3Url broadcast arrives; a malformed URL string leaves it unchanged.
	 */
	private URL url;
	/**
	 * Set once in onCreate and used both to request the upload URL and in the sendPicture
	 * broadcast, so both refer to the same file.
	 */
	String filename;
	
	private BroadcastReceiver onS3UrlLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {	
			String s3Url = intent.getStringExtra("S3Url");
			try {
				url = new URL(s3Url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}		
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Registered before the URL is requested so that a quick reply cannot be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(onS3UrlLoadedReceiver, new IntentFilter("getS3Url"));
		
		setContentView(R.layout.activity_share_image);
		final Uri imageUri = (Uri)getIntent().getParcelableExtra("imageUri");				
		
		// Current epoch milliseconds plus .jpg, for example 1000 ms gives 1000.jpg.
		filename = Long.toString(System.currentTimeMillis()) + ".jpg";
		SocketConnectionService.getS3Url(filename);
		
		final ShareContactsArrayAdapter contactsAdapter = new ShareContactsArrayAdapter(this, new ArrayList<Contact>());
		// Projection order is userid, first, second, online, so index 0 is the id passed last to
		// Contact, and online is stored as an int where any non-zero value means online.
		Cursor c = getContentResolver().query(DatabaseContentProvider.CONTENT_URI_CONTACTS, new String[] {"userid", "first", "second", "online"}, null, null, null);
		while (c.moveToNext()) {
			Contact contact = new Contact(c.getString(1), c.getString(2), c.getString(0));
			contact.setOnline(c.getInt(3) != 0);
			contactsAdapter.add(contact);
		}
		c.close();
		ListView contactsListView = (ListView) findViewById(R.id.friends_list);
		contactsListView.setAdapter(contactsAdapter);
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				try {
					// Reads the MediaStore orientation in degrees so the bitmap can be rotated
					// upright; if no row comes back the rotation stays 0.
					Cursor cursor = getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

					int rotate = 0;
					if(cursor.moveToFirst()) {
						rotate = cursor.getInt(0);
					}
		        	
		        	cursor.close();
					ImageTools imageTools = new ImageTools();
					// Passes a limit of 800 and the rotation to ImageTools, whose returned bitmap
					// is what gets saved.
					Bitmap imageBitmap = imageTools.scaleBitmap(
							ShareImageActivity.this, 
							imageUri, 
							800,
							rotate);	
					

					File outputDir = ShareImageActivity.this.getCacheDir();

					final File outputFile = File.createTempFile(
							"image", 
							".jpg", 
							outputDir); 
					
					OutputStream fOutStream = new FileOutputStream(outputFile);
					imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutStream);
					fOutStream.flush();
					fOutStream.close();		

					// The upload runs off the main thread because Android forbids network calls on
					// it.
					Thread thread = new Thread()
					{
						@Override
						public void run() {
							String userId = getSharedPreferences("UserInfo", MODE_PRIVATE).getString("userId", null);
							if(userId == null) {
								// finish() does not stop this thread; returning sends nothing
								// without a user.
								finish();
								return;
							}					
									
							// Covers a tap made before the URL broadcast arrived; in this branch
							// the activity stays open and only the temporary file is removed.
							if(url == null || url.toString().isEmpty()) {
								Log.d("GalleryFragment","URL empty");											
							} else {
								if(postFile(outputFile)) {
									// The row tag is the contact id set by
									// ShareContactsArrayAdapter.
									String contactId = view.getTag().toString();
									Intent intent = new Intent("sendPicture");
									intent.putExtra("to", contactId);
									intent.putExtra("filename", filename);
									intent.putExtra("description", "");
									LocalBroadcastManager.getInstance(ShareImageActivity.this).sendBroadcast(intent);
								} else {
									// Toasts must be shown from the UI thread, hence
									// runOnUiThread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "Picture was not sent", Toast.LENGTH_LONG).show();
										}
									});
								}
								finish();
							}
							// Reached after either branch, so the temporary JPEG is removed
							// whether or not an upload took place.
							outputFile.delete();
						}
					};
			
					thread.start();			

				} catch (Exception e) {
					e.printStackTrace();
					// This catch runs on the UI thread, so the toast is shown directly.
					Toast.makeText(ShareImageActivity.this, "Picture was not sent", Toast.LENGTH_LONG).show();
				}
				
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop closes the screen whenever it leaves the foreground.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is caught here.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(onS3UrlLoadedReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when the server answers 200; any other code, such as 201, or an
	 * IOException while sending, gives false.
	 */
	private boolean postFile(File file) {
		HttpURLConnection connection = null;
		OutputStream os = null;
		

		//initialize the connection
		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// upload the raw image bytes with a PUT request
		connection.setDoOutput(true);
		try {
			connection.setRequestMethod("PUT");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		// Decodes the saved file and re-encodes it at quality 100, so the bytes sent come from
		// this second compression.
		Bitmap bi = BitmapFactory.decodeStream(is);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bi.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] data = bos.toByteArray();

		// Fixed-length mode sends data.length as the Content-Length and streams the body without
		// buffering it all.
		connection.setFixedLengthStreamingMode(data.length);					
		connection.setRequestProperty("Content-Type", "image/jpeg");
		// post the request

		try {
			is.close();
			os = new DataOutputStream(connection.getOutputStream());
			os.write(data);
			os.flush();

			os.close();

			int serverResponseCode = connection.getResponseCode();
			Log.d("GalleryFragment","Service returned response code " + serverResponseCode);

			if(serverResponseCode == HttpURLConnection.HTTP_OK) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path out of the try, including the early return true.
			connection.disconnect();
		}

		return false;
	}
}
