/*
 * Forwards the Chat passed as refChat to a conversation the user picks from a plain list of
 * conversation names. The names are built in the same order as the list returned by
 * ConversationFragment.queryConversations, so a tapped position indexes both alike. The chosen
 * conversation's ids are written onto refChat, which is then sent with
 * DialogPersonActivity.sendChat. The screen shows a toast and closes only after the server accepts
 * the message.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.ConversationFragment;
import com.minonix.iportal.my.UpdateSelfInfoActivity;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发：extra refChat，选择一个会话后发到那里
 */
public class DialogRefSelectConvActivity extends BaseActivity {

	private Chat refChat;

	private List<Conversation> convs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refChat = (Chat) getIntent().getSerializableExtra("refChat");
		UpdateSelfInfoActivity.initActionBar(this, "选择会话", backListener, null, null);
		convs = ConversationFragment.queryConversations(this);
		List<String> names = new ArrayList<String>();
		for (Conversation conv : convs) {
			names.add(conv.getTargetName());
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(itemClickListener);
		setContentView(listView);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Conversation conv = convs.get(position);
			// Overwriting the owner and target redirects the same object; any id it already
			// carries is replaced by the server's id inside sendChat.
			refChat.setMyId("u:" + SeuMobileUtil.getLoginUserId(DialogRefSelectConvActivity.this));
			refChat.setChatterId(conv.getTargetId());
			refChat.setChatterName(conv.getTargetName());
			DialogPersonActivity.sendChat(DialogRefSelectConvActivity.this, refChat, new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DialogRefSelectConvActivity.this, "已转发", Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	};
}
