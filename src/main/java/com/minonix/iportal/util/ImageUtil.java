/*
 * Image helpers: one shows a loaded image with ROUND_PX rounded corners, one decodes a local file
 * scaled down by a power of two so its long side is at most MAX_SIDE, and one cuts rounded corners
 * into an existing bitmap.
 */
package com.minonix.iportal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageUtil {
	/** 圆角半径（像素） */
	private static final int ROUND_PX = 12;
	/** 压缩后图片长边的上限 */
	private static final int MAX_SIDE = 480;

	/**
	 * 以圆角显示网络图片或 drawable://id
	 */
	public static void showNetWorkRoundImage(String uri, ImageView view, DisplayImageOptions options) {
		// Copies the caller's options and swaps only the displayer, leaving the caller's options
		// object as it was.
		DisplayImageOptions round = new DisplayImageOptions.Builder().cloneFrom(options)
				.displayer(new RoundedBitmapDisplayer(ROUND_PX)).build();
		ImageLoader.getInstance().displayImage(uri, view, round);
	}

	/**
	 * 按比例缩小解码本地图片，长边不超过 MAX_SIDE
	 */
	public static Bitmap compress(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only decode reads width and height without allocating pixels.
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// The sample doubles until the long side fits: a 2000 px side gives 1000 at 2, 500 at 4
		// and 250 at 8, so the sample is 8. An unreadable file reports -1 and keeps the sample at
		// 1.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap toRoundCorner(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// An opaque rounded rectangle is drawn first, and SRC_IN then keeps bitmap pixels only
		// where that shape was drawn, leaving the corners transparent.
		canvas.drawRoundRect(new RectF(rect), ROUND_PX, ROUND_PX, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
