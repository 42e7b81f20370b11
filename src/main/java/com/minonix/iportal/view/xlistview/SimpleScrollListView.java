/*
 * Measures itself against a huge at-most height, so the list sizes itself to the sum of its rows.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that takes the height of all its rows, so that it shows them all inside a
 * ScrollView instead of scrolling by itself.
 */
public class SimpleScrollListView extends ListView {

	public SimpleScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The value is shifted right by 2 so the size fits in the bits a MeasureSpec keeps for
		// size, clear of the mode bits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
