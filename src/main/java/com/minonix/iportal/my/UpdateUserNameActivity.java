/*
 * Screen that edits the user's display name. onCreate builds the action bar and the text field,
 * then fills the field from the "userName" extra, or leaves it empty when there is none. Saving
 * posts the field's text with an empty "shares" value. On result "1" it rewrites the "username"
 * key of the cached "login_user" JSON in preferences, returns the new name to the caller and
 * finishes.
 */
package com.minonix.iportal.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户名
 * 
 */
public class UpdateUserNameActivity extends BaseActivity {

    private EditText userNameView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_username);
        // initView must run before initData, because initData writes into the EditText that
        // initView looks up.
        initView();
        initData();
    }

    private void initView() {
        initActionBar();
        userNameView = (EditText) findViewById(R.id.username_edittext);
    }
    
    /**
     * Starts as "" so the field is empty rather than null when the caller passes no "userName"
     * extra.
     */
    String userName = "";
    private void initData() {
        if (getIntent().getStringExtra("userName") != null) {
            userName = getIntent().getStringExtra("userName");
        }
        userNameView.setText(userName);
    }

    private void initActionBar() {
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("修改名字", 0);
        builder.rightViewOptions(R.drawable.app_bg, sendListener);
        builder.rightTextViewOptions("保存", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
        SeuActionBarView mActionBarView = new SeuActionBarView(UpdateUserNameActivity.this, null);
        mActionBarView.init(builder);
        CommonActionBar.getInstance().setActionBar(UpdateUserNameActivity.this, mActionBarView,
                getResources().getDrawable(R.drawable.actionbar_bg_my));
    }
    
    /**
     * Cleared when a save starts; it is reset by a failure or by any non-null success response,
     * whatever the result code.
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
    
    private void updateDataToNet() {
        RequestParams params = new RequestParams();
        // The raw field text is sent as the new name; it is not trimmed or checked for being
        // empty.
        params.put("name", userNameView.getText());
        // The update endpoint takes a "shares" value; an empty string sends no visibility ids.
        params.put("shares", "");
        SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        clickable = true;
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            // Reset before the result check, so the user can save again even when
                            // the server rejects the name.
                            clickable = true;
                            try {
                                if (response.getString("result").equals("1")) {
                                    // Reads the cached login JSON. A stored string that is not
                                    // valid JSON throws JSONException, the catch logs it, and the
                                    // screen stays open without returning a result.
                                    String userJson = PreferenceUtil.getInstance(getApplicationContext())
                                            .queryPersistSysString("login_user");
                                    JSONObject obj = new JSONObject(userJson);
                                    // Only the "username" key is replaced; every other field of
                                    // the cached login object is written back unchanged.
                                    obj.put("username", userNameView.getText());
                                    PreferenceUtil.getInstance(getApplicationContext())
                                    .savePersistSys("login_user", obj.toString());
                                    Toast.makeText(
                                            getApplicationContext(),
                                            "修改成功",
                                            Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    // Returned under "userName", the same key initData reads, so
                                    // the caller can pass it back in unchanged next time.
                                    intent.putExtra("userName", userNameView.getText().toString());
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
                        // Runs after handling in every case, including a null response or a JSON
                        // error.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                    }

                });
    }
}
