/*
 * Hands out one shared ORMLite helper over the iportal.db file, plus typed DAOs for its tables.
 * Every caller goes through getInstance, which builds a fresh helper when none exists, when the
 * last one was closed, or when it was made for another application context.
 */
package com.minonix.iportal.db;

import java.sql.SQLException;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;

/**
 * 应用的本地数据库. 表由启动时的 Upgrader (Initializer 及其补丁) 建立, 这里不建表.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "iportal.db";
	/**
	 * onUpgrade below does nothing, so raising this number alone changes no table.
	 */
	private static final int DATABASE_VERSION = 1;

	private static DBHelper instance;

	/**
	 * The application context is kept, never a screen's, so the helper can outlive any activity
	 * that asked for it.
	 */
	private final Context appContext;

	private DBHelper(Context appContext) {
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	/**
	 * 共用的实例; 关闭过或应用上下文变了就重新建立
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// The kept application context is compared by identity, so a call from any screen of the
		// same app reuses the instance. synchronized keeps two threads from each building their
		// own helper.
		Context appContext = context.getApplicationContext();
		if (instance == null || !instance.isOpen() || instance.appContext != appContext) {
			instance = new DBHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
	}

	/**
	 * Each getter asks ORMLite for the DAO of its table class and throws SQLException if that DAO
	 * cannot be made. Keys are long, except for Chat and FileItem, which use String keys.
	 */
	public Dao<User, Long> getUserDao() throws SQLException {
		return getDao(User.class);
	}

	public Dao<Friend, Long> getFriendDao() throws SQLException {
		return getDao(Friend.class);
	}

	public Dao<Conversation, Long> getConversationDao() throws SQLException {
		return getDao(Conversation.class);
	}

	public Dao<MessageComponent, Long> getMsgComponentDao() throws SQLException {
		return getDao(MessageComponent.class);
	}

	public Dao<MicroApp, Long> getMicroAppDao() throws SQLException {
		return getDao(MicroApp.class);
	}

	public Dao<Chat, String> getChatDao() throws SQLException {
		return getDao(Chat.class);
	}

	public Dao<FileItem, String> getFileItemDao() throws SQLException {
		return getDao(FileItem.class);
	}

	public Dao<Department, Long> getDeptDao() throws SQLException {
		return getDao(Department.class);
	}

	public Dao<DepartmentUser, Long> getDepartmentUserDao() throws SQLException {
		return getDao(DepartmentUser.class);
	}

	public Dao<Group, Long> getGroupDao() throws SQLException {
		return getDao(Group.class);
	}

	public Dao<Component, Long> getComponentDao() throws SQLException {
		return getDao(Component.class);
	}
}
