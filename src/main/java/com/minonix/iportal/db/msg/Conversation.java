/*
 * Stores one conversation row in t_m_conversation through ORMLite, with every field as its own
 * column. Setters copy values straight in with no checks, so keeping the row in step with the
 * latest message is up to whoever writes it. Getters exist only for the target, the two int flags,
 * the unread count, and the last message text and time. The other columns can be written through
 * this class but not read.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 会话: 当前用户 (userId, "u:<id>") 与一个对象 (targetId) 之间最后一条消息的摘要
 */
@DatabaseTable(tableName = "t_m_conversation")
public class Conversation {

	/**
	 * Long primary key assigned by the caller and not generated, so setId must run before the row
	 * is created.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String targetId;
	@DatabaseField
	private String targetName;
	@DatabaseField
	private int isGroupBox;
	@DatabaseField
	private int isTroubleFree;
	/**
	 * Set as an absolute value. The class has no increment, so callers compute the new count
	 * themselves.
	 */
	@DatabaseField
	private int unReadCount;
	@DatabaseField
	private String atMessageId;
	/**
	 * Stored as text, unlike the two long time stamps, so comparing it numerically needs parsing.
	 */
	@DatabaseField
	private String atMessageTime;
	@DatabaseField
	private String msgContent;
	@DatabaseField
	private long msgTimeStamp;
	/**
	 * This column is separate from msgTimeStamp, and each has its own setter; updating one leaves
	 * the other unchanged.
	 */
	@DatabaseField
	private long timeStamp;
	@DatabaseField
	private String needSpecialHandle;
	@DatabaseField
	private String lastMessageId;

	public void setId(long id) {
		this.id = id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getIsGroupBox() {
		return isGroupBox;
	}

	public void setIsGroupBox(int isGroupBox) {
		this.isGroupBox = isGroupBox;
	}

	public int getIsTroubleFree() {
		return isTroubleFree;
	}

	public void setIsTroubleFree(int isTroubleFree) {
		this.isTroubleFree = isTroubleFree;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public void setAtMessageId(String atMessageId) {
		this.atMessageId = atMessageId;
	}

	public void setAtMessageTime(String atMessageTime) {
		this.atMessageTime = atMessageTime;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public long getMsgTimeStamp() {
		return msgTimeStamp;
	}

	public void setMsgTimeStamp(long msgTimeStamp) {
		this.msgTimeStamp = msgTimeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setNeedSpecialHandle(String needSpecialHandle) {
		this.needSpecialHandle = needSpecialHandle;
	}

	public void setLastMessageId(String lastMessageId) {
		this.lastMessageId = lastMessageId;
	}
}
