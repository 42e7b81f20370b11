/*
 * Inflates the bar layout into itself; init then copies the values collected in an
 * ActionBarBuilder onto the inflated views, found by id. init only makes parts visible and sets
 * values. It never hides or resets a part, so a second init with fewer parts keeps whatever the
 * first one showed.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * A screen's title bar: a left icon, a centre text with a loading image beside it, and a right
 * icon or text, each part with its own background and click listener. The parts are set through
 * an {@link ActionBarBuilder}; a part that is not set stays empty.
 */
public class SeuActionBarView extends LinearLayout {

	public SeuActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// attachToRoot is true, so the inflated views become content of this bar, and init looks
		// them up by id here.
		LayoutInflater.from(context).inflate(R.layout.seu_actionbar_view, this, true);
	}

	public void init(ActionBarBuilder b) {
		if (b.barBg != 0) {
			setBackgroundResource(b.barBg);
		}
		// The left part shows when an icon or a listener is given; with only a listener, the image
		// resource is set to 0.
		if (b.leftIcon != 0 || b.leftListener != null) {
			View left = findViewById(R.id.left_seu_actionbar);
			left.setVisibility(View.VISIBLE);
			setPart(left, b.leftBg, b.leftListener);
			((ImageView) findViewById(R.id.leftIcon_seu_actionbar)).setImageResource(b.leftIcon);
		}
		// The centre part is always applied. A title colour of 0 leaves the layout's own colour in
		// place, unlike the right text.
		setPart(findViewById(R.id.center_seu_actionbar), b.centerBg, b.centerListener);
		TextView title = (TextView) findViewById(R.id.title_seu_actionbar);
		title.setText(b.centerText);
		if (b.centerTextColor != 0) {
			title.setTextColor(b.centerTextColor);
		}
		if (b.centerImage != 0) {
			GifMovieView gif = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);
			gif.setMovieResource(b.centerImage);
			gif.setVisibility(View.VISIBLE);
		}
		// A right listener alone does not show the right part; it also needs an icon or a text.
		if (b.rightIcon != 0 || b.rightText != null) {
			View right = findViewById(R.id.right_seu_actionbar);
			right.setVisibility(View.VISIBLE);
			setPart(right, b.rightBg, b.rightListener);
			if (b.rightIcon != 0) {
				ImageView icon = (ImageView) findViewById(R.id.rightIcon_seu_actionbar);
				icon.setImageResource(b.rightIcon);
				icon.setVisibility(View.VISIBLE);
			}
			if (b.rightText != null) {
				TextView text = (TextView) findViewById(R.id.rightText_seu_actionbar);
				text.setText(b.rightText);
				// A right text colour of 0 falls back to white.
				text.setTextColor(b.rightTextColor != 0 ? b.rightTextColor : Color.WHITE);
				text.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A zero background or a null listener leaves that part's current value unchanged.
	 */
	private void setPart(View part, int bg, View.OnClickListener listener) {
		if (bg != 0) {
			part.setBackgroundResource(bg);
		}
		if (listener != null) {
			part.setOnClickListener(listener);
		}
	}

	/** Collects the parts of a bar; colours of 0 mean white text. */
	public static class ActionBarBuilder {
		/**
		 * Resource ids and colours default to 0, meaning not set, and init reads these private
		 * fields directly.
		 */
		private int leftIcon, leftBg, centerBg, centerTextColor, centerImage;
		private int rightBg, rightIcon, rightTextColor, barBg;
		private String centerText, rightText;
		private View.OnClickListener leftListener, centerListener, rightListener;

		public ActionBarBuilder(Context ctx) {
		}

		/**
		 * Each option method only records its values and returns the builder, so calls chain in
		 * any order and the last call for a part wins.
		 */
		public ActionBarBuilder leftViewOptions(int icon, int bg, View.OnClickListener listener) {
			leftIcon = icon;
			leftBg = bg;
			leftListener = listener;
			return this;
		}

		public ActionBarBuilder centerViewOptions(int bg, View.OnClickListener listener) {
			centerBg = bg;
			centerListener = listener;
			return this;
		}

		public ActionBarBuilder centerTextViewOptions(String text, int color) {
			centerText = text;
			centerTextColor = color;
			return this;
		}

		public ActionBarBuilder centerImageViewOptions(int image) {
			centerImage = image;
			return this;
		}

		public ActionBarBuilder rightViewOptions(int bg, View.OnClickListener listener) {
			rightBg = bg;
			rightListener = listener;
			return this;
		}

		public ActionBarBuilder rightImageViewOptions(int icon) {
			rightIcon = icon;
			return this;
		}

		public ActionBarBuilder rightTextViewOptions(String text, int color) {
			rightText = text;
			rightTextColor = color;
			return this;
		}

		public ActionBarBuilder actionBarBackgroundOptions(int bg) {
			barBg = bg;
			return this;
		}
	}
}
