/*
 * Tracks vertical drags in onTouchEvent. Pulling down at the top grows a header, and its height on
 * release decides whether a refresh starts. Pulling up at the end is summed, and the sum on
 * release decides whether more is loaded. Both actions call the listener and then wait for
 * stopRefresh or stopLoadMore before they can run again.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header, which shows the time of the last refresh, and a
 * load-more footer, used by pulling up at the end of the list or by tapping it.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger travel is divided by this, so a 90-pixel drag moves the header 50 pixels.
	 */
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	private final LinearLayout header;
	private final TextView headerHint;
	private final TextView headerTime;
	private final TextView footer;
	private final int triggerHeight;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable;
	private boolean refreshing;
	private boolean loading;
	private boolean footerAdded;
	/**
	 * -1 means there is no reference point, so the first move after a release counts as zero
	 * distance.
	 */
	private float lastY = -1;
	private float pullUp;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp is 120 pixels at density 2, which makes the footer at least 80 pixels high.
		triggerHeight = (int) (60 * getResources().getDisplayMetrics().density);

		// A list measures a row of height 0 as unbounded, so the header's height is set on an inner
		// layout.
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		headerHint = new TextView(context);
		headerHint.setText("下拉刷新");
		headerTime = new TextView(context);
		headerTime.setTextSize(12);
		headerTime.setTextColor(Color.GRAY);
		header.addView(headerHint);
		header.addView(headerTime);
		header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		LinearLayout headerRow = new LinearLayout(context);
		headerRow.addView(header);
		addHeaderView(headerRow, null, false);

		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setMinHeight(triggerHeight * 2 / 3);
		footer.setText("查看更多");
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in before the adapter so that the list wraps it with its items.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer, null, false);
		}
		super.setAdapter(adapter);
		footer.setVisibility(pullLoadEnable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// Resetting the loading state also lets a new load start at once when loading is enabled
		// again.
		stopLoadMore();
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		headerHint.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		headerTime.setText("上次刷新：" + time);
	}

	private int getHeaderHeight() {
		return header.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
		lp.height = Math.max(0, height);
		header.setLayoutParams(lp);
		// During a refresh the hint keeps showing progress, whatever the header height does.
		if (!refreshing) {
			headerHint.setText(lp.height > triggerHeight ? "松开刷新" : "下拉刷新");
		}
	}

	private void startLoadMore() {
		// Taps and pulls both arrive here, and the loading flag blocks a second call until
		// stopLoadMore runs.
		if (!pullLoadEnable || loading) {
			return;
		}
		loading = true;
		footer.setText("正在加载...");
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pullUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = lastY < 0 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header takes the move while it is open, or when the drag goes down at the top.
			// Returning true stops the list from scrolling, and setSelection(0) keeps the header
			// in view.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || dy > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (dy / PULL_RATIO));
				setSelection(0);
				return true;
			}
			// Upward moves while the last row is visible add to pullUp; dy is negative there, so
			// the sum grows.
			if (getLastVisiblePosition() == getCount() - 1 && dy < 0) {
				pullUp -= dy;
			}
			break;
		default:
			// Up, cancel and any other action end the gesture.
			lastY = -1;
			if (getHeaderHeight() > 0 && !refreshing) {
				// Past the trigger, the header is held at trigger height while the listener
				// refreshes; otherwise it collapses.
				if (getHeaderHeight() > triggerHeight) {
					refreshing = true;
					headerHint.setText("正在刷新...");
					setHeaderHeight(triggerHeight);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			// At density 2 the trigger is 120 pixels, so more than 216 pixels of upward drag loads
			// more.
			if (pullUp / PULL_RATIO > triggerHeight) {
				startLoadMore();
			}
			pullUp = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
