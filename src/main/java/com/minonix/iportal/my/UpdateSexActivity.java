/*
 * Screen that edits the user's gender and who may see it, starting from values the caller passes
 * as intent extras. onCreate reads the extras and starts a fetch of share options, which are only
 * cached in preferences. It then draws the gender text, the visibility label and icon, and the
 * edit arrows. Tapping either row opens SelectTypeSharePopupWindow for a result, and
 * onActivityResult either updates the shown gender text or replaces sexPriviList. Saving posts a
 * gender code and the selected share ids; on success it returns the new gender text and the
 * selected items to the caller.
 */
package com.minonix.iportal.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改性别
 * 
 */
public class UpdateSexActivity extends BaseActivity {

    /**
     * Whether the gender value may be edited, read from the intent (false when absent); it drives
     * the arrow's visibility and what a tap on the type row does.
     */
    private boolean sexCanUpdateContent;
    /**
     * Whether visibility may be edited, read from the intent (false when absent); a tap on the
     * share row does nothing when false.
     */
    private boolean sexCanUpdateShare;
    private String sexContent;
    /**
     * Current visibility items. A null or empty list, or a single "p" item, is shown as 不公开; a
     * single "a" item is shown as 完全公开; anything else is shown as 半公开.
     */
    private ArrayList<AttributesItem> sexPriviList;
    /**
     * Message shown in a dialog when the user taps the gender row but editing is not allowed.
     */
    private String cannotUpdateSexContentTip;
    private LinearLayout shareLayout;
    private TextView sharecontentTextView;
    private ImageView shareArrowView;
    private TextView sexContentTextView;
    private LinearLayout typeLayout;
    private ImageView typeArrowView;
    private long myId;
    private ImageView shareIconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sexinfo);
        initActionBar();
        // initIntent must run before initView, because initView reads the flags, sexContent and
        // sexPriviList that it sets.
        initIntent();
        myId = SeuMobileUtil.getLoginUserId(UpdateSexActivity.this);
        // The request is asynchronous and its result is only written to preferences, so it does
        // not change what this screen shows.
        getSharesFromNet();
        initView();

    }

    private void initView() {
        shareLayout = (LinearLayout) findViewById(R.id.updateselfino_share_layout);
        shareLayout.setOnClickListener(selectShareListener);
        sharecontentTextView = (TextView) findViewById(R.id.share_content_textview);
        shareArrowView = (ImageView) findViewById(R.id.share_arrow_view);
        typeLayout = (LinearLayout) findViewById(R.id.updateselfino_type_layout);
        sexContentTextView = (TextView) findViewById(R.id.phone_type_content_textview);
        typeArrowView = (ImageView) findViewById(R.id.update_sex_arrow_view);
        shareIconView = (ImageView) findViewById(R.id.sex_share_icon_view);
        typeLayout.setOnClickListener(selectTypeListener);
        // INVISIBLE rather than GONE keeps the arrow's space in the row, so the layout does not
        // shift between editable and read-only.
        if (sexCanUpdateContent) {
            typeArrowView.setVisibility(View.VISIBLE);
        } else {
            typeArrowView.setVisibility(View.INVISIBLE);
        }
        if (sexCanUpdateShare) {
            shareArrowView.setVisibility(View.VISIBLE);
        } else {
            shareArrowView.setVisibility(View.INVISIBLE);
        }
        // With no "sexContent" extra, the TextView keeps its layout text, and save later reads the
        // gender from this TextView.
        if (sexContent != null) {
            sexContentTextView.setText(sexContent);
        }
        String shareText = "";
        // Example: [p] gives 不公开 with the closed icon, [a] gives 完全公开 with the open icon, and [a,
        // x] or a single [x] gives 半公开. onActivityResult repeats this same rule.
        if (sexPriviList != null
                && sexPriviList.size() != 0) {
            if (sexPriviList.size() == 1
                    && "p".equals(sexPriviList.get(0).getId())) {
                shareText = "不公开";
                shareIconView.setImageResource(R.drawable.limit_totally_close);
            } else if (sexPriviList.size() == 1
                    && "a".equals(sexPriviList.get(0).getId())) {
                shareText = "完全公开";
                shareIconView.setImageResource(R.drawable.limit_totally_open);
            } else {
                shareText = "半公开";
                shareIconView.setImageResource(R.drawable.limit_some_open);
            }
        } else {
            shareText = "不公开";
            shareIconView.setImageResource(R.drawable.limit_totally_close);

        }
        sharecontentTextView.setText(shareText);

    }

    private void initIntent() {
        sexCanUpdateContent = getIntent().getBooleanExtra(
                "sexCanUpdateContent", false);
        sexCanUpdateShare = getIntent().getBooleanExtra("sexCanUpdateShare",
                false);
        cannotUpdateSexContentTip = getIntent().getStringExtra(
                "cannotUpdateSexContentTip");
        sexContent = getIntent().getStringExtra("sexContent");
        // Unchecked cast: null when the extra is absent, and a ClassCastException if the extra is
        // some other Serializable type.
        sexPriviList = (ArrayList<AttributesItem>) getIntent()
                .getSerializableExtra("sexPriviList");
    }

    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
                this);
        // The back arrow on the left finishes the screen without saving.
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
                backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("性别", 0);
        // The right-hand 保存 button triggers sendListener, which performs the save.
        builder.rightViewOptions(R.drawable.app_bg, sendListener);
        builder.rightTextViewOptions("保存", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
        SeuActionBarView mActionBarView = new SeuActionBarView(UpdateSexActivity.this, null);
        mActionBarView.init(builder);
        CommonActionBar.getInstance().setActionBar(UpdateSexActivity.this, mActionBarView,
                getResources().getDrawable(R.drawable.actionbar_bg_my));
    }

    private OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Cleared when a save starts so repeated taps do not send duplicate posts; only the failure
     * callback sets it back to true.
     */
    private boolean clickable = true;
    private OnClickListener sendListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (clickable) {
                clickable = false;
                updateDataToNet();
            }
        }
    };

    private OnClickListener selectShareListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Request code 3042 pairs with the visibility branch of onActivityResult, and the
            // current list is passed so the popup can start from it.
            if (sexCanUpdateShare) {
                Intent intent = new Intent(getApplicationContext(),
                        SelectTypeSharePopupWindow.class);
                intent.putExtra("fromType", "phone");
                intent.putExtra("option", 2);
                intent.putExtra("shares", sexPriviList);
                startActivityForResult(intent, 3042);
            }
        }
    };

    private OnClickListener selectTypeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The text currently displayed is passed as "sexSelect"; request code 3040 pairs with
            // the gender branch of onActivityResult.
            if (sexCanUpdateContent) {
                Intent intent = new Intent(getApplicationContext(),
                        SelectTypeSharePopupWindow.class);
                intent.putExtra("fromType", "phone");
                intent.putExtra("option", 3);
                intent.putExtra("sexSelect", sexContentTextView.getText());
                startActivityForResult(intent, 3040);
            } else {
                // When editing is not allowed and the tip is null or empty, the tap does nothing
                // at all.
                if (cannotUpdateSexContentTip != null
                        && !"".equalsIgnoreCase(cannotUpdateSexContentTip)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            UpdateSexActivity.this).create();
                    alertDialog.setTitle("提示");
                    alertDialog.setMessage(cannotUpdateSexContentTip);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the popup being backed out of, leaves both the
        // gender and the visibility unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3042) {// 可见性选择
                // The returned list replaces sexPriviList in every branch, so a later save sends
                // it. The cast to ArrayList fails if the popup returns another List type.
                if (data != null
                        && data.getSerializableExtra("sharesSelect") != null) {
                    List<AttributesItem> list = (List<AttributesItem>) data
                            .getSerializableExtra("sharesSelect");
                    String shareText = "";
                    if (list != null
                            && list.size() != 0) {
                        if (list.size() == 1
                                && "p".equals(list.get(0).getId())) {
                            shareText = "不公开";
                            sexPriviList = (ArrayList<AttributesItem>) list;
                            shareIconView.setImageResource(R.drawable.limit_totally_close);
                        } else if (list.size() == 1
                                && "a".equals(list.get(0).getId())) {
                            shareText = "完全公开";
                            sexPriviList = (ArrayList<AttributesItem>) list;
                            shareIconView.setImageResource(R.drawable.limit_totally_open);
                        } else {
                            shareText = "半公开";
                            sexPriviList = (ArrayList<AttributesItem>) list;
                            shareIconView.setImageResource(R.drawable.limit_some_open);
                        }
                    } else {
                        // Reached only for an empty list, because a null extra was already
                        // excluded above; the empty list is stored and labelled 不公开.
                        shareText = "不公开";
                        sexPriviList = (ArrayList<AttributesItem>) list;
                        shareIconView.setImageResource(R.drawable.limit_totally_close);
                    }
                    sharecontentTextView.setText(shareText);
                }
            } else if (requestCode == 3040) { // 类型选择
                if (data != null
                        && data.getStringExtra("sexSelect") != null) {
                    // Only the display changes, but updateDataToNet reads the gender from this
                    // TextView, so this text is what gets saved.
                    sexContentTextView.setText(data.getStringExtra("sexSelect"));
                }
            }
        }
    }

    /**
     * Asks the server for the share options of type "phone" on behalf of the logged-in user.
     */
    private void getSharesFromNet() {
        RequestParams params = new RequestParams();
        params.put("type", "phone");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        if (response != null) {
                            try {
                                // A "result" of "1" marks success. getString throws JSONException
                                // when the key is missing, and the catch below logs it.
                                if (response.getString("result").equals("1")) {
                                    JSONObject dataObj = response
                                            .getJSONObject("data");
                                    JSONArray sharesJArray = dataObj
                                            .getJSONArray("shares");
                                    // Builds the cached list with a fixed {"key":"p","name":"不公开"}
                                    // entry first, then copies key and name from each server
                                    // share. Example: server [{key:"a"}] is stored as [p, a].
                                    JSONArray sharesPreferenceJArray = new JSONArray();
                                    JSONObject sharesPreferenceJObj1 = new JSONObject();
                                    sharesPreferenceJObj1.put("key", "p");
                                    sharesPreferenceJObj1
                                            .put("name", "不公开");
                                    sharesPreferenceJArray
                                            .put(sharesPreferenceJObj1);
                                    for (int i = 0; i < sharesJArray.length(); i++) {
                                        JSONObject sharesJObj = sharesJArray
                                                .getJSONObject(i);
                                        JSONObject sharesPreferenceJObj = new JSONObject();
                                        sharesPreferenceJObj.put("key",
                                                sharesJObj.get("key"));
                                        sharesPreferenceJObj.put("name",
                                                sharesJObj.get("name"));
                                        sharesPreferenceJArray
                                                .put(sharesPreferenceJObj);
                                    }
                                    // The JSON text is saved under "shares_other_attributes"; this
                                    // screen does not read it back.
                                    PreferenceUtil
                                            .getInstance(
                                                    getApplicationContext())
                                            .savePersistUser(
                                                    "shares_other_attributes",
                                                    sharesPreferenceJArray
                                                            .toString());
                                } else {
                                    SeuLogUtil.error(TAG,
                                            response.getString("reason"));
                                }

                            } catch (JSONException e) {
                                SeuLogUtil.error(TAG, "解析json数据失败", e);
                            }
                        }
                        // Runs after the parsing in every case, including a null response or a
                        // JSON error.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });
    }

    private void updateDataToNet() {
        RequestParams params = new RequestParams();
        // The gender is taken from the displayed text, not from sexContent, so the popup's choice
        // and the extra both reach the request through the TextView.
        String sex = sexContentTextView.getText().toString();
        boolean isInputRight = true;
        // If sexPriviList is null, no request is built or posted.
        if (sex == null || sexPriviList == null) {
            isInputRight = false;
        }
        if (isInputRight) {
            // "男" sends gender 1 and "女" sends gender 2; any other text, including an empty
            // string, sends no gender parameter.
            if (!sex.equals("")) {
                if (sex.equals("男")) {
                    params.put("gender", 1);
                } else if (sex.equals("女")) {
                    params.put("gender", 2);
                }
            }
            String shares = "";
            final List<AttributesItem> selectedPriviList = new ArrayList<AttributesItem>();
            // Only items flagged by isSelect() count. "p" adds a bare comma. Example: [a, b] gives
            // "a,b," and trims to "a,b"; [p] gives "," and trims to ""; [p, a] gives ",a".
            for (AttributesItem item : sexPriviList) {
                if (item.isSelect()) {
                    if (item.getId().equals("p")) {
                        shares += ",";
                    } else {
                        shares += item.getId() + ",";
                    }
                    // The same selected items are kept in a final list so the success callback can
                    // return them to the caller.
                    selectedPriviList.add(item);
                }
            }
            // Drops the single trailing comma; an empty string has none and is left as it is.
            if (shares.length() > 0) {
                shares = shares.substring(0, shares.length() - 1);
            }

            params.put("shares", shares);

            params.setNeedLogin(true);
            SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params,
                    new SudyJsonHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            // Re-enables save so the user can retry after a network or HTTP
                            // failure.
                            clickable = true;

                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                JSONObject response) {
                            if (response != null) {
                                try {
                                    // On success, returns the gender text as "sexContent" and the
                                    // selected items as "listPreviliege", then finishes. Any other
                                    // result only logs the server's reason and the screen stays
                                    // open.
                                    if (response.getString("result").equals("1")) {
                                        Toast.makeText(
                                                getApplicationContext(),
                                                "修改成功",
                                                Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent();
                                        intent.putExtra("sexContent",
                                                sexContentTextView.getText().toString());
                                        intent.putExtra("listPreviliege",
                                                (Serializable) selectedPriviList);
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    } else {
                                        SeuLogUtil.error(TAG,
                                                response.getString("reason"));
                                    }

                                } catch (JSONException e) {
                                    SeuLogUtil.error(TAG, "解析json数据失败", e);
                                }
                            }
                            // Called after handling every response, whether it succeeded or not.
                            super.onSuccess(statusCode, headers, response);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();

                        }

                    });
            return;
        }

    }
}
