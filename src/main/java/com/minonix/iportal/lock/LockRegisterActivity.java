/*
 * Lets the user set a gesture password by drawing a path over a 3×3 grid of dots twice.
 * PatternView turns touches into a string of dot indices and passes each finished path to
 * onPatternDone. The first path is kept in firstPattern and the second is compared with it. A
 * match stores the string under the persisted key gesturePassword and finishes with RESULT_OK. A
 * mismatch clears firstPattern, so the next drawing starts over as a first attempt.
 */
package com.minonix.iportal.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.util.PreferenceUtil;

/**
 * 设置手势密码：在 3×3 的点阵上画两次相同的图案后保存。
 */
public class LockRegisterActivity extends BaseActivity {
	private TextView tipView;
	/**
	 * Null means the next drawing is a first attempt; otherwise it holds that attempt's digit
	 * string.
	 */
	private String firstPattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		tipView = new TextView(this);
		tipView.setText("请绘制手势密码");
		tipView.setPadding(20, 20, 20, 20);
		layout.addView(tipView);
		layout.addView(new PatternView(this), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
	}

	/** 画完一次图案，pattern 为依次经过的点的序号（0-8） */
	void onPatternDone(String pattern) {
		if (firstPattern == null) {
			firstPattern = pattern;
			tipView.setText("请再次绘制手势密码");
		} else if (firstPattern.equals(pattern)) {
			PreferenceUtil.getInstance(this).savePersistUser("gesturePassword", pattern);
			setResult(RESULT_OK);
			finish();
		} else {
			firstPattern = null;
			tipView.setText("两次绘制不一致，请重新绘制");
		}
	}

	private class PatternView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final StringBuilder pattern = new StringBuilder();
		private float touchX, touchY;

		PatternView(Context context) {
			super(context);
			paint.setStrokeWidth(8);
		}

		/**
		 * Dot centres sit at 1/6, 3/6 and 5/6 of the width; for i = 5 the column is 5 % 3 = 2,
		 * giving width × 5 / 6.
		 */
		private float cx(int i) {
			return getWidth() * (i % 3 * 2 + 1) / 6f;
		}

		/**
		 * Rows are also scaled by the width, so the grid is square: for i = 5 the row is 5 / 3 =
		 * 1, giving a y of width × 3 / 6.
		 */
		private float cy(int i) {
			return getWidth() * (i / 3 * 2 + 1) / 6f;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (int i = 0; i < 9; i++) {
				paint.setColor(pattern.indexOf(String.valueOf(i)) >= 0 ? Color.rgb(59, 125, 216) : Color.GRAY);
				canvas.drawCircle(cx(i), cy(i), getWidth() / 14f, paint);
			}
			paint.setColor(Color.rgb(59, 125, 216));
			for (int k = 1; k <= pattern.length(); k++) {
				int a = pattern.charAt(k - 1) - '0';
				// Each segment joins dot k−1 to dot k; the last one runs from the final dot to the
				// finger's latest position.
				float x = k < pattern.length() ? cx(pattern.charAt(k) - '0') : touchX;
				float y = k < pattern.length() ? cy(pattern.charAt(k) - '0') : touchY;
				canvas.drawLine(cx(a), cy(a), x, y, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			touchX = event.getX();
			touchY = event.getY();
			for (int i = 0; i < 9; i++) {
				// A touch joins a dot when it lands within width / 10 of the centre, which is
				// wider than the drawn radius of width / 14. Each dot can appear only once per
				// path.
				if (Math.hypot(touchX - cx(i), touchY - cy(i)) < getWidth() / 10f
						&& pattern.indexOf(String.valueOf(i)) < 0) {
					pattern.append(i);
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (pattern.length() > 0) {
					onPatternDone(pattern.toString());
				}
				// The path is cleared on lift so the next touch starts a new one; a lift that hit
				// no dot never reports a pattern.
				pattern.setLength(0);
			}
			invalidate();
			// Returning true keeps the following move and up events coming to this view.
			return true;
		}
	}
}
