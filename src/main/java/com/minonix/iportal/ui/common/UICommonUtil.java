/*
 * Converts dp to pixels for the context's display density.
 */
package com.minonix.iportal.ui.common;

import android.content.Context;

public class UICommonUtil {

	/** Converts density-independent pixels to pixels of this screen. */
	public static int dp2px(Context ctx, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5, which becomes 5, where a plain cast would give 4.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
