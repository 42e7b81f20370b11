package com.minonix.iportal.db.msg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.ChatNews;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.obj.ChatArticle;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

/**
 * 一条消息. content 按 contentType 存放文本或 JSON, attributes 为消息属性的 JSON 对象.
 */
@DatabaseTable(tableName = "t_m_chat")
public class Chat implements Serializable {

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String myId;
	@DatabaseField
	private String chatterId;
	@DatabaseField
	private String chatterName;
	@DatabaseField
	private int contentType;
	@DatabaseField
	private String content;
	@DatabaseField
	private String attributes;
	@DatabaseField
	private long timeStamp;
	@DatabaseField
	private int messageType;
	@DatabaseField
	private int businessType;
	@DatabaseField
	private String businessTypeName;
	@DatabaseField
	private int inOut;
	@DatabaseField
	private String version;
	@DatabaseField
	private int uploadState;
	@DatabaseField
	private int deliverStatus;
	@DatabaseField
	private String preMessageId;
	@DatabaseField
	private boolean deal;
	@DatabaseField
	private String imReadtype;
	@DatabaseField
	private String imLinkUrl;

	public Chat() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMyId() {
		return myId;
	}

	public void setMyId(String myId) {
		this.myId = myId;
	}

	public String getChatterId() {
		return chatterId;
	}

	public void setChatterId(String chatterId) {
		this.chatterId = chatterId;
	}

	public String getChatterName() {
		return chatterName;
	}

	public void setChatterName(String chatterName) {
		this.chatterName = chatterName;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getBusinessType() {
		return businessType;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public int getInOut() {
		return inOut;
	}

	public void setInOut(int inOut) {
		this.inOut = inOut;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

	public int getDeliverStatus() {
		return deliverStatus;
	}

	public void setDeliverStatus(int deliverStatus) {
		this.deliverStatus = deliverStatus;
	}

	public void setPreMessageId(String preMessageId) {
		this.preMessageId = preMessageId;
	}

	public void setDeal(boolean deal) {
		this.deal = deal;
	}

	public void setImReadtype(String imReadtype) {
		this.imReadtype = imReadtype;
	}

	public void setImLinkUrl(String imLinkUrl) {
		this.imLinkUrl = imLinkUrl;
	}

	public String getImLinkUrl() {
		return imLinkUrl != null ? imLinkUrl : getImAttrbutes("im_linkUrl");
	}

	// 消息属性

	public String getImAttrbutes(String key) {
		return json(attributes).optString(key, "");
	}

	public String getImSpeakerId() {
		return getImAttrbutes("sys_groupMsg_speakerId");
	}

	public String getImSpeakerName() {
		return getImAttrbutes("sys_groupMsg_speakerName");
	}

	public int getImMute() {
		return json(attributes).optInt("im_mute", 0);
	}

	public String getImSysSubtype() {
		return getImAttrbutes("sys_subtype");
	}

	public String getImFriendVerifyCommand() {
		return getImAttrbutes("sys_friendVerify_command");
	}

	// 按内容类型解析的内容

	public ChatPhoto getChatPhoto() {
		JSONObject c = json(content);
		ChatPhoto photo = new ChatPhoto();
		String resId = resId(c, "pic");
		if (resId != null) {
			ChatPic pic = new ChatPic();
			pic.setResId(resId);
			photo.setPic(pic);
		}
		photo.setThumb(thumb(c));
		return photo;
	}

	public void setChatPhoto(ChatPhoto photo) {
		JSONObject c = json(content);
		putResId(c, "pic", photo.getPic() == null ? null : photo.getPic().getResId());
		putResId(c, "thumb", photo.getThumb() == null ? null : photo.getThumb().getResId());
		content = c.toString();
	}

	public ChatSound getChatSound() {
		ChatSound sound = new ChatSound();
		String resId = resId(json(content), "audio");
		if (resId != null) {
			ChatAudio audio = new ChatAudio();
			audio.setResId(resId);
			sound.setAudio(audio);
		}
		return sound;
	}

	public void setChatSound(ChatSound sound) {
		JSONObject c = json(content);
		putResId(c, "audio", sound.getAudio() == null ? null : sound.getAudio().getResId());
		content = c.toString();
	}

	public ChatDocument getChatDocument() {
		JSONObject c = json(content);
		ChatDocument doc = new ChatDocument();
		String resId = resId(c, "file");
		if (resId != null) {
			ChatFile file = new ChatFile();
			file.setResId(resId);
			doc.setFile(file);
		}
		doc.setThumb(thumb(c));
		return doc;
	}

	public void setChatDocument(ChatDocument doc) {
		JSONObject c = json(content);
		putResId(c, "file", doc.getFile() == null ? null : doc.getFile().getResId());
		putResId(c, "thumb", doc.getThumb() == null ? null : doc.getThumb().getResId());
		content = c.toString();
	}

	public ChatNews getChatNews() {
		List<ChatArticle> articles = new ArrayList<ChatArticle>();
		JSONArray array = json(content).optJSONArray("articles");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject article = array.optJSONObject(i);
			if (article != null) {
				articles.add(new ChatArticle(article.optString("title", "")));
			}
		}
		return new ChatNews(articles);
	}

	public ChatMix getChatMix() {
		return new ChatMix(json(content).optString("text", ""));
	}

	public ChatPosition getChatPosition() {
		String name = json(content).optString("name", "");
		return new ChatPosition(name.length() > 0 ? name : "位置分享");
	}

	public ChatLink getChatLink() {
		JSONObject c = json(content);
		return new ChatLink(c.optString("title", ""), c.optString("href", ""));
	}

	private static JSONObject json(String text) {
		if (text != null) {
			try {
				return new JSONObject(text);
			} catch (JSONException e) {
				// 不是 JSON 对象时按空对象处理
			}
		}
		return new JSONObject();
	}

	/** 子对象的 resId, 没有该子对象时为 null */
	private static String resId(JSONObject c, String key) {
		JSONObject obj = c.optJSONObject(key);
		return obj == null ? null : obj.optString("resId", "");
	}

	private static ChatThumb thumb(JSONObject c) {
		String resId = resId(c, "thumb");
		if (resId == null) {
			return null;
		}
		ChatThumb thumb = new ChatThumb();
		thumb.setResId(resId);
		return thumb;
	}

	/** 写入子对象的 resId, 保留子对象的其他键 (如文件名) */
	private static void putResId(JSONObject c, String key, String resId) {
		if (resId == null) {
			return;
		}
		try {
			JSONObject obj = c.optJSONObject(key);
			if (obj == null) {
				obj = new JSONObject();
				c.put(key, obj);
			}
			obj.put("resId", resId);
		} catch (JSONException e) {
			// 键非空, 不会发生
		}
	}
}
