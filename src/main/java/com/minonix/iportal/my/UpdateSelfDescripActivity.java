/*
 * Screen for editing the signed-in user's self-introduction text and choosing who it is shared
 * with. On creation it wires an adapter to listPreviliege, loads the text and edit permissions
 * from the launching intent, and asks the server for share options. Those options, with a local
 * "p" entry placed first, are saved to preferences, read back into listPreviliege, and preselected
 * from the intent's "selfDesPriviList" extra. Saving posts the text and a comma-joined id string,
 * and on result "1" returns both to the caller. Pressing back compares the current state with the
 * intent extras and asks whether to save.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSelfDescripActivity extends BaseActivity implements
		View.OnTouchListener {
	/**
	 * Set to false when a save request is sent and back to true in onSuccess or onFailure, so a
	 * second save while a request is pending sends nothing.
	 */
	private boolean clickable = true;
	private EditText selfDesContent;
	private long myID; // 用户ID
	/**
	 * The adapter keeps this same list reference, so edits made here show up after
	 * notifyDataSetChanged.
	 */
	private List<AttributesItem> listPreviliege = new ArrayList<AttributesItem>(); // 权限列表
	private SelectAttributesAdapter adapterPreviliege; // 权限ListView适配器
	/**
	 * Only the back handler sets this, and no line resets it to false, so a change seen on one
	 * back press still counts on the next.
	 */
	private boolean isDataChange = false;
	private SimpleScrollListView simpleViewPreViliege;
	/**
	 * Defaults to true when the intent has no such extra (see loadIntentData); tipListener reads
	 * it on every tap of the text field.
	 */
	private boolean selfDescripCanUpdateContent; // 个性签名内容是否可修改
	private boolean selfDescripCanUpdateShare; // 个性签名可分享给谁是否可修改
	private String cannotUpdateSelfDesTip; // 个性签名不可修改的提示信息
	TextView previliegeNoDataView;
	private LinearLayout selfPriviligeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_selfdesc);
		selfDesContent = (EditText) findViewById(R.id.update_self_view);
		selfDesContent.setOnClickListener(tipListener);
		simpleViewPreViliege = (SimpleScrollListView) findViewById(R.id.slistview_attribute_previliege); 
		previliegeNoDataView = (TextView) findViewById(R.id.no_previliege_view);
		selfPriviligeLayout = (LinearLayout)findViewById(R.id.self_privilige_layout);
		// dataSort 2 takes the non-1 branch in getView, which picks the icon image by item id.
		adapterPreviliege = new SelectAttributesAdapter(
				UpdateSelfDescripActivity.this, listPreviliege, 2);
		simpleViewPreViliege.setAdapter(adapterPreviliege);
		simpleViewPreViliege.setOnItemClickListener(itemClickPreViliege); 
		myID = SeuMobileUtil.getLoginUserId(getApplicationContext());
		initActionBar();
		// The request is asynchronous, so listPreviliege stays empty until the response arrives;
		// the adapter is attached before this so the response can notify it.
		getTypesSharesFromNet();
		ScrollView sv = (ScrollView)findViewById(R.id.scroll_view_self_des);
	    sv.smoothScrollTo(0, 0);
		// Reads the text and the two permission flags; getTypesSharesFromNet reads its own extra
		// from the intent, so the two calls do not depend on each other's order.
		loadIntentData();
		selfDesContent.setOnTouchListener(this);
	}

	/**
	 * The left icon triggers backListener and the right "保存" text triggers sendListener, which
	 * calls saveContentToNet.
	 */
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("个性签名", 0);
		builder.rightViewOptions(R.drawable.app_bg, sendListener);
		builder.rightTextViewOptions("保存",0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * Content over 200 chars (String.length counts UTF-16 units) only shows a toast, sends nothing
	 * and leaves clickable untouched.
	 */
	private void saveContentToNet() {
		String content = selfDesContent.getText().toString();
		if (content.length()>200) {
			Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
		}else{
			// Hides the keyboard before the request so the result toast or returned screen is not
			// covered.
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(selfDesContent.getWindowToken(), 0);
			if (clickable) {
				clickable=false; 
				RequestParams param=new RequestParams(); 
				
				param.put("selfIntro", content);
				String shares = "";
				// Final because the response handler reads it later; it holds the selected items
				// in list order and becomes the result extra.
				final List<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
  	            for(AttributesItem item : listPreviliege){
  	            	if(item.isSelect()){
  	            		// Selected "p" adds only a separator, so selected ids "3" and "5" give
  	            		// "3,5," then "3,5", while "p" alone gives "," then "", an empty shares
  	            		// value.
  	            		if(item.getId().equals("p")){
  	            			shares += ",";
  	            		}else{
  	            			shares += item.getId() + ",";
  	            		}
  	            		selfDesPriviList.add(item);
  	      			}
  	            }
  	            if(shares.length() > 0){
  	            	shares = shares.substring(0, shares.length()-1);
  	            }
				param.put("shares", shares);
				param.setNeedLogin(true);
				// The handler runs later; clickable is reset in both outcomes so saving can be
				// retried.
				SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, param, new SudyJsonHttpResponseHandler(){
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						clickable=true;
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						clickable=true;
						try {
							// A null response only re-enables saving; a result other than "1" logs
							// the reason and keeps the screen open.
							if(response!=null){
								if (response.getString("result").equals("1")) {
									Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
									Intent intent = new Intent();
									intent.putExtra("selfDesContent", selfDesContent.getText().toString());
									// Stored as a Serializable extra, so the caller reads it back
									// with getSerializableExtra under "listPreviliege".
									intent.putExtra("listPreviliege", (Serializable)selfDesPriviList); 
									// The caller gets the new text and the selected items.
									setResult(RESULT_OK, intent);
									finish();
								}else {					  										
									SeuLogUtil.error(TAG, response.getString("reason"));
								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(TAG, "解析json数据失败", e);
						}
						super.onSuccess(statusCode, headers, response);
					}
					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
			}
		}
	}
 
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// isOpen starts true. On a tap it stays true only if softInputMode is 0; then the else
			// branch clears it and hides the keyboard, so the next tap runs the change check. A
			// nonzero mode goes straight to the check.
			if (isOpen) {
				isOpen = getWindow().getAttributes().softInputMode == 0;
			}
			if(!isOpen){
				String oldSelfDesContent = null;
				// A missing extra counts as "", the same default loadIntentData puts in the field,
				// so an untouched empty text is no change.
				if(getIntent().getStringExtra("selfDesContent") == null){
					oldSelfDesContent = "";
				}else{
					oldSelfDesContent = getIntent().getStringExtra("selfDesContent");
				}
				
				String newSelfDesContent = selfDesContent.getText().toString();
				if (!oldSelfDesContent.equals(newSelfDesContent)) {
					isDataChange = true;
				}

				// Null when the caller passed no selection; the size check below then treats the
				// selection as changed.
				ArrayList<AttributesItem> selfDesPriviList = (ArrayList<AttributesItem>) getIntent().getSerializableExtra("selfDesPriviList");
				List<AttributesItem> tempList = new ArrayList<AttributesItem>();
				for(AttributesItem item : listPreviliege){
					if(item.isSelect()){
						tempList.add(item);
					}
				}
				// Selections count as unchanged only if the sizes match and every original item is
				// found in the current ones. The match relies on AttributesItem's equals. A missing
				// original list counts as a change, as an empty one does.
				if(selfDesPriviList != null && selfDesPriviList.size() == tempList.size()){
					for(AttributesItem item : selfDesPriviList){
						if(!tempList.contains(item)){
							isDataChange = true;
							break;
						}
					}
				}else{
					isDataChange = true;
				}
				
				// Confirming calls saveContentToNet, which finishes only after a server result of
				// "1"; cancelling discards the edits and finishes.
				if (isDataChange) {
					AlertDialog dialog = new AlertDialog.Builder(UpdateSelfDescripActivity.this).create();
					dialog.setTitle("提示");
					dialog.setMessage("您有数据修改，是否保存？");
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									saveContentToNet();
								}
							});
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									UpdateSelfDescripActivity.this.finish();
								}
							});
					dialog.show();
				} else {
					UpdateSelfDescripActivity.this.finish();
				}
			}
			else{
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			}
		}
	};
	boolean isOpen = true;
	private View.OnClickListener sendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveContentToNet();
		}

	};

	/**
	 * "a" and "p" are exclusive: tapping either clears every other item and selects it, and
	 * tapping it again keeps it selected. Any other id toggles itself and clears "a" and "p", so
	 * several ordinary ids can be selected together.
	 */
	private AdapterView.OnItemClickListener itemClickPreViliege = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			AttributesItem item = listPreviliege.get(position);
			if("a".equals(item.getId())){
				for(AttributesItem item2 : listPreviliege){
					item2.setSelect(false);
				}
				item.setSelect(true);
			}else if("p".equals(item.getId())){
				for(AttributesItem item2 : listPreviliege){
					item2.setSelect(false);
				}
				item.setSelect(true);
			}else{
				for(AttributesItem item2 : listPreviliege){
					if("a".equals(item2.getId()) || "p".equals(item2.getId())){
						item2.setSelect(false);
					}
				}
				item.setSelect(!item.isSelect());
				// The loop stops at the first selected item, so count is only 0 or 1. Example:
				// with [p, 3, 5] and only 3 selected, tapping 3 leaves count 0 and "p" is
				// reselected.
				int count = 0;
				for (AttributesItem item3 : listPreviliege) {
					if(item3.isSelect()){
						count ++;
						break;
					}
				}
				// nothing selected: fall back to the first "not public" entry
				if(count == 0){
					for (AttributesItem item4 : listPreviliege) {
						if("p".equals(item4.getId())){
							item4.setSelect(true);
							break;
						}
					}
				}
			}
			adapterPreviliege.notifyDataSetChanged();
		}
	};
	
	/**
	 * Renders listPreviliege rows with a name, a check mark for selected items and a per-id icon;
	 * it reads the caller's list directly instead of a copy.
	 */
	public class SelectAttributesAdapter extends BaseAdapter {
		private Context ctx;
		private List<AttributesItem> list;
		private LayoutInflater inflater;
		private int dataSort;
		private Toast toast;

		public SelectAttributesAdapter(Context context,
				List<AttributesItem> list, int dataSort) {
			this.ctx = context;
			this.list = list;
			inflater = LayoutInflater.from(ctx);
			this.dataSort = dataSort;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Positions double as ids because items carry no numeric id here.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			AttributesItem item = (AttributesItem) getItem(position);
			// A new row inflates and fills a ViewHolder; a recycled row reuses the holder stored
			// in its tag, which is set again at the end of each call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_attributes,
						null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.attribute_name_view);
				holder.selectView = (ImageView) convertView
						.findViewById(R.id.attribute_select_view);
				holder.powerView = (ImageView) convertView
						.findViewById(R.id.attribute_power_view);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Both branches hide powerView; for dataSort other than 1 the image is still chosen:
			// "a", "p", or any other id.
			if (dataSort == 1) {
				holder.powerView.setVisibility(View.GONE);
			} else {
				holder.powerView.setVisibility(View.GONE);
				if("a".equals(item.getId())){
					holder.powerView.setImageResource(R.drawable.limit_totally_open);
				}else if("p".equals(item.getId())){
					holder.powerView.setImageResource(R.drawable.limit_totally_close);
				}else{
					holder.powerView.setImageResource(R.drawable.limit_some_open);
				}
			}
			// The check mark follows isSelect, so notifyDataSetChanged after a tap redraws every
			// row's selection.
			if (item.isSelect()) {
				holder.selectView.setVisibility(View.VISIBLE);
			} else {
				holder.selectView.setVisibility(View.GONE);
			}
			holder.nameView.setText(item.getName());
			convertView.setTag(holder);
			return convertView;
		}

		private class ViewHolder {
			TextView nameView;
			ImageView selectView;
			ImageView powerView;
		}
	}

	/**
	 * The "type" value "phone" and the login flag are sent with the request; the response fills
	 * listPreviliege by appending, not replacing.
	 */
	private void getTypesSharesFromNet(){
		
		RequestParams param = new RequestParams();
		param.put("type","phone");
		param.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, param, new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						try {
							if (response != null) {
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONObject obj = response.getJSONObject("data");
									JSONArray sharesJArray = obj.getJSONArray("shares");

									// The local "p" entry goes first, so index 0 is always "p",
									// and the fallback at the end of this handler selects "not
									// public".
									JSONArray sharesPreferenceJArray = new JSONArray();
									JSONObject sharesPreferenceJObj1 = new JSONObject();
									sharesPreferenceJObj1.put("key", "p");
									sharesPreferenceJObj1.put("name", "不公开");
									sharesPreferenceJArray.put(sharesPreferenceJObj1);
		
									
									// Only "key" and "name" are copied from each server entry,
									// giving entries such as {"key":"3","name":...} after the "p"
									// entry.
									for(int i = 0; i < sharesJArray.length(); i++){
										JSONObject sharesJObj = sharesJArray.getJSONObject(i);
										JSONObject sharesPreferenceJObj = new JSONObject();
										sharesPreferenceJObj.put("key", sharesJObj.get("key"));
										sharesPreferenceJObj.put("name", sharesJObj.get("name"));
										sharesPreferenceJArray.put(sharesPreferenceJObj);
									}
									@SuppressWarnings("unchecked")
									ArrayList<AttributesItem> shares = (ArrayList<AttributesItem>)getIntent().getSerializableExtra("selfDesPriviList");
									// The list goes to preferences as a JSON string and is read
									// back and parsed, so listPreviliege is built from the stored
									// copy.
									PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("shares_other_attributes", sharesPreferenceJArray.toString());
									String sharesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("shares_other_attributes");
									JSONArray sharesArray = null;
									try {
										sharesArray = new JSONArray(sharesStr);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// A JSONException on one entry is printed and skips only that
									// entry; the others are still added.
									for (int i = 0; i < sharesArray.length(); i++) {
										try {
											JSONObject shareObj = sharesArray.getJSONObject(i);
											AttributesItem item = new AttributesItem();
											item.setId(shareObj.get("key").toString());
											item.setName(shareObj.get("name").toString());
											listPreviliege.add(item);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									/*select the shares passed in, otherwise the first item*/
									boolean flags = false;
									// Items are matched by id string, so passed-in ids absent from
									// the new list are ignored; if none match, flags stays false.
									if(shares != null && shares.size() > 0){
										for(AttributesItem item1 : shares){
											for (AttributesItem item2 : listPreviliege) {
												if(item1.getId().equals(item2.getId())){
													item2.setSelect(true);
													flags = true;
												}
											}
										}
									}
									if(!flags){
										listPreviliege.get(0).setSelect(true);
									}
									// The no-data text is hidden only once at least one option
									// exists.
									if (listPreviliege != null && listPreviliege.size() > 0) {
										previliegeNoDataView.setVisibility(View.GONE);
									}
									adapterPreviliege.notifyDataSetChanged(); 
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(TAG, "解析json数据失败", e);
						}
						super.onSuccess(statusCode, headers, response);
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
					
				});
	}
	
	/**
	 * Runs only when editing is disallowed; it shows the tip in a dialog when the tip is non-null
	 * and non-empty, and otherwise does nothing.
	 */
	private View.OnClickListener tipListener = new View.OnClickListener() {  
		  
        @Override  
        public void onClick(View v) {  
        	if (!selfDescripCanUpdateContent){  
	    	  	if(cannotUpdateSelfDesTip != null && 
	    	  			!"".equalsIgnoreCase(cannotUpdateSelfDesTip)){
	      	  		AlertDialog dialog = new AlertDialog.Builder(UpdateSelfDescripActivity.this).create();
					dialog.setTitle("提示");
					dialog.setMessage(cannotUpdateSelfDesTip);
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {  
	                    @Override  
	                    public void onClick(DialogInterface arg0, int arg1) {  
	                        arg0.dismiss();  
	                    }  
	                });   
					dialog.show();
	    	  	}
        	} 
        }
    };
    
    // keep the parent ScrollView from intercepting while the text field is touched
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.update_self_view:
			// The request passes up through every ancestor, and it is set on every event on this
			// field and cleared only on ACTION_UP, so scrolling inside the field does not scroll
			// the page.
			v.getParent().requestDisallowInterceptTouchEvent(true);
	        switch (event.getAction() & MotionEvent.ACTION_MASK) {  
	        case MotionEvent.ACTION_DOWN: break;
	        case MotionEvent.ACTION_UP: v.getParent().requestDisallowInterceptTouchEvent(false); break;
	        case MotionEvent.ACTION_POINTER_DOWN:  break;
	        case MotionEvent.ACTION_MOVE:  break;
	        } 
			break;
		default:
			break;
		}
		// Returning false leaves the touch unconsumed, so the EditText still handles it (cursor,
		// selection, click).
		return false;
	}
	
	/**
	 * Both permission flags default to true and a missing text defaults to "", so a bare intent
	 * opens an editable empty field with sharing shown.
	 */
	private void loadIntentData() {
		Intent intent = this.getIntent();
		String str = intent.getStringExtra("selfDesContent");
		selfDescripCanUpdateContent = intent.getBooleanExtra("selfDescripCanUpdateContent", true);
		selfDescripCanUpdateShare = intent.getBooleanExtra("selfDescripCanUpdateShare", true);
		cannotUpdateSelfDesTip = intent.getStringExtra("cannotUpdateSelfDesTip");
		str = (str == null) ? "" : str;
		selfDesContent.setText(str);
		if (selfDescripCanUpdateContent){
			selfDesContent.setEnabled(true);
	    	// Puts the cursor after the existing text so typing appends.
	    	selfDesContent.setSelection(str.length());
		} else{

			// The field stays enabled but cannot take focus, so taps still reach tipListener while
			// no text can be typed.
			selfDesContent.setFocusable(false);
			selfDesContent.setFocusableInTouchMode(false);
		}
		// Hiding the layout only hides the controls; saveContentToNet still sends the ids selected
		// in listPreviliege.
		if (selfDescripCanUpdateShare){
			selfPriviligeLayout.setVisibility(View.VISIBLE);
		} else{
			selfPriviligeLayout.setVisibility(View.GONE);
		}
	}
}
