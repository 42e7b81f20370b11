/*
 * Saves conversations on a background thread, one target at a time. For each conversation, the
 * current user's rows with the same targetId are deleted and the new row is created, so repeated
 * saves leave one row per target. onPostExecute then posts ReloadConvFragmentEvent on the main
 * thread, even after a database error.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReloadConvFragmentEvent;

import java.sql.SQLException;
import java.util.List;

/**
 * 保存从服务器得到的会话，替换当前用户对同一对象的旧会话；完成后通知会话列表重新加载
 */
public class MyInsertConversationDBTask extends AsyncTask<List<Conversation>, Void, Void> {

	private Context ctx;

	public MyInsertConversationDBTask(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	protected Void doInBackground(List<Conversation>... params) {
		// Stored userId values carry the "u:" prefix of a user address.
		String userId = "u:" + SeuMobileUtil.getLoginUserId(ctx);
		try {
			Dao<Conversation, Long> dao = DBHelper.getInstance(ctx).getConversationDao();
			// Only the first list passed to execute is saved, and an error stops the remaining
			// items.
			for (Conversation conv : params[0]) {
				DeleteBuilder<Conversation, Long> builder = dao.deleteBuilder();
				// SelectArg binds the values as query arguments instead of writing them into the
				// SQL text.
				builder.where().eq("userId", new SelectArg(userId)).and().eq("targetId", new SelectArg(conv.getTargetId()));
				builder.delete();
				dao.create(conv);
			}
		} catch (SQLException e) {
			SeuLogUtil.error("MyInsertConversationDBTask", "保存会话失败", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		BusProvider.getInstance().post(new ReloadConvFragmentEvent());
	}
}
