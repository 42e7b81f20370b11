/*
 * Hosts two child fragments, a conversation list and a contact list, under a custom action bar
 * whose two center labels work as a two-way switch between them. onCreateView builds the bar,
 * creates both children, places the one picked by the static loadType, and only then wires the
 * click listeners. The leftChose and rightChose flags record which label is highlighted. Each
 * label click toggles both flags, restyles the labels and calls switchFragment, which hides the
 * shown child and shows or adds the other. While resumed, the fragment listens on the event bus so
 * that a reload event can bring back the conversation view.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Launch;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.zxing.client.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.List;

/**
 * <P>
 * Description: IM
 * </P>
 * 
 */
@SuppressLint("InflateParams")
public class MsgMainFragment extends BaseFragment {

	/**
	 * Rows for the launch menu, filled by initDataPopWindow with seven fixed entries and shown
	 * through MsgLaunchAdapter, which holds this same list.
	 */
	private List<Launch> data = new ArrayList<Launch>();

	private MsgLaunchAdapter adapter;

	/**
	 * Set in onAttach. The action bar, the capture screen and the friend-add screen all go through
	 * this activity, so those calls need the fragment attached.
	 */
	private SherlockFragmentActivity mCtx;
	
	private LinearLayout lay1;

    private ImageView leftImageView;
    private ImageView rightImageView;
    private LinearLayout leftll;
    private LinearLayout rightll;
    private TextView centerTextView1;
    private TextView centerTextView2;

	/**
	 * Both children are created fresh in each onCreateView, and currentFragment points at the one
	 * now shown, which is what switchFragment hides.
	 */
	private ConversationFragment msgFragment;
	private MsgContactFragment     contactFragment;
	private SherlockFragment 	   currentFragment; 
	
	/**
	 * Static, so one value is shared by every instance. It is read once in onCreateView and then
	 * reset to 1, so a request for the contact view must be set just before the view is created;
	 * any value other than 1 or 2 places no child.
	 */
	public static int loadType =1;//1,消息界面；2，联系人界面
	
	
	/**
	 * Exactly one of these two is true at a time: they start opposite and every change flips both
	 * together.
	 */
	private boolean leftChose = true;
	private boolean rightChose = false;
    
	public static MsgMainFragment newInstance() {
		MsgMainFragment fragment = new MsgMainFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.fragment_msg_temp, null);

		// Must run before the loadType branch, which restyles the center labels this call looks
		// up, and before initEvents, which attaches listeners to them.
		initActionBar();

		loadFragments();
		// The first child goes in with replace; later switches use hide and show, so both children
		// keep their state.
		if(loadType == 1){
			loadCurrentFragment(msgFragment);
		}else if(loadType == 2){
			loadCurrentFragment(contactFragment);
			// Moves the flags and labels to the contact side, as the contact listener would, but
			// without switchFragment because contactFragment was just placed.
			if (!rightChose) {
	            leftChose = !leftChose;
	            rightChose = !rightChose;
	            centerTextView2.setBackgroundResource(R.drawable.msg_header_bg2_right_pressed);
	            centerTextView1.setBackgroundResource(R.drawable.msg_header_bg2_left_normal);                   
	        }
		}
		loadType =1;
        initEvents();
		return view;
	}
	
	private void initActionBar(){
		ActionBar actionBar = mCtx.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_base_2);

        leftll = (LinearLayout) mCtx.findViewById(R.id.left_actionbar_base_2);
		rightll = (LinearLayout) mCtx.findViewById(R.id.right_actionbar_base_2);
		leftImageView = (ImageView) mCtx.findViewById(R.id.leftFun_actionbar_base_2);
		centerTextView1 = (TextView) mCtx.findViewById(R.id.title_actionbar_base_2);
        centerTextView2 = (TextView) mCtx.findViewById(R.id.title_actionbar_icon_base_2);        
		rightImageView = (ImageView) mCtx.findViewById(R.id.rightFun_actionbar_base_2);

		leftll.setBackgroundResource(R.drawable.app_bg);
		rightll.setBackgroundResource(R.drawable.app_bg);

		rightImageView.setVisibility(View.VISIBLE);
		rightImageView.setImageResource(R.drawable.start_somthing_btn);
		leftImageView.setImageResource(R.drawable.search_add_friend_btn);
	
		centerTextView1.setText("消息");
		centerTextView1.setBackgroundResource(R.drawable.msg_header_bg2_left_pressed);

		centerTextView2.setText("联系人");
		centerTextView2.setBackgroundResource(R.drawable.msg_header_bg2_right_normal);

		// Both side buttons are hidden, so scanListener and rightListener cannot fire from a tap
		// while these stay gone.
		leftll.setVisibility(View.GONE);
		rightll.setVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so reload events posted while paused are
		// not delivered here.
		BusProvider.getInstance().register(this);
	}
	
	@Subscribe()
	public void onReloadConvFragment(ReloadConvFragmentEvent event) {
		// Reuses the message-label click with no view. The listener ignores its argument and does
		// nothing if the message side is already selected.
		centerTextView1Listener.onClick(null);
	}
	
	private void loadFragments() {
		loadMsgFragment();
		loadContactFragment();
	}
	
	private void loadMsgFragment() {
		msgFragment =  ConversationFragment.newInstance();
	}
	
	private void loadContactFragment() {
		contactFragment = MsgContactFragment.newInstance();
	}

	private void loadCurrentFragment(SherlockFragment fragment) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.layout_for_replace, fragment);
		// commitAllowingStateLoss lets the transaction proceed even after the activity state is
		// saved, at the cost of losing it if that state is later restored.
		ft.commitAllowingStateLoss();
		currentFragment = fragment;
	}
	
	public void switchFragment(SherlockFragment from, SherlockFragment to) {
		// Switching to the child already shown does nothing. Example: the first switch to contacts
		// finds contactFragment not yet added, so it hides the conversation list and adds
		// contacts; switching back finds the conversation list already added and only hides one
		// child and shows the other.
		if (currentFragment != to) {
			currentFragment = to;
			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			if (!to.isAdded()) { 														// 先判断是否被add过
				ft.hide(from).add(R.id.layout_for_replace, to).commit(); 				// 隐藏当前的fragment，add下一个到Activity中
			} else {
				ft.hide(from).show(to).commit(); 										// 隐藏当前的fragment，显示下一个
			}
		}
	}
	
	public SherlockFragment getCurrentFragment() {
		return currentFragment;
	}

	private void initEvents() {
		leftll.setOnClickListener(scanListener);
    	rightll.setOnClickListener(rightListener);
    	centerTextView1.setOnClickListener(centerTextView1Listener);
    	centerTextView2.setOnClickListener(centerTextView2Listener);
	}

	private View.OnClickListener centerTextView1Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acts only when the contact side is selected, so repeated taps do not rerun the
			// transaction.
			if (!leftChose) {

			    leftChose = !leftChose;
			    rightChose = !rightChose;
	
	            centerTextView1.setBackgroundResource(R.drawable.msg_header_bg2_left_pressed);
	            centerTextView2.setBackgroundResource(R.drawable.msg_header_bg2_right_normal);
			    
			    switchFragment(currentFragment, msgFragment);
			}
		}
	};
	 
	private View.OnClickListener centerTextView2Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!rightChose) {

			    leftChose = !leftChose;
			    rightChose = !rightChose;
			    
	            centerTextView2.setBackgroundResource(R.drawable.msg_header_bg2_right_pressed);
	            centerTextView1.setBackgroundResource(R.drawable.msg_header_bg2_left_normal);                   
	            switchFragment(currentFragment, contactFragment);
			}
		}
	};
	 
	private View.OnClickListener scanListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Started from the activity without asking for a result, so nothing comes back to this
		    // fragment.
		    Intent intent = new Intent(mCtx, MipcaActivityCapture.class);
            mCtx.startActivity(intent);	
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // Results of the friend-add screen, request code 5012, arrive here and are only passed on
	     // to the base class.
	     super.onActivityResult(requestCode, resultCode, data);
	}

	private class MsgLaunchAdapter extends BaseAdapter {
		private Context ctx;
		private List<Launch> data;
		private LayoutInflater inflater;

		public MsgLaunchAdapter(Context ctx, List<Launch> data) {
			this.ctx = ctx;
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			// Reads the shared list live, so changes to it appear after notifyDataSetChanged.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position serves as its id.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Launch item = (Launch) getItem(position);
			ViewHolder holder = null;
			View v = null;
			// A fresh row gets a ViewHolder stored in its tag; a recycled row reuses that holder
			// instead of looking its views up again.
			if (convertView == null) {
				v = inflater.inflate(R.layout.item_msg_launch, null);
				holder = new ViewHolder();
				holder.headImg = (ImageView) v.findViewById(R.id.item_icon_launch);
				holder.name = (TextView) v.findViewById(R.id.item_title_launch);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			holder.name.setText(item.getName());
			// getLogo is used as a drawable resource id, as initDataPopWindow sets it.
			holder.headImg.setImageResource(item.getLogo());

			return v;
		}

		private class ViewHolder {
			public ImageView headImg;
			public TextView name;
		}
	}
	
	class SaveScreenShotTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... arg0) {
			// No background work is done; onPostExecute then runs on the main thread, where it may
			// touch the layout.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// When lay1 is null the background is left unchanged.
			if (lay1 != null)
				lay1.setBackgroundDrawable(SeuUtil.blur(mCtx));
		}
	}
	

	/**
	 * Flipped on every close, and its value picks the direction the right icon turns.
	 */
	private boolean isOpen = false;
	private PopupWindow showPopwindow;
	
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    Intent intent = new Intent(mCtx, MsgFriendsAddActivity.class);
			// Started through the fragment, so its result comes back to this fragment's
			// onActivityResult under code 5012.
			startActivityForResult(intent, 5012);
		}
	};

	private void initDataPopWindow(){
		// Clears the list first, so repeated calls leave seven rows rather than a growing list.
		data.clear();
		Launch item = new Launch();
		item.setName("添加好友");
		item.setLogo(R.drawable.icon_add_friend);
		data.add(item);
		Launch item1 = new Launch();
		item1.setName("发起聊天");
		item1.setLogo(R.drawable.icon_add_conv);
		data.add(item1);
		Launch item2 = new Launch();
		item2.setName("发起文件");
		item2.setLogo(R.drawable.icon_add_file);
		data.add(item2);
		Launch item3 = new Launch();
		item3.setName("发起公告");
		item3.setLogo(R.drawable.icon_add_notice);
		data.add(item3);
		Launch item4 = new Launch();
		item4.setName("发起投票");
		item4.setLogo(R.drawable.icon_add_vote);
		data.add(item4);
		Launch item5 = new Launch();
		item5.setName("发起活动");
		item5.setLogo(R.drawable.icon_add_activity);
		data.add(item5);
		Launch item6 = new Launch();
		item6.setName("发起问卷");
		item6.setLogo(R.drawable.icon_add_question);
		data.add(item6);
		adapter.notifyDataSetChanged();
	}

	private View.OnClickListener dismissPopListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			closePopWindow();
		}
	};
	
	private void closePopWindow() {
		showPopwindow.dismiss();
		// When isOpen is false the icon turns left 45 degrees, otherwise right; the flag then
		// flips so that the next close turns it the other way.
		if (!isOpen) {
        	AnimationUtil.rotateLeft45(rightImageView);
        } else {
        	AnimationUtil.rotateRight45(rightImageView);
        }
        isOpen = !isOpen;
	}
}
