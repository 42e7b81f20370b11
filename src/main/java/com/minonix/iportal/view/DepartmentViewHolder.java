/*
 * Public fields for one entry's icon and title view; the holder itself has no behaviour.
 */
package com.minonix.iportal.view;

import android.widget.ImageView;
import android.widget.TextView;

/** Holds the views of one department entry of the breadcrumb row. */
public class DepartmentViewHolder {
	public ImageView im;
	public TextView title;
}
