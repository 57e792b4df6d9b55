package com.jaltabex.oscarjunior;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageTools {

	/**
	 * Decodes the image behind the uri (file:// or content://) so that its longer side is at most
	 * maxSize, then rotates it by rotationDegrees.
	 */
	public Bitmap scaleBitmap(Context context, Uri uri, int maxSize, int rotationDegrees) throws IOException {
		// First pass reads only the size, to pick a power-of-two subsampling.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();

		int longer = Math.max(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= maxSize) {
			options.inSampleSize *= 2;
		}
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();

		// The subsampled image may still be larger than maxSize; the matrix scales the rest.
		float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(rotationDegrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
