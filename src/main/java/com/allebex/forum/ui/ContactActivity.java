/*
 * Shows a contact list fetched from the forum API, grouped by the first letter of each name's
 * converted spelling, and returns the picked contact's name to the calling screen. initContent
 * creates the list that the adapter holds, then getContactList shows the loading view and sends
 * the request. The callback refills that same list in place, tags each contact through filterData,
 * and posts message 3 to mHandler, which sorts with PinyinComparator, refreshes the adapter and
 * shows the content. A failure posts 0 and an empty reply posts 1 instead. onPause cancels the
 * request, and onResume calls refresh, which requests the list again.
 */
package com.allebex.forum.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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
import com.allebex.forum.model.Contact;
import com.allebex.forum.utils.CharacterParser;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录页面
 */
public class ContactActivity extends BaseActivity {
    /**
     * Checked in onResume; while it is false, every return to the screen reloads the list.
     */
    private boolean hidden;
    private Context mContext;
    /**
     * Built over contactList itself, so changes to that list reach the screen after
     * notifyDataSetChanged.
     */
    private ContactAdapter adapter;
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
    @ViewInject(R.id.list_view)
    private ListView mListView;
    @ViewInject(R.id.sidrbar)
    private Sidebar mSideBar;
    // 存放联系人数据
    private List<Contact> contactList;
    /**
     * 汉字转拼音
     */
    private CharacterParser characterParser;

    /**
     * Turns the result codes posted by the request code into screen states: 0 shows the failed
     * view, 1 the empty view, and 3 sorts and shows the list. Code 2 and any other value do
     * nothing. The handler is created with the activity, so these steps run on the main thread's
     * looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    mLoadableContainer.showFailed();
                    break;
                case 1:
                    mLoadableContainer.showEmpty();
                    break;
                case 3:
                    // Sorting happens once, after every contact has been added. The order uses
                    // only the group letters, and Collections.sort is stable, so contacts in one
                    // group keep their arrival order.
                    Collections.sort(contactList, new PinyinComparator());
                    adapter.notifyDataSetChanged();
                    mLoadableContainer.showContent();


                    break;

                default:
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        ViewUtils.inject(this);

        // Must follow inject, because initContent uses the injected list view, sidebar and
        // container.
        initContent();
    }

    public void onPause() {
        super.onPause();
        // Stops an in-flight request so its callback does not update a screen that is leaving.
        // Nothing is queued for a resend here, but onResume reloads anyway.
        if (httpHandler != null)
            httpHandler.cancel();
    }

    private void initContent() {
        // The request callback clears and refills this instance rather than replacing it, which
        // keeps the adapter pointing at the current data.
        contactList = new ArrayList<Contact>();
        characterParser = CharacterParser.getInstance();

        // Starts the request before the adapter exists. Results only reach the adapter through a
        // handler message, and that message is handled after onCreate returns.
        getContactList();
        mSideBar.setListView(mListView);
        adapter = new ContactAdapter(this,
                R.layout.item_contact_list, contactList);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header or footer rows: position p is contactList element p.
                if (position < contactList.size()) {
                    Contact user = contactList.get(position);
                    String userName = user.getName();
                    // The caller receives the picked name in the "at_name" extra with RESULT_OK,
                    // and finish hands control back to it.
                    setResult(RESULT_OK, new Intent().putExtra("at_name", userName));
                    finish();
                }
            }
        });
    }

    /**
     * Sends the contact request with the fixed mzid value and the current access token, and keeps
     * the handle in httpHandler so that onPause can cancel it. Every outcome becomes a message to
     * mHandler: 3 for a parsed list; 0 for a status other than 1, bad JSON or a network failure; 1
     * for an empty body.
     */
    private void AsyncRequestData() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0066");
        params.addQueryStringParameter("token", mApp.getAccessTokenManager()
                .getAccessToken());
        httpHandler = http.send(Constants.REQUEST_METHOD,
                "https://forum.example/api/index.php", params,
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
                        String response = responseInfo.result;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                if (json.getInt("status") == 1) {
                                    // Refilling instead of replacing keeps the adapter's reference
                                    // valid, and contacts from an earlier load are dropped first.
                                    if (contactList == null) {
                                        contactList = new ArrayList<Contact>();
                                    } else {
                                        contactList.clear();
                                    }
                                    JSONArray array = json.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        Contact follow = new Contact();

                                        // A missing uid or name key throws JSONException, which
                                        // ends parsing and shows the failed view. Contacts added
                                        // before that point stay in the list.
                                        follow.setUid(array.getJSONObject(i).getInt("uid"));
                                        follow.setName(array.getJSONObject(i).getString("name"));

                                        // The group letter is set before the contact is added, and
                                        // the sort in message 3 relies on it.
                                        filterData(follow);

                                        contactList.add(follow);
                                    }
                                    mHandler.sendEmptyMessage(3);

                                } else {
                                    mHandler.sendEmptyMessage(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(0);
                            }
                        } else {
                            mHandler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        mHandler.sendEmptyMessage(0);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the screen, including the first one right after onCreate.
        if (!hidden) {
            refresh();
        }
    }

    @OnClick({R.id.left})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left:
                this.finish();
                break;
        }
    }

    /**
     * runOnUiThread runs the body at once when called on the main thread and posts it otherwise.
     * The notify here only redraws the current data; the new data arrives later through message 3.
     */
    public void refresh() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    getContactList();
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取联系人列表
     */
    private void getContactList() {
        // When offline, no request is sent and message 0 shows the failed view. When online, the
        // loading view stays until a handler message replaces it.
        if (Helper.isNetworkAvailable(ContactActivity.this)) {
            mLoadableContainer.showLoading();
            AsyncRequestData();
        } else {
            mHandler.sendEmptyMessage(0);
        }

    }

    /**
     * 根据姓名拼音首字母设置分组字母
     */
    private void filterData(Contact user) {
        // Empty names go to group "#". Otherwise the first character of the converted name is
        // upper-cased and kept only if it is a letter from A to Z: a converted name starting with
        // w gives "W", and one starting with 3 gives "#".
        if (TextUtils.isEmpty(user.getName())) {
            user.setSortLetters("#");
        } else {
            String sortString = characterParser.getSelling(user.getName()).substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                user.setSortLetters(sortString.toUpperCase());
            } else {
                user.setSortLetters("#");
            }
        }
    }

    /**
     * Orders contacts by group letter alone; names within one group are not compared. An empty or
     * blank name sorts before any named contact, and "#" (0x23) sorts before "A" (0x41), so the #
     * group leads the list.
     */
    @SuppressLint("DefaultLocale")
    public class PinyinComparator implements Comparator<Contact> {

        @SuppressLint("DefaultLocale")
        public int compare(Contact o1, Contact o2) {
            int flag = 0;

            String py1 = o1.getName();
            String py2 = o2.getName();

            if (isEmpty(py1) && isEmpty(py2)) {
                flag = 0;
            } else {
                if (isEmpty(py1)) {
                    flag = -1;
                } else if (isEmpty(py2)) {
                    flag = 1;
                } else {
                    String str1 = "";
                    String str2 = "";
                    try {
                        // If either read throws, any string not yet read stays "", and "" sorts
                        // before any letter.
                        str1 = o1.getSortLetters().toUpperCase().substring(0, 1);
                        str2 = o2.getSortLetters().toUpperCase().substring(0, 1);
                    } catch (Exception e) {
                    }
                    flag = str1.compareTo(str2);
                }
            }

            return flag;

        }

        /**
         * Trims before the check, so a name made only of spaces counts as empty.
         */
        private boolean isEmpty(String str) {
            return "".equals(str.trim());
        }

    }

}
