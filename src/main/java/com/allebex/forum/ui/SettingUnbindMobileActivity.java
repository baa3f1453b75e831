/*
 * Lets a user unbind a mobile number in two steps: first request a verification code for the typed
 * number, then send the number, the code and the access token together. Both steps check the
 * input, show a LoadingDialog, send a query through the shared http client and keep the pending
 * handle in httpHandler, which onPause cancels. Errors appear in mWarnView and successes in
 * mInfoView, and each message shown there is hidden two seconds later by a delayed message to
 * mHandler. A successful code request starts a 60-second countdown on the code button, and a
 * successful unbind clears the stored user's mobile, returns RESULT_OK and closes the screen.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.StringUtils;
import com.allebex.forum.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 设置-解绑手机
 */
public class SettingUnbindMobileActivity extends BaseActivity {

    /**
     * Message codes handled by mHandler; each one hides both message views, and HIDE_VIEW_SUCCESS
     * also completes the unbind. DELAY_TIME is the 2000 ms wait before the handler acts.
     */
    private static final int HIDE_VIEW_ERROR = 999;
    private static final int HIDE_VIEW_SUCCESS = 1000;
    private static final int HIDE_INDETIGY_VIEW_SUCCESS = 1001;
    private static final int DELAY_TIME = 2000;

    /**
     * These views are set by ViewUtils.inject in onCreate and stay null until that call.
     */
    @ViewInject(R.id.left)
    private Button mTitlebarLeft;
    @ViewInject(R.id.right)
    private Button mTitlebarRight;
    @ViewInject(R.id.title)
    private TextView mTitlebarTitle;

    @ViewInject(R.id.input_mobile)
    private EditText mMoboleEditText;

    @ViewInject(R.id.input_identify)
    private EditText mIdentifyEditText;

    @ViewInject(R.id.warn_view)
    private TextView mWarnView;

    @ViewInject(R.id.info_view)
    private TextView mInfoView;

    @ViewInject(R.id.get_indetify)
    private Button mGetIndetifyBtn;

    private LoadingDialog mLoadingDialog;

    /**
     * Seconds left on the code countdown. onTick lowers it and onFinish resets it to 60, so a
     * later code request starts a fresh 60-second timer.
     */
    private long leftTime = 60;
    /**
     * Holds the latest countdown; a new timer is built on each successful code request.
     */
    private CountDownTimer mTimer;

    private String code;
    /**
     * The number last read by unbindMobile.
     */
    private String mobile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_mobile);
        // Must run before initContentView, which uses the injected views.
        ViewUtils.inject(this);

        initContentView();

    }

    /**
     * Sets the title and keeps the code button in step with the typed number. The button is
     * enabled with the active style only when the trimmed text is exactly 11 characters: an
     * 11-digit entry with spaces around it still enables it, while 10 or 12 characters disable it
     * and grey its text.
     */
    private void initContentView() {
        mTitlebarTitle.setText(R.string.unbind_mobile);
        mMoboleEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            // Runs after every edit, deletions included, so the button state always follows the
            // current text.
            public void afterTextChanged(Editable s) {
                String mobileInput = s.toString().trim();
                if (mobileInput.length() != 11) {
                    mGetIndetifyBtn.setEnabled(false);
                    mGetIndetifyBtn.setBackgroundResource(R.drawable.selector_btn_indetify_disable);
                    mGetIndetifyBtn.setTextColor(getResources().getColor(R.color.color_8d8d8d));
                } else {
                    mGetIndetifyBtn.setEnabled(true);
                    mGetIndetifyBtn.setBackgroundResource(R.drawable.selector_btn_indetify_enable);
                    mGetIndetifyBtn.setTextColor(getResources().getColor(R.color.white_ffffff));
                }
            }
        });
    }

    /**
     * ViewUtils binds this to both buttons. The code button goes straight to onGetIdentifyClick,
     * which checks the input itself. The unbind button first checks connectivity and, when
     * offline, shows the no-network warning for two seconds instead of sending.
     */
    @OnClick({ R.id.get_indetify, R.id.unbind })
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
        case R.id.get_indetify:
            onGetIdentifyClick();
            break;
        case R.id.unbind:
            if (Helper.isNetworkAvailable(getApplicationContext())) {
                unbindMobile();
            } else {
                mWarnView.setText(R.string.network_noconnect);
                Helper.showView(mWarnView);
                mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Cancels the pending request, if there is one, when the screen pauses; httpHandler holds
     * whichever of the two requests was sent last.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    /**
     * Checks the number in order, empty first and then StringUtils.isMobile, with a toast for each
     * failure, and only then requests a code. The text is not trimmed here, unlike in the text
     * watcher.
     */
    public void onGetIdentifyClick() {
        String mobileInput = mMoboleEditText.getEditableText().toString();
        if (TextUtils.isEmpty(mobileInput)) {

            Helper.showShortToast(getApplicationContext(), "请填写解绑的手机号码");

        } else if (!StringUtils.isMobile(mobileInput)) {
            Helper.showShortToast(getApplicationContext(), "请填写正确的手机号码");
        } else {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(this);
            }
            // The text is cleared because the same dialog object is reused for both requests.
            mLoadingDialog.setTxt("");
            mLoadingDialog.show();
            RequestParams params = new RequestParams();
            // Unlike the unbind request, this one sends no access token, only the number and the
            // unbind type.
            params.addQueryStringParameter("mzid", "0042");
            params.addQueryStringParameter("mobile", mobileInput);
            params.addQueryStringParameter("type", "unbind");
            httpHandler = http.send(Constants.REQUEST_METHOD,
                    "https://bbs.forum-app.example/app/index.php", params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onLoading(long total, long current,
                                boolean isUploading) {
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (mLoadingDialog != null) {
                                mLoadingDialog.hide();
                            }
                            // An empty body counts as failure. JSON without a status or message
                            // field makes getInt or getString throw, which falls to the catch and
                            // shows the generic code failure.
                            String response = responseInfo.result;
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // Only status 1 counts as sent; any other value shows the
                                    // server message, or the generic text when that message is
                                    // empty.
                                    if (json.getInt("status") == 1) {
                                        mInfoView.setText("验证码已发送");
                                        Helper.showView(mInfoView);
                                        mHandler.sendEmptyMessageDelayed(HIDE_INDETIGY_VIEW_SUCCESS, DELAY_TIME);

                                        // Counts down from leftTime seconds in one-second ticks,
                                        // which is 60000 ms at the default of 60.
                                        mTimer = new CountDownTimer(leftTime * 1000, 1000) {

                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                // Integer division truncates: with 59400 ms left,
                                                // leftTime becomes 59 and the button shows 59.
                                                leftTime = millisUntilFinished / 1000;
                                                mGetIndetifyBtn.setText("剩余" + leftTime + "秒");
                                                // The button is locked again on every tick, which
                                                // undoes within a second any enabling done by the
                                                // text watcher while the countdown runs.
                                                mGetIndetifyBtn.setEnabled(false);
                                            }

                                            @Override
                                            public void onFinish() {
                                                mWarnView.setText("验证码超时，请重试");
                                                // Reset before a new code can be requested, so the
                                                // next timer again runs for 60 seconds.
                                                leftTime = 60;
                                                Helper.showView(mWarnView);
                                                mHandler.sendEmptyMessageDelayed(
                                                        HIDE_VIEW_ERROR,
                                                        DELAY_TIME);
                                                mGetIndetifyBtn.setText(R.string.get_identify);
                                                mGetIndetifyBtn.setEnabled(true);
                                            }
                                        };
                                        mTimer.start();
                                    } else {
                                        String message = json
                                                .getString("message");
                                        if (TextUtils.isEmpty(message)) {
                                            mWarnView
                                                    .setText(R.string.get_code_fail);
                                        } else {
                                            mWarnView.setText(message);
                                        }
                                        Helper.showView(mWarnView);
                                        mHandler.sendEmptyMessageDelayed(
                                                HIDE_VIEW_ERROR, DELAY_TIME);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    mWarnView.setText(R.string.get_code_fail);
                                    Helper.showView(mWarnView);
                                    mHandler.sendEmptyMessageDelayed(
                                            HIDE_VIEW_ERROR, DELAY_TIME);
                                }
                            } else {
                                mWarnView.setText(R.string.get_code_fail);
                                Helper.showView(mWarnView);
                                mHandler.sendEmptyMessageDelayed(
                                        HIDE_VIEW_ERROR, DELAY_TIME);
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (mLoadingDialog != null) {
                                mLoadingDialog.hide();
                            }
                            mWarnView.setText(R.string.get_code_fail);
                            Helper.showView(mWarnView);
                            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
                                    DELAY_TIME);
                        }
                    });
        }
    }

    /**
     * Reads and checks the number the same way onGetIdentifyClick does, keeping it in the mobile
     * field, then requires a non-empty code before sending the number, the code and the current
     * access token.
     */
    private void unbindMobile() {
        mobile = mMoboleEditText.getEditableText().toString();
        if (TextUtils.isEmpty(mobile)) {

            Helper.showShortToast(getApplicationContext(), "请填写解绑的手机号码");

        } else if (!StringUtils.isMobile(mobile)) {
            Helper.showShortToast(getApplicationContext(), "请填写正确的手机号码");
        } else {
            String codeInput = mIdentifyEditText.getEditableText().toString();
            if (TextUtils.isEmpty(codeInput)) {
                Helper.showShortToast(getApplicationContext(), "请填写验证码");
            } else {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(this);
                }
                mLoadingDialog.setTxt("");
                mLoadingDialog.show();
                RequestParams params = new RequestParams();
                params.addQueryStringParameter("mzid", "0057");
                // The token is read from the app's access-token manager at send time.
                params.addQueryStringParameter("token", mApp.getAccessTokenManager()
                        .getAccessToken());
                params.addQueryStringParameter("mobile", mobile);
                params.addQueryStringParameter("code", codeInput);
                params.addQueryStringParameter("type", "unbind");
                httpHandler = http.send(Constants.REQUEST_METHOD,
                        "https://bbs.forum-app.example/app/index.php", params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onLoading(long total, long current,
                                    boolean isUploading) {
                            }

                            @Override
                            public void onSuccess(
                                    ResponseInfo<String> responseInfo) {
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.hide();
                                }
                                String response = responseInfo.result;
                                if (!TextUtils.isEmpty(response)) {
                                    try {
                                        JSONObject json = new JSONObject(
                                                response);
                                        // Status 1 shows the success text and schedules
                                        // HIDE_VIEW_SUCCESS, so the user record is updated and the
                                        // screen closes two seconds later rather than at once.
                                        if (json.getInt("status") == 1) {

                                            mInfoView.setText("解绑手机成功");
                                            Helper.showView(mInfoView);
                                            mHandler.sendEmptyMessageDelayed(
                                                    HIDE_VIEW_SUCCESS,
                                                    DELAY_TIME);
                                        } else {
                                            String message = json
                                                    .getString("message");
                                            // An empty server message falls back to the fixed
                                            // failure text; a missing field throws and is handled
                                            // by the catch below.
                                            if (TextUtils.isEmpty(message)) {
                                                mWarnView.setText("解绑手机失败");
                                            } else {
                                                mWarnView.setText(message);
                                            }

                                            Helper.showView(mWarnView);
                                            mHandler.sendEmptyMessageDelayed(
                                                    HIDE_VIEW_ERROR, DELAY_TIME);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mWarnView.setText("解绑手机失败");
                                        Helper.showView(mWarnView);
                                        mHandler.sendEmptyMessageDelayed(
                                                HIDE_VIEW_ERROR, DELAY_TIME);
                                    }
                                } else {
                                    mWarnView.setText("解绑手机失败");
                                    Helper.showView(mWarnView);
                                    mHandler.sendEmptyMessageDelayed(
                                            HIDE_VIEW_ERROR, DELAY_TIME);
                                }
                            }

                            @Override
                            public void onFailure(HttpException error,
                                    String msg) {
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.hide();
                                }
                                mWarnView.setText("解绑手机失败");
                                Helper.showView(mWarnView);
                                mHandler.sendEmptyMessageDelayed(
                                        HIDE_VIEW_ERROR, DELAY_TIME);
                            }
                        });
            }
        }
    }

    /**
     * Takes a View so it can serve as a view click handler; it closes the screen without setting a
     * result.
     */
    public void finish(View view) {
        finish();
    }

    /**
     * Created while the activity is constructed on the main thread, so its delayed messages run
     * there and can touch the views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case HIDE_VIEW_ERROR:
                Helper.hideView(mWarnView);
                Helper.hideView(mInfoView);
                break;
            // Clears the mobile on the cached user and stores the user again so the unbound state
            // persists, then returns RESULT_OK to the caller and closes. With no cached user, only
            // the result and finish happen.
            case HIDE_VIEW_SUCCESS:
                Helper.hideView(mWarnView);
                Helper.hideView(mInfoView);

                if (mApp.getAccessTokenManager()
                        .getUser() != null) {
                    mApp.getAccessTokenManager()
                            .getUser().setMobile("");
                    mApp.getAccessTokenManager().storeAccessToken(
                            mApp.getAccessTokenManager().getUser());
                }
                setResult(RESULT_OK);
                finish();

                break;
            // Hides only the messages; the countdown started with them keeps running.
            case HIDE_INDETIGY_VIEW_SUCCESS:
                Helper.hideView(mWarnView);
                Helper.hideView(mInfoView);
                break;
            default:
                break;
            }
        };
    };

}
