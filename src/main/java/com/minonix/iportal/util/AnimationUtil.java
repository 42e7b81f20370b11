/*
 * Rotates a view about its own centre over 200 ms and holds the end angle, so rotateLeft45 and
 * rotateRight45 work as a toggle pair.
 */
package com.minonix.iportal.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * Turns a view by 45 degrees about its centre and keeps it there.
 */
public class AnimationUtil {

	/** From upright to 45 degrees to the left. */
	public static void rotateLeft45(View view) {
		rotate(view, 0, -45);
	}

	/** From 45 degrees to the left back to upright. */
	public static void rotateRight45(View view) {
		rotate(view, -45, 0);
	}

	private static void rotate(View view, float from, float to) {
		RotateAnimation anim = new RotateAnimation(from, to,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(200);
		// Without fill-after, the view would snap back to its start angle when the animation ends;
		// only the drawing turns, not the view's layout bounds.
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}
}
