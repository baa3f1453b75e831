/*
 * Background service that polls the forum server for notice counts while a user is logged in and
 * the network is available. onCreate starts a Timer whose task sends the request every 60 seconds.
 * The success callback parses the JSON into the single shared mNotice, reusing its sub-objects
 * between polls, and then posts a message to mHandler, which broadcasts mNotice under
 * noticeAction. Private-message entries are also broadcast on their own action as soon as they are
 * parsed. onDestroy cancels the timer, and onBind returns null, so the service only runs when
 * started.
 */
package com.allebex.forum.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.allebex.forum.BaseApplication;
import com.allebex.forum.Constants;
import com.allebex.forum.model.Notice;
import com.allebex.forum.utils.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeService extends Service {

    /**
     * 60秒拉取一次
     */
    private final int TIME = 60 * 1000;

    /**
     * 标识
     */
    public static final String noticeAction = "noticeAction";
    /**
     * 用于传递的参数标识
     */
    public static final String NOTICE = "notice";
    /**
     * 消息通知
     */
    public static final int STATE_NOTICE = 0;

    /**
     * Created on the first poll that passes the login and network check, then reused for every
     * later poll.
     */
    private HttpUtils http;

    /**
     * Created in onCreate and cancelled in onDestroy; its background thread runs every poll.
     */
    private Timer timer;

    // 通知数据
    private Notice mNotice;
    /**
     * Assigned in onCreate before the timer is scheduled, so the first task run, which starts at
     * once, already sees it.
     */
    private BaseApplication mApp;
    /**
     * Uses the looper of the thread that constructs the service, which for an Android service is
     * the main thread; the parse step hands the broadcast off through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            if (msg.what == STATE_NOTICE) {
                // No broadcast is sent until at least one successful poll has created mNotice.
                if (mNotice != null) {
                    Intent intent = new Intent();
                    intent.setAction(noticeAction);
                    intent.putExtra(NOTICE, mNotice);
                    sendBroadcast(intent);
                }
            }
        };
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (BaseApplication) getApplication();

        timer = new Timer();
        // With a delay of 0 the first poll runs at once, then one runs every TIME milliseconds
        // (60000) on the timer's own thread.
        timer.schedule(new Task(), 0, TIME);
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            // Cancelling stops the scheduled polls, so none start once the service is gone.
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the Timer's background thread; it only starts the asynchronous request and returns.
     */
    class Task extends TimerTask {

        @Override
        public void run() {
            // 請求網絡
            AsyncRequestNotice();
        }
    }

    /**
     * 异步请求通知
     */
    private void AsyncRequestNotice() {

        // Login and network are checked on every tick, and a failed check just skips that tick
        // until the timer fires again 60 seconds later.
        if (mApp.getAccessTokenManager().isLogin() && Helper.isNetworkAvailable(this)) {
            if (http == null) {
                http = new HttpUtils();
            }

            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0031");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
            }
            params.addQueryStringParameter("sortby", "new");
            params.addQueryStringParameter("typeid", "");

            http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            String response = responseInfo.result;

                            // An empty body is ignored and mNotice keeps the values from the
                            // previous poll.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject json = new JSONObject(response);

                                    // Any status other than 1 leaves mNotice unchanged and sends
                                    // no broadcast.
                                    if (json.getInt("status") == 1) {

                                        // mNotice is created once and then updated in place on
                                        // each poll instead of being replaced.
                                        if (mNotice == null) {
                                            mNotice = new Notice();
                                        }
                                        // A missing data key throws, which lands in the catch
                                        // below and skips the broadcast.
                                        JSONObject data = json.getJSONObject("data");
                                        // 回复数
                                        if (data.has("replyInfo")) {
                                            // Each section reuses its existing object when there
                                            // is one. A section absent from this response is set
                                            // to null, so after a poll mNotice holds only the
                                            // sections that poll returned.
                                            Notice.ReplyInfo replyInfo;
                                            if (mNotice.getReplyInfo() == null) {
                                                replyInfo = new Notice.ReplyInfo();
                                            } else {
                                                replyInfo = mNotice.getReplyInfo();
                                            }
                                            // Once the key exists, both count and time are
                                            // required. A missing field throws and abandons the
                                            // rest of the parse, and sections handled earlier in
                                            // this pass keep their new values while no broadcast
                                            // is sent.
                                            replyInfo.setCount(data.getJSONObject("replyInfo")
                                                    .getInt("count"));
                                            replyInfo.setTime(data.getJSONObject("replyInfo")
                                                    .getString("time"));
                                            mNotice.setReplyInfo(replyInfo);
                                        } else {
                                            mNotice.setReplyInfo(null);
                                        }
                                        // At Me
                                        if (data.has("atMeInfo")) {
                                            Notice.AtMeInfo atMeInfo;
                                            if (mNotice.getAtMeInfo() == null) {
                                                atMeInfo = new Notice.AtMeInfo();
                                            } else {
                                                atMeInfo = mNotice.getAtMeInfo();
                                            }
                                            atMeInfo.setCount(data.getJSONObject("atMeInfo")
                                                    .getInt("count"));
                                            atMeInfo.setTime(data.getJSONObject("atMeInfo")
                                                    .getString("time"));
                                            mNotice.setAtMeInfo(atMeInfo);
                                        } else {
                                            mNotice.setAtMeInfo(null);
                                        }
                                        // 话题
                                        if (data.has("topicInfo")) {
                                            Notice.TopicInfo topicInfo;
                                            if (mNotice.getTopicInfo() == null) {
                                                topicInfo = new Notice.TopicInfo();
                                            } else {
                                                topicInfo = mNotice.getTopicInfo();
                                            }
                                            topicInfo.setCount(data.getJSONObject("topicInfo")
                                                    .getInt("count"));
                                            topicInfo.setTime(data.getJSONObject("topicInfo")
                                                    .getString("time"));
                                            mNotice.setTopicInfo(topicInfo);
                                        } else {
                                            mNotice.setTopicInfo(null);
                                        }
                                        // 活动
                                        if (data.has("activiyInfo")) {
                                            Notice.ActiviyInfo activiyInfo;
                                            if (mNotice.getActiviyInfo() == null) {
                                                activiyInfo = new Notice.ActiviyInfo();
                                            } else {
                                                activiyInfo = mNotice.getActiviyInfo();
                                            }
                                            activiyInfo.setCount(data.getJSONObject("activiyInfo")
                                                    .getInt("count"));
                                            activiyInfo.setTime(data.getJSONObject("activiyInfo")
                                                    .getString("time"));
                                            mNotice.setActiviyInfo(activiyInfo);
                                        } else {
                                            mNotice.setActiviyInfo(null);
                                        }
                                        // 新粉丝
                                        if (data.has("followerInfo")) {
                                            Notice.FollowerInfo followerInfo;
                                            if (mNotice.getFollowerInfo() == null) {
                                                followerInfo = new Notice.FollowerInfo();
                                            } else {
                                                followerInfo = mNotice.getFollowerInfo();
                                            }
                                            followerInfo.setCount(data.getJSONObject("followerInfo")
                                                    .getInt("count"));
                                            followerInfo.setTime(data.getJSONObject("followerInfo")
                                                    .getString("time"));
                                            mNotice.setFollowerInfo(followerInfo);
                                        } else {
                                            mNotice.setFollowerInfo(null);
                                        }
                                        // 私信
                                        if (data.has("pmInfos")) {
                                            // Unlike the sections above, a missing pmInfos key
                                            // leaves the previous private-message list in place
                                            // instead of clearing it.
                                            JSONArray pmInfos = data.getJSONArray("pmInfos");
                                            if (pmInfos != null) {
                                                List<Notice.PmInfos> mPmInfos = new ArrayList<Notice.PmInfos>();
                                                // Each element must carry fromUid, plid, pmid and
                                                // time; one incomplete element throws and drops the
                                                // whole list along with both broadcasts.
                                                for (int i = 0; i < pmInfos.length(); i++) {
                                                    Notice.PmInfos mPmInfo = new Notice.PmInfos();
                                                    mPmInfo.setFromUid(pmInfos.getJSONObject(i)
                                                            .getInt("fromUid"));
                                                    mPmInfo.setPlid(pmInfos.getJSONObject(i)
                                                            .getInt("plid"));
                                                    mPmInfo.setPmid(pmInfos.getJSONObject(i)
                                                            .getInt("pmid"));
                                                    mPmInfo.setTime(pmInfos.getJSONObject(i)
                                                            .getString("time"));

                                                    mPmInfos.add(mPmInfo);
                                                }
                                                // An empty array still produces an empty list, which
                                                // replaces the stored one and is broadcast as well.
                                                mNotice.setPmInfos(mPmInfos);

                                                // 发送给新消息页面
                                                final Intent chatIntent = new Intent();
                                                // The private messages go out on their own action
                                                // right away, before the general notice broadcast
                                                // that follows the rest of the parse.
                                                chatIntent.setAction("chat_broadcast");
                                                // The cast to Serializable works because mPmInfos is
                                                // an ArrayList.
                                                chatIntent.putExtra("chat_broadcast_extra", (Serializable) mPmInfos);
                                                NoticeService.this.sendBroadcast(chatIntent);
                                            }
                                        }
                                        // 热帖
                                        if (data.has("todayHotInfo")) {
                                            // todayHotInfo is a plain integer, and when it is
                                            // absent it is reset to 0 rather than keeping the last
                                            // value.
                                            mNotice.setTodayHotInfo(data.getInt("todayHotInfo"));
                                        } else {
                                            mNotice.setTodayHotInfo(0);
                                        }

                                        // The general broadcast is queued only after every section
                                        // has parsed; a JSONException anywhere above skips it.
                                        mHandler.sendEmptyMessage(STATE_NOTICE);
                                    }

                                } catch (JSONException e) {
                                    // Parse errors are only logged, and the next timer tick tries
                                    // again.
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Request failures are ignored, and the next tick simply polls again.
                        @Override
                        public void onFailure(HttpException error, String msg) {
                        }
                    });
        }
    }

}
