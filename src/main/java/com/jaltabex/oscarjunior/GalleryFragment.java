package com.jaltabex.oscarjunior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ------------------------------------------------------------------------------------------------
public class GalleryFragment extends Fragment {
	// -- Keys
	private static final String KEY_CONTACT_ID = "key.contact.id";
	// ---------------
	// -- Request codes
	private static final int CODE_TAKE_PHOTO = 10;
	private static final int CODE_CHOOSE_PHOTO = 11;
	private Uri cameraIntentUri;
	// ---------------
	private Context ctx;
	private ActionMode mMode = null;
	private boolean mModeFinishing = false;
	private LinearLayout pictureButtons;
	private GridView galleryGrid;
	private List<Integer> checkedPositions;
	private ArrayList<GalleryPicture> pictures;
	private GalleryArrayAdapter galleryAdapter;
	private String contactId;
	private URL url;
	private String filename;

	// ----------------------------------------------------------------------------------------
	
	// -- Creates a new GalleryFragment for the given contact
	public static GalleryFragment newInstance(String contactId) {
		GalleryFragment fragment = new GalleryFragment();

		Bundle args = new Bundle();
		args.putString(KEY_CONTACT_ID, contactId);

		fragment.setArguments(args);
		return fragment;
	}

	// ----------------------------------------------------------------------------------------

	// Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_gallery, null);

		// Sets the Gallery Grid
		this.pictureButtons = (LinearLayout) view.findViewById(R.id.picture_buttons);
		this.galleryGrid = (GridView) view.findViewById(R.id.gallery_grid);
		// Positions are kept apart from the grid's checked state. The list lets the mode replay
		// them on exit and hand them to deletePictures.
		this.checkedPositions = new ArrayList<>();
		this.pictures = new ArrayList<>();
		this.galleryAdapter = new GalleryArrayAdapter(this.ctx, this.pictures);
		this.galleryGrid.setAdapter(this.galleryAdapter);
		// Sets onClick listener
		this.galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// If selection mode is on, select the pictures, otherwise, view the picture
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// If mMode is null, open the picture in a viewer
				if (mMode == null) {
					if (pictures != null) {
						GalleryPicture pic = pictures.get(position);

						if (pic != null) {
							// Recreates the picture's url
							String imageUri = "http://gallery-bucket.example/" + pic.getSender() + "/" + pic.getFilename();
							File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
							// Start viewing the file
							if (imageFile != null) {
								String imageFilePath = imageFile.getAbsolutePath();
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse("file://" + imageFilePath), "image/*"); 
								ctx.startActivity(intent); 
							}	
						}
					}
				} else {
					// If in selection mode, selects the pictures. Works with multiple selections
					int checkedCount = galleryGrid.getCheckedItemCount();
					if (checkedPositions != null) {
						// While the mode is closing, onDestroyActionMode replays clicks to uncheck
						// items while it iterates over checkedPositions. Skipping the list update
						// here keeps that loop from changing the list it is walking.
						if (!mModeFinishing) {
							// remove(Object) is used, not remove(int), so the position is matched
							// by value. A second click on the same position takes it back out,
							// which toggles it. Tapping 3 twice leaves the list without 3.
							if (!checkedPositions.remove(Integer.valueOf(position))) {
								checkedPositions.add(Integer.valueOf(position));
							}
						}
						if (checkedCount > 0) {
							mMode.setSubtitle(checkedCount + getResources().getString(R.string.selected));
						} else {
							// The last item was unchecked, so the contextual bar closes. That runs
							// onDestroyActionMode, which resets the choice mode and shows the
							// picture buttons again.
							if (mMode != null && !mModeFinishing) {
								mMode.finish();
							}
						}
					}
				}
			}
		});
		this.galleryGrid.setLongClickable(true);
		// Sets onLongClickListener
		this.galleryGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (mMode == null) {
					// Start the CAB using the ActionMode.Callback
					mMode = ((MainActivity) ctx).startActionMode(new ModeCallback());
				}
				// Set the checkbox choice mode
				galleryGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
				((GridView) parent).performItemClick(view, position, id);
				return true;
			}
		});

		ImageButton addPictureButton = (ImageButton) view.findViewById(R.id.add_picture_button);
		addPictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// -- Give the image a name
				filename = Long.toString(System.currentTimeMillis()) + ".jpg";
				// The upload URL is not returned here. It arrives later via the "getS3Url"
				// broadcast into url, and the upload thread skips posting while url is null or
				// empty.
				SocketConnectionService.getS3Url(filename);

				// -- Starts the camera
				Intent takePhotoIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);

				try {
					File outputFile = File.createTempFile("capture", ".jpg",
							Environment.getExternalStorageDirectory());
					cameraIntentUri = Uri.fromFile(outputFile);
					takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							cameraIntentUri);
					startActivityForResult(takePhotoIntent, CODE_TAKE_PHOTO);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Report to the analytics
				Tracker t = ((JuniorApplication) getActivity()
						.getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("UI action")
						.setAction("Button pressed")
						.setLabel("Send picture - From camera").build());
			}
		});

		ImageButton addGalleryPicture = (ImageButton) view
				.findViewById(R.id.add_gallery_picture_button);
		addGalleryPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -- Give the image a name
				filename = Long.toString(System.currentTimeMillis()) + ".jpg";
				// Same request as the camera path. filename is shared, so the most recent button
				// press decides the name that is sent and listed.
				SocketConnectionService.getS3Url(filename);
				// -- Start the file chooser
				Tracker t = ((JuniorApplication) getActivity()
						.getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder().setCategory("UI action")
						.setAction("Button pressed")
						.setLabel("Send picture - From gallery").build());
				Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK);
				choosePhotoIntent.setType("image/*");
				startActivityForResult(choosePhotoIntent, CODE_CHOOSE_PHOTO);
			}
		});

		ImageButton selectPicture = (ImageButton) view
				.findViewById(R.id.select_picture_button);
		selectPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker t = ((JuniorApplication) getActivity()
						.getApplication()).getTracker();
				t.send(new HitBuilders.EventBuilder()
						.setCategory("UI action").setAction("Button pressed")
						.setLabel("Select pictures").build());
				if (mMode == null) {
					// Start the CAB using the ActionMode.Callback
					mMode = ((MainActivity) ctx).startActionMode(new ModeCallback());
				}
				// Set the checkbox choice mode
				galleryGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
			}
		});

		// -- Broadcast to get the pictures
		Intent intent = new Intent("loadPictures");
		intent.putExtra("contactID", this.contactId);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

		return view;
	}

	// ------------------------------------------------------
	// -- Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.ctx = getActivity();

		if (getArguments() != null) {
			this.contactId = this.getArguments().getString(KEY_CONTACT_ID);
		}
		// Register receivers
		LocalBroadcastManager.getInstance(ctx).registerReceiver(
				this.onPicturesLoadedReceiver,
				new IntentFilter("loadedPictures"));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(
				this.onPicturesDeletedReceiver, 
				new IntentFilter("deletedPictures"));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(
				this.onS3UrlLoadedReceiver, 
				new IntentFilter("getS3Url"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Report to the analytics
		Tracker t = ((JuniorApplication) getActivity().getApplication()).getTracker();
        t.setScreenName("Pictures"); 
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(
				this.onPicturesLoadedReceiver);
		
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this.onPicturesDeletedReceiver);

		// LocalBroadcastManager ignores a receiver that isn't registered; the catch is only a safeguard.
		try {
			LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this.onS3UrlLoadedReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}
	
	@Override
    public void onDestroyView() {
    	super.onDestroyView();
    	
    	// An open selection is closed while its grid and positions are still there: left open,
    	// its contextual bar would outlive the page.
    	if (mMode != null) {
    		mMode.finish();
    	}
    	
    	// The view-bound fields are dropped with the view. Receivers registered in onCreate still
    	// live until onDestroy, so they skip the list while it is gone.
    	if (galleryAdapter != null) {
    		galleryAdapter.clear();
    		galleryAdapter = null;
    	}
    	
    	if (pictures != null) {
    		pictures.clear();
    		pictures = null;
    	}
    	
    	if (galleryGrid != null) {
    		galleryGrid = null;
    	}
    	
    	mMode = null;
    	pictureButtons = null;
    	
    	if (checkedPositions != null) {
    		checkedPositions.clear();
    		checkedPositions = null;
    	}
    	
    }
	
	public String getContactId() {
		return contactId;
	}

	// --------------------------------------------------------------

    private final class ModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			((MainActivity) ctx).getMenuInflater().inflate(R.menu.contextual_actions, menu);
			// Set the title and subtitle of the contextual action bar
			mode.setTitle(R.string.select_pictures);
			// The count is the grid's checked items, which is 0 when the mode starts from the
			// select button.
			mode.setSubtitle(galleryGrid.getCheckedItemCount() + getResources().getString(R.string.selected));
			pictureButtons.setVisibility(View.GONE);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Set before the replay loop, so onItemClick neither edits checkedPositions nor calls
			// finish() again while the mode is already ending.
			mModeFinishing = true;
			// Deselect everything
			for (Integer position : checkedPositions) {
				Log.d("checkedPositions", "" + position);
				// Clicking a checked position again unchecks it in the grid. This is how the
				// grid's own checked state is cleared before the choice mode is reset.
				galleryGrid.performItemClick(null, position, position.intValue());
			}
			checkedPositions.clear();
			mModeFinishing = false;
			// A newer mode may already be stored in mMode. Only the mode being destroyed is
			// dropped.
			if (mode == mMode) {
				mMode = null;
			}
			// Reset the list choice mode
			galleryGrid.setChoiceMode(ListView.CHOICE_MODE_NONE);
			pictureButtons.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Log.d("Gallery", "onActionItemClicked");
			switch (item.getItemId()) {
			case R.id.action_delete:
				deletePictures(checkedPositions);
				// The mode is finished after the emit, because finishing clears checkedPositions.
				mode.finish(); // Action picked, so close the CAB
				return true;
			default:
				break;
			}
			return false;
		}
	}
    // ----------------------------------------------------------------------------------------
    // ---- Handles the captured or chosen picture
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	super.onActivityResult(requestCode, resultCode, intent);

	// -- Only handle RESULT_OK
	if (resultCode == Activity.RESULT_OK) {
	    ImageTools imageTools = new ImageTools();
	    Bitmap imageBitmap;

	    switch (requestCode) {
	    case CODE_TAKE_PHOTO:
		try {

			final File outputFile;
		    int orientation;
		
		    // -- Check the rotation of the image and image scaling
		    orientation = new ExifInterface(cameraIntentUri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		    int rotate = 0;
		    switch (orientation) {
		    case ExifInterface.ORIENTATION_ROTATE_270:
		        rotate = 270;
		        break;
		    case ExifInterface.ORIENTATION_ROTATE_180:
		        rotate = 180;
		        break;
		    case ExifInterface.ORIENTATION_ROTATE_90:
		        rotate = 90;
		        break;
		    }
		
		    // -- Get the correct image
		    imageBitmap = imageTools.scaleBitmap(ctx, cameraIntentUri, 800, rotate);
		
		    File outputDir = ctx.getCacheDir(); // context being the Activity pointer
		    outputFile = File.createTempFile("image", ".jpg", outputDir);
		
		    // -- Save the picture
		        FileOutputStream outputStream = new FileOutputStream(outputFile);
		        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		        outputStream.flush();
		        outputStream.close(); 
		
			// postFile does network I/O, so it runs off the main thread.
			new Thread() {
			    public void run() {
			        // -- Post picture to Amazon S3
			        boolean success = false;
			        
			        // -- Get the user id
			    	String userId = null;
			    	SharedPreferences sp = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			    	if (sp != null) {
			    	    userId = sp.getString("userId", null);
			    	}
			        
			        // Nothing is uploaded without a stored user id in the "UserInfo" preferences.
			        // The id is also the folder in the public picture URL.
			        if (userId != null && !userId.equals("")){
			        	if (url != null && !url.toString().isEmpty()) {
					        success = postFile(outputFile);
					        
					        // -- Delete the temp pictures from the device
					        File capturedFile = new File(cameraIntentUri.toString().substring(7));
					        boolean temp = capturedFile.delete();
					        Log.d("TAG", "Deleted? " + Boolean.toString(temp));
					        outputFile.delete();
			        	
					        // -- Update Oscar v2's server and other potential clients
					        if (success) { 
					            // -- Update Oscar v2's server and other potential clients
						        Intent intent = new Intent("sendPicture");
					            // "to" carries the contact this fragment was opened for, while the
					            // URL below uses the local user id as the sender folder.
					            intent.putExtra("to", contactId);
					            intent.putExtra("filename", filename);
					            intent.putExtra("description", "");
					          
					            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		
					                // -- Update the picture list
					            String fullPublicUrl = "http://gallery-bucket.example/" + userId + "/" + filename;
					            GalleryPicture picture = new GalleryPicture(userId, filename, fullPublicUrl, null);
					                // The new picture goes first so the newest one shows at the
					                // top. The list and the adapter, rebuilt from the whole list,
					                // are only changed on the UI thread, and not once the view
					                // (with its list) is gone.
					            ((MainActivity) ctx).runOnUiThread(new Runnable() {
					                public void run() {
					                    if (pictures == null) {
					                        return;
					                    }
					                    pictures.add(0, picture);
					                    galleryAdapter.clear();
					                    for (int i=0; i<pictures.size(); i++){ 
					                        galleryAdapter.add(pictures.get(i));
					                    }
					                }
					            });
					        }
			        	} else {
			        		Log.d("GalleryFragment", "URL empty");
			        	}
			        }
			        return;
			    }
			}.start();
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;
	
	case CODE_CHOOSE_PHOTO:
	    Uri selectedImage;
	
	    try {
		
		final File outputFile;
		
		selectedImage = intent.getData();
		String[] filePathColumn = {MediaStore.Images.Media.ORIENTATION};
		// MediaStore keeps the rotation in degrees. It is passed to scaleBitmap as is, with no
		// EXIF mapping. If the cursor is empty, orientation stays 0.
		Cursor cursor = ctx.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		int orientation = 0;
	
		// -- Get the image orientation
		if (cursor.moveToFirst()) {
		    orientation = cursor.getInt(0);
		}
		cursor.close();
	
		// -- Get the correct image
		imageBitmap = imageTools.scaleBitmap(ctx, selectedImage, 800, orientation);
		
		File outputDir = ctx.getCacheDir(); // context being the Activity pointer
		outputFile = File.createTempFile("image", ".jpg", outputDir);
	
		// -- Save the picture
		FileOutputStream outputStream = new FileOutputStream(outputFile);
		imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		outputStream.flush();
		outputStream.close(); 
	
		// -- Upload the file if possible and alert the others
		new Thread() {
		    public void run() {
		        // -- Post picture to Amazon S3
		        boolean success = false;
		    	// -- Get the user id
		    	String userId = null;
		    	SharedPreferences sp = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		    	if (sp != null) {
		    	    userId = sp.getString("userId", null);
		    	}
		        
		        if (userId != null && !userId.equals("")){
		        	if (url != null && !url.toString().isEmpty()) {
				        success = postFile(outputFile);
				        // -- Delete the temp picture from the device
				        outputFile.delete();
				        	
				        // -- Update Oscar v2's server and other potential clients
				        if (success) { 
				        // -- Update Oscar v2's server and other potential clients
				        Intent intent = new Intent("sendPicture");
				            intent.putExtra("to", contactId);
				            intent.putExtra("filename", filename);
				            intent.putExtra("description", "");
				          
				            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
				
				            	// -- Update the picture list
				            String fullPublicUrl = "http://gallery-bucket.example/" + userId + "/" + filename;
				            GalleryPicture picture = new GalleryPicture(userId, filename, fullPublicUrl, null);
				            ((MainActivity) ctx).runOnUiThread(new Runnable() {
				                public void run() {
				        	        	if (pictures == null) {
				        	        		return;
				        	        	}
				        	        	pictures.add(0, picture);
				        	        	galleryAdapter.clear();
				        	        	for (int i=0; i<pictures.size(); i++){ 
				        	        		galleryAdapter.add(pictures.get(i));
				        	        	}
				            	}
				        	});
				        }
		        	} else {
		        		Log.d("GalleryFragment", "URL empty");
		        	}
		        }
		return;
		    }
		}.start();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    break;
	}
	}
    }

	// ----------------------------------------------------------------------------------------
	// ---- Sends the taken picture to amazon
	// -- DO NOT USE THE MAIN ACTIVITY THREAD FOR THIS!!!, it leads to a
	// -- Networkonmainthread exceptio
	private boolean postFile(File file) {
		HttpURLConnection connection = null;
	    try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	    connection.setDoOutput(true);
	    try {
			connection.setRequestMethod("PUT");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
	
	    InputStream inputStream = null;
	    try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	    // The saved JPEG is decoded and encoded again so the exact byte count is known before
	    // anything is sent.
	    Bitmap bi = BitmapFactory.decodeStream(inputStream);
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    bi.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	    byte[] byteArray = bos.toByteArray();
	    // Fixed-length streaming needs the exact body size, and writing more or fewer bytes than
	    // byteArray.length fails the request. It also avoids buffering the body a second time in
	    // the connection.
	    connection.setFixedLengthStreamingMode(byteArray.length);
	    connection.setRequestProperty("Content-Type", "image/jpeg");
	    DataOutputStream out;
	    try {
	        out = new DataOutputStream(connection.getOutputStream());
	        out.write(byteArray);
	        out.flush();
	
	        inputStream.close();
	        out.close();
	
	        int responseCode = connection.getResponseCode();
	        Log.d("GalleryFragment", "Service returned response code " + responseCode);
	
	        // Only 200 counts as success. Any other code, or an IOException, returns false, and
	        // the picture is then neither announced nor added to the list.
	        if (responseCode == HttpURLConnection.HTTP_OK) {
	            return true;
	        } 
	    } catch (IOException e) {
	        e.printStackTrace();
	        // The file stream is closed on the error path too.
	        try {
	            inputStream.close();
	        } catch (IOException e2) {
	            e2.printStackTrace();
	        }
	    }
	    return false;
    }
	
	private BroadcastReceiver onS3UrlLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
               String s3Url = intent.getStringExtra("S3Url");
               try {
				// Each broadcast replaces url. A malformed value is logged and the previous url
				// stays in place.
				url = new URL(s3Url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
        }
    };
	
	// -- Receives the loaded pictures and display them
	private BroadcastReceiver onPicturesLoadedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is replaced, not merged. pictures now points at the new list and the
			// adapter is refilled from it in the same order. Without a view there is neither.
			if (galleryAdapter == null) {
				return;
			}
			pictures = getPicturesFromString(intent.getStringExtra("pictures"));
			galleryAdapter.clear();
			for (int i = 0; i < pictures.size(); i++) {
				galleryAdapter.add(pictures.get(i));
			}
		}
	};
	
	// -- Receives the deleted pictures and remove them
	private BroadcastReceiver onPicturesDeletedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Gallery", "onPicturesDeletedReceiver");
			List<String> senders = new ArrayList<String>();
			List<String> filenames = new ArrayList<String>();
			try {
				// The payload is an array whose first element is the array of {sender, filename}
				// entries. This is the same shape deletePictures emits.
				JSONArray arr = new JSONArray(intent.getStringExtra("deletedPicturesArray")).getJSONArray(0);
				for (int i=0; i<arr.length(); i++) {
					JSONObject entry = arr.getJSONObject(i);
					String sender = entry.getString("sender");
					senders.add(sender);
					String filename = entry.getString("filename");
					filenames.add(filename);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Without a view there is no list to trim, but the files still go.
			for(int i=0; pictures != null && i< pictures.size(); i++) {
				GalleryPicture pic = pictures.get(i);
				if(filenames.contains(pic.getFilename())){
					// indexOf returns the first entry with this filename, so only that entry's
					// sender is compared with the picture's sender.
					int filenameIndex = filenames.indexOf(pic.getFilename());
					if (senders.get(filenameIndex).equals(pic.getSender())) {
							Log.d("Gallery", "Remove:" + i);
						galleryAdapter.remove(pic);
						pictures.remove(i);
						// Stay on this index, the next picture moved into it
						i--;
						Log.d("Gallery", "pictures.size():" + pictures.size());
					}
				}
			}
			
			// Delete the files from local memory
			for (int i=0; i<filenames.size(); i++) {
				File filesDir = ctx.getExternalFilesDir(null);
				String imagePath = filesDir.getAbsolutePath() + "/" + senders.get(i) + "/" + filenames.get(i);
				File imageFile = new File(imagePath);
				// The sender and filename come from the broadcast, so the resolved path is checked
				// against the app's files directory before deleting.
				if (isInsideDirectory(imageFile, filesDir)) {
					imageFile.delete();
				}
			}
		}
	};

	private static boolean isInsideDirectory(File file, File dir) {
		try {
			// The trailing separator stops a sibling folder with the same prefix from matching.
			// For a base of "/data/files", "/data/files2/x.jpg" is rejected.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// If the path can't be resolved, nothing is treated as inside the folder, so no file
			// is deleted.
			return false;
		}
	}

	ArrayList<GalleryPicture> getPicturesFromString(String s) {
	    ArrayList<GalleryPicture> list = new ArrayList<GalleryPicture>();
	    try {
			JSONArray array = new JSONArray(s);
			for(int i=0; i<array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				String path = o.getString("path");
				// The sender is the segment before the last slash, and the filename is the segment
				// after it. "bucket/42/171.jpg" gives sender "42" and filename "171.jpg". With
				// only one slash, as in "42/171.jpg", the sender starts at index 0.
				int beginFilename = path.lastIndexOf('/');
				int beginSender = path.lastIndexOf('/',beginFilename-1);
				String sender = path.substring(beginSender+1, beginFilename);
				String filename = path.substring(beginFilename+1);
				GalleryPicture pic = new GalleryPicture(sender,filename,o.getString("path"),o.getString("description"));
				list.add(pic);
			}
		} catch (JSONException e) {
			// A JSON error stops parsing, and the entries read so far are still returned.
			e.printStackTrace();
		}
	    return list;
	}
	
	public ArrayList<GalleryPicture> getPictures() {
		return pictures;
	}

	public GalleryArrayAdapter getAdapter() {
		return galleryAdapter;
	}

	private void deletePicture(int position) {
		// -- Get JSON containing the infos of the picture that must be deleted
		GalleryPicture picToDel = pictures.get(position);
		String sender = picToDel.getSender();
		String filename = picToDel.getFilename();
		Log.d("deletePicture", sender + " " + filename);
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("sender", sender);
			obj.put("filename", filename);
			JSONArray arr = new JSONArray();
			arr.put(obj);
			JSONArray payload = new JSONArray();
			// The single entry is wrapped twice to match the [[{sender, filename}]] shape that the
			// deleted-pictures receiver reads back.
			payload.put(arr);
			
			// Delete picture from server
			SocketConnectionService.safeEmit("picture:delete", payload);
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void deletePictures(List<Integer> positions) {
		// -- Get JSON containing the infos of the picture that must be deleted	
		try {
			JSONArray arr = new JSONArray();
			JSONArray payload = new JSONArray();
			
			// The positions index into pictures as it is now, so they must be read before the list
			// changes. All of them go out in a single "picture:delete" emit, and the local list is
			// only trimmed once the "deletedPictures" broadcast arrives.
			for (int i=0; i<positions.size(); i++) {
				GalleryPicture picToDel = pictures.get(positions.get(i));
				String sender = picToDel.getSender();
				String filename = picToDel.getFilename();
				Log.d("deletePicture", sender + " " + filename);
				JSONObject obj = new JSONObject();
				obj.put("sender", sender);
				obj.put("filename", filename);
				arr.put(obj);
			}
			payload.put(arr);
			SocketConnectionService.safeEmit("picture:delete", payload);
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
}
