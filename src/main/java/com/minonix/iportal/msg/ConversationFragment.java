/*
 * Shows the logged-in user's conversations from the local database, newest first, and opens the
 * matching screen when one is tapped. The data list is both what loadData refills and what the
 * adapter is built over, so a reload refills it in place and then notifies the adapter. While
 * resumed, the fragment is registered on the event bus. It reloads from the database on resume and
 * again on every ReloadConvFragmentEvent, which is how the server refresh started in onResume
 * reaches the screen. queryConversations is static so other screens can list the same
 * conversations.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.SelectArg;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SmileyParser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表
 */
public class ConversationFragment extends BaseFragment {

	/**
	 * ConversationAdapter is built over this same list, so replace its contents rather than the
	 * reference.
	 */
	private List<Conversation> data = new ArrayList<Conversation>();

	private ConversationAdapter adapter;

	public static ConversationFragment newInstance() {
		return new ConversationFragment();
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.fragment_conversation, null);
		adapter = new ConversationAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fragment is registered only between onResume and onPause, so reload events posted
		// while paused are not delivered here; the loadData call that follows covers that gap.
		BusProvider.getInstance().register(this);
		loadData();
		// 只在显示时向服务器刷新，刷新结果由ReloadConvFragmentEvent通知
		if (!isHidden()) {
			ChatOperationUtil.httpQueryCons(getActivity(), SeuMobileUtil.getLoginUserId(getActivity()) + "");
		}
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onReloadConvFragment(ReloadConvFragmentEvent event) {
		loadData();
	}

	/**
	 * Runs on every resume and reload event; clearing first keeps repeated loads from duplicating
	 * rows.
	 */
	private void loadData() {
		data.clear();
		data.addAll(queryConversations(getActivity()));
		adapter.notifyDataSetChanged();
	}

	/**
	 * 当前用户的会话，最新的在前
	 */
	public static List<Conversation> queryConversations(Context ctx) {
		try {
			return DBHelper.getInstance(ctx).getConversationDao().queryBuilder()
					.orderBy("timeStamp", false).where()
					.eq("userId", new SelectArg("u:" + SeuMobileUtil.getLoginUserId(ctx))).query();
		} catch (SQLException e) {
			SeuLogUtil.error("ConversationFragment", "查询会话失败", e);
			return new ArrayList<Conversation>();
		}
	}

	/**
	 * 消息盒子打开已读消息列表，群组打开群聊，其余打开单聊
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes data directly, which matches the adapter because both use the same
			// list.
			Conversation conv = data.get(position);
			String userId = "u:" + SeuMobileUtil.getLoginUserId(getActivity());
			// The "b:" prefix is checked first, so a message-box entry opens the read list even if
			// it is also flagged as a group.
			if (conv.getTargetId().startsWith("b:")) {
				Intent intent = new Intent(getActivity(), NflsHasReadActivity.class);
				intent.putExtra("targetId", conv.getTargetId());
				intent.putExtra("targetName", conv.getTargetName());
				startActivity(intent);
			} else if (conv.getIsGroupBox() == 1) {
				Intent intent = new Intent(getActivity(), DialogClusterActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("targetId", conv.getTargetId());
				intent.putExtra("targetName", conv.getTargetName());
				startActivity(intent);
			} else {
				// A one-to-one chat is opened through a Chat seeded with both ids and the target's
				// name; no message content is set.
				Chat chat = new Chat();
				chat.setMyId(userId);
				chat.setChatterId(conv.getTargetId());
				chat.setChatterName(conv.getTargetName());
				ChatOperationUtil.startDialog(getActivity(), chat);
			}
		}
	};

	private class ConversationAdapter extends ArrayAdapter<Conversation> {

		private SmileyParser parser;

		public ConversationAdapter(Context ctx) {
			super(ctx, 0, data);
			parser = new SmileyParser(ctx);
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			Conversation item = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_conversation, null);
			}
			((TextView) convertView.findViewById(R.id.conv_name)).setText(item.getTargetName());
			// A null message body is shown as empty text instead of passing null to the smiley
			// parser.
			String content = item.getMsgContent() == null ? "" : item.getMsgContent();
			((TextView) convertView.findViewById(R.id.conv_content)).setText(parser.replace(content, item.getIsGroupBox() == 1));
			((TextView) convertView.findViewById(R.id.conv_time)).setText(DateUtil.getDateSimpleStr(item.getMsgTimeStamp()));
			TextView unread = (TextView) convertView.findViewById(R.id.conv_unread);
			// Both branches set visibility because a recycled row keeps the badge state of the
			// conversation it showed before.
			if (item.getUnReadCount() > 0) {
				unread.setText(item.getUnReadCount() + "");
				unread.setVisibility(View.VISIBLE);
			} else {
				unread.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
