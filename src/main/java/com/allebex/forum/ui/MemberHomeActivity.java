/*
 * Shows the profile page of the member whose uid arrives in the intent, defaulting to 0, with a
 * threads or topics list fragment placed in R.id.content. The settings button at the top right
 * appears only when the logged-in user's uid equals that uid. The fans, follows, credits, chat and
 * follow actions send a logged-out user to LoginActivity. Fans, follows and credits also do
 * nothing while the public member field is null. follow() sends a follow or unfollow request and,
 * on status 1, updates member and the button. onActivityResult flags a refresh after the settings
 * screen returns OK, and passes every result to the SSO handler.
 */
package com.allebex.forum.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;
import com.allebex.forum.BaseFragmentActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Member;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人主页
 */
public class MemberHomeActivity extends BaseFragmentActivity {

    /**
     * Passed to the list fragments, the follow request and the fans, follows and chat intents.
     */
    private int uid;

    @ViewInject(R.id.title)
    private TextView mTopbarTitle;

    @ViewInject(R.id.right)
    private ImageView mTopbarRight;

    /**
     * Public and not assigned in this class. The navigation helpers and follow() read it.
     */
    public Member member;

    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    private Fragment fragment;

    private LoadingDialog mLoadingDialog;
    public boolean isAvatarSetted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memberhome);

        // Fills the @ViewInject fields. It must run after setContentView and before initContent
        // uses mTopbarRight.
        ViewUtils.inject(this);

        uid = getIntent().getIntExtra("uid", 0);

        initContent();

    }

    /**
     * replace removes whatever is in the container. Because getInstanceByIndex builds a new
     * fragment on every call, switching tabs always starts from a fresh list.
     */
    public void setFragment(int checkedId) {
        transaction = fragmentManager.beginTransaction();
        Fragment fragment = getInstanceByIndex(checkedId);
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

    /**
     * Maps a tab button id to a new list fragment built with this page's uid.
     */
    private Fragment getInstanceByIndex(int index) {
        Fragment fragment = null;
        switch (index) {
            case R.id.tab_btn_threads:
                fragment = new MemberThreadsFragment(uid);
                break;
            case R.id.tab_btn_topics:
                fragment = new MemberTopicsFragment(uid);
                break;
        }
        return fragment;
    }

    private void initContent() {
        fragmentManager = getSupportFragmentManager();
        if (mApp.getAccessTokenManager().isLogin()) {
            // The settings button is shown only for the user's own page: logged in, user present
            // and uids equal.
            if (mApp.getAccessTokenManager().getUser() != null && mApp.getAccessTokenManager().getUser().getUid() == uid) {
                Helper.showView(mTopbarRight);
                mTopbarRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MemberHomeActivity.this, SettingActivity.class);
                        // Request code 0 is what onActivityResult checks to spot a return from
                        // settings.
                        startActivityForResult(intent, 0);
                    }
                });
            } else {
                Helper.hideView(mTopbarRight);
            }
        } else {
            Helper.hideView(mTopbarRight);
        }
        // The page always opens on the threads list.
        setFragment(R.id.tab_btn_threads);
    }

    public void setTopbarTitle(String str) {
        mTopbarTitle.setText(str);
    }

    /**
     * Has the public void (View) signature that an android:onClick layout attribute requires.
     */
    public void finish(View v) {
        this.finish();
    }

    public void toFansActivity() {
        if (!mApp.getAccessTokenManager().isLogin()) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else {
            if (member != null) {
                Intent i = new Intent(this, MyFansActivity.class);
                i.putExtra("uid", uid);
                i.putExtra("username", member.getUsername());
                startActivity(i);
            }
        }
    }

    /**
     * Unlike fans and follows, no uid or username is passed to the credits screen.
     */
    public void toCreditsActivity() {
        if (!mApp.getAccessTokenManager().isLogin()) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else {
            if (member != null) {
                Intent i = new Intent(this, CreditInfoActivity.class);
                startActivity(i);
            }
        }
    }

    public void toFollowsActivity() {
        if (!mApp.getAccessTokenManager().isLogin()) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else {
            if (member != null) {
                Intent i = new Intent(this, MyFollowsActivity.class);
                i.putExtra("uid", uid);
                i.putExtra("username", member.getUsername());
                startActivity(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any follow request still in flight, so its callback does not run after the
        // activity is gone.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    /**
     * Chat needs only a login, not a loaded member.
     */
    public void toChatActivity() {
        if (!mApp.getAccessTokenManager().isLogin()) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    /**
     * A type of 0 follows the member; any other value unfollows. The loading dialog is created
     * once with empty text and reused on later calls.
     */
    public void follow(final Button btn, final int type) {
        if (!mApp.getAccessTokenManager().isLogin()) {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        } else {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(this);
                mLoadingDialog.setTxt("");
            }
            mLoadingDialog.show();

            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0035");
            params.addQueryStringParameter("type", String.valueOf(type));
            params.addQueryStringParameter("uid", String.valueOf(uid));
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
            }
            // The request carries mzid, type, uid and the access token as query parameters, and
            // uses the method set in Constants.REQUEST_METHOD.
            httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php", params, new RequestCallBack<String>() {

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // The dialog is hidden before the outcome is known, on success and on failure
                    // alike.
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    String response = responseInfo.result;
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int status = json.getInt("status");
                            // Only status 1 counts as success. Any other status, an empty body or
                            // unparsable JSON shows the failure text that matches the type.
                            if (status == 1) {
                                int msg;
                                // For example, type 1 with status 1 sets isFollow to 0, restores
                                // the follow button background and shows del_follow_success.
                                if (type == 0) {
                                    msg = R.string.add_follow_success;
                                    member.setIsFollow(1);
                                    btn.setBackgroundResource(R.drawable.selector_btn_memberhome_followed);
                                } else {
                                    msg = R.string.del_follow_success;
                                    member.setIsFollow(0);
                                    btn.setBackgroundResource(R.drawable.selector_btn_memberhome_follow);
                                }
                                Helper.showShortToast(MemberHomeActivity.this, msg);
                            } else {
                                Helper.showShortToast(MemberHomeActivity.this, type == 0 ? R.string.add_follow_fail : R.string.del_follow_fail);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            int msg = type == 0 ? R.string.add_follow_fail : R.string.del_follow_fail;
                            Helper.showShortToast(MemberHomeActivity.this, msg);
                        }
                    } else {
                        Helper.showShortToast(MemberHomeActivity.this, type == 0 ? R.string.add_follow_fail : R.string.del_follow_fail);
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    int msgInt = type == 0 ? R.string.add_follow_fail : R.string.del_follow_fail;
                    Helper.showShortToast(MemberHomeActivity.this, msgInt);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK return from settings, with a user still present, sets
        // Datas.needMemberHomeFresh for other code to act on.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) { // 从"设置"页返回
                if (mApp.getAccessTokenManager().getUser() != null) {
                    Datas.needMemberHomeFresh = true;
                }
            }
        }
        /** 使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode);
        // Every result is offered to the SSO handler registered for this request code; when none
        // is registered, the handler is null and the result is skipped.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

}
