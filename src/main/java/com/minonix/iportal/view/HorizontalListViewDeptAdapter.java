/*
 * Supplies Department items to a list-style view, showing each department's name in an inflated
 * row layout. Rows are recycled: a holder of the looked-up child views is stored in each row's tag
 * and read back when Android passes a convertView.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.app.conncat.Department;

import java.util.List;

public class HorizontalListViewDeptAdapter extends BaseAdapter{
	private List<Department> list;
	private LayoutInflater mInflater;
	private Context cmt;
    public HorizontalListViewDeptAdapter(Context con,List<Department> _list) {
        this.list = _list;
        this.cmt = con;
        mInflater = LayoutInflater.from(con);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {

        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the department's own id, so ids stay stable when the list order changes.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A fresh holder is made on every call, but for a recycled row it is replaced by the one
    	// stored in the tag.
    	DepartmentViewHolder vh = new DepartmentViewHolder();
        View view;
        Department c = list.get(position);
        if(convertView == null){
					// Inflated without a parent, so the row's layout parameters come from the list
					// when the row is attached.
					view = mInflater.inflate(R.layout.item_app_publish_article_title,null);
					vh.im = (ImageView) view.findViewById(R.id.title_image);
					vh.title = (TextView) view.findViewById(R.id.title_text);
        }else{
        	view = convertView;
			vh = (DepartmentViewHolder)view.getTag();
        }
        vh.title.setText(c.getName());
		// Storing the holder lets the next reuse of this view skip the findViewById lookups.
		view.setTag(vh);
			
        return view;
    }
}
