/*
 * Creates one child per adapter item, all at once, and places them side by side at their natural
 * widths, shifted left by a scroll offset. Drags change the offset through a GestureDetector and
 * request a layout. onLayout clamps the offset and applies any pending setSelection, and a tap is
 * matched to the child under the finger. Any data change rebuilds every child.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * An AdapterView that lays its items out in one row, scrolls sideways by dragging, and reports a
 * tap on an item to its OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Pixels of the row hidden past the left edge; onLayout clamps this value.
	 */
	private int offset;
	/**
	 * The position waiting to be scrolled into view, or -1; the next onLayout uses it up.
	 */
	private int selection = -1;
	private final GestureDetector detector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillChildren();
		}

		@Override
		public void onInvalidated() {
			fillChildren();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector receive the moves and the up that
				// follow it.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is positive when the finger moves left, which raises the offset and moves the
				// items left.
				offset += (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// The child index equals the adapter position, because fillChildren adds
						// exactly one child per item, in order.
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fillChildren();
	}

	@Override
	public View getSelectedView() {
		return selection >= 0 && selection < getChildCount() ? getChildAt(selection) : null;
	}

	/** Scrolls the row so that the item at this position is wholly in view. */
	@Override
	public void setSelection(int position) {
		selection = position;
		requestLayout();
	}

	private void fillChildren() {
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// No view is recycled: every item gets a fresh view on each rebuild.
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An unspecified width lets each child take its natural width, while its height
			// follows the parent's spec and the child's own height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int total = 0;
		int selLeft = 0, selRight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (i == selection) {
				selLeft = total;
			}
			total += getChildAt(i).getMeasuredWidth();
			if (i == selection) {
				selRight = total;
			}
		}
		if (selection >= 0 && selection < getChildCount()) {
			// Example: items 100 pixels wide in a 250-pixel view, with item 3 selected. Its right
			// edge at 400 is past 0 + 250, so the offset becomes 150. The left check runs second,
			// so an item wider than the view is aligned by its left edge.
			if (selRight - offset > width) {
				offset = selRight - width;
			}
			if (selLeft < offset) {
				offset = selLeft;
			}
			selection = -1;
		}
		// With a total of 500 and a width of 300, the offset is held between 0 and 200. When the
		// items are narrower than the view, the max makes it 0.
		offset = Math.max(0, Math.min(offset, total - width));
		int x = -offset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}
}
