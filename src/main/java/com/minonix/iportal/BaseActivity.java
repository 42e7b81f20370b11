/*
 * Gives every screen that extends it a log tag set to its runtime class's simple name, a click
 * listener that closes the screen, and a way to empty the image loader's memory cache.
 */
package com.minonix.iportal;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base of the app's screens: a Sherlock activity with a log tag and a back listener that closes
 * the screen.
 */
public class BaseActivity extends SherlockFragmentActivity {

	protected String TAG = getClass().getSimpleName();

	protected View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/** Drops the images held in memory. */
	public void clearCache() {
		ImageLoader.getInstance().clearMemoryCache();
	}
}
