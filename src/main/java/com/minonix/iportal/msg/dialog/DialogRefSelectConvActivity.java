package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.ConversationFragment;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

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
		initActionBar();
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

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择会话", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView mActionBarView = new SeuActionBarView(this, null);
		mActionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, mActionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Conversation conv = convs.get(position);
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
