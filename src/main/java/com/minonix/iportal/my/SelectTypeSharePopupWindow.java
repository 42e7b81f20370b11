/*
 * Presents one list whose meaning depends on the option extra. For option 3 a tap returns the
 * chosen sex at once. Otherwise taps toggle visibility options, and the 确定 action returns every
 * selected one as sharesSelect. Visibility options come from the JSON array cached under
 * SHARES_KEY, which loadShares fills from the server, and the shares extra decides which start
 * ticked. selectDefault runs after loading and after each tap so the list does not end with
 * nothing ticked while a "p" option exists. sharesParam turns a selection into a comma-joined id
 * string.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择可见范围 (option 2，选项来自 shares_other_attributes) 或性别 (option 3)。
 * 不公开与完全公开只能单选，其余范围可以多选。
 */
public class SelectTypeSharePopupWindow extends BaseActivity {
	private static final String SHARES_KEY = "shares_other_attributes";
	private static final String LOG_TAG = "SelectTypeSharePopupWindow";
	private ArrayList<AttributesItem> list = new ArrayList<AttributesItem>();
	private int option;
	private SelectAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_select_popup);
		// A launch without an option extra is treated as a visibility picker.
		option = getIntent().getIntExtra("option", 2);
		if (option == 3) {
			String sex = getIntent().getStringExtra("sexSelect");
			for (String name : new String[] { "男", "女" }) {
				// Sex items use the label as both id and name. The one equal to sexSelect starts
				// ticked, and none does when the extra is absent.
				list.add(newItem(name, name, name.equals(sex)));
			}
			UpdateSelfInfoActivity.initActionBar(this, "性别", backListener, null, null);
		} else {
			loadOptions();
			UpdateSelfInfoActivity.initActionBar(this, "可见范围", backListener, "确定", okListener);
		}
		adapter = new SelectAdapter();
		ListView listView = (ListView) findViewById(R.id.my_select_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemListener);
	}

	private static AttributesItem newItem(String id, String name, boolean select) {
		AttributesItem item = new AttributesItem();
		item.setId(id);
		item.setName(name);
		item.setSelect(select);
		return item;
	}

	/** 已选的范围打勾，一个都没有时选中“不公开” */
	@SuppressWarnings("unchecked")
	private void loadOptions() {
		List<AttributesItem> shares = (List<AttributesItem>) getIntent().getSerializableExtra("shares");
		String sharesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString(SHARES_KEY);
		try {
			// An empty cache is parsed as an empty array, which leaves no items for selectDefault
			// to tick.
			JSONArray array = new JSONArray(sharesStr.length() > 0 ? sharesStr : "[]");
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				AttributesItem item = newItem(obj.getString("key"), obj.getString("name"), false);
				// contains compares by id only, so a share from the extras ticks the cached option
				// with the same key whatever its stored name.
				item.setSelect(shares != null && shares.contains(item));
				list.add(item);
			}
		} catch (JSONException e) {
			SeuLogUtil.error(TAG, "解析json数据失败", e);
		}
		selectDefault();
	}

	/**
	 * Leaves any existing selection alone; only when nothing is ticked does it tick every item
	 * whose id is "p".
	 */
	private void selectDefault() {
		for (AttributesItem item : list) {
			if (item.isSelect()) {
				return;
			}
		}
		for (AttributesItem item : list) {
			if ("p".equals(item.getId())) {
				item.setSelect(true);
			}
		}
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AttributesItem item = list.get(position);
			if (option == 3) {
				Intent intent = new Intent();
				intent.putExtra("sexSelect", item.getName());
				setResult(RESULT_OK, intent);
				finish();
				return;
			}
			// Tapping "a" or "p" clears the whole list and ticks that item, even if it was already
			// ticked. Tapping any other option clears "a" and "p" and toggles itself, so several
			// ordinary options can be ticked together.
			boolean exclusive = "a".equals(item.getId()) || "p".equals(item.getId());
			boolean select = exclusive || !item.isSelect();
			for (AttributesItem other : list) {
				if (exclusive || "a".equals(other.getId()) || "p".equals(other.getId())) {
					other.setSelect(false);
				}
			}
			item.setSelect(select);
			// Unticking the last ordinary option leaves nothing selected, so this falls back to
			// "p". For example, with only k ticked, tapping k turns k off, nothing is left ticked,
			// and "p" is ticked.
			selectDefault();
			adapter.notifyDataSetChanged();
		}
	};

	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Selected items keep list order, so a chosen "p" option comes first when the cache
			// was built by loadShares.
			ArrayList<AttributesItem> selected = new ArrayList<AttributesItem>();
			for (AttributesItem item : list) {
				if (item.isSelect()) {
					selected.add(item);
				}
			}
			Intent intent = new Intent();
			intent.putExtra("sharesSelect", selected);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private class SelectAdapter extends ArrayAdapter<AttributesItem> {
		SelectAdapter() {
			super(SelectTypeSharePopupWindow.this, R.layout.item_my_attributes, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_my_attributes, parent, false);
			}
			AttributesItem item = list.get(position);
			((TextView) convertView.findViewById(R.id.attribute_name_view)).setText(item.getName());
			// INVISIBLE rather than GONE keeps the tick's space, so the row layout is the same
			// whether ticked or not.
			convertView.findViewById(R.id.attribute_select_view).setVisibility(item.isSelect() ? View.VISIBLE : View.INVISIBLE);
			ImageView powerView = (ImageView) convertView.findViewById(R.id.attribute_power_view);
			if (option == 3) {
				powerView.setVisibility(View.GONE);
			} else {
				// shareIcon takes a list, so each row wraps its own item in a one-element list to
				// get the icon for that single option.
				List<AttributesItem> one = new ArrayList<AttributesItem>();
				one.add(item);
				powerView.setImageResource(UserDetailAdapter.shareIcon(one));
			}
			return convertView;
		}
	}

	/** 取可见范围的选项，存入 shares_other_attributes，“不公开”在最前 */
	static void loadShares(final Context context, String type) {
		RequestParams params = new RequestParams();
		params.put("type", type);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray sharesJArray = response.getJSONObject("data").getJSONArray("shares");
							JSONArray options = new JSONArray();
							options.put(new JSONObject().put("key", "p").put("name", "不公开"));
							for (int i = 0; i < sharesJArray.length(); i++) {
								JSONObject obj = sharesJArray.getJSONObject(i);
								options.put(new JSONObject().put("key", obj.get("key")).put("name", obj.get("name")));
							}
							PreferenceUtil.getInstance(context.getApplicationContext()).savePersistUser(SHARES_KEY, options.toString());
						} else {
							SeuLogUtil.error(LOG_TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(LOG_TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/** 选中的范围用逗号连接，“不公开”为空位 */
	static String sharesParam(List<AttributesItem> shares) {
		String result = "";
		for (AttributesItem item : shares) {
			result += ("p".equals(item.getId()) ? "" : item.getId()) + ",";
		}
		return result.length() > 0 ? result.substring(0, result.length() - 1) : result;
	}
}
