/*
 * Shows the message history between the logged-in user and one target as a list with
 * pull-to-refresh and load-more, fetched from the server one page at a time. onCreateView reads
 * targetId and targetName from the arguments and the user from the stored login JSON, then asks
 * for the first page with an empty messageId. Each successful reply is parsed into Chat items that
 * are appended to chatData, the list the adapter shares, and the last item's id is kept in
 * messageId as the cursor for onLoadMore. onRefresh empties the list, stores the refresh time and
 * fetches from the start again.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NflsHasReadFragment extends BaseFragment implements XListView.IXListViewListener {

	private SherlockFragmentActivity mCtx;

	private static final long timeout = 50000;

	private NewsListView hasReadListView;
	private HasReadListViewAdapter hasReadListViewAdapter;
	private GifMovieView emptyView;

	/**
	 * Shared with the adapter: each fetch appends to it and each refresh clears it, followed by
	 * notifyDataSetChanged.
	 */
	private List<Chat> chatData = new ArrayList<Chat>();

	private long lastMsgTime = System.currentTimeMillis();

	private String targetId = "";
	private String userId = "";
	private String userName = "";
	private String targetName = "";
	/**
	 * Id of the last row received, sent as the cursor of the next load-more request. A refresh
	 * sends an empty one instead, and the next non-empty reply overwrites it.
	 */
	private String messageId = "";
	private String lastRefreshTime = "刚刚";

	public static NflsHasReadFragment newInstance() {
		NflsHasReadFragment p = new NflsHasReadFragment();
		return p;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_nfls_has_read, null);

		hasReadListView = (NewsListView) v.findViewById(R.id.listview_nfls_has_read_msg);
		emptyView = (GifMovieView) v.findViewById(R.id.empty_gif_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyView.setVisibility(View.VISIBLE);
		// The arguments must be present, because getString is called on this bundle without a null
		// check.
		Bundle bundle = getArguments();
		targetId = bundle.getString("targetId");
		targetName = bundle.getString("targetName");
		// 读取当前用户信息
		String userJson = PreferenceUtil.getInstance(getActivity()).queryPersistSysString("login_user");
		// If the JSON cannot be parsed or lacks userId, userId stays empty and no request is ever
		// sent, so the list stays empty with the loading animation showing.
		if (userJson != null && userJson.length() > 1) {
			JSONObject obj;
			try {
				obj = new JSONObject(userJson);
				userId = new Address("u", obj.get("userId").toString()).toString();
				userName = obj.getString("username");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		chatData.clear();
		String _messageId = "";
		// The request is asynchronous; its handler fills chatData, which the adapter set up below
		// then shows.
		getMsgDataFromNet(_messageId);
		hasReadListViewAdapter = new HasReadListViewAdapter(mCtx, chatData);
		hasReadListView.setXListViewListener(this);
		// Load-more stays off until a reply shows a full page.
		hasReadListView.setPullLoadEnable(false);
		hasReadListView.setPullRefreshEnable(true);
		hasReadListView.setAdapter(hasReadListViewAdapter);

		lastRefreshTime = PreferenceUtil.getInstance(mCtx).queryCacheSysString(SettingManager.RefreshMsg_nfls);
		// A stored "0" stands for no earlier refresh and gets the default label; any other value
		// is formatted by DateUtil.
		if (lastRefreshTime.equals("0")) {
			lastRefreshTime = "刚刚";
		} else {
			lastRefreshTime = DateUtil.getDateStr(lastRefreshTime);
		}
		Log.e("sss", "fffffff +onCreateView");
		return v;
	}

	private void getMsgDataFromNet(String _messageId) {
		// With an empty user id no request is made, so neither the callbacks nor onFinish run and
		// the list indicators are not stopped.
		if (!userId.equals("")) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("ownerId", userId);
			requestParams.put("targetId", targetId);
			// The page size sent here is the same PageSize the reply length is compared with
			// below.
			requestParams.put("count", SettingManager.PageSize);
			requestParams.put("messageId", _messageId);
			requestParams.put("isRecent", "0");
			SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, requestParams, new SudyJsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response != null) {
						try {
							if (response.getString("result").equals("1")) {
								JSONArray array = response.getJSONArray("data");
								List<Chat> chats = new ArrayList<Chat>();
								// Parses every row. A missing required key throws JSONException,
								// which is caught below, and then the whole page is dropped with
								// nothing added.
								for (int i = 0; i < array.length(); i++) {
									Chat chat = new Chat();
									JSONObject item = array.getJSONObject(i);
									String preMsgId = "";
									// Each chat records the id of the row after it, and the last
									// row gets an empty one. Example: rows A, B, C give A the id
									// of B, B the id of C, and C an empty string.
									if (i + 1 < array.length()) {
										preMsgId = array.getJSONObject(i + 1).getString("messageId");
									}
									chat.setPreMessageId(preMsgId);
									chat.setContent(item.getString("content"));
									chat.setContentType(Integer.parseInt(item.getString("contentType")));
									// Every server row gets the fixed deliver status 2 here and
									// the fixed upload state 1 below.
									chat.setDeliverStatus(2);
									chat.setId(item.getString("messageId"));
									// A businessType of JSON null, read as the text "null", falls
									// back to 0.
									chat.setBusinessType(item.getString("businessType") != null && !item.getString("businessType").equals("null") ? Integer.parseInt(item.getString("businessType")) : 0);
									if (item.has("businessTypeName")) {
										chat.setBusinessTypeName(item.getString("businessTypeName"));
									}
									if (item.has("messageType")) {
										chat.setMessageType(item.getInt("messageType"));
									}else {
										chat.setMessageType(0);
									}

									// deal is true only when isRecent is the text "0".
									chat.setDeal(item.getString("isRecent") != null && item.getString("isRecent").equals("0"));
									int inout = Integer.parseInt(item.getString("inout"));
									chat.setInOut(inout);
									// inout 0 puts the user on the receiving side: myId is the
									// recipient and the chatter is the sender, named by fromName.
									// Any other value swaps them and takes the name from
									// toUserName.
									if (inout == 0) {
										chat.setMyId(item.getString("toUserId"));
										chat.setChatterId(item.getString("fromUserId"));
										if (item.has("fromName")) {
											chat.setChatterName(item.getString("fromName"));
										}
									} else {
										chat.setMyId(item.getString("fromUserId"));
										chat.setChatterId(item.getString("toUserId"));
										if (item.has("toUserName")) {
											chat.setChatterName(item.getString("toUserName"));
										}
									}
									if (item.has("attributes")) {
										chat.setAttributes(item.getString("attributes"));
									}
									if (item.has("contentVersion")) {
										chat.setVersion(item.get("contentVersion").toString());
									}
									chat.setUploadState(1);
									chat.setTimeStamp(Long.parseLong(item.getString("timeStamp")));
									chats.add(chat);
								}

								if (chats != null && chats.size() > 0) {
									// The last row's id becomes the cursor for the next
									// onLoadMore.
									messageId = chats.get(chats.size() - 1).getId();
									chatData.addAll(chats);
									hasReadListView.setPullLoadEnable(true);
								} else {
									hasReadListView.stopLoadMore();
								}
								// Load-more stays enabled only after a full page. With PageSize at
								// 20, a page of 20 keeps it on and a page of 7 turns it off.
								if (chats.size() < SettingManager.PageSize) {
									hasReadListView.setPullLoadEnable(false);
								} else {
									hasReadListView.setPullLoadEnable(true);
								}
								hasReadListView.stopRefresh();
								hasReadListViewAdapter.notifyDataSetChanged();
								if (chats != null && chats.size() > 0) {
									emptyView.setVisibility(View.GONE);
								} else {
									// With no rows, the loading animation is replaced by the
									// no-data image, which stays visible.
									emptyView.setMovieResource(R.drawable.no_data);
								}
							} else {
								// Any result other than "1" only logs the reason. Nothing is added;
								// onFinish ends the indicators.
								SeuLogUtil.error(TAG, response.getString("reason"));

							}
						} catch (JSONException e) {
							SeuLogUtil.error(TAG, "解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onFinish() {
					// After any outcome the refresh and load-more indicators end, and the loading
					// animation, still shown only while no page has arrived, gives way.
					hasReadListView.stopRefresh();
					hasReadListView.stopLoadMore();
					emptyView.setMovieResource(R.drawable.no_data);
					super.onFinish();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("sss", "fffffff +onResume");
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// Clears before fetching, so the list shows empty until the reply refills it from the
		// first page.
		chatData.clear();
		lastRefreshTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
		// The time is saved before the request, so it records the attempt whether or not the fetch
		// succeeds.
		PreferenceUtil.getInstance(mCtx).saveCacheSys(SettingManager.RefreshMsg_nfls, lastRefreshTime);
		hasReadListView.setRefreshTime(DateUtil.getDateStr(lastRefreshTime));
		getMsgDataFromNet("");
	}

	@Override
	public void onLoadMore() {
		// Continues from the last stored id. An empty reply leaves messageId at its earlier value
		// and turns load-more off.
		getMsgDataFromNet(messageId);
	}
}
