/*
 * Turns message text into a spannable: @ tags are first rewritten as plain text, then each known
 * emoticon code is covered by an image span.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.minonix.iportal.R;

import java.util.regex.Pattern;

/**
 * 把消息文本中的@标签显示为"@名字"，表情代码显示为表情图片
 */
public class SmileyParser {

	private static final Pattern AT_PATTERN = Pattern.compile("<at.*?uid.*?uxid.*?name=\"(.*?)\".*?/>");

	private static final String[] CODES = { "[微笑]", "[大笑]", "[流泪]" };

	private static final int[] ICONS = { R.drawable.smiley_smile, R.drawable.smiley_laugh, R.drawable.smiley_cry };

	private Context ctx;

	public SmileyParser(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * @param isGroup 是否群消息（@标签只出现在群消息中，两种情况按同样规则显示）
	 */
	public CharSequence replace(CharSequence text, boolean isGroup) {
		// Spans are placed by indices into plain, which is the builder's text, so this rewrite
		// must run first. For example, <at uid="1" uxid="2" name="Ann"/> becomes "@Ann".
		String plain = AT_PATTERN.matcher(text).replaceAll("@$1");
		SpannableStringBuilder builder = new SpannableStringBuilder(plain);
		// This is 18 density-independent pixels, which is 36 pixels on a screen with density 2.
		int size = (int) (ctx.getResources().getDisplayMetrics().density * 18);
		for (int i = 0; i < CODES.length; i++) {
			int start = plain.indexOf(CODES[i]);
			while (start != -1) {
				Drawable d = ctx.getResources().getDrawable(ICONS[i]);
				d.setBounds(0, 0, size, size);
				builder.setSpan(new ImageSpan(d), start, start + CODES[i].length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The search resumes just after the matched code, so "[微笑][微笑]" gets two spans,
				// one over 0 to 4 and one over 4 to 8.
				start = plain.indexOf(CODES[i], start + CODES[i].length());
			}
		}
		return builder;
	}
}
