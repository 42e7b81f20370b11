/*
 * Binds a list of Chat messages to rows that show a date header, mixed content, the sender name
 * and a minute time, and wires each row for tap and long-press actions. A tap opens the message's
 * link URL in HtmlAppActivity, with message and current-user query parameters appended. A long
 * press shows a dialog to copy or delete the message, and to forward it when its deliver status is
 * 2. Deletion posts to the server, and on a "1" result removes the Chat from the list the adapter
 * shares with its creator, then refreshes the rows.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天的ListView的Adapter,用于显示
 */
public class HasReadListViewAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this with the caller's list by reference. Removals in
	 * deleteMsgFromNet therefore also change the caller's list, and items the caller adds appear
	 * after notifyDataSetChanged.
	 */
	private List<Chat> cons = new ArrayList<Chat>();// 消息数据集

	private LayoutInflater inflater;

	private Context mCtx;

	public HasReadListViewAdapter(Context _mCtx, List<Chat> _cons) {
		super();
		mCtx = _mCtx;
		inflater = LayoutInflater.from(mCtx);
		this.cons = _cons;
	}

	public int getCount() {
		return cons.size();
	}

	public Object getItem(int position) {
		return cons.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so after a deletion the messages below it get different
		// ids.
		return position;
	}

	/**
	 * Builds a row or reuses one, and stores the holder as the view tag at the end so a recycled
	 * convertView can be read back through getTag. Both listeners are replaced on every bind, so
	 * they act on the Chat at this position and not on the one the recycled row showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final Chat con = cons.get(position);
		NotReadHolder holder = null;
		MsgOnLongClickListener onlongLis = new MsgOnLongClickListener(con);
		if (convertView == null) {
			holder = new NotReadHolder();
			convertView = inflater.inflate(R.layout.item_nfls_msg, null);
			holder.itemMsg = (LinearLayout) convertView
					.findViewById(R.id.item_msg);
			holder.sampleTime = (TextView) convertView
					.findViewById(R.id.sample_time);
			holder.msgContent = (ItemDialogMixLayout) convertView
					.findViewById(R.id.main_content);
			holder.fromName = (TextView) convertView
					.findViewById(R.id.from_name);
			holder.minuteTime = (TextView) convertView
					.findViewById(R.id.minute_time);
		} else {
			holder = (NotReadHolder) convertView.getTag();
		}

		
		holder.sampleTime.setText(DateUtil.getDateSimpleStr(con.getTimeStamp()));
		
		holder.msgContent.setMixText(con.getChatMix());
		
		holder.fromName.setText(con.getChatterName());
		holder.minuteTime.setText(DateUtil.getDateMinuteStr(con.getTimeStamp()));
		
		holder.itemMsg.setOnLongClickListener(onlongLis);

		holder.itemMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Acts only when the link URL is non-null, non-empty and not the literal text
				// "null"; otherwise the tap does nothing.
				if(con.getImLinkUrl()!= null && !con.getImLinkUrl().equals("") && !con.getImLinkUrl().equals("null")){
					User user = SeuMobileUtil.getCurrentUser();
					
					// With no current user, the uid and uxid values are left empty instead of
					// failing. recvBoxId is always sent with an empty value.
					String linq = "iportal.im.imid="+con.getId()
							+"&iportal.im.recvUid="+(user == null ? "" : user.getId())
							+"&iportal.im.recvUxid="+(user == null ? "" : user.getUxid())
							+"&iportal.im.recvBoxId="
							+"&ucp_sendMsgId="+con.getImAttribute("ucp_sendMsgId");
					
					String url = con.getImLinkUrl();
					
					// The separator depends on whether a query already exists: "page" becomes
					// "page?iportal.im.imid=...", while "page?a=1" becomes
					// "page?a=1&iportal.im.imid=...".
					if(url.indexOf("?") != -1){
						url = url + "&" + linq;
					}else{
						url = url + "?" + linq;
					}
					
					Intent i = new Intent(mCtx, HtmlAppActivity.class);
					i.putExtra("appUrl",url );
					mCtx.startActivity(i);
				}
			}
		});
		
		convertView.setTag(holder);
		return convertView;
	}

	class NotReadHolder {
		LinearLayout itemMsg;
		TextView sampleTime;
		ItemDialogMixLayout msgContent;
		TextView fromName;
		TextView minuteTime;
	}

	/**
	 * Captures the Chat at bind time, so the dialog acts on that message even if the row is later
	 * recycled for another one.
	 */
	class MsgOnLongClickListener implements View.OnLongClickListener {

		private Chat item;

		public MsgOnLongClickListener(Chat _item) {
			super();
			this.item = _item;
		}

		public boolean onLongClick(View view) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
			builder.setTitle("操作");
			String[] items;
			// The forward entry exists only for deliver status 2, so the which == 2 branch below
			// can only run for such messages.
			if (item.getDeliverStatus() == 2) {
				items = new String[] { "复制消息内容", "删除消息", "转发" };
			} else {
				items = new String[] { "复制消息内容", "删除消息" };
			}
			builder.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// For choice 0, each listed content type shows a toast and sets the
							// clipboard to an empty string; any other type copies its text.
							if (which == 0) {
								ClipboardManager clip = (ClipboardManager) mCtx
										.getSystemService(Context.CLIPBOARD_SERVICE);
								// 图片
								if (item.getContentType() == 1
										|| item.getContentType() == 10) {
									Toast.makeText(mCtx, "图片不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");

									// 语音
								} else if (item.getContentType() == 4
										|| item.getContentType() == 11) {
									Toast.makeText(mCtx, "语音不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
									// 文件
								} else if (item.getContentType() == 12) {
									Toast.makeText(mCtx, "文件不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
									// 新闻
								} else if (item.getContentType() == 16) {
									Toast.makeText(mCtx, "新闻不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 20) {
									Toast.makeText(mCtx, "不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
									// 定位
								} else if (item.getContentType() == 13) {
									Toast.makeText(mCtx, "位置不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
									// 链接
								} else if (item.getContentType() == 14) {
									Toast.makeText(mCtx, "链接不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else {
									String content = item.getContent();
									// Replaces each mention tag of the form <at ... uid ... uxid
									// ... name .../>, matched non-greedily, with one space. For
									// example, "hi <at uid=1 uxid=2 name=Li/>!" is copied as "hi
									// !".
									content = content.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
									clip.setText(content);
								}
							} else if (which == 1) {
								// 状态为1、3、6、7的消息不删除
								if (item.getDeliverStatus() == 3
										|| item.getDeliverStatus() == 1) {

								} else if (item.getDeliverStatus() == 2) {
									// Status 2, and through the final else every status other than
									// 1, 3, 6 and 7, reaches the server delete. The empty branches
									// leave the message untouched and only close the dialog.
									deleteMsgFromNet(item);
								} else if (item.getDeliverStatus() == 6
										|| item.getDeliverStatus() == 7) {

								} else {
									deleteMsgFromNet(item);
								}
							} else if (which == 2) {
								
								// Content type 20 cannot be forwarded. Returning here also skips
								// dialog.dismiss() below, so the choice dialog stays open.
								if (item.getContentType() == 20) {
									Toast.makeText(mCtx, "不能转发",
											Toast.LENGTH_SHORT).show();
									return;
								}
								
								Chat refChat = ChatOperationUtil
										.refChat(mCtx, item.getContent(),
												item.getContentType());
								String resId = ChatOperationUtil
										.getResId(item);
								String thumbResId = ChatOperationUtil.getThumbResId(item);
								// Resource ids are rewritten as "ref:<message id>:<resId>"; for
								// example, id m1 and resId abc give "ref:m1:abc". An id that
								// already starts with "ref" is kept as it is instead of gaining a
								// second prefix.
								if (resId.length() > 0 && !resId.startsWith("ref")) {
									ChatOperationUtil.setResId(refChat, "ref:"
											+ item.getId() + ":" + resId);

								}
								// Unlike resId, the thumbnail id is checked for null before use.
								if (thumbResId != null && thumbResId.length() > 0&& !thumbResId.startsWith("ref")) {
									ChatOperationUtil.setThumbResId(refChat,
											"ref:" + item.getId() + ":"
													+ thumbResId);

								}
								// 如果需要更多状态,需要增加
								if (item.getDeliverStatus() == 2) {
									// The copy carries status 2 only when the source message had
									// it; every other source status becomes 1.
									refChat.setDeliverStatus(2);
								} else {
									refChat.setDeliverStatus(1);
								}

								Intent i = new Intent(mCtx,
										DialogRefSelectConvActivity.class);
								i.putExtra("refChat", refChat);

								mCtx.startActivity(i);
							}

							dialog.dismiss();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();

			// Returning true consumes the long press, so the row's click listener does not also
			// fire.
			return true;
		}
	}

	/**
	 * 删除消息
	 * 
	 * @param chat
	 */
	private void deleteMsgFromNet(final Chat chat) {
		// Sends the owner id and the message id. The local list changes only after the server
		// answers.
		final String tempMsgId = chat.getId();

		RequestParams params = new RequestParams();
		params.put("ownerId", chat.getMyId());
		params.put("messageId", tempMsgId);

		SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						if (response != null) {
							try {
								// Only a "1" result removes the Chat (matched by equals inside
								// remove) and refreshes the rows; any other result logs the
								// server's reason. A missing result or reason key throws
								// JSONException, which is logged.
								if (response.getString("result").equals("1")) {
									cons.remove(chat);
									HasReadListViewAdapter.this.notifyDataSetChanged();

								} else {
									String reason = response
											.getString("reason");
									// toString() here belongs to the anonymous handler and serves
									// as the log tag.
									SeuLogUtil.error(toString(), reason);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(toString(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
				});
	}

}
