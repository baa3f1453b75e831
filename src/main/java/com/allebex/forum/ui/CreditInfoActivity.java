/*
 * Shows the user's credit balance with three tabs, for earning rules, FAQ entries and a
 * transaction history, all filled from one API response. onCreate sends the request, or shows the
 * failed view when offline, and the loadable container's retry click follows the same path.
 * onSuccess parses the balance and the three lists into fields and posts message 3, whose handler
 * shows the content and calls initView to display the balance and open the first tab. setFragment
 * switches tabs by hiding every fragment created so far and then adding or showing the selected
 * one. mRequestPending and mResendOnResume carry an interrupted request across onPause and
 * onResume.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragmentActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.CreditFaq;
import com.allebex.forum.model.CreditList;
import com.allebex.forum.model.CreditRule;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *我的港币
 *
 */
public class CreditInfoActivity extends BaseFragmentActivity {
	@ViewInject(R.id.title)
	private TextView mTopbarTitle;
	@ViewInject(R.id.my_credits)
	private TextView myCreditsView;
	@ViewInject(R.id.tabs)
	private RadioGroup mTabs;
	private FragmentManager fragmentManager;
	/**
	 * Reassigned on each setFragment call, so a committed transaction is never reused.
	 */
	private FragmentTransaction transaction;

	/**
	 * Each is created the first time its tab is selected and then kept, so later switches only
	 * hide and show it.
	 */
	private CreditRuleFragment mCreditRuleFragment;
	private CreditFaqFragment mCreditFaqFragment;
	private CreditListFragment mCreditListFragment;

    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;

	/**
	 * Filled by onSuccess and handed to each fragment when that fragment is first created.
	 */
	private List<CreditRule> mCreditRules;
	private List<CreditFaq> mCreditFaqs;
	private List<CreditList> mCreditLists;

	/**
	 * Balance from the response, shown by initView and passed to the exchange screen.
	 */
	private int goldNums;

	/**
	 * True from the moment a request is sent until onSuccess or onFailure runs.
	 */
	private boolean mRequestPending;
	/**
	 * Set by onPause when it cancels a request that is still pending; onResume consumes it and
	 * sends the request again.
	 */
	private boolean mResendOnResume;

	/**
	 * Code 0 shows the failed view, 1 the empty view, and 3 the content followed by initView;
	 * other codes are ignored.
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
                    mLoadableContainer.showContent();

					// initView runs after every successful load, so each reload installs the tab
					// listener again and reopens the left tab.
					initView();
					break;

				default:
					break;
			}
		}
	};

    /**
     * Closes the screen; the View parameter is not used.
     */
    public void finish(View view) {
        finish();
    }

    @OnClick({R.id.exchange})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.exchange:
                Intent intent = new Intent(CreditInfoActivity.this, ExchangeListActivity.class);
                // The exchange screen gets the balance from the last successful load, or 0 if no
                // load has finished yet.
                intent.putExtra("goldNums", goldNums);
                startActivity(intent);
                break;
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_info);
        ViewUtils.inject(this);

        mTopbarTitle.setText("我的港币");
        fragmentManager = getSupportFragmentManager();

        // Retry repeats the initial load. showLoading comes first, so in the offline case the view
        // visibly moves from loading to failed.
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
            @Override
            public void onClick() {
                mLoadableContainer.showLoading();
                if (Helper.isNetworkAvailable(getApplicationContext())) {
                    AsyncRequestData();
                } else {
                    mLoadableContainer.showFailed();
                }
            }
        });

		if (Helper.isNetworkAvailable(getApplicationContext())) {
            AsyncRequestData();
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}

    /**
     * Cancelling on pause keeps the callback from posting into a paused screen. A request that
     * was still in progress is sent again in onResume.
     */
    public void onPause() {
        super.onPause();
        if (httpHandler != null) {
            // The pending flag is read before cancel, so the decision does not depend on anything
            // the cancel itself triggers. A request that has already finished is not sent again.
            if (mRequestPending)
                mResendOnResume = true;
            httpHandler.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first, so one pause leads to at most one resend. When offline, the
        // pending flag is cleared too, because no request is outstanding.
        if (mResendOnResume) {
            mResendOnResume = false;
            if (Helper.isNetworkAvailable(getApplicationContext())) {
                AsyncRequestData();
            } else {
                mRequestPending = false;
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Sends the credits request with the fixed mzid value and adds the token only for a logged-in
     * user. mRequestPending is set before sending, so a pause that comes before any callback marks
     * the request for a resend.
     */
    private void AsyncRequestData() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0064");
        if(mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        }
        mRequestPending = true;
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
                        mRequestPending = false;
                        String response = responseInfo.result;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                if (json.getInt("status") == 1) {
                                    JSONObject dataObject = json.getJSONObject("data");
                                    // A missing data, goldNums, rule, faqs or creditsList key
                                    // throws JSONException and ends in the failed view, so all
                                    // five keys must be present.
                                    if(dataObject != null) {
                                        goldNums = dataObject.getInt("goldNums");
                                        JSONArray ruleArray = dataObject.getJSONArray("rule");
                                        if(ruleArray != null) {
                                            mCreditRules = new ArrayList<>();

                                            for (int i = 0; i < ruleArray.length(); i++) {
                                                CreditRule rule = new CreditRule();
                                                rule.setName(ruleArray.getJSONObject(i).getString("name"));
                                                // "credit" may be either an array or a single object
                                                if(ruleArray.getJSONObject(i).getString("credit").indexOf("[") >= 0) {
                                                    rule.setKey(ruleArray.getJSONObject(i).getJSONArray("credit").getJSONObject(0).getString("key"));
                                                    rule.setValue(ruleArray.getJSONObject(i).getJSONArray("credit").getJSONObject(0).getInt("value"));
                                                } else {
                                                    rule.setKey(ruleArray.getJSONObject(i).getJSONObject("credit").getString("key"));
                                                    rule.setValue(ruleArray.getJSONObject(i).getJSONObject("credit").getInt("value"));
                                                }
                                                mCreditRules.add(rule);
                                            }
                                        }

                                        JSONArray faqArray = dataObject.getJSONArray("faqs");
                                        if(faqArray != null) {
                                            mCreditFaqs = new ArrayList<>();

                                            for (int i = 0; i < faqArray.length(); i++) {
                                                CreditFaq faq = new CreditFaq();
                                                faq.setQ(faqArray.getJSONObject(i).getString("q"));
                                                faq.setA(faqArray.getJSONObject(i).getString("a"));
                                                mCreditFaqs.add(faq);
                                            }
                                        }

                                        JSONArray listArray = dataObject.getJSONArray("creditsList");
                                        if(listArray != null) {
                                            mCreditLists = new ArrayList<>();

                                            for (int i = 0; i < listArray.length(); i++) {
                                                CreditList item = new CreditList();
                                                item.setName(listArray.getJSONObject(i).getString("name"));
                                                // info is set only when the key is present and its
                                                // value is not empty; otherwise the item keeps its
                                                // default.
                                                if(listArray.getJSONObject(i).has("info") && listArray.getJSONObject(i).getString("info") != null && !"".equals(listArray.getJSONObject(i).getString("info"))) {
                                                    item.setInfo(listArray.getJSONObject(i).getString("info"));
                                                }
                                                // Unlike rule entries, creditsList entries must
                                                // carry credit as an array, and its first element
                                                // supplies the key and value.
                                                item.setKey(listArray.getJSONObject(i).getJSONArray("credit").getJSONObject(0).getString("key"));
                                                item.setValue(listArray.getJSONObject(i).getJSONArray("credit").getJSONObject(0).getInt("value"));
                                                item.setTime(listArray.getJSONObject(i).getString("time"));
                                                mCreditLists.add(item);
                                            }
                                        }

                                        // Message 3 is posted only after the balance and all three
                                        // lists are parsed, so initView always sees a complete
                                        // set.
                                        mHandler.sendEmptyMessage(3);
                                    } else {
                                        mHandler.sendEmptyMessage(0);
                                    }
                                } else {
                                    mHandler.sendEmptyMessage(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(0);
                            }
                        } else {
                            // An empty body shows the empty view rather than the failed one.
                            mHandler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Clearing the flag keeps a later pause from scheduling a resend for a
                        // request that has already ended.
                        mRequestPending = false;
                        mHandler.sendEmptyMessage(0);
                    }
                });
    }

	/**
	 * setFragment is called directly for the left tab, because installing the listener does not
	 * fire it.
	 */
	private void initView() {
        myCreditsView.setText(String.valueOf(goldNums));

		mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				setFragment(checkedId);
			}
		});
		setFragment(R.id.tab_left);
	}

	/**
	 * Switches tabs in a single transaction: it hides every fragment created so far, then adds the
	 * selected one on first use or shows it again. For example, going from left to center hides
	 * the rule fragment and adds the FAQ fragment; going back to left hides both and shows the
	 * rule fragment.
	 */
	private void setFragment(int checkedId) {
		transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (checkedId) {
			case R.id.tab_left:
				if (mCreditRuleFragment == null) {
					// The list passed here is the one from the load that first opens this tab.
					mCreditRuleFragment = CreditRuleFragment.newInstance(mCreditRules);
					transaction.add(R.id.content, mCreditRuleFragment);
				} else {
					transaction.show(mCreditRuleFragment);
				}
				break;
			case R.id.tab_center:
				if (mCreditFaqFragment == null) {
					mCreditFaqFragment = CreditFaqFragment.newInstance(mCreditFaqs);
					transaction.add(R.id.content, mCreditFaqFragment);
				} else {
					transaction.show(mCreditFaqFragment);
				}
				break;
			case R.id.tab_right:
				if(mCreditListFragment == null) {
					mCreditListFragment = CreditListFragment.newInstance(mCreditLists);
					transaction.add(R.id.content, mCreditListFragment);
				} else {
					transaction.show(mCreditListFragment);
				}
				break;
			// Any other id falls back to the rules tab, the same as tab_left.
			default:
				if (mCreditRuleFragment == null) {
					mCreditRuleFragment = CreditRuleFragment.newInstance(mCreditRules);
					transaction.add(R.id.content, mCreditRuleFragment);
				} else {
					transaction.show(mCreditRuleFragment);
				}
				break;
		}
		transaction.commit();
	}

	/**
	 * Only fragments that already exist are hidden, since a tab never opened has nothing to hide.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mCreditRuleFragment != null) {
			transaction.hide(mCreditRuleFragment);
		}

		if (mCreditFaqFragment != null) {
			transaction.hide(mCreditFaqFragment);
		}

		if (mCreditListFragment != null) {
			transaction.hide(mCreditListFragment);
		}
	}
}
