/*
 * Static helpers for chat messages. They read and write resource IDs on photo, sound and document
 * payloads, chosen by content types 10, 11 and 12, and build preview text for conversation rows.
 * They create or update conversation rows in the local database, both from single chats and from
 * server JSON, open a message-component app for a chat, pull @-mention user IDs out of tagged
 * text, and delete messages remotely and then locally. Shared state lives in DBHelper DAOs and
 * PreferenceUtil keys such as "APP_PACKAGE_NAME_" plus a chatter path, "APP_PACKAGE_NAME_ID" and
 * "QUERY_SESSION_LIST". Network callbacks feed private helpers: the public openAppMsg reaches the
 * private overload, httpQueryCons reaches analysisConversations, and deleteMsgFromNet reaches
 * deleteMsgFromLocal.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ChatOperationUtil {

	public static final int SAMPLE_RATE = 16000;
	public static final int BITRATE = 128;
	public static final int MODE = 1;
	public static final int QUALITY = 2;
	public static final int NUM_CHANNELS = 1;

	/**
	 * 内容资源的资源ID写入到chat中
	 * 
	 * @param chat
	 * @param resId
	 */
	public static void setResId(Chat chat, String resId) {
		// An empty resId changes nothing, not even the upload state; resId must be non-null
		// because length() is called on it. Content types 10, 11 and 12 pick the photo, sound or
		// document payload, and any other type only gets the upload-state update below.
		if (resId.length() != 0) {
			int type = chat.getContentType();
			if (type == 10) {
				ChatPhoto chatPhoto = chat.getChatPhoto();
				ChatPic pic = chatPhoto.getPic();
				if (pic == null) {
					pic = new ChatPic();
				}
				// The resource holder is written back into its payload, and the payload back into
				// the chat, through the setters instead of relying on in-place mutation of the
				// objects the getters returned.
				pic.setResId(resId);
				chatPhoto.setPic(pic);
				chat.setChatPhoto(chatPhoto);
			} else if (type == 11) {
				ChatSound chatSound = chat.getChatSound();
				ChatAudio audio = chatSound.getAudio();
				if (audio == null) {
					audio = new ChatAudio();
				}
				audio.setResId(resId);
				chatSound.setAudio(audio);
				chat.setChatSound(chatSound);
			} else if (type == 12) {
				ChatDocument chatDoc = chat.getChatDocument();
				ChatFile file = chatDoc.getFile();
				if (file == null) {
					file = new ChatFile();
				}
				file.setResId(resId);
				chatDoc.setFile(file);
				chat.setChatDocument(chatDoc);
			}
			// Reached for every content type once resId is non-empty, so an unsupported type is
			// still marked with upload state 1.
			chat.setUploadState(1);
		}
	}

	/**
	 * 从chat中取出内容资源的ID
	 * 
	 * @param chat
	 * @return
	 */
	public static String getResId(Chat chat) {
		int type = chat.getContentType();
		// Stays "" for content types other than 10, 11 and 12.
		String resId = "";
		if (type == 10) {
			ChatPhoto chatPhoto = chat.getChatPhoto();
			ChatPic pic = chatPhoto.getPic();
			// A missing holder is replaced by a fresh instance, so the result is whatever a new
			// ChatPic reports instead of an exception. The sound and document branches below do
			// the same.
			if (pic == null) {
				pic = new ChatPic();
			}
			resId = pic.getResId();
		} else if (type == 11) {
			ChatSound chatSound = chat.getChatSound();
			ChatAudio audio = chatSound.getAudio();
			if (audio == null) {
				audio = new ChatAudio();
			}
			resId = audio.getResId();
		} else if (type == 12) {
			ChatDocument chatDoc = chat.getChatDocument();
			ChatFile file = chatDoc.getFile();
			if (file == null) {
				file = new ChatFile();
			}
			resId = file.getResId();
		}
		return resId;
	}

	/**
	 * 把缩略图的资源ID写入到chat中
	 * 
	 * @param chat
	 * @param resId
	 */
	public static void setThumbResId(Chat chat, String resId) {
		// Same contract as setResId, for the thumbnail resource: empty input is ignored.
		if (resId.length() != 0) {
			int type = chat.getContentType();
			if (type == 10) {
				ChatPhoto chatPhoto = chat.getChatPhoto();
				ChatThumb thumb = chatPhoto.getThumb();
				if (thumb == null) {
					thumb = new ChatThumb();
				}
				thumb.setResId(resId);
				chatPhoto.setThumb(thumb);
				chat.setChatPhoto(chatPhoto);
			} else if (type == 11) {

			} else if (type == 12) {
				ChatDocument chatDoc = chat.getChatDocument();
				ChatThumb thumb = chatDoc.getThumb();
				if (thumb == null) {
					thumb = new ChatThumb();
				}
				thumb.setResId(resId);
				chatDoc.setThumb(thumb);
				chat.setChatDocument(chatDoc);
			}
			chat.setUploadState(1);
		}
	}

	/**
	 * 从chat中读出缩略图的资源ID
	 * 
	 * @param chat
	 * @return
	 */
	public static String getThumbResId(Chat chat) {
		// Returns "" for type 11 and for every type outside 10 to 12, mirroring setThumbResId.
		int type = chat.getContentType();
		String resId = "";
		if (type == 10) {
			ChatPhoto chatPhoto = chat.getChatPhoto();
			ChatThumb thumb = chatPhoto.getThumb();
			if (thumb == null) {
				thumb = new ChatThumb();
			}
			resId = thumb.getResId();
		} else if (type == 11) {
		} else if (type == 12) {
			ChatDocument chatDoc = chat.getChatDocument();
			ChatThumb thumb = chatDoc.getThumb();
			if (thumb == null) {
				thumb = new ChatThumb();
			}
			resId = thumb.getResId();
		}
		return resId;
	}

	/**
	 * 更新或创建当前会话
	 * 
	 * @param ctx
	 * @param chat
	 */
	public static void updateThisConversation(Context ctx, Chat chat) {
		// Finds the row keyed by the pair (userId = chat's own id, targetId = chatter id). If the
		// query fails, the exception is printed and a new row is built as if none existed.
		Conversation _con = null;
		Dao<Conversation, Long> conDao = null;
		try {
			conDao = DBHelper.getInstance(ctx).getConversationDao();
			QueryBuilder<Conversation, Long> builder = conDao.queryBuilder();
			builder.where().eq("userId", chat.getMyId())
					.and()
					.eq("targetId", chat.getChatterId());
			_con = conDao.queryForFirst(builder.prepare());
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// A new row gets a random long id and is flagged as a group box only when the chat carries
		// a non-empty speaker id.
		if (_con == null) {
			_con = new Conversation();
			_con.setId(RandomUtils.nextLong());
			_con.setTargetId(chat.getChatterId());
			_con.setUserId(chat.getMyId());
			String speakerId = chat.getImSpeakerId();
			if (speakerId == null || speakerId.length() == 0) {
				_con.setIsGroupBox(0);
			} else {
				_con.setIsGroupBox(1);
			}
		}
		// Mute flag and target name are refreshed from the chat on every call, for existing rows
		// too.
		_con.setIsTroubleFree(chat.getImMute());
		_con.setTargetName(chat.getChatterName());
		// Every call resets unread count to 0 and clears the at-message id, whether or not the row
		// already existed.
		_con.setUnReadCount(0);
		_con.setAtMessageId("");
		// 设置消息内容
		String content = getContentFromChat(ctx, chat);
		_con.setMsgContent(content);
		// Both timestamps take the chat's time, so the conversation sorts by its latest message.
		_con.setMsgTimeStamp(chat.getTimeStamp());
		_con.setTimeStamp(chat.getTimeStamp());
		try {
			conDao.createOrUpdate(_con);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据Chat的内容类型来得到Chat消息提示文本
	 * 
	 * @param ctx
	 * @param chat
	 * @return
	 */
	public static String getContentFromChat(Context ctx, Chat chat) {
		// Returns "" for any content type not listed below.
		String content = "";
		if (chat.getContentType() == 0) {// 文字消息
			content = chat.getContent();
			// A friend-verify "agree" system text (message type 0) is replaced by the friend-added
			// tip instead of its raw content.
			if (chat.getMessageType() == 0
					&& chat.getImSysSubtype().equals("im_friendVerify")
					&& chat.getImFriendVerifyCommand().equals("agree")) {
				content = ctx.getResources().getString(
						R.string.tip_friend_already_system);
			}
		} else if (chat.getContentType() == 1) {// 图片消息
			content = ctx.getResources().getString(
					R.string.chat_content_type_photo);
		} else if (chat.getContentType() == 4) {// 音频消息
			content = ctx.getResources().getString(
					R.string.chat_content_type_sound);
		} else if (chat.getContentType() == 7) {// 系统消息
			content = ctx.getResources().getString(
					R.string.tip_friend_already_system);
		} else if (chat.getContentType() == 10) {// 图片
			content = ctx.getResources().getString(
					R.string.chat_content_type_photo);
		} else if (chat.getContentType() == 11) {// 音频
			content = ctx.getResources().getString(
					R.string.chat_content_type_sound);
		} else if (chat.getContentType() == 12) {// 文件
			content = ctx.getResources().getString(
					R.string.chat_content_type_file);
		} else if (chat.getContentType() == 16) {// 新闻
			// News previews show the first article's title and fall back to a generic label when
			// the article list is null or empty.
			List<ChatArticle> rs = chat.getChatNews().getArticles();
			if (rs != null && rs.size() > 0) {
				content = rs.get(0).getTitle();
			} else {
				content = ctx.getResources().getString(
						R.string.chat_content_type_news);
			}
		} else if (chat.getContentType() == 20) {// 图文混排
			content = chat.getChatMix().getTextContent();
		} else if (chat.getContentType() == 13) {// 位置
			// The default name "位置分享" is dropped, so that name yields just "[位置]", while a name
			// such as "Library" yields "[位置]Library".
			content = "[位置]"
					+ (chat.getChatPosition().getName().equals("位置分享") ? ""
							: chat.getChatPosition().getName());
		} else if (chat.getContentType() == 14) {// 链接
			// A link preview uses its title when non-empty and otherwise the href.
			content = "[链接]"
					+ (chat.getChatLink().getTitle() != null && chat
							.getChatLink().getTitle().length() > 0 ? chat
							.getChatLink().getTitle() : chat.getChatLink()
							.getHref());

		}
		return content;
	}

	/**
	 * 跳到消息组件
	 * 
	 * @param ctx
	 * @param chat
	 */
	public static void openAppMsg(final SherlockFragmentActivity ctx,
			final Chat chat) {
		// The chatter id is reduced to its Address path, which keys both the preference cache and
		// the boxId request.
		final String chatterId = new Address(chat.getChatterId()).getPath();
		String boxPackageName = PreferenceUtil.getInstance(ctx)
				.queryPersistSysString("APP_PACKAGE_NAME_" + chatterId);
		// A cached package name skips the network and goes straight to the database lookup.
		if (boxPackageName != null && boxPackageName.length() > 0) {
			openAppMsg(ctx, chat, boxPackageName);
		} else {
			final RequestParams params = new RequestParams();
			// POSTs with empty params; the box id travels only in the query string.
			SeuHttpClient.getClient().post(
					Urls.GET_MESSAGE_BOX_URL + "?boxId=" + chatterId, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								try {
									// Only result "1" is treated as success; any other value logs
									// the server's reason and opens nothing.
									if (response.getString("result").equals(
											"1")) {
										JSONObject attr = response.getJSONObject(
												"data").getJSONObject(
												"attributes");
										String appPackageName = "";
										// When im_box_appName is absent, appPackageName stays "",
										// nothing is cached, and the private overload is still
										// called with "".
										if (attr.has("im_box_appName")) {
											// 保存到本地，以后可以直接读取
											appPackageName = attr
													.getString("im_box_appName");
											PreferenceUtil
													.getInstance(ctx)
													.savePersistSys(
															"APP_PACKAGE_NAME_"
																	+ chatterId,
															appPackageName);
											// Keeps a comma-wrapped list of every chatter path
											// whose package name is cached. An empty value is
											// seeded as "," so each entry sits between commas.
											String cacheIds = PreferenceUtil
													.getInstance(ctx)
													.queryPersistSysString(
															"APP_PACKAGE_NAME_ID");
											if (cacheIds.length() == 0) {
												cacheIds = ",";
											}
											// Searching for ",id," matches whole entries only:
											// with ",b1,b12," present, "b1" is found, while in
											// ",b12," alone it is not, so "b1," is appended to
											// give ",b12,b1,".
											if (cacheIds.indexOf("," + chatterId
													+ ",") == -1) {
												cacheIds = cacheIds + chatterId
														+ ",";
											}
											PreferenceUtil
													.getInstance(ctx)
													.savePersistSys(
															"APP_PACKAGE_NAME_ID",
															cacheIds);
										}
										ChatOperationUtil.openAppMsg(ctx, chat, appPackageName);
									} else {
										// toString() here is the anonymous handler's, used as the
										// log tag.
										SeuLogUtil.error(toString(),
												response.getString("reason"));
									}
								} catch (JSONException e) {
									SeuLogUtil.error(toString(), "解析json数据失败",
											e);
								}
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

	/**
	 * Only the first MessageComponent matching both the package name and the chat's business type
	 * is used. No match, or a missing or state-0 MicroApp for that package, ends with the "not
	 * installed" toast.
	 */
	private static void openAppMsg(SherlockFragmentActivity ctx, Chat chat,
			String boxPackageName) {
		try {
			Dao<MessageComponent, Long> msgComponentDao = DBHelper.getInstance(
					ctx).getMsgComponentDao();
			Dao<MicroApp, Long> appDao = DBHelper.getInstance(ctx)
					.getMicroAppDao();
			QueryBuilder<MessageComponent, Long> builder = msgComponentDao
					.queryBuilder();
			builder.where()
					.eq("appPackageName",
							boxPackageName).and()
					.eq("bizType",
							chat.getBusinessType());
			List<MessageComponent> msgComponents = builder.query();
			if (msgComponents != null && msgComponents.size() > 0) {
				MessageComponent msgComponent = msgComponents.get(0);
				QueryBuilder<MicroApp, Long> appBuilder = appDao
						.queryBuilder();
				MicroApp app = appBuilder
						.where()
						.eq("packageName", boxPackageName)
						.queryForFirst();
				if (app == null || app.getState() == 0) {
					Toast.makeText(ctx, "相应应用未安装", Toast.LENGTH_SHORT).show();
					return;
				}
				// With no current user, the receiver uid and uxid are sent as empty strings;
				// recvBoxId is always empty.
				User user = SeuMobileUtil.getCurrentUser();
				Map<String, String> params = new HashMap<String, String>();

				params.put("iportal.im.imid", chat.getId());
				params.put("iportal.im.recvUid", user == null ? "" : user
						.getId() + "");
				params.put("iportal.im.recvUxid", user == null ? "" : user
						.getUxid() + "");
				params.put("iportal.im.recvBoxId", "");
				params.put("ucp_sendMsgId",
						chat.getImAttribute("ucp_sendMsgId"));
				// The MicroApp loaded from the database is adjusted in memory with the component's
				// entrance URL, action-bar and orientation settings and the chat params before
				// opening. It is not saved back here.
				app.setMainUrl(msgComponent.getEntrance());
				app.setHideActionbar(msgComponent.getHideActionbar());
				app.setOrientation(msgComponent.getOrientation());
				app.setChatParams(params);
				new AppOperationUtil().openAppMethod(app, ctx);
			} else {
				Toast.makeText(ctx, "相应应用未安装", Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an outgoing chat (inOut 1, message type 1, upload state 0) with a random id and the
	 * current time, then stores it at once. The chat is returned even when the save fails.
	 */
	public static Chat refChat(Context context, String content, int _type) {
		Chat chat = new Chat();
		chat.setId(RandomUtils.nextLong() + "");
		chat.setContentType(_type);
		chat.setInOut(1);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setMessageType(1);
		chat.setVersion("1");
		chat.setContent(content);
		chat.setImReadtype("0");
		chat.setImLinkUrl("");
		chat.setUploadState(0);
		Dao<Chat, String> chatDao = null;
		try {
			chatDao = DBHelper.getInstance(context).getChatDao();
			chatDao.createOrUpdate(chat);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return chat;
	}

	/**
	 * 获得其他地方的消息提示文本
	 * 
	 * @param context
	 * @param chat
	 * @return
	 */
	public static CharSequence getOtherMsgTip(Context context, Chat chat) {
		// A non-empty speaker name marks a group message, giving a title such as "Team-Alice"
		// instead of just "Team". The two branches differ only in that title and the flag passed
		// to SmileyParser.replace.
		SmileyParser parser = new SmileyParser(context);
		CharSequence chatterName;
		CharSequence content;
		if (chat.getImSpeakerName().length() > 0) {
			chatterName = chat.getChatterName() + "-" + chat.getImSpeakerName();
			content = getContentFromChat(context, chat);
			content = parser.replace(content, true);
		} else {
			chatterName = chat.getChatterName();
			content = getContentFromChat(context, chat);
			content = parser.replace(content, false);
		}
		// The result has the form "name : content", with smiley spans kept from the parser.
		SpannableStringBuilder builder = new SpannableStringBuilder(chatterName);
		builder.append(" : ");
		builder.append(content);
		return builder;
	}

	/**
	 * 开启会话详情
	 * 
	 * @param mCtx
	 * @param chat
	 */
	public static void startDialog(Context mCtx, Chat chat) {
		// A non-empty speaker name opens the group dialog screen, otherwise the one-to-one screen;
		// both receive the same three extras.
		if (chat.getImSpeakerName().length() > 0) {
			Intent intent = new Intent(mCtx, DialogClusterActivity.class);
			intent.putExtra("userId", chat.getMyId());
			intent.putExtra("targetId", chat.getChatterId());
			intent.putExtra("targetName", chat.getChatterName());
			mCtx.startActivity(intent);
		} else {
			Intent intent = new Intent(mCtx, DialogPersonActivity.class);
			intent.putExtra("userId", chat.getMyId());
			intent.putExtra("targetId", chat.getChatterId());
			intent.putExtra("targetName", chat.getChatterName());
			mCtx.startActivity(intent);
		}
	}

	/**
	 * 获取所有@用户ID
	 * 
	 * @param text
	 *            含@标签的文本
	 * @return
	 */
	public static String getAtUserIds(String text) {
		// The lazy pattern matches each self-closing at tag whose text contains uid, uxid and name
		// in that order. Each match is parsed on its own, its uid gets a "u:" prefix, and the
		// results are comma-joined with the last comma removed. Two tags with uid 5 and 9 give
		// "u:5,u:9", and text with no tags gives "".
		String result = "";
		Pattern atPattern = Pattern
				.compile("<at.*?uid.*?uxid.*?name.*?/>");
		Matcher atMatcher = atPattern.matcher(text);
		while (atMatcher.find()) {
			String at = atMatcher.group();
			try {
				result += "u:" + getAtUid(at) + ",";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (result.length() > 0) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Parses one matched tag as a standalone XML document and returns the root's uid attribute,
	 * which DOM returns as "" when the attribute is absent. DOCTYPE declarations are refused where
	 * the parser supports that feature, and entity references are not expanded.
	 */
	private static String getAtUid(String text) throws Exception {
		ByteArrayInputStream input = new ByteArrayInputStream(
				text.getBytes(Charset.forName("UTF-8")));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE和外部实体
		try {
			factory.setFeature(
					"http://apache.org/xml/features/disallow-doctype-decl",
					true);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性时继续
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder build = factory.newDocumentBuilder();
		// Document对象表示整个xml文档
		Document doc = build.parse(input);
		String result = doc.getDocumentElement().getAttribute("uid");
		return result;
	}

	/**
	 * HTTP从消息中得到所有的Conversation
	 * 
	 * @param mCtx
	 * @param data
	 * @return
	 */
	public static List<Conversation> analysisConversations(Context mCtx,
			JSONArray data) {
		// Any JSONException stops the loop, and the conversations built before it are still
		// returned. A non-numeric total, inout, contentType or timeStamp throws
		// NumberFormatException, which is not caught here.
		List<Conversation> convs = new ArrayList<Conversation>();
		try {
			for (int i = 0; i < data.length(); i++) {
				Conversation conv = new Conversation();

				JSONObject obj = data.getJSONObject(i);
				int unRead = Integer.parseInt(obj.getString("total"));
				conv.setUnReadCount(unRead);
				if (obj.has("isGroupBox")) {
					conv.setIsGroupBox(obj.getInt("isGroupBox"));
				}
				JSONObject subObj = obj.getJSONObject("lastMessage");
				if (subObj.has("needSpecialHandle")) {
					conv.setNeedSpecialHandle(subObj
							.getString("needSpecialHandle"));
				}
				// "attributes" is required on lastMessage; it supplies the speaker name and mute
				// flag below.
				JSONObject attr = subObj.getJSONObject("attributes");

				if (obj.has("atMessage")) {
					JSONObject atMessage = obj.getJSONObject("atMessage");
					if (atMessage.has("im_at_msgId")) {
						conv.setAtMessageId(atMessage.getString("im_at_msgId"));
					}
					if (atMessage.has("im_at_time")) {
						conv.setAtMessageTime(atMessage.getString("im_at_time"));
					}
				}

				// 1. TargetId 和 TargetName
				int inout = Integer.parseInt(subObj.getString("inout"));
				if (inout == 0) {
					conv.setTargetId(subObj.getString("fromUserId"));
					conv.setTargetName(subObj.getString("fromName"));
				} else {
					conv.setTargetId(subObj.getString("toUserId"));
					if (subObj.has("toUserName")) {
						conv.setTargetName(subObj.getString("toUserName"));
					}
				}
				// 2. 设置消息内容
				String content = "";
				// Produces the same preview text as getContentFromChat. For structured types, a
				// throwaway Chat is filled with the raw content or attributes so its payload
				// getters can be reused.
				int contentType = Integer.parseInt(subObj
						.getString("contentType"));
				if (contentType == 0) {// 文字消息
					content = subObj.getString("content");
					Chat chat = new Chat();
					String attributes = subObj.getString("attributes");
					chat.setAttributes(attributes);
					if (chat.getMessageType() == 0
							&& chat.getImSysSubtype().equals("im_friendVerify")
							&& chat.getImFriendVerifyCommand().equals("agree")) {
						content = mCtx.getResources().getString(
								R.string.tip_friend_already_system);
					}
				} else if (contentType == 1) {// 图片消息
					content = mCtx.getResources().getString(
							R.string.chat_content_type_photo);
				} else if (contentType == 4) {// 音频消息
					content = mCtx.getResources().getString(
							R.string.chat_content_type_sound);
				} else if (contentType == 7) {// 系统消息
					content = mCtx.getResources().getString(
							R.string.tip_friend_already_system);
				} else if (contentType == 10) {// 图片
					content = mCtx.getResources().getString(
							R.string.chat_content_type_photo);
				} else if (contentType == 11) {// 音频
					content = mCtx.getResources().getString(
							R.string.chat_content_type_sound);
				} else if (contentType == 12) {// 文件
					content = mCtx.getResources().getString(
							R.string.chat_content_type_file);
				} else if (contentType == 16) {// 新闻
					content = subObj.getString("content");
					Chat chat = new Chat();
					chat.setContent(content);
					List<ChatArticle> rs = chat.getChatNews().getArticles();
					if (rs != null && rs.size() > 0) {
						content = rs.get(0).getTitle();
					} else {
						content = mCtx.getResources().getString(
								R.string.chat_content_type_news);
					}
				} else if (contentType == 20) {// 图文混排
					content = subObj.getString("content");
					Chat chat = new Chat();
					chat.setContent(content);
					content = chat.getChatMix().getTextContent();
				} else if (contentType == 13) {// 位置
					content = subObj.getString("content");
					Chat chat = new Chat();
					chat.setContent(content);
					content = "[位置]"
							+ (chat.getChatPosition().getName()
									.equals("位置分享") ? "" : chat
									.getChatPosition().getName());

				} else if (contentType == 14) {// 链接
					content = subObj.getString("content");
					Chat chat = new Chat();
					chat.setContent(content);
					content = "[链接]"
							+ (chat.getChatLink().getTitle() != null
									&& chat.getChatLink().getTitle().length() > 0 ? chat
									.getChatLink().getTitle() : chat
									.getChatLink().getHref());
				}
				String speakerName = "";
				if (attr.has("sys_groupMsg_speakerName")) {
					speakerName = attr.getString("sys_groupMsg_speakerName");
				}
				long time = Long.parseLong(subObj.getString("timeStamp"));
				// 如果是群消息，则需要加上“sender_name：”
				if (speakerName.length() > 0) {
					conv.setMsgContent(speakerName + ": "
							+ (content == null ? "" : content));
				} else if (conv.getTargetId().equals("b:0")) {
					try {

						Chat chat = DBHelper.getInstance(mCtx)
								.getChatDao().queryForId("-1");
						if (chat != null
								&& chat.getMyId().equals(
										"u:"
												+ SeuMobileUtil
														.getLoginUserId(mCtx))) {
							if (time > chat.getTimeStamp()) {
								conv.setMsgContent(content == null ? "" : content);
							} else {
								conv.setMsgContent("关注孩子成长的每一步，随时随地与学校、老师保持沟通，欢迎使用示例中学官方APP！这里既有学校最新鲜的资讯，也有各种实用的功能，快来体验吧！");
							}
						} else {
							conv.setMsgContent(content == null ? "" : content);
						}
					} catch (SQLException e) {
						conv.setMsgContent(content == null ? "" : content);
					}

				} else {
					conv.setMsgContent(content == null ? "" : content);
				}
				// 3. 设置免打扰，当后台不传过来时，默认设置为不免打扰
				if (attr.has("im_mute")) {
					conv.setIsTroubleFree(attr.getInt("im_mute"));
				} else {
					conv.setIsTroubleFree(0);
				}
				conv.setMsgTimeStamp(time);
				conv.setTimeStamp(time);
				conv.setLastMessageId(subObj.getString("messageId"));
				// Every parsed row belongs to the logged-in user and gets a fresh random id.
				conv.setUserId("u:" + SeuMobileUtil.getLoginUserId(mCtx));
				conv.setId(RandomUtils.nextLong());
				convs.add(conv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convs;
	}

	/**
	 * 检查会话是否免打扰
	 * 
	 * @param conv
	 * @return
	 */
	public static boolean checkTroubleFree(Conversation conv) {
		// Only the value 1 counts as muted.
		return (conv.getIsTroubleFree() == 1);
	}

	/**
	 * 检查消息是否免打扰
	 * 
	 * @param chat
	 * @return
	 */
	public static boolean checkTroubleFree(Chat chat) {
		return (chat.getImMute() == 1);
	}

	/**
	 * 从网上查会话列表
	 */
	public static void httpQueryCons(final Context mCtx, String userId) {
		// Requests are throttled: if the last attempt was within 30 seconds, nothing is sent. Both
		// success and failure store the attempt time, so a failed call also blocks retries for 30
		// seconds.
		long lastRequestTime = PreferenceUtil.getInstance(mCtx)
				.queryCacheUserLong("QUERY_SESSION_LIST");
		if (DateUtil.isInSeconds(lastRequestTime, System.currentTimeMillis(),
				30)) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("ownerId", new Address("u", userId + ""));
		SeuHttpClient.getClient().post(mCtx, Urls.QUERY_SESSION_LIST_URL,
				params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						PreferenceUtil.getInstance(mCtx).saveCacheUser(
								"QUERY_SESSION_LIST", System.currentTimeMillis());
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						PreferenceUtil.getInstance(mCtx).saveCacheUser(
								"QUERY_SESSION_LIST", System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray data = response
											.getJSONArray("data");
									List<Conversation> convs = new ArrayList<Conversation>();
									convs.addAll(ChatOperationUtil.analysisConversations(mCtx,
											data));
									// Parsed conversations are written by an async task instead of
									// inside this callback.
									new MyInsertConversationDBTask(mCtx)
											.execute(convs);
								} else {
									SeuLogUtil.error(toString(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(toString(), "解析json数据失败", e);
							}
						}

						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * 获取用户消息总数
	 * 
	 * @param context
	 * @return
	 */
	public static long localQueryConvCount(Context context) {
		// 得到用户id
		long count = 0L;
		try {
			String userId = SeuMobileUtil.getLoginUserId(context) + "";
			QueryBuilder<Conversation, Long> builder = DBHelper
					.getInstance(context).getConversationDao().queryBuilder();
			builder.where().eq("userId", "u:" + userId);
			List<Conversation> rs = builder.query();
			for (int i = 0; i < rs.size(); i++) {
				Conversation conversation = rs.get(i);

				// 屏蔽那些免打扰的聊天信息
				if (conversation.getUnReadCount() > 0
						&& !checkTroubleFree(conversation)) {
					count += conversation.getUnReadCount();
				}
			}
			return count;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * 网上删除消息
	 * 
	 * @param mCtx
	 * @param msgId
	 * @param ownerId
	 * @param listener
	 */
	public static void deleteMsgFromNet(final Context mCtx, final String msgId,
			String ownerId, final DeleteMsgListener listener) {
		// msgId may hold several ids separated by commas; it is sent as-is.
		final RequestParams params = new RequestParams();
		params.put("ownerId", ownerId);
		params.put("messageId", msgId);
		SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// The listener hears back on failure as well as success, so callers can
						// always end their waiting state.
						listener.onDone();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Local deletion depends only on a non-null response, not on its result
						// field.
						if (response != null) {
							ChatOperationUtil.deleteMsgFromLocal(mCtx, msgId);
						}
						listener.onDone();
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Splits the ids on commas and skips empty pieces, so "a,,b" deletes a and b. Each id is
	 * removed from both the chat table and the file-item table.
	 */
	private static void deleteMsgFromLocal(Context mCtx, String msgId) {
		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(mCtx).getChatDao();
			Dao<FileItem, String> itemDao = DBHelper.getInstance(mCtx)
					.getFileItemDao();
			String ids[] = msgId.split(",");
			for (String id : ids) {
				if (id != null && id.length() > 0) {
					chatDao.deleteById(id);
					itemDao.deleteById(id);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called once a remote delete attempt has finished, whether it succeeded or failed.
	 */
	public interface DeleteMsgListener {
		public void onDone();
	}
}
