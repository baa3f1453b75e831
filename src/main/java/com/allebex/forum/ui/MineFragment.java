/*
 * Shows the signed-in user's profile card and unread-notice badges, or a login prompt when no
 * token and stored user exist. Each time the fragment resumes or is shown again, it reads the
 * notice object and tip flags held by the parent MainActivity and turns them into badge counts. It
 * then calls initContent, which requests fresh member details over HTTP and redraws the profile
 * from the User kept by the access-token manager. Tapping an entry clears its badge and the
 * matching parent flag before opening the next screen, and most entries send a signed-out user to
 * LoginActivity instead. The parent reference is set in onCreateView, so the lifecycle hooks
 * depend on that having run first.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.User;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.dialog.LoadingDialog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends BaseFragment {

    /**
     * Single instance handed out by newInstance; the static field is never reset in this class, so
     * later calls return the same fragment object.
     */
    private static MineFragment mMineFragment;
    @ViewInject(R.id.login)
    private RelativeLayout mLoginLayout;
    @ViewInject(R.id.profile)
    private RelativeLayout mProfileLayout;
    @ViewInject(R.id.avatar)
    private CircleImageView mAvatar;
    @ViewInject(R.id.username)
    private TextView mUsername;
    @ViewInject(R.id.lev)
    private TextView mLev;
    @ViewInject(R.id.sign)
    private TextView mSign;
    @ViewInject(R.id.follow_value)
    private TextView mFollowValue;
    @ViewInject(R.id.fans_value)
    private TextView mFansValue;
    @ViewInject(R.id.credits_value)
    private TextView mCreditsValue;
    @ViewInject(R.id.my_layout)
    private LinearLayout mMyLayout;
    @ViewInject(R.id.myFans)
    private FrameLayout mMyFansLayout;
    /**
     * Badge views; each matching setXxxTip call either writes a number into one or hides it.
     */
    @ViewInject(R.id.fans_notice_tip)
    private TextView mFansTip;
    @ViewInject(R.id.message_tip)
    private TextView mMessageTip;
    @ViewInject(R.id.topic_tip)
    private TextView mTopicTip;
    @ViewInject(R.id.post_tip)
    private TextView mPostTip;
    @ViewInject(R.id.shake)
    private Button mShake;

    /**
     * Host activity, cast in onCreateView; its mNotice object and isXxxTips flags are read by the
     * lifecycle hooks and cleared by onClick.
     */
    private MainActivity parentActivity;
    /**
     * Root view kept from onCreateView and passed to initContent on every refresh.
     */
    private View view;
    /**
     * Replaced by a new dialog on each getMemberInfo call and hidden in both HTTP callbacks.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * 获取实例
     *
     * @return
     */
    public static MineFragment newInstance() {
        // Created lazily on the first call only.
        if (mMineFragment == null) {
            mMineFragment = new MineFragment();
        }

        return mMineFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_mine,
                container, false);
        // Injection must follow inflation, because it looks the annotated ids up inside the
        // inflated view.
        ViewUtils.inject(this, view);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        parentActivity = (MainActivity) getActivity();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        Log.e("onHiddenChanged", "onHiddenChanged");
        // Runs when a show or hide transaction changes visibility; badges and profile are
        // refreshed only when the fragment becomes visible.
        if (!hidden) {
            // 如果未登录，清空计数
            if (!mApp.getAccessTokenManager().isLogin()) {
                parentActivity.clearNotice();
            }
            // A badge is updated only while its parent flag is still true; once onClick has
            // cleared a flag, that badge keeps the hidden state it was given there.
            if (parentActivity.mNotice != null) {
                if (parentActivity.isPmTips) {
                    if (parentActivity.mNotice.getPmInfos() != null) {
                        // The message badge uses the size of the PM list rather than a count
                        // field.
                        setMessageTip(parentActivity.mNotice.getPmInfos().size());
                    }
                }
                if (parentActivity.isFollowerTips) {
                    if (parentActivity.mNotice.getFollowerInfo() != null) {
                        setFansTip(parentActivity.mNotice.getFollowerInfo().getCount());
                    }
                }
                if (parentActivity.isTopicTips) {
                    if (parentActivity.mNotice.getTopicInfo() != null) {
                        setTopicTip(parentActivity.mNotice.getTopicInfo().getCount());
                    }

                }
                if (parentActivity.isThreadTips) {
                    // The post badge adds three notice kinds and skips any that is null; for
                    // example activity 2, at-me 1 and reply null give 3.
                    int count = 0;
                    if (parentActivity.mNotice.getActiviyInfo() != null) {
                        count += parentActivity.mNotice.getActiviyInfo().getCount();
                    }
                    if (parentActivity.mNotice.getAtMeInfo() != null) {
                        count += parentActivity.mNotice.getAtMeInfo().getCount();
                    }
                    if (parentActivity.mNotice.getReplyInfo() != null) {
                        count += parentActivity.mNotice.getReplyInfo().getCount();
                    }
                    setPostTip(count);
                }
            }
            // The profile refresh runs even when there is no notice object.
            initContent(view);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // 如果未登录，清空计数
        if (!mApp.getAccessTokenManager().isLogin()) {
            parentActivity.clearNotice();
        }
        Log.e("onResume", "onResume");
        // Same badge logic as onHiddenChanged, except that when there is no notice object every
        // badge is set to 0, which hides it.
        if (parentActivity.mNotice != null) {
            if (parentActivity.isPmTips) {
                if (parentActivity.mNotice.getPmInfos() != null) {
                    setMessageTip(parentActivity.mNotice.getPmInfos().size());
                }
            }
            if (parentActivity.isFollowerTips) {
                if (parentActivity.mNotice.getFollowerInfo() != null) {
                    setFansTip(parentActivity.mNotice.getFollowerInfo().getCount());
                }
            }
            if (parentActivity.isTopicTips) {
                if (parentActivity.mNotice.getTopicInfo() != null) {
                    setTopicTip(parentActivity.mNotice.getTopicInfo().getCount());
                }

            }
            if (parentActivity.isThreadTips) {
                int count = 0;
                if (parentActivity.mNotice.getActiviyInfo() != null) {
                    count += parentActivity.mNotice.getActiviyInfo().getCount();
                }
                if (parentActivity.mNotice.getAtMeInfo() != null) {
                    count += parentActivity.mNotice.getAtMeInfo().getCount();
                }
                if (parentActivity.mNotice.getReplyInfo() != null) {
                    count += parentActivity.mNotice.getReplyInfo().getCount();
                }
                setPostTip(count);
            }
        } else {
            setMessageTip(0);
            setFansTip(0);
            setTopicTip(0);
            setPostTip(0);
        }

        // While signed in, this starts a member-info request on every resume.
        initContent(view);
    }

    /**
     * 初始化用户内容
     *
     * @param v
     */
    private void initContent(View v) {
        // The gate checks token existence plus a stored User rather than isLogin; the User must be
        // non-null, because getMemberInfo and initView dereference it without checking.
        if (mApp.getAccessTokenManager().isAccessTokenExist() &&
                mApp.getAccessTokenManager().getUser() != null) {
            Helper.hideView(mLoginLayout);
            Helper.showView(mProfileLayout);
            // 请求获取用户详细资料
            getMemberInfo();
        } else {

            Helper.hideView(mProfileLayout);
            Helper.showView(mLoginLayout);
        }
    }

    /**
     * 获取用户资料
     */
    public void getMemberInfo() {

        // A fresh dialog that does not hide itself is shown, and it is closed only in the
        // callbacks below.
        mLoadingDialog = new LoadingDialog(parentActivity);
        mLoadingDialog.setTxt("");
        mLoadingDialog.setAutoHide(false);
        mLoadingDialog.show();

        RequestParams params = new RequestParams();
        // 接口编号
        params.addQueryStringParameter("mzid", "0030");
        // 用户ID
        params.addQueryStringParameter("uid", String.valueOf(mApp.getAccessTokenManager().getUser().getUid()));
        // The uid is sent on every call, but the token is added only when isLogin is true.
        if (mApp.getAccessTokenManager().isLogin()) {
            // 当前用户token
            params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());

        }
        // Every outcome handled below hides the dialog and ends in initView, so the card is drawn
        // from the cached User when the request, the status check or parsing fails.
        httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum-site.example/app/index.php", params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                mLoadingDialog.hide();
                String response = responseInfo.result;
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // getInt throws JSONException when the status key is missing or not
                        // numeric; the catch below falls back to the cached profile.
                        int status = json.getInt("status");
                        if (status == 1) {
                            JSONObject object = json.getJSONObject("data");
                            // Fields are copied one by one onto the manager's User; any missing
                            // key throws before storeAccessToken is reached, so the update is not
                            // saved.
                            User user = mApp.getAccessTokenManager().getUser();
                            user.setAvatar(object.getString("avatar"));
                            user.setUsername(object.getString("username"));
                            user.setGender(object.getInt("gender"));
                            user.setGoldNum(object.getInt("goldNum"));
                            user.setThreadNum(object.getInt("threadNum"));
                            user.setPostNum(object.getInt("postNum"));
                            user.setFansNum(object.getInt("FansNum"));
                            user.setFollowNum(object.getInt("followNum"));
                            user.setGroupid(object.getInt("groupid"));
                            user.setLevel(object.getString("level"));
                            user.setMood(object.getString("mood"));
                            // 更新用户信息后重新保存
                            mApp.getAccessTokenManager().storeAccessToken(user);


                            initView();
                        } else {
                            initView();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        initView();
                    }
                } else {

                    initView();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                mLoadingDialog.hide();
                initView();
            }
        });
    }

    /**
     * Redraws the profile card from the User held by the token manager, fetching it again for each
     * field; it is called only from the request callbacks.
     */
    private void initView() {
        ImageLoaderManager.displayImage(mApp.getAccessTokenManager().getUser().getAvatar(), mAvatar);
        mUsername.setText(mApp.getAccessTokenManager().getUser().getUsername());
        mLev.setText(mApp.getAccessTokenManager().getUser().getLevel());
        mSign.setText(mApp.getAccessTokenManager().getUser().getMood());
        // Counts go through String.valueOf because TextView.setText(int) would treat an int as a
        // string resource id.
        mFollowValue.setText(String.valueOf(mApp.getAccessTokenManager().getUser().getFollowNum()));
        mFansValue.setText(String.valueOf(mApp.getAccessTokenManager().getUser().getFansNum()));
        mCreditsValue.setText(String.valueOf(mApp.getAccessTokenManager().getUser().getGoldNum()));
    }

    /**
     * One handler serves all listed ids; xUtils binds it from the annotation, and each id must
     * exist in the injected view.
     */
    @OnClick({R.id.login, R.id.right, R.id.info, R.id.myFollows,
            R.id.myFans, R.id.myCredits, R.id.shake, R.id.my_messages,
            R.id.my_topic, R.id.my_post, R.id.my_favor,
            R.id.nearby_friends, R.id.my_search, R.id.share_app
    })
    public void onClick(View view) {
        Intent intent;
        // Most entries require isLogin and otherwise open LoginActivity; my_search and share_app
        // open without a login check.
        switch (view.getId()) {
            case R.id.right:
                if (mApp.getAccessTokenManager().isLogin()) {
                    intent = new Intent(parentActivity, AppSettingActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.login:
                if (mApp.getAccessTokenManager().isLogin()) {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.info:
                if (mApp.getAccessTokenManager().isLogin()) {
                    intent = new Intent(parentActivity, MemberHomeActivity.class);
                    // The member home screen receives the current user's uid under the key "uid".
                    intent.putExtra("uid",
                            mApp.getAccessTokenManager().getUser().getUid());
                    startActivity(intent);
                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.myFollows:
                if (mApp.getAccessTokenManager().isLogin()) {
                    intent = new Intent(parentActivity, MyFollowsActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.myFans:
                if (mApp.getAccessTokenManager().isLogin()) {
                    // Hiding the badge and clearing isFollowerTips makes later onResume and
                    // onHiddenChanged calls skip this badge, so it stays hidden until the flag is
                    // true again.
                    Helper.hideView(mFansTip);
                    parentActivity.isFollowerTips = false;
                    intent = new Intent(parentActivity, MyFansActivity.class);
                    startActivity(intent);

                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.myCredits:
                if (mApp.getAccessTokenManager().isLogin()) {
                    intent = new Intent(parentActivity, CreditInfoActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.shake:
                if (mApp.getAccessTokenManager().isLogin()) {
                    intent = new Intent(parentActivity, ShakeActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.my_messages:
                if (mApp.getAccessTokenManager().isLogin()) {
                    // Same clear-then-open pattern for the private-message badge and isPmTips.
                    Helper.hideView(mMessageTip);
                    parentActivity.isPmTips = false;
                    intent = new Intent(parentActivity, MessageActivity.class);
                    // The PM list is attached only when it exists and is non-empty; the cast to
                    // Serializable throws ClassCastException if the runtime list type does not
                    // implement it.
                    if (parentActivity.mNotice != null) {
                        if (parentActivity.mNotice.getPmInfos() != null) {
                            if (parentActivity.mNotice.getPmInfos().size() > 0) {
                                intent.putExtra("noticePmInfos", (Serializable) parentActivity.mNotice.getPmInfos());
                            }
                        }
                    }
                    startActivity(intent);

                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.my_post:
                if (mApp.getAccessTokenManager().isLogin()) {
                    // Clearing isThreadTips stops the summed post badge from being restored on the
                    // next resume.
                    Helper.hideView(mPostTip);
                    parentActivity.isThreadTips = false;
                    intent = new Intent(parentActivity, MyPostActivity.class);
                    startActivity(intent);

                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.my_topic:
                if (mApp.getAccessTokenManager().isLogin()) {
                    // Same pattern for the topic badge and isTopicTips.
                    Helper.hideView(mTopicTip);
                    parentActivity.isTopicTips = false;
                    intent = new Intent(parentActivity, MyTopicsActivity.class);
                    startActivity(intent);

                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.my_favor:
                if (mApp.getAccessTokenManager().isLogin()) {
                    intent = new Intent(parentActivity, MyFavsActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.nearby_friends:
                if (mApp.getAccessTokenManager().isLogin()) {
                    intent = new Intent(parentActivity, MineNearbyFriendsActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.my_search:
                // Opens a fixed web page in WebViewActivity through the "url" extra, with no login
                // needed.
                intent = new Intent(parentActivity, WebViewActivity.class);
                intent.putExtra("url", "http://m.forum-site.example/bianmin.html?from=app");
                startActivity(intent);
                break;
            case R.id.share_app:
                intent = new Intent(parentActivity, ShareAppActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 消息提醒提醒
     *
     * @param count
     */
    public void setMessageTip(int count) {
        // Counts of 0 or below hide the badge; for example 5 shows "5" and 0 hides it.
        if (count > 0) {
            mMessageTip.setText(String.valueOf(count));
            Helper.showView(mMessageTip);
        } else {
            Helper.hideView(mMessageTip);
        }

    }

    /**
     * 话题提醒
     *
     * @param count
     */
    public void setTopicTip(int count) {
        // Same rule for the topic badge: only a positive count is displayed.
        if (count > 0) {
            mTopicTip.setText(String.valueOf(count));
            Helper.showView(mTopicTip);
        } else {
            Helper.hideView(mTopicTip);
        }
    }

    /**
     * 新增粉丝提醒
     *
     * @param count
     */
    public void setFansTip(int count) {
        // The follower badge is shown only for positive counts; 0 from an empty notice hides it.
        if (count > 0) {
            mFansTip.setText(String.valueOf(count));
            Helper.showView(mFansTip);
        } else {
            Helper.hideView(mFansTip);
        }
    }

    /**
     * 帖子提醒
     *
     * @param threadCount
     */
    public void setPostTip(int threadCount) {
        // Receives the sum built in onResume or onHiddenChanged; for example 3 shows "3", and any
        // count of 0 or below hides the badge.
        if (threadCount > 0) {
            mPostTip.setText(String.valueOf(threadCount));
            Helper.showView(mPostTip);
        } else {
            Helper.hideView(mPostTip);
        }
    }

}
