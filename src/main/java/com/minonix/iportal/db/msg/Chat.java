/*
 * Maps one message row of t_m_chat and turns its two text columns into typed views. The attributes
 * column is parsed as a JSON object on every call. The content column is read by whichever
 * getChatX reader the caller picks; none of the readers checks contentType. Every reader goes
 * through json(), which never throws and yields an empty object for null or invalid text, so
 * missing keys come back as empty strings, fixed defaults or null parts. The photo, sound and
 * document setters merge into the parsed content through putResource and write the whole object
 * back to content.
 */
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
import com.minonix.iportal.db.msg.content.obj.ChatResource;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

/**
 * 一条消息. content 按 contentType 存放文本或 JSON, attributes 为消息属性的 JSON 对象.
 */
@DatabaseTable(tableName = "t_m_chat")
public class Chat implements Serializable {

	/**
	 * String primary key assigned by the caller. ORMLite does not generate it, so setId must run
	 * before the row is created.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String myId;
	@DatabaseField
	private String chatterId;
	@DatabaseField
	private String chatterName;
	/**
	 * Nothing in this class reads contentType; it only tells callers which getChatX reader matches
	 * content.
	 */
	@DatabaseField
	private int contentType;
	/**
	 * Holds either plain text or JSON object text. Each getChatX reader parses it afresh on every
	 * call, and nothing is cached.
	 */
	@DatabaseField
	private String content;
	/**
	 * JSON object text read by the getIm methods. Null or invalid text behaves like an object with
	 * no keys.
	 */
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
		// Only null falls through to the im_linkUrl attribute, so a stored empty string wins and
		// is returned as it is.
		return imLinkUrl != null ? imLinkUrl : getImAttribute("im_linkUrl");
	}

	// 消息属性

	public String getImAttribute(String key) {
		// Reparses attributes on every call. A missing key, null attributes or text that is not a
		// JSON object all give an empty string.
		return json(attributes).optString(key, "");
	}

	public String getImSpeakerId() {
		return getImAttribute("sys_groupMsg_speakerId");
	}

	public String getImSpeakerName() {
		return getImAttribute("sys_groupMsg_speakerName");
	}

	public int getImMute() {
		// A missing or non-numeric im_mute gives 0.
		return json(attributes).optInt("im_mute", 0);
	}

	public String getImSysSubtype() {
		return getImAttribute("sys_subtype");
	}

	public String getImFriendVerifyCommand() {
		return getImAttribute("sys_friendVerify_command");
	}

	// 按内容类型解析的内容

	public ChatPhoto getChatPhoto() {
		// For content {"pic":{"resId":"p1"}}, this yields a pic with resId p1 and a null thumb,
		// because resource returns null for the absent thumb object.
		JSONObject c = json(content);
		ChatPhoto photo = new ChatPhoto();
		photo.setPic(resource(c, "pic", new ChatPic()));
		photo.setThumb(resource(c, "thumb", new ChatThumb()));
		return photo;
	}

	public void setChatPhoto(ChatPhoto photo) {
		// Starts from the current content, so keys other than pic and thumb survive. If content is
		// plain text, parsing gives an empty object and that text is replaced.
		JSONObject c = json(content);
		putResource(c, "pic", photo.getPic());
		putResource(c, "thumb", photo.getThumb());
		// Example: content {"pic":{"resId":"old","w":1}} with a photo whose pic resId is new
		// becomes {"pic":{"resId":"new","w":1}}. A null thumb leaves any existing thumb entry
		// untouched.
		content = c.toString();
	}

	public ChatSound getChatSound() {
		ChatSound sound = new ChatSound();
		// The audio is null when the content has no audio object.
		sound.setAudio(resource(json(content), "audio", new ChatAudio()));
		return sound;
	}

	public void setChatSound(ChatSound sound) {
		// This is the same merge as setChatPhoto. Only audio.resId changes, and plain-text content
		// is replaced by the object.
		JSONObject c = json(content);
		putResource(c, "audio", sound.getAudio());
		content = c.toString();
	}

	public ChatDocument getChatDocument() {
		JSONObject c = json(content);
		ChatDocument doc = new ChatDocument();
		doc.setFile(resource(c, "file", new ChatFile()));
		doc.setThumb(resource(c, "thumb", new ChatThumb()));
		return doc;
	}

	public void setChatDocument(ChatDocument doc) {
		// Only file.resId and thumb.resId are written. Other keys in those sub-objects, such as a
		// file name, are kept.
		JSONObject c = json(content);
		putResource(c, "file", doc.getFile());
		putResource(c, "thumb", doc.getThumb());
		content = c.toString();
	}

	public ChatNews getChatNews() {
		// Always returns a list, which is empty when articles is missing or not an array.
		List<ChatArticle> articles = new ArrayList<ChatArticle>();
		JSONArray array = json(content).optJSONArray("articles");
		// The null check on the array sits in the loop condition, so a missing array runs the loop
		// zero times.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject article = array.optJSONObject(i);
			// Entries that are not objects are skipped. For articles [{"title":"A"},5,{}], the
			// result has two articles, one titled A and one with an empty title.
			if (article != null) {
				articles.add(new ChatArticle(article.optString("title", "")));
			}
		}
		return new ChatNews(articles);
	}

	/** 图文混排的文字; 不是 JSON 的内容本身就是文字 */
	public ChatMix getChatMix() {
		// Text that does not start with an opening brace after trimming is returned untouched.
		// Null content falls through to the JSON branch and gives an empty text.
		if (content != null && !content.trim().startsWith("{")) {
			return new ChatMix(content);
		}
		// Content that starts with a brace but is not valid JSON also ends up here and gives an
		// empty text.
		return new ChatMix(json(content).optString("text", ""));
	}

	public ChatPosition getChatPosition() {
		String name = json(content).optString("name", "");
		// A missing or empty name falls back to the fixed label 位置分享.
		return new ChatPosition(name.length() > 0 ? name : "位置分享");
	}

	public ChatLink getChatLink() {
		JSONObject c = json(content);
		// A missing title or href becomes an empty string, never null.
		return new ChatLink(c.optString("title", ""), c.optString("href", ""));
	}

	/**
	 * Returns a new object on every call, so callers may change it without touching the stored
	 * string.
	 */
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

	/** 以子对象 key 的 resId 填好 res; 没有该子对象时为 null */
	private static <T extends ChatResource> T resource(JSONObject c, String key, T res) {
		// optJSONObject yields null both for a missing key and for a value that is not an object,
		// such as a string.
		JSONObject obj = c.optJSONObject(key);
		if (obj == null) {
			return null;
		}
		// Fills and returns the caller's object, so the generic type keeps the concrete subclass.
		// A sub-object without resId gives an empty resId.
		res.setResId(obj.optString("resId", ""));
		return res;
	}

	/** 写入子对象的 resId, 保留子对象的其他键 (如文件名) */
	private static void putResource(JSONObject c, String key, ChatResource res) {
		// A null part means leave that key as it is; it does not remove the key.
		if (res == null) {
			return;
		}
		try {
			JSONObject obj = c.optJSONObject(key);
			if (obj == null) {
				obj = new JSONObject();
				// The new sub-object is attached before it is filled. This works because the
				// parent keeps a reference, so the put on obj below also shows up in c.
				c.put(key, obj);
			}
			obj.put("resId", res.getResId());
		} catch (JSONException e) {
			// 键非空, 不会发生
		}
	}
}
