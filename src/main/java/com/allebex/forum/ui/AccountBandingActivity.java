/*
 * Screen that binds a third-party sign-in to an existing forum account, using the type, openid and
 * access_token from the launching intent plus a username and password the user types. Pressing
 * bind checks the network and both inputs, shows a loading dialog and sends the binding request.
 * On status 1 the response is turned into a User and a success hint appears. After DELAY_TIME,
 * mHandler stores that user's token, flags the home screen for refresh and finishes with
 * RESULT_OK. Every failure path shows a warning that mHandler hides after the same delay, and
 * onDestroy cancels any request still running.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.User;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.LoadingDialog;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台绑定已有账号Activity类。
 */

public class AccountBandingActivity extends BaseActivity {

    /**
     * 隐藏View时，延时消失的时间
     */
    private static final int DELAY_TIME = 2000;

    // 绑定失败时错误提示字符
    private static final String STRING_ERROR = "绑定账号失败";

    // 绑定成功时提示字符
    private static final String STRING_SUCCESS = "绑定账号成功";

    // 隐藏View
    private static final int HIDE_VIEW_ERROR = 999;
    /**
     * Message codes for mHandler: the error code only hides the hint views, while the success code
     * also stores the login and closes the screen.
     */
    private static final int HIDE_VIEW_SUCCESS = 1000;

    // 前一个界面传送过来的第三方平台授权凭证
    private String access_token;
    // 授权用户唯一标识
    private String openid;
    // 第三方平台标识（wechat QQ）
    private String type;
    // 登录成功返回user对象
    private User user;

    // 用户名编辑框
    @ViewInject(R.id.input_username)
    private EditText mEtName;
    // 密码编辑框
    @ViewInject(R.id.input_password)
    private EditText mEtPassword;

    /**
     * Holds error text, while mInfoView holds the success text; either handler message hides both.
     */
    @ViewInject(R.id.warn_view)
    private TextView mWarnView;
    @ViewInject(R.id.info_view)
    private TextView mInfoView;

    // 顶部标题
    @ViewInject(R.id.title)
    private TextView mTitlebarTitle;
    // 左边字符
    @ViewInject(R.id.label1)
    private TextView mLabel1Text;

    /**
     * Created on the first bind attempt and reused for later attempts.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Messages are sent with a DELAY_TIME delay (2000 ms), so each hint stays visible for two
     * seconds before it is hidden.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_VIEW_ERROR:
                    Helper.hideView(mWarnView);
                    Helper.hideView(mInfoView);
                    break;
                case HIDE_VIEW_SUCCESS:
                    Helper.hideView(mWarnView);
                    Helper.hideView(mInfoView);

                    // user is filled in by parseUserData before the success message is queued, so
                    // it is set by the time this runs.
                    mApp.getAccessTokenManager().storeAccessToken(user);
                    // 修改标记位,用于刷新首页
                    Datas.needHomeFresh = true;
                    Intent mIntent = new Intent();
                    // RESULT_OK with an empty intent tells the caller the binding succeeded; no
                    // data is passed back.
                    AccountBandingActivity.this.setResult(RESULT_OK, mIntent);
                    finish();
                    break;
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_banding);
        ViewUtils.inject(this);
        // 接收前一个界面传送过来的第三方平台授权凭证
        access_token = this.getIntent().getStringExtra("access_token");
        // 授权用户唯一标识
        openid = this.getIntent().getStringExtra("openid");
        // 第三方平台标识（wechat QQ）
        type = this.getIntent().getStringExtra("type");
        // The extras have to be read first, because initContentView uses type to pick the label.
        initContentView();
    }

    /**
     * 初始化界面显示
     */
    private void initContentView() {
        // 顶部标题
        mTitlebarTitle.setText(R.string.acount_banding_title);
        // 根据第三方平台的不同做出响应的语言调整
        String formatlabel = getResources().getString(R.string.acount_banding_label1);
        // 默认
        String labelfinal = String.format(formatlabel, "微信");
        // 对第三方平台进行判断
        if (!TextUtils.isEmpty(type)) {
            // Any other type value, or none, keeps the default label built above.
            if ("wechat".equals(type)) {
                // 微信
                labelfinal = String.format(formatlabel, "微信");
            } else if ("qq".equals(type)) {
                // QQ
                labelfinal = String.format(formatlabel, "QQ");
            }
        }
        // 设置顶部label
        mLabel1Text.setText(labelfinal);
    }

    /**
     * 界面监听事件
     */
    @OnClick(R.id.bind)
    public void onClick(View v) {
        // The annotation wires only the bind button to this method, so the default branch is not
        // reached through it.
        switch (v.getId()) {
            case R.id.bind:
                // 绑定已有账号
                if (!Helper.isNetworkAvailable(getApplicationContext())) {
                    // Without a network no request is sent, and the warning hides itself after
                    // DELAY_TIME.
                    mWarnView.setText(R.string.network_noconnect);
                    Helper.showView(mWarnView);
                    mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                } else {
                    // 绑定账号
                    bindAccount();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a bind request that is still running when the screen closes.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    /**
     * 绑定账号
     */
    private void bindAccount() {
        // 获取用户名
        String username = mEtName.getEditableText().toString();
        // An empty username or password stops here with a toast, before the dialog appears or any
        // request is sent.
        if (TextUtils.isEmpty(username)) {
            Helper.showShortToast(getApplicationContext(), "请填写用户名");
            return;
        }
        String password = mEtPassword.getEditableText().toString();
        if (TextUtils.isEmpty(password)) {
            Helper.showShortToast(getApplicationContext(), "请填写密码");
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.setTxt("");
        mLoadingDialog.show();

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0069");
        params.addQueryStringParameter("type", type);
        params.addQueryStringParameter("openid", openid);
        params.addQueryStringParameter("access_token", access_token);
        // Only the username is URL-encoded here; the other values are added as they are.
        params.addQueryStringParameter("username", URLEncoder.encode(username));
        params.addQueryStringParameter("password", password);
        // The returned handler is kept so onDestroy can cancel this request.
        httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The dialog is hidden first on every completed response, success or not.
                        if (mLoadingDialog != null) {
                            mLoadingDialog.hide();
                        }

                        String response = responseInfo.result;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // Status 1 means success. Any other status shows the server's
                                // message, or the default error text when that message is empty.
                                if (json.getInt("status") == 1) {
                                    final String token = json.getString("token");
                                    final JSONObject data = json.getJSONObject("data");
                                    // parseUserData fills user before the success message is
                                    // queued, which is what lets HIDE_VIEW_SUCCESS store it.
                                    parseUserData(token, data);
                                    mInfoView.setText(STRING_SUCCESS);
                                    Helper.showView(mInfoView);
                                    // Finishing is delayed by DELAY_TIME so the success text can
                                    // be seen before the screen closes.
                                    mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
                                } else {
                                    // A missing message key throws and is handled by the catch
                                    // below, which shows the same default text.
                                    final String message = json.getString("message");
                                    if (TextUtils.isEmpty(message)) {
                                        mWarnView.setText(STRING_ERROR);
                                    } else {
                                        mWarnView.setText(message);
                                    }
                                    Helper.showView(mWarnView);
                                    mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                                }
                            } catch (JSONException e) {
                                // A body that cannot be parsed, or lacks token or data, is treated
                                // as a failed bind.
                                e.printStackTrace();
                                mWarnView.setText(STRING_ERROR);
                                Helper.showView(mWarnView);
                                mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                            }
                        } else {
                            // An empty response body counts as a failed bind too.
                            mWarnView.setText(STRING_ERROR);
                            Helper.showView(mWarnView);
                            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Request failures hide the dialog and show the generic error, the same as
                        // a rejected bind.
                        if (mLoadingDialog != null) {
                            mLoadingDialog.hide();
                        }
                        mWarnView.setText(STRING_ERROR);
                        Helper.showView(mWarnView);
                        mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                    }
                });
    }

    /**
     * 保存用户数据
     * 
     * @param token
     * @param data
     */
    private void parseUserData(String token, JSONObject data) {
        // Builds a new User from the response data. uid, avatar, username, adminid, groupid,
        // level, readaccess and the counters are all required. The first missing one throws, the
        // exception is only logged, and user keeps whatever fields were set before that point.
        try {
            user = new User();
            user.setToken(token);
            user.setUid(data.getInt("uid"));
            user.setAvatar(data.getString("avatar"));
            user.setUsername(data.getString("username"));
            user.setAdminid(data.getInt("adminid"));
            user.setGroupid(data.getInt("groupid"));
            user.setLevel(data.getString("level"));
            user.setReadaccess(data.getInt("readaccess"));

            // mobile is copied only when it is present and not the literal text null, which is
            // what a JSON null reads as through getString.
            if (data.has("mobile") && data.getString("mobile") != null && !"null".equals(data.getString("mobile"))) {
                user.setMobile(data.getString("mobile"));
            }

            // When city is present, all four of its fields (province, city, dist, community) are
            // required.
            if (data.has("city")) {
                user.setProvince(data.getJSONObject("city").getString("province"));
                user.setCity(data.getJSONObject("city").getString("city"));
                user.setDist(data.getJSONObject("city").getString("dist"));
                user.setCommunity(data.getJSONObject("city").getString("community"));
            }
            user.setFollowNum(data.getInt("followNum"));
            // This key is FansNum with a capital F, unlike the other counters.
            user.setFansNum(data.getInt("FansNum"));
            user.setThreadNum(data.getInt("threadNum"));
            user.setPostNum(data.getInt("postNum"));
            user.setGoldNum(data.getInt("goldNum"));
            user.setMood(data.getString("mood"));
            user.setTimestamp(data.getLong("timestamp"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it closes the screen without setting a
     * result.
     */
    public void finish(View v) {
        finish();
    }

}
