/*
 * Screen helpers: a cheap blur of the current window, and an animated empty view for lists.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.minonix.iportal.view.GifMovieView;

public class SeuUtil {
	public static final String SUDY_TAG = "SUDY";
	/** 模糊时先缩小的倍数 */
	private static final int BLUR_SCALE = 8;

	/**
	 * 当前界面的模糊图：截屏后缩小再放大
	 */
	public static Drawable blur(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Clamping each side to at least BLUR_SCALE keeps the reduced bitmap at least one pixel
		// wide and high. A 1080x1920 window shrinks to 135x240 and is stretched back, and the
		// detail lost on the way is the blur.
		int w = Math.max(decor.getWidth(), BLUR_SCALE);
		int h = Math.max(decor.getHeight(), BLUR_SCALE);
		Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		Bitmap small = Bitmap.createScaledBitmap(screen, w / BLUR_SCALE, h / BLUR_SCALE, true);
		// Each intermediate bitmap is recycled once the next one has been made from it; only the
		// returned bitmap stays in use.
		screen.recycle();
		Bitmap blurred = Bitmap.createScaledBitmap(small, w, h, true);
		small.recycle();
		return new BitmapDrawable(activity.getResources(), blurred);
	}

	/**
	 * 列表为空时显示的动图，居中放在列表的父布局中
	 */
	public static GifMovieView setListEmptyView(Activity activity, ListView list, int drawableRes) {
		GifMovieView emptyView = new GifMovieView(activity);
		emptyView.setMovieResource(drawableRes);
		// The view starts hidden, and setEmptyView then shows it only while the adapter is empty.
		// The list must already sit inside a parent ViewGroup, and the centred gravity comes from
		// FrameLayout params.
		emptyView.setVisibility(View.GONE);
		((ViewGroup) list.getParent()).addView(emptyView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		list.setEmptyView(emptyView);
		return emptyView;
	}
}
