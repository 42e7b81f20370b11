/*
 * Turns each scroll position into a title-bar opacity and a shown/hidden event, measured against
 * the header image's height, and passes every scroll on to the listener.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView under a header image: on each scroll it reports the offset and the image's height
 * (the first view of its content) to its TitleChangeListener, turns the title bar given by
 * setViewGroup from clear to solid as the image scrolls away, and reports when the bar turns solid
 * or clear again.
 */
public class ImgScrollView extends ScrollView {

	public interface TitleChangeListener {
		void onTitleChange(boolean show);

		void onScrollChanged(int t, float imgHeight);
	}

	private ViewGroup titleView;
	private TitleChangeListener listener;
	private boolean titleShown;

	public ImgScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewGroup(ViewGroup titleView) {
		this.titleView = titleView;
	}

	public void setTitleChangeListener(TitleChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		float imgHeight = getImageHeight();
		// This runs only when the image is taller than the bar, which also keeps range positive
		// for the division below.
		if (titleView != null && imgHeight > titleView.getHeight()) {
			float range = imgHeight - titleView.getHeight();
			// With a 400-pixel image and a 100-pixel bar, range is 300: scrolling 150 gives alpha
			// 127, and 300 or more gives 255.
			int alpha = (int) (255 * Math.min(1f, Math.max(0f, t / range)));
			titleView.setBackgroundColor(Color.argb(alpha, 0x26, 0x59, 0xaf));
			boolean show = t >= range;
			// The listener hears onTitleChange only when the state changes, not on every scroll.
			if (show != titleShown) {
				titleShown = show;
				if (listener != null) {
					listener.onTitleChange(show);
				}
			}
		}
		if (listener != null) {
			listener.onScrollChanged(t, imgHeight);
		}
	}

	private float getImageHeight() {
		if (getChildCount() == 0) {
			return 0;
		}
		View content = getChildAt(0);
		// The image is taken to be the first view inside the content; content with no children
		// counts as the image itself.
		if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0) {
			return ((ViewGroup) content).getChildAt(0).getHeight();
		}
		return content.getHeight();
	}
}
