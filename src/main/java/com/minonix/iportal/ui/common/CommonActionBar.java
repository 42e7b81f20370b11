/*
 * Hides the Sherlock action bar's home, logo and title, and installs one custom view stretched to
 * the bar's full width and height over the given background. The singleton holds no state, so
 * sharing it across screens carries nothing from one screen to the next.
 */
package com.minonix.iportal.ui.common;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Puts a screen's own title view into the Sherlock action bar, as its whole custom view, over the
 * given background.
 */
public class CommonActionBar {

	private static final CommonActionBar INSTANCE = new CommonActionBar();

	public static CommonActionBar getInstance() {
		return INSTANCE;
	}

	public void setActionBar(SherlockFragmentActivity activity, View view, Drawable background) {
		ActionBar actionBar = activity.getSupportActionBar();
		// The built-in parts are all turned off so that only the custom view shows; custom display
		// must be enabled or the view set below is not displayed.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		actionBar.setBackgroundDrawable(background);
	}
}
