/*
 * Shows one person's profile screen: head image, name with a sex sign, remark, department
 * relations, self-introduction, and lists of phones, emails and instant-messaging entries, plus a
 * title bar that takes over the name as the page scrolls. onCreate binds the views and calls
 * initView, which reads the launching extras, fills the header from the local User and Friend
 * rows, attaches an adapter to each list and starts ReadDataTask. That task collects the names of
 * the properties the local User has values for. If a network was available at creation it passes
 * them to getDataFromNet; otherwise it passes them straight to showView. Both display paths write
 * into the three item lists shared with the adapters and then call notifyDataSetChanged, and for
 * the logged-in user's own profile they first keep only the property names in restrainSet.
 */
package com.minonix.iportal.app.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ImgScrollView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields are written by one step and read by a later, asynchronous one: user is set in
 * initView, set again in ReadDataTask.doInBackground, possibly replaced by the server result, and
 * then read by showView and the network callback.
 */
public class ContactSomeOneDetailActivity extends BaseActivity {
    private ImageView headImage;
    private TextView nameText;
    private TextView remarkView;
    private TextView sendMsgView;
    /**
     * Extras of the launching intent; showView reads its "fromType" entry when deciding where the
     * sex sign comes from.
     */
    Bundle bundle;
    /**
     * Id of the person shown; copied from contactId in initView and compared with myId to tell the
     * own profile (no send button, own-attribute URL, privacy filter) from someone else's.
     */
    private long userId = 0;
    private LinearLayout titleLayout;
    private TextView titleNameView;
    private LinearLayout selfInfoLayout;
    private TextView selfIntroText;

    private LinearLayout backLinearLayout;
    private ImageView backView;
    private SimpleScrollListView phoneListView;
    private SimpleScrollListView emailListView;
    private SimpleScrollListView imListView;
    private TextView contactRelationView;

    /**
     * Backing lists for the three adapters; they are filled in place, so the adapters see changes
     * after notifyDataSetChanged. Order within listPhone: short number, office phone, dormitory
     * phone, default mobile, then the extra phones sent by the server.
     */
    private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
    private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();
    private ContactSomeOneAdapter phoneAdapter;
    private ContactSomeOneAdapter emailAdapter;
    private ContactSomeOneAdapter imAdapter;
    /**
     * Raw value of the "userId" extra; used as the key for the local queries and for the remark
     * editor, and it stays 0 when there are no extras.
     */
    private long contactId = 0;
    private String userName = "";

    // 默认为空，还可以是IOServer
    private String fromActivity = "";
    /**
     * Logged-in user's id, read from SeuMobileUtil in initView.
     */
    private long myId = 0;

    private DBHelper dbHelper = null;
    private LinearLayout remarkLayout;
    private String remarkContent = "";

    /**
     * Property names allowed by configuration; applied with retainAll only when myId equals
     * userId, so names outside it are dropped from the own profile.
     */
    private Set<String> restrainSet = null;

    private Dao<User, Long> userDao;
    /**
     * Local row of the shown person, or the User built from the server reply when no row exists;
     * while it is null, showView draws nothing.
     */
    private User user;
    /**
     * First Friend row whose userId matches contactId; showView uses its sex when the launch
     * carries fromType "friend".
     */
    private Friend friend;
    boolean selfNoteChange = false;
    /**
     * True when initView found a local User row; after the server reply it decides between the
     * contact head and the stranger head.
     */
    private boolean isInLocal = false;
    /**
     * Network availability, sampled once in onCreate; ReadDataTask picks the network or local path
     * from it, so later connectivity changes are not noticed.
     */
    private boolean hasNet = false;

    /**
     * Fetches the shared DBHelper instance on first use and caches it in the field, so repeated
     * DAO lookups go through one helper.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * Attached to both the back arrow image and its surrounding layout, so tapping either one
     * leaves through exitActivity.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            exitActivity();
        }
    };


    /**
     * Opens the chat screen. The caller's own address always goes in "userId"; the target address
     * and name are added only when the person shown is someone else.
     */
    private View.OnClickListener sendMsgListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(getApplicationContext(),
                    DialogPersonActivity.class);
            // Both addresses are built from the "u" kind and the numeric id; the string from
            // Address.toString is what the chat screen receives.
            intent.putExtra("userId",
                    new Address("u", myId + "").toString());
            // When viewing oneself no target is passed; checkView hides the button in that case
            // anyway.
            if (myId != userId) {
                intent.putExtra("targetId",
                        new Address("u", userId + "").toString());
                intent.putExtra("targetName", userName);
            }
            startActivity(intent);
        }
    };

    /**
     * Title bar height in pixels, converted from 50dp in onCreate; the scroll listener subtracts
     * it from the image height to find where the title text becomes fully white.
     */
    private int titleHeight = 0;

    /* 编辑备注 */
    View.OnClickListener editRemarkListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Opens the remark editor for result 3003, passing the current remark;
            // onActivityResult reads the "remark" extra back for that code.
            Intent intent = new Intent(getApplicationContext(),
                            ContactMarkEditActivity.class);
            intent.putExtra("userId", contactId);
            intent.putExtra("remark", remarkContent);
            intent.putExtra("fromType", "user");
            startActivityForResult(intent, 3003);
        }
    };

    // 个人介绍显示更多控制变量
    private boolean showMoreflag = false;
    private ImageView showMoreBt;

    /**
     * showMoreflag true means the intro is currently collapsed to two lines. Each click flips
     * between collapsed (ellipsized, open icon) and expanded (no ellipsis, multi-line, close
     * icon).
     */
    private View.OnClickListener detailMoreListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (showMoreflag) {
                showMoreflag = false;
                selfIntroText.setEllipsize(null);
                // showMoreflag was just set to false, so this is setSingleLine(false), which
                // brings back multi-line display after the earlier setLines(2).
                selfIntroText.setSingleLine(showMoreflag);
                showMoreBt.setVisibility(View.VISIBLE);
                showMoreBt.setImageResource(R.drawable.slide_close_btn);
            } else {
                // Collapsing: the text is capped at two lines with a trailing ellipsis, and the
                // flag records the collapsed state for the next click.
                showMoreflag = true;
                selfIntroText.setLines(2);
                showMoreBt.setVisibility(View.VISIBLE);

                selfIntroText.setEllipsize(TextUtils.TruncateAt.END);
                showMoreBt.setImageResource(R.drawable.slide_open_btn);
            }
        }
    };

    /**
     * Runs from onCreate after the header views are bound, because it writes into nameText,
     * remarkView and headImage. It loads the privacy set first, since ReadDataTask and the network
     * callback filter with restrainSet.
     */
    private void initView() {
        loadRestrainSet();
        phoneListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_phone);
        emailListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_email);
        imListView = (SimpleScrollListView) findViewById(R.id.contact_some_one_im);

        // myId must be known before checkView runs and before the send listener can fire; several
        // places compare it with userId.
        myId = SeuMobileUtil.getLoginUserId(this);
        Intent intent = getIntent();
        bundle = intent.getExtras();

        if (bundle != null) {
            // Both the displayed id and the name come from extras; a missing userName leaves the
            // name empty until a local row supplies one.
            contactId = bundle.getLong("userId");
            userName = bundle.getString("userName");
            nameText.setText(userName != null ? userName : "");

            if (bundle.getString("fromActivity") != null) {
                fromActivity = bundle.getString("fromActivity");
            }
            // 获得这货的Id
            userId = contactId;

            /* 如果是联系人直接从数据库读数据 */
            try {

                userDao = getHelper().getUserDao();
                // queryForId returns null when no row exists. An SQLException is only printed and
                // leaves user and friend null, which takes the stranger branch below.
                user = userDao.queryForId(contactId);
                // queryForFirst gives the first matching row or null; several Friend rows for the
                // same id are not told apart.
                friend = getHelper().getFriendDao().queryBuilder().where().eq("userId", contactId).queryForFirst();

            } catch (SQLException e) {
                e.printStackTrace();
            }

            // A local row makes this a known contact, so the remark, name and sex sign are taken
            // from it at once, before any network data arrives.
            if (user != null) {
                isInLocal = true;
                // The own profile shows no remark; for others, an empty or null remark clears the
                // view instead of leaving its layout text.
                if (myId != user.getId()) {
                    if (user.getRemark() != null
                            && !"".equals(user.getRemark())) {
                        remarkView.setText(user.getRemark());
                        remarkContent = user.getRemark();

                    } else {
                        remarkView.setText("");
                    }
                }

                nameText.setVisibility(View.VISIBLE);
                nameText.setText(user.getUserName());
                Drawable drawable;
                Drawable blankDrawable = null;
                // Sex "2" picks the woman sign; any other value, including null, picks the man
                // sign. The blank drawable goes left of the name and the sign right, each bounded
                // to its minimum size because setCompoundDrawables only draws drawables whose
                // bounds are already set.
                if (user.getSex() != null && user.getSex().equals("2")) {
                    drawable = getResources().getDrawable(
                            R.drawable.sex_sign_woman);
                } else {
                    drawable = getResources().getDrawable(
                            R.drawable.sex_sign_man);
                }
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                blankDrawable = getResources().getDrawable(
                        R.drawable.sex_sign_blank);
                blankDrawable.setBounds(0, 0, blankDrawable.getMinimumWidth(),
                        blankDrawable.getMinimumHeight());
                nameText.setCompoundDrawables(blankDrawable, null, drawable,
                        null);
                nameText.setCompoundDrawablePadding(5);

                // 显示头像
                ShowHeadUtil.getInstance(getApplicationContext())
                        .showContactListHead(user, headImage);

            } else {
                // No local row: the head is drawn with showListHead, keyed by contactId.
                ShowHeadUtil.getInstance(getApplicationContext())
                        .showListHead(null, headImage, contactId);
            }

        }

        // Each adapter holds the same list object the code later clears and fills, so updates show
        // after notifyDataSetChanged without building new adapters.
        phoneAdapter = new ContactSomeOneAdapter(this, listPhone);
        phoneListView.setAdapter(phoneAdapter);

        emailAdapter = new ContactSomeOneAdapter(this, listEmail);
        emailListView.setAdapter(emailAdapter);

        imAdapter = new ContactSomeOneAdapter(this, listLiveMsg);
        imListView.setAdapter(imAdapter);

        // Must run after the adapters exist, because the async result calls notifyDataSetChanged
        // on them.
        initListViewsData();

        // sendMsgView is bound here rather than in onCreate, and checkView, which follows, needs
        // it.
        sendMsgView = (TextView) findViewById(R.id.send_msg_view);
        sendMsgView.setOnClickListener(sendMsgListener);
        // 判断按钮显示
        checkView();
    }

    /**
     * Order matters here. remarkView, headImage, nameText, selfIntroText and showMoreBt are bound
     * before initView writes into them, and hasNet is read before initView starts ReadDataTask.
     * After that, this method builds the relation line and wires up the scroll-driven title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_some_one_detail15);
        remarkLayout = (LinearLayout) findViewById(R.id.remark_layout);
        remarkLayout.setOnClickListener(editRemarkListener);
        remarkView = (TextView) findViewById(R.id.remark_view);
        TextView remarkNameView = (TextView) findViewById(R.id.remark_name);
        // Width is (int)(textSize + 1) times four pixels; the cast binds to the sum before the
        // multiply. Example: a 42.0px text size gives 43 * 4 = 172px.
        remarkNameView.setLayoutParams(new LinearLayout.LayoutParams((int)(remarkNameView.getTextSize() + 1) * 4, LinearLayout.LayoutParams.WRAP_CONTENT));

        backView = (ImageView)findViewById(R.id.contactsomeone_back_imageview);
        backView.setOnClickListener(backListener);
        backLinearLayout = (LinearLayout) findViewById(R.id.contactsomeone_back_linearLayout);
        backLinearLayout.setOnClickListener(backListener);

        hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());

        headImage = (ImageView) findViewById(R.id.contact_some_one_head_img15);
        nameText = (TextView) findViewById(R.id.contact_some_one_name_view15);
        titleLayout = (LinearLayout) findViewById(R.id.contactsomeone_title_layout);
        // The leading alpha byte 00 makes the title bar fully transparent at start.
        titleLayout.setBackgroundColor(Color.parseColor("#002659af"));
        titleNameView = (TextView) findViewById(R.id.contactsomeone_name_textview);
        // 50dp converted to pixels, for example 150px at a density of 3.
        titleHeight = UICommonUtil.dp2px(this, 50);

        contactRelationView = (TextView) findViewById(R.id.contact_relation_view);

        selfIntroText = (TextView) findViewById(R.id.contact_some_one_self_intro15);
        selfInfoLayout = (LinearLayout) findViewById(R.id.selefinfo_layout15);
        showMoreBt = (ImageView) findViewById(R.id.contact_some_one_show_more15);
        showMoreBt.setOnClickListener(detailMoreListener);

        initView();

        // All DepartmentUser rows for this person; on SQLException du stays null and the relation
        // view keeps its layout text.
        List<DepartmentUser> du = null;
        try {
            // 查询所有关系
            du = getHelper().getDepartmentUserDao().queryBuilder().where().eq("userId", userId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        String relation = "";
        // Non-blank mtn values are collected into a set so duplicates show once, then joined with
        // commas, and the last comma is cut. Example: "A", "B", "A" gives "A,B," and then "A,B",
        // though HashSet order need not match insertion order. If every mtn is blank, the view is
        // left as it was.
        if (du != null && du.size() > 0) {
            // 去重
            Set<String> relationSet = new HashSet<String>();
            for (DepartmentUser departmentUser : du) {
                // The untrimmed value is added, so " A" and "A" count as different entries.
                if (departmentUser.getMtn() != null && departmentUser.getMtn().trim().length() > 0) {
                    relationSet.add(departmentUser.getMtn());
                }
            }
            if (relationSet.size() > 0) {
                Iterator<String> iterator1 = relationSet.iterator();
                while (iterator1.hasNext()) {
                    relation = relation + iterator1.next() + ",";
                }
                // relationSet is non-empty here, so the string always ends in a comma to cut.
                relation = relation.substring(0, relation.length() - 1);
                contactRelationView.setText(relation);
            }
        }




        // Starts scrolled to the top; the title layout is handed to the scroll view, and the
        // listener below moves the name into the title as the header image scrolls away.
        final ImgScrollView sv = (ImgScrollView) findViewById(R.id.contact_some_one_scroll_view);
        sv.smoothScrollTo(0, 0);
        sv.setViewGroup(titleLayout);

        sv.setTitleChangeListener(new ImgScrollView.TitleChangeListener() {

            int nameY = 0;
            int titleY = 0;
            boolean first = true;

            @Override
            public void onTitleChange(final boolean show) {

            }

            @Override
            public void onScrollChanged(final int t, final float imgHeight) {

                // Window positions are read on the first scroll callback, once layout is done, and
                // then cached; nameY - titleY is how far the body name sits below the title text.
                if (first) {
                    int[] location = new int[2];
                    titleNameView.getLocationInWindow(location);
                    titleY = location[1];
                    int[] location2 = new int[2];
                    nameText.getLocationInWindow(location2);
                    nameY = location2[1];
                    first = false;
                }

                // Three bands of scroll offset t. Up to the name offset, the name stays in the
                // body. Between that offset and imgHeight - titleHeight, the name moves into the
                // title and fades in. Beyond that, the title text is plain white. A t exactly
                // equal to the offset falls to the last, body-name branch.
                if (t > (nameY - titleY) && t < (imgHeight - titleHeight)) {
                    nameText.setVisibility(View.INVISIBLE);
                    contactRelationView.setVisibility(View.INVISIBLE);
                    titleNameView.setText(nameText.getText().toString());
                    titleNameView.setVisibility(View.VISIBLE);
                    // 标题文字颜色随滚动由灰渐变为白
                    float total = imgHeight - titleHeight - (nameY - titleY);
                    // Fraction of the fade band already scrolled. Example: offset 200, imgHeight
                    // 600 and titleHeight 150 give a total of 250; at t = 325, height is 125 and
                    // def is 0.5.
                    float height = t - (nameY - titleY);
                    double def = height / total;
                    // Grey level runs from 0x88 (136) up to 0xff (255); at def 0.5 it is 136 + 119
                    // * 0.5 = 195.5, truncated to 195, which is hex "c3".
                    int colorInt = (int) (
                            Integer.parseInt("88", 16) +
                                    (Integer.parseInt("ff", 16) - Integer.parseInt("88", 16)) * def
                                );

                    // Pads a single hex digit to two, so the colour string always keeps six digits
                    // after the alpha.
                    String colorSub = Integer.toHexString(colorInt);
                    if (colorSub.length() == 1) {
                        colorSub = "0" + colorSub;
                    }

                    // The same value for red, green and blue with opaque alpha gives a grey,
                    // "#ffc3c3c3" in the example.
                    String color = "#ff" + colorSub+colorSub+colorSub;
                    titleNameView.setTextColor(Color.parseColor(color));

                } else if (t >= (imgHeight - titleHeight)) {
                    // Past the fade band, the title shows the name in the white_bg colour, while
                    // the body name and relation stay hidden.
                    titleNameView.setText(nameText.getText().toString());
                    titleNameView.setVisibility(View.VISIBLE);
                    nameText.setVisibility(View.INVISIBLE);
                    contactRelationView.setVisibility(View.INVISIBLE);
                    titleNameView.setTextColor(getResources().getColor(R.color.white_bg));
                } else {
                    // Back in the top band, the title is emptied and hidden, and the body name and
                    // relation show again.
                    titleNameView.setText("");
                    titleNameView.setVisibility(View.INVISIBLE);
                    nameText.setVisibility(View.VISIBLE);
                    contactRelationView.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    /**
     * Only hides the send button for the own profile; for anyone else the layout's own visibility
     * stays.
     */
    private void checkView() {
        if (myId == userId) {
            sendMsgView.setVisibility(View.GONE);
        }
    }

    /**
     * A launch from "IOServer" goes on to MainActivity, with the static showType set to 2 before
     * it starts; any other launch returns RESULT_OK to its caller. Both paths finish this screen.
     */
    public void exitActivity() {
        if (fromActivity != null && fromActivity.equals("IOServer")) {
            Intent intent = new Intent(this, MainActivity.class);
            MainActivity.showType = 2;
            startActivity(intent);
            finish();
        } else {
            setResult(Activity.RESULT_OK);
            this.finish();
        }
    }


    /**
     * exitActivity runs first, so the result and any MainActivity launch are in place before the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        exitActivity();
        super.onBackPressed();
    }

    /**
     * Empties the email and IM lists, then rereads local data in the background; called from
     * initView and again on result 3021.
     */
    private void initListViewsData() {
        listEmail.clear();
        listLiveMsg.clear();
        new ReadDataTask().execute();
    }

    /**
     * nativeSet holds the names of properties with local values. This posts userId to the
     * own-attributes URL for oneself or the show-attributes URL for others. It then renders either
     * the server reply merged with nativeSet or, on failure, nativeSet alone through showView.
     */
    private void getDataFromNet(final Set<String> nativeSet) {

        RequestParams params = new RequestParams();
        params.put("userId", userId);
        String url;
        if (myId == userId) {
            url = Urls.FindUserAttribute_URL;
        } else {
            url = Urls.ShowUserAttribute_URL;
        }
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {


                    // A failed request falls back to local data, with the same privacy filter the
                    // success path uses.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (myId == userId) {
                            nativeSet.retainAll(restrainSet);
                        }
                        showView(nativeSet);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A null response skips every update; super.onSuccess still runs at the
                        // end.
                        if (response != null) {
                            listPhone.clear();
                            listEmail.clear();
                            listLiveMsg.clear();

                            try {
                                // Any result other than "1" logs the "reason" field and leaves the
                                // screen as it is. A missing key throws JSONException, which is
                                // caught and logged below.
                                String result = response.getString("result");
                                if (result.equals("1")) {
                                    /* 合并属性 */
                                    Set<String> mixSet = new HashSet<String>();
                                    // Expected shape: data.normal is an array of {id, value};
                                    // data.phone, data.mail and data.im are arrays of {id, value,
                                    // name}; data may also carry remark, isActivated and hasPhoto.
                                    JSONObject obj = response
                                            .getJSONObject("data");

                                    JSONArray normalJArray = obj
                                            .getJSONArray("normal");

                                    User netUser = new User();

                                    for (int i = 0; i < normalJArray.length(); i++) {
                                        JSONObject normalJObj = normalJArray
                                                .getJSONObject(i);
                                        String property = normalJObj.getString("id");
                                        String value = normalJObj.getString("value");

                                        // Only the email id is rewritten to "Email", because the
                                        // later contains checks on mixSet are case-sensitive,
                                        // while the matches below use equalsIgnoreCase.
                                        if (property.equalsIgnoreCase("email")) {
                                            property = "Email";
                                        }
                                        mixSet.add(property);

                                        // 性别
                                        if (property.equalsIgnoreCase("Gender")) {
                                            // Each known property is written to netUser and, when
                                            // a local row exists, onto user in memory only; of
                                            // these, only the remark is written back to the
                                            // database further down. A null gender value leaves
                                            // the local sex unchanged.
                                            if (user != null && value != null) {
                                                user.setSex(value);
                                            }
                                            netUser.setSex(value);
                                        }
                                        // 个人介绍
                                        if (property.equalsIgnoreCase("selfIntro")) {
                                            netUser.setSelfIntroduce(value);
                                            if (user != null) {
                                                user.setSelfIntroduce(value);
                                            }
                                        }
                                        // 手机
                                        if (property.equalsIgnoreCase("mobilePhone")) {
                                            netUser.setMobilePhone(value);
                                            if (user != null) {
                                                user.setMobilePhone(value);
                                            }
                                        }
                                        // 联系电话
                                        if (property.equalsIgnoreCase("ContactTel")) {
                                            netUser.setTelephone(value);
                                            if (user != null) {
                                                user.setTelephone(value);
                                            }
                                        }
                                        // 宿舍电话
                                        if (property.equalsIgnoreCase("dormitoryTel")) {
                                            netUser.setDormitoryTel(value);
                                            if (user != null) {
                                                user.setDormitoryTel(value);
                                            }
                                        }
                                        // 手机短号
                                        if (property.equalsIgnoreCase("Field4")) {
                                            netUser.setField4(value);
                                            if (user != null) {
                                                user.setField4(value);
                                            }
                                        }
                                        // 默认邮箱
                                        if (property.equalsIgnoreCase("Email")) {
                                            netUser.setEmail(value);
                                            if (user != null) {
                                                user.setEmail(value);
                                            }
                                        }
                                        // 宿舍地址
                                        if (property.equalsIgnoreCase("dormitory")) {
                                            netUser.setDormitoryAddr(value);
                                            if (user != null) {
                                                user.setDormitoryAddr(value);
                                            }
                                        }
                                    }

                                    // 非本地更新，用网络的User，去填user，所以下面用user比较多
                                    if (user == null) {
                                        // With no local row, the server-built User takes its
                                        // place, so the code below reads user in both cases.
                                        user = netUser;
                                    }

                                    // 集合合并
                                    if (mixSet != null && nativeSet != null) {
                                        // Union with the local property names: a field the server
                                        // omits still shows if user has a value for it. Example:
                                        // the server sends only mobilePhone and the local row has
                                        // an email, so mixSet holds both and the email comes from
                                        // the local row.
                                        mixSet.addAll(nativeSet);
                                    }

                                    /* 隐私设置过滤属性 */
                                    if (myId == userId && mixSet != null) {
                                        // The own profile keeps only names in restrainSet, so a
                                        // property turned off in configuration stays hidden even
                                        // when it has a value.
                                        mixSet.retainAll(restrainSet);
                                    }

                                    // 显示
                                    // 用户的介绍
                                    if (mixSet.contains("selfIntro")
                                            && (user.getSelfIntroduce() != null)) {
                                        // An intro needs both its name in mixSet and a non-null
                                        // value; MyOpenTask then decides whether to collapse it to
                                        // two lines.
                                        selfInfoLayout
                                                .setVisibility(View.VISIBLE);
                                        selfIntroText.setText(user
                                                .getSelfIntroduce());

                                        // 计算Text高是否可以折叠
                                        new MyOpenTask().execute();
                                    } else {
                                        selfInfoLayout.setVisibility(View.GONE);
                                    }

                                    // 初始化listPhone
                                    if (mixSet.contains("Field4")
                                            && (user.getField4() != null)) {
                                        // Each default contact item needs its property name in
                                        // mixSet and a non-null value on user; they are added in a
                                        // fixed order, ahead of the server's phone array.
                                        ContactSomeOneItem item = new ContactSomeOneItem();
                                        item.setId("Field4");
                                        item.setContent(user.getField4());
                                        item.setName("手机短号");
                                        item.setExtra(false);
                                        item.setType("联系方式");
                                        listPhone.add(item);
                                    }

                                    if (mixSet.contains("ContactTel")
                                            && (user.getTelephone() != null)) {
                                        ContactSomeOneItem item = new ContactSomeOneItem();
                                        item.setId("ContactTel");
                                        item.setContent(user.getTelephone());
                                        item.setName("办公电话");
                                        item.setType("联系方式");
                                        item.setExtra(false);
                                        listPhone.add(item);
                                    }
                                    if (mixSet.contains("dormitoryTel")
                                            && (user.getDormitoryTel() != null)) {
                                        ContactSomeOneItem item = new ContactSomeOneItem();
                                        item.setId("dormitoryTel");
                                        item.setContent(user
                                                .getDormitoryTel());
                                        item.setName("宿舍电话");
                                        item.setExtra(false);
                                        item.setType("联系方式");
                                        listPhone.add(item);
                                    }

                                    if (mixSet.contains("mobilePhone")
                                            && (user.getMobilePhone() != null)) {
                                        ContactSomeOneItem item = new ContactSomeOneItem();
                                        item.setId("mobilePhone");
                                        item.setContent(user.getMobilePhone());
                                        item.setName("默认手机");
                                        item.setType("联系方式");
                                        item.setExtra(false);
                                        listPhone.add(item);
                                    }

                                    // 初始化默认邮箱
                                    if (mixSet.contains("Email")
                                            && (user.getEmail() != null)) {
                                        ContactSomeOneItem item = new ContactSomeOneItem();
                                        item.setId("Email");
                                        item.setContent(user.getEmail());
                                        item.setName("默认邮箱");
                                        item.setExtra(false);
                                        item.setType("邮箱");
                                        listEmail.add(item);
                                    }

                                    // 默认电话之后追加其他电话
                                    JSONArray phoneJArray = obj.getJSONArray("phone");
                                    // The getJSONArray calls for "phone", "mail" and "im" throw
                                    // when the key is missing. That jumps to the catch and skips
                                    // the sex sign, list visibility, adapter refresh, remark and
                                    // head updates. Each array entry becomes an item through
                                    // solveArray.
                                    if (phoneJArray != null && phoneJArray.length() > 0) {
                                        for (int i = 0; i < phoneJArray.length(); i++) {
                                            JSONObject phoneJObj = phoneJArray.getJSONObject(i);
                                            solveArray(phoneJObj, "联系方式", listPhone);
                                        }
                                    }

                                    // 默认邮箱之后追加其他邮箱
                                    JSONArray mailJArray = obj.getJSONArray("mail");
                                    if (mailJArray != null && mailJArray.length() > 0) {
                                        for (int i = 0; i < mailJArray.length(); i++) {
                                            JSONObject mailJObj = mailJArray.getJSONObject(i);
                                            solveArray(mailJObj, "邮箱", listEmail);

                                        }
                                    }

                                    //listLiveMsg
                                    JSONArray imJArray = obj.getJSONArray("im");
                                    if (imJArray != null && imJArray.length() > 0) {
                                        for (int i = 0; i < imJArray.length(); i++) {
                                            JSONObject imJObj = imJArray.getJSONObject(i);
                                            solveArray(imJObj, "即时通讯", listLiveMsg);
                                        }
                                    }

                                    // Same sex-sign rule as initView, applied only when Gender
                                    // survived the merge and the filter; otherwise the compound
                                    // drawables are removed.
                                    if (mixSet.contains("Gender")
                                            && (user.getSex() != null)) {

                                        Drawable drawable;
                                        Drawable blankDrawable = null;
                                        if (user.getSex().equals("2")) {
                                            drawable = getResources()
                                                    .getDrawable(
                                                            R.drawable.sex_sign_woman);

                                        } else {
                                            drawable = getResources()
                                                    .getDrawable(
                                                            R.drawable.sex_sign_man);
                                        }
                                        drawable.setBounds(0, 0,
                                                drawable.getMinimumWidth(),
                                                drawable.getMinimumHeight());
                                        blankDrawable = getResources().getDrawable(
                                                R.drawable.sex_sign_blank);
                                        blankDrawable.setBounds(
                                                0,
                                                0,
                                                blankDrawable.getMinimumWidth(),
                                                blankDrawable.getMinimumHeight());
                                        nameText.setVisibility(View.VISIBLE);
                                        nameText.setCompoundDrawables(blankDrawable,
                                                null, drawable, null);
                                        nameText.setCompoundDrawablePadding(5);
                                    } else {
                                        nameText.setVisibility(View.VISIBLE);
                                        nameText.setCompoundDrawables(null,
                                                null, null, null);
                                    }

                                    // Each section is hidden when its list is empty, so a section
                                    // with no entries takes no space.
                                    if (listPhone.size() > 0) {
                                        phoneListView
                                                .setVisibility(View.VISIBLE);
                                    } else {
                                        phoneListView.setVisibility(View.GONE);
                                    }
                                    if (listEmail.size() > 0) {
                                        emailListView
                                                .setVisibility(View.VISIBLE);
                                    } else {
                                        emailListView.setVisibility(View.GONE);
                                    }
                                    if (listLiveMsg.size() > 0) {
                                        imListView.setVisibility(View.VISIBLE);
                                    } else {
                                        imListView.setVisibility(View.GONE);
                                    }

                                    // The adapters hold the same list objects, so these calls
                                    // redraw the items added above.
                                    phoneAdapter.notifyDataSetChanged();
                                    emailAdapter.notifyDataSetChanged();
                                    imAdapter.notifyDataSetChanged();
                                    // 显示备注
                                    remarkContent = obj.has("remark") ? obj.getString("remark") : "";
                                    // A missing remark key yields "" and clears the view,
                                    // replacing any remark initView showed from the local row.
                                    if (remarkContent.equals("")) {
                                        remarkView.setText("");
                                    } else {
                                        remarkView.setText(remarkContent);
                                    }

                                    // 将备注更新到本地库
                                    try {
                                        // Writes the server remark into t_m_user for this id using
                                        // bound parameters; if no such row exists, nothing is
                                        // updated. Errors are printed and ignored.
                                        getHelper().getUserDao().executeRaw("update t_m_user set remark=? where id=?", remarkContent, userId+"");
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }


                                    // Head flags: isActivated and hasPhoto count as true only when
                                    // present and equal to "1"; user's sex and the id go along for
                                    // the choice of head.
                                    ShowHeadResult sresult = new ShowHeadResult();
                                    sresult.setActivated(obj.has("isActivated") ? (obj.getString("isActivated").equals("1")) : false);
                                    sresult.setHasPhoto(obj.has("hasPhoto") ? (obj.getString("hasPhoto").equals("1")) : false);
                                    sresult.setSex(user.getSex());
                                    sresult.setUserId(userId);

                                    // Contacts found locally get the detail head built from the
                                    // server flags; strangers get the list head by id.
                                    if (isInLocal) {
                                        // 显示联系人头像
                                        ShowHeadUtil.getInstance(getApplicationContext()).showContactDetailHead(userId + "", headImage, sresult);
                                    } else {
                                        // 显示陌生人头像
                                        ShowHeadUtil.getInstance(getApplicationContext()).showListHead(null, headImage, userId);
                                    }

                                } else {
                                    SeuLogUtil.error(TAG, response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(TAG, "解析json数据失败", e);
                            }
                        }
                        // Runs after the handling above, including when the response was null.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {

                        super.onFinish();
                    }
                });
    }

    /**
     * Builds one list item from a server entry. id, value and name are read separately, so a
     * missing key leaves only that field unset, and the item is still added with the given section
     * type.
     */
    private void solveArray(JSONObject itemJObj, String type, ArrayList<ContactSomeOneItem> list) {
        ContactSomeOneItem item = new ContactSomeOneItem();
        try {
            item.setId(itemJObj.getString("id"));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        try {
            item.setContent(itemJObj.getString("value"));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            item.setName(itemJObj.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        item.setType(type);
        list.add(item);
    }

    // 显示来自本地的数据
    private void showView(Set<String> mixSet) {
        // Renders local data and does nothing when the set is empty or user is null. Unlike the
        // network path, it never reads phone, mail or IM arrays, so once initListViewsData has
        // cleared listLiveMsg the IM list ends up hidden.
        if (mixSet != null && mixSet.size() > 0 && user != null) {
            // 性别
            if (mixSet.contains("Gender")) {
                Drawable drawable;
                Drawable blankDrawable = null;

                // A launch marked fromType "friend" takes the sign from the Friend row, and any
                // other launch from user; in both cases "2" gives the woman sign and anything else
                // the man sign.
                if (bundle.getString("fromType") != null
                        && bundle.getString("fromType").equals("friend")) {
                    if (friend.getSex() != null && friend.getSex().equals("2")) {
                        drawable = getResources().getDrawable(
                                R.drawable.sex_sign_woman);

                    } else {
                        drawable = getResources().getDrawable(
                                R.drawable.sex_sign_man);
                    }
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                } else {
                    if (user.getSex() != null && user.getSex().equals("2")) {
                        drawable = getResources().getDrawable(
                                R.drawable.sex_sign_woman);

                    } else {
                        drawable = getResources().getDrawable(
                                R.drawable.sex_sign_man);
                    }
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                }
                // Blank drawable on the left and the sign on the right, each bounded to its
                // minimum size as setCompoundDrawables requires.
                blankDrawable = getResources().getDrawable(R.drawable.sex_sign_blank);
                blankDrawable.setBounds(0, 0, blankDrawable.getMinimumWidth(),
                        blankDrawable.getMinimumHeight());
                nameText
                        .setCompoundDrawables(blankDrawable, null, drawable, null);
                nameText.setVisibility(View.VISIBLE);
                nameText.setCompoundDrawablePadding(5);

            } else {
                nameText.setCompoundDrawables(null, null, null, null);
                nameText.setVisibility(View.VISIBLE);
            }

            // 个人介绍
            if (mixSet.contains("selfIntro")
                    && (user.getSelfIntroduce() != null)) {
                selfInfoLayout.setVisibility(View.VISIBLE);
                selfIntroText.setText(user.getSelfIntroduce());

                // 计算TEXT的高来确定是否可以折叠
                new MyOpenTask().execute();
            } else {
                selfInfoLayout.setVisibility(View.GONE);
            }


            // 初始化listPhone
            if (mixSet.contains("Field4") && (user.getField4() != null)) {
                // Same items, labels and order as the network path, built from the local row only.
                ContactSomeOneItem item = new ContactSomeOneItem();
                item.setId("Field4");
                item.setContent(user.getField4());
                item.setName("手机短号");
                item.setExtra(false);
                item.setType("联系方式");
                listPhone.add(item);
            }
            if (mixSet.contains("ContactTel")
                    && (user.getTelephone() != null)) {
                ContactSomeOneItem item = new ContactSomeOneItem();
                item.setId("ContactTel");
                item.setContent(user.getTelephone());
                item.setName("办公电话");
                item.setType("联系方式");
                item.setExtra(false);
                listPhone.add(item);
            }
            if (mixSet.contains("dormitoryTel")
                    && (user.getDormitoryTel() != null)) {
                ContactSomeOneItem item = new ContactSomeOneItem();
                item.setId("dormitoryTel");
                item.setContent(user.getDormitoryTel());
                item.setName("宿舍电话");
                item.setExtra(false);
                item.setType("联系方式");
                listPhone.add(item);
            }

            if (mixSet.contains("mobilePhone")
                    && (user.getMobilePhone() != null)) {
                ContactSomeOneItem item = new ContactSomeOneItem();
                item.setId("mobilePhone");
                item.setContent(user.getMobilePhone());
                item.setName("默认手机");
                item.setType("联系方式");
                item.setExtra(false);
                listPhone.add(item);
            }
            //初始化默认邮箱
            if (mixSet.contains("Email")
                    && (user.getEmail() != null)) {
                ContactSomeOneItem item = new ContactSomeOneItem();
                item.setId("Email");
                item.setContent(user.getEmail());
                item.setName("默认邮箱");
                item.setExtra(false);
                item.setType("邮箱");
                listEmail.add(item);
            }

            // Sections are shown or hidden by list size, as in the network path.
            if (listPhone.size() > 0) {
                phoneListView.setVisibility(View.VISIBLE);
            } else {
                phoneListView.setVisibility(View.GONE);
            }
            if (listEmail.size() > 0) {
                emailListView.setVisibility(View.VISIBLE);
            } else {
                emailListView.setVisibility(View.GONE);
            }
            if (listLiveMsg.size() > 0) {
                imListView.setVisibility(View.VISIBLE);
            } else {
                imListView.setVisibility(View.GONE);
            }

            phoneAdapter.notifyDataSetChanged();
            emailAdapter.notifyDataSetChanged();
            imAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Only RESULT_OK is handled: 3003 comes back from the remark editor, and 3021 reloads the
     * lists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 联系人备注设置，返回结果
                case 3003:
                    if (data != null) {
                        if (data.getStringExtra("remark") != null) {
                            // A blank remark clears the view, but remarkContent keeps the
                            // untrimmed text, and that is what the next edit opens with.
                            if (data.getStringExtra("remark").trim().equals("")) {
                                remarkView.setText("");
                            } else {
                                remarkView.setText(data.getStringExtra("remark"));
                            }
                            remarkContent = data.getStringExtra("remark");
                        }
                    }
                    break;
                // Rereads local data and, if hasNet was true at creation, server data as well.
                case 3021:
                    // 更新信息
                    initListViewsData();
                    break;
            }
        }
    }

    /**
     * Pauses ImageLoader's pending loads while the screen is not in front; onResume restarts them.
     */
    @Override
    protected void onPause() {

        ImageLoader.getInstance().pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ImageLoader.getInstance().resume();

        super.onResume();
    }

    /**
     * Reads the allowed property names from SystemConfigUtil; it is called at the start of
     * initView, so restrainSet is set before any filtering happens.
     */
    private void loadRestrainSet() {
        restrainSet = SystemConfigUtil.getInstance(getApplicationContext())
                .getPropertyNamesByType();
    }

    /**
     * Defers the line-count check for the self-introduction: doInBackground does no work, and
     * onPostExecute runs later on the main thread, after the text was set.
     */
    private class MyOpenTask extends AsyncTask<Integer, Integer, Integer> {
        private int[] location = new int[2];

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        public void start() {
            this.execute(0);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // More than two lines collapses the text to two lines with an ellipsis, shows the open
            // button and sets moreTag. showMoreflag is set true in every branch, so the next click
            // expands.
            int linecount = selfIntroText.getLineCount();
            showMoreflag = true;
            if (linecount > 2) {
                selfIntroText.setLines(2);
                selfIntroText.setEllipsize(TextUtils.TruncateAt.END);
                showMoreBt.setVisibility(View.VISIBLE);
                showMoreBt.setImageResource(R.drawable.slide_open_btn);
                // moreTag outlives this run. A later run that reads two or fewer lines (the text
                // may already be capped at two) still collapses when moreTag is set, unless
                // selfNoteChange is true; that is checked first and only hides the button.
                moreTag = true;
            } else if (selfNoteChange) {
                showMoreBt.setVisibility(View.GONE);
            } else if (moreTag) {
                selfIntroText.setLines(2);
                selfIntroText.setEllipsize(TextUtils.TruncateAt.END);
                showMoreBt.setVisibility(View.VISIBLE);
                showMoreBt.setImageResource(R.drawable.slide_open_btn);
                moreTag = true;
            } else {

                showMoreBt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set once a self-introduction has needed collapsing; this class only ever sets it to true.
     */
    private boolean moreTag = false;

    /**
     * Builds the set of property names the local row has values for, then picks the display path
     * back on the main thread.
     */
    class ReadDataTask extends AsyncTask<Object, Integer, Set<String>> {

        @Override
        protected Set<String> doInBackground(Object... arg0) {
            // These names match the ids in the server "normal" array and the checks in showView,
            // for example "ContactTel" for the telephone and "Field4" for field4.
            Set<String> nativeSet = new HashSet<String>();
            try {
                userDao = getHelper().getUserDao();
                user = userDao.queryForId(userId);
                // Also refreshes the user field from the database on this background thread; a
                // missing row sets user to null and leaves the set empty.
                if (user != null) {
                    // 添加本地属性
                    if (user.getSex() != null) {
                        nativeSet.add("Gender");
                    }
                    if (user.getUserName() != null) {
                        nativeSet.add("userName");
                    }
                    if (user.getMobilePhone() != null) {
                        nativeSet.add("mobilePhone");
                    }
                    if (user.getTelephone() != null) {
                        nativeSet.add("ContactTel");
                    }
                    if (user.getSelfIntroduce() != null) {
                        nativeSet.add("selfIntro");
                    }
                    if (user.getDormitoryTel() != null) {
                        nativeSet.add("dormitoryTel");
                    }
                    if (user.getField4() != null) {
                        nativeSet.add("Field4");
                    }
                    if (user.getEmail() != null) {
                        nativeSet.add("Email");
                    }
                    if (user.getDormitoryAddr() != null) {
                        nativeSet.add("dormitory");
                    }
                }
            } catch (Exception e) {
                // Any exception is printed, and the set built so far is returned, possibly empty.
                e.printStackTrace();
            }
            return nativeSet;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Set<String> nativeSet) {
            super.onPostExecute(nativeSet);

            // Offline, the own profile is filtered by restrainSet here, because showView does not
            // filter.
            if (hasNet) {
                getDataFromNet(nativeSet);
            } else {
                if (myId == userId) {
                    nativeSet.retainAll(restrainSet);
                }
                showView(nativeSet);
            }

        }
    }

}
