/*
 * Shows the text of a mixed message in one TextView that the layout builds and adds to itself.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.db.msg.content.ChatMix;

/**
 * 图文混排消息的内容视图
 */
public class ItemDialogMixLayout extends LinearLayout {

	private TextView textView;

	/**
	 * This is the two-argument constructor that layout inflation calls. The text view is created
	 * in code rather than inflated.
	 */
	public ItemDialogMixLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		textView = new TextView(context);
		// 0xff222222 is an opaque ARGB colour.
		textView.setTextColor(0xff222222);
		// With no unit given, Android reads 15 as scaled pixels.
		textView.setTextSize(15);
		addView(textView);
	}

	/**
	 * mix must not be null.
	 */
	public void setMixText(ChatMix mix) {
		textView.setText(mix.getTextContent());
	}
}
