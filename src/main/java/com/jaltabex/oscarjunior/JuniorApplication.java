/*
 * Sets up app-wide services when the process starts: ACRA crash reporting configured by the
 * annotation, and the shared image loader with a day-limited disk cache. Adapters pass the static
 * display options with their image requests, and screens call getTracker for analytics hits.
 */
package com.jaltabex.oscarjunior;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
		formKey = "",
		formUri = "https://reports.example/acra-reports/_design/acra-storage/_update/report",
		formUriBasicAuthLogin="REPORT_LOGIN_PLACEHOLDER",
		formUriBasicAuthPassword="REPORT_PASSWORD_PLACEHOLDER",
		httpMethod = HttpSender.Method.PUT, 
		reportType = HttpSender.Type.JSON)

public class JuniorApplication extends Application {
	
	private static final String PROPERTY_ID = "UA-00000000-0";	
	
	public static Tracker tracker;
	
	/**
	 * RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving bitmap memory;
	 * IN_SAMPLE_INT decodes by a whole-number downsampling factor.
	 */
	public static DisplayImageOptions imageDisplayOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.build(); 
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Initialised first so that crashes in the setup steps after it are reported.
		ACRA.init(this);	
		
		
		// The disk cache age is in seconds: 86400 s is 24 hours, after which cached files count as
		// expired. Only one size per image is kept in the memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.diskCache(new LimitedAgeDiscCache(StorageUtils.getIndividualCacheDirectory(this), 86400))
		.denyCacheImageMultipleSizesInMemory()
		.defaultDisplayImageOptions(imageDisplayOptions) 
		.build();	
		ImageLoader.getInstance().init(config);
		
		L.disableLogging();
		
	}
	
	  /**
	   * Synchronized so two threads calling at once cannot each build a tracker; the first call
	   * creates it and later calls return the same static instance.
	   */
	  synchronized Tracker getTracker() {
	      if (tracker == null) {
	          GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	          tracker = analytics.newTracker(R.xml.app_tracker);
	      }
	      return tracker;
	  }
}
