/*
 * Runs a one-to-one chat between userId and targetId, both read from launch extras. The chats list
 * backs the adapter. loadLocal refills it from the database in ascending time order.
 * getHistoryFromNet then fetches a page from the server, stores it and calls loadLocal again. A
 * successful send appends the new message directly. sendChat is static so the forwarding screen
 * posts through the same path: it stores the message under the server's id and updates the
 * conversation before running the caller's callback. Subclasses switch to group display by
 * overriding isGroup.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.UpdateSelfInfoActivity;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单聊：extras userId ("u:<id>"), targetId, targetName
 */
public class DialogPersonActivity extends BaseActivity {

	private String userId = "";
	private String targetId = "";
	private String targetName = "";

	/**
	 * Backs DialogAdapter; change it in place and call notifyDataSetChanged rather than
	 * reassigning it.
	 */
	private List<Chat> chats = new ArrayList<Chat>();
	private DialogAdapter adapter;
	private EditText inputView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_dialog);
		userId = getIntent().getStringExtra("userId");
		targetId = getIntent().getStringExtra("targetId");
		targetName = getIntent().getStringExtra("targetName");
		UpdateSelfInfoActivity.initActionBar(this, targetName, backListener, null, null);
		ListView listView = (ListView) findViewById(R.id.dialog_listview);
		inputView = (EditText) findViewById(R.id.dialog_input);
		adapter = new DialogAdapter(this);
		listView.setAdapter(adapter);
		findViewById(R.id.dialog_send).setOnClickListener(sendListener);
		// Local messages show at once; the network page appears only after it has been saved and
		// reloaded.
		loadLocal();
		getHistoryFromNet();
	}

	/**
	 * 群聊显示发言人的名字
	 */
	protected boolean isGroup() {
		return false;
	}

	private void loadLocal() {
		// Cleared first so each call reflects only the database; on a query error the list stays
		// empty and that empty state is still pushed to the adapter.
		chats.clear();
		try {
			chats.addAll(DBHelper.getInstance(this).getChatDao().queryBuilder()
					.orderBy("timeStamp", true).where().eq("myId", new SelectArg(userId)).and()
					.eq("chatterId", new SelectArg(targetId)).query());
		} catch (SQLException e) {
			SeuLogUtil.error(TAG, "查询消息失败", e);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 取最新一页消息，存入本地后重新显示，并更新会话
	 */
	private void getHistoryFromNet() {
		RequestParams params = new RequestParams();
		params.put("ownerId", userId);
		params.put("targetId", targetId);
		params.put("count", SettingManager.PageSize);
		params.put("messageId", "");
		params.put("isRecent", "0");
		SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray array = response.getJSONArray("data");
							Dao<Chat, String> chatDao = DBHelper.getInstance(DialogPersonActivity.this).getChatDao();
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								Chat chat = new Chat();
								// The server messageId becomes the row key, so createOrUpdate
								// below updates a stored message instead of adding a duplicate
								// when the same page is fetched again.
								chat.setId(item.getString("messageId"));
								chat.setContent(item.getString("content"));
								chat.setContentType(Integer.parseInt(item.getString("contentType")));
								int inout = Integer.parseInt(item.getString("inout"));
								chat.setInOut(inout);
								chat.setMyId(userId);
								chat.setChatterId(targetId);
								// Every fetched message is filed under this screen's pair of ids,
								// which is the filter loadLocal uses.
								chat.setChatterName(targetName);
								if (item.has("attributes")) {
									chat.setAttributes(item.getString("attributes"));
								}
								// Fetched messages get the same delivered and uploaded states that
								// sendChat assigns after a successful send.
								chat.setDeliverStatus(2);
								chat.setUploadState(1);
								chat.setTimeStamp(Long.parseLong(item.getString("timeStamp")));
								chatDao.createOrUpdate(chat);
							}
							// Reloading from the database merges the fetched page with messages
							// already stored and restores time order.
							loadLocal();
							// 会话已读：清掉未读数，显示最新一条
							if (!chats.isEmpty()) {
								// The last element is the newest because loadLocal sorts
								// ascending.
								ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chats.get(chats.size() - 1));
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					} catch (SQLException e) {
						SeuLogUtil.error(TAG, "保存消息失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = inputView.getText().toString();
			// 空消息不发送
			if (text.trim().length() == 0) {
				return;
			}
			final Chat chat = new Chat();
			chat.setContent(text);
			chat.setContentType(0);
			// inOut 1 is the value the adapter reads as the user's own message.
			chat.setInOut(1);
			chat.setMyId(userId);
			chat.setChatterId(targetId);
			chat.setChatterName(targetName);
			// The input is cleared and the message shown only after the server accepts it, so a
			// failed send keeps the typed text.
			sendChat(DialogPersonActivity.this, chat, new Runnable() {
				@Override
				public void run() {
					inputView.setText("");
					// The message is appended rather than reloaded from the database; it lands at
					// the end, which matches the ascending order loadLocal uses.
					chats.add(chat);
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	/**
	 * 把chat发给它的chatterId；成功后以服务器的消息ID存入本地、更新会话，再执行onSent
	 */
	public static void sendChat(final Context ctx, final Chat chat, final Runnable onSent) {
		RequestParams params = new RequestParams();
		params.put("ownerId", chat.getMyId());
		params.put("targetId", chat.getChatterId());
		params.put("content", chat.getContent());
		params.put("contentType", chat.getContentType() + "");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Send_Msg_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject data = response.getJSONObject("data");
							Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
							// 转发的消息先以临时ID存过，换成服务器的ID
							if (chat.getId() != null) {
								// Removing the row under the old key before the id changes keeps
								// it from lingering beside the row stored under the new id.
								chatDao.deleteById(chat.getId());
							}
							chat.setId(data.getString("messageId"));
							chat.setTimeStamp(Long.parseLong(data.getString("timeStamp")));
							chat.setDeliverStatus(2);
							chat.setUploadState(1);
							chatDao.createOrUpdate(chat);
							ChatOperationUtil.updateThisConversation(ctx, chat);
							// onSent runs last and only on this path; a rejected send, a parse or
							// database error, or a network failure never calls it.
							onSent.run();
						} else {
							Toast.makeText(ctx, "发送失败", Toast.LENGTH_SHORT).show();
							SeuLogUtil.error("DialogPersonActivity", response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error("DialogPersonActivity", "解析json数据失败", e);
					} catch (SQLException e) {
						SeuLogUtil.error("DialogPersonActivity", "保存消息失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A transport failure shows the same toast as a rejected send and stores nothing.
				Toast.makeText(ctx, "发送失败", Toast.LENGTH_SHORT).show();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private class DialogAdapter extends ArrayAdapter<Chat> {

		private SmileyParser parser;

		public DialogAdapter(Context ctx) {
			super(ctx, 0, chats);
			parser = new SmileyParser(ctx);
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			Chat chat = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_msg_dialog, null);
			}
			TextView name = (TextView) convertView.findViewById(R.id.dialog_item_name);
			TextView content = (TextView) convertView.findViewById(R.id.dialog_item_content);
			// The user's own messages are labelled 我. In a group, incoming rows use the speaker
			// name when it is non-empty; otherwise they fall back to the chat partner's name.
			if (chat.getInOut() == 1) {
				name.setText("我");
			} else if (isGroup() && chat.getImSpeakerName().length() > 0) {
				name.setText(chat.getImSpeakerName());
			} else {
				name.setText(chat.getChatterName());
			}
			// Content is first resolved through ChatOperationUtil, then passed through smiley
			// replacement with the group flag.
			content.setText(parser.replace(ChatOperationUtil.getContentFromChat(getContext(), chat), isGroup()));
			return convertView;
		}
	}
}
