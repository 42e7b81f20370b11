/*
 * Takes all of its pull-to-refresh and load-more behaviour unchanged from XListView.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.minonix.iportal.view.xlistview.XListView;

/** The pull-to-refresh list of a message box's messages. */
public class NewsListView extends XListView {

	public NewsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
