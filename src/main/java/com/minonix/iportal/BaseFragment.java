/*
 * Gives each fragment subclass a log tag set to its own runtime class's simple name.
 */
package com.minonix.iportal;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base of the app's fragments: a Sherlock fragment with a log tag.
 */
public class BaseFragment extends SherlockFragment {

	protected String TAG = getClass().getSimpleName();
}
