/*
 * Maps a t_m_user row through ORMLite. Each annotated field becomes a column named after the
 * field, and the id is assigned by the caller. Accessors only copy values, with no checks or
 * defaults, so every String column stays null until set. Two extra String fields sit outside the
 * table and travel only in memory.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_user")
public class User {

	/**
	 * Long primary key assigned by the caller and not generated, so setId must run before the row
	 * is created.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private boolean hasPhoto;
	@DatabaseField
	private String sex;
	@DatabaseField
	private String mobilePhone;
	@DatabaseField
	private boolean isActivated;
	@DatabaseField
	private String pinyin;
	@DatabaseField
	private String remark;
	/**
	 * The column takes this field's name, selefIntroduce, not the accessor names getSelfIntroduce
	 * and setSelfIntroduce. Renaming the field would therefore change the column that ORMLite
	 * reads and writes.
	 */
	@DatabaseField
	private String selefIntroduce;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String dormitoryTel;
	@DatabaseField
	private String field4;
	@DatabaseField
	private String email;
	@DatabaseField
	private String dormitoryAddr;
	@DatabaseField
	private String uxid;
	@DatabaseField
	private String device;
	// 所在部门的职务与科目, 只随查询结果带出
	private String mtn;
	private String mtc;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public boolean isActivated() {
		return isActivated;
	}

	/**
	 * Writes the isActivated field, and ORMLite names the column after that field, not after this
	 * setter.
	 */
	public void setActivated(boolean activated) {
		this.isActivated = activated;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getSelfIntroduce() {
		return selefIntroduce;
	}

	public void setSelfIntroduce(String selefIntroduce) {
		this.selefIntroduce = selefIntroduce;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getDormitoryTel() {
		return dormitoryTel;
	}

	public void setDormitoryTel(String dormitoryTel) {
		this.dormitoryTel = dormitoryTel;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDormitoryAddr() {
		return dormitoryAddr;
	}

	public void setDormitoryAddr(String dormitoryAddr) {
		this.dormitoryAddr = dormitoryAddr;
	}

	public String getUxid() {
		return uxid;
	}

	public void setUxid(String uxid) {
		this.uxid = uxid;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	/**
	 * Returns null for a user loaded straight from t_m_user, because the field has no column; only
	 * code that calls setMtn fills it.
	 */
	public String getMtn() {
		return mtn;
	}

	public void setMtn(String mtn) {
		this.mtn = mtn;
	}

	public void setMtc(String mtc) {
		this.mtc = mtc;
	}
}
