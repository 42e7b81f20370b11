/*
 * Decodes a GIF resource into a Movie and, while visible, redraws every 50 milliseconds. The frame
 * shown is picked from the time elapsed since the first draw.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF resource in a loop, scaled to fit the view and centred.
 */
public class GifMovieView extends View {

	private Movie movie;
	private long start;

	public GifMovieView(Context context) {
		super(context);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieResource(int resId) {
		movie = Movie.decodeStream(getResources().openRawResource(resId));
		// Resetting start makes the new movie begin at its first frame on the next draw.
		start = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = movie == null ? 0 : movie.width();
		int h = movie == null ? 0 : movie.height();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null || movie.width() == 0 || movie.height() == 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (start == 0) {
			start = now;
		}
		int duration = movie.duration();
		// Elapsed time wraps at the duration. With a 1000 ms movie, 2500 ms after the first draw
		// shows the frame at 500 ms; a zero duration stays on frame 0.
		movie.setTime(duration > 0 ? (int) ((now - start) % duration) : 0);
		// A 200x100 view with a 100x100 movie gives scale 1 and a 50-pixel shift to the right,
		// which centres it.
		float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		canvas.save();
		canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();
		// Only animated, visible views schedule the next frame, so a hidden view stops redrawing
		// until something draws it again.
		if (duration > 0 && getVisibility() == VISIBLE) {
			postInvalidateDelayed(50);
		}
	}
}
