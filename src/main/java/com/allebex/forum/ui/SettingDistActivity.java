/*
 * Lets the user pick a district in the city passed in the launching intent, save it to the server,
 * and then go on to choosing a community. Districts are fetched with the city's id on creation and
 * on retry, parsed into mDists and shown through DistAdapter. Each fetch outcome is posted as a
 * message code to mHandler, which switches the LoadableContainer state. Tapping a row records the
 * district and submits the province, city and district names. A success reply schedules
 * HIDE_VIEW_SUCCESS two seconds later, which writes the names into the stored user, opens the
 * community screen and closes this one.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.City;
import com.allebex.forum.model.Dist;
import com.allebex.forum.model.Province;
import com.allebex.forum.model.User;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.dialog.LoadingDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingDistActivity extends BaseActivity {
	@ViewInject(R.id.listview)
	private ListView mListView;

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	@ViewInject(R.id.setting_dist)
	private TextView mSettingView;

	@ViewInject(R.id.info_view)
	private TextView mInfoView;

	@ViewInject(R.id.warn_view)
	private TextView mWarnView;

	@ViewInject(R.id.tv_setting_tip)
	private TextView mTvSettingTips;

	@ViewInject(R.id.setting_dist_layout)
	private LinearLayout mSettingLayout;

	private LoadingDialog mLoadingDialog;
	private DistAdapter mAdapter;
	private List<Dist> mDists;
	/**
	 * province and city come from the intent and are dereferenced without checks in getDists,
	 * setting and the success case, so the caller must supply both.
	 */
	private Province province;
	private City city;
	/**
	 * distName starts as the intent's current district, possibly null, and is replaced by the
	 * tapped row's name; dist stays null until a row is tapped and is the object forwarded to the
	 * community screen.
	 */
	private String distName;
	private Dist dist;

	private static final int HIDE_VIEW_SUCCESS = 1000;
	private static final int HIDE_VIEW_ERROR = 999;
	/**
	 * Milliseconds a banner stays visible before the matching hide case runs.
	 */
	private static final int DELAY_TIME = 2000;
	/**
	 * The no-arg Handler binds to the looper of the thread that creates the activity, so every
	 * view change requested through the codes below runs there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HIDE_VIEW_SUCCESS:
				if (mLoadingDialog != null)
					mLoadingDialog.hide();
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				// The stored user is updated only after the server accepted the change; with no
				// stored user the local update is skipped, but the screen still moves on.
				User user = mApp.getAccessTokenManager().getUser();
				if (user != null) {
					user.setProvince(province.getName());
					user.setCity(city.getName());
					user.setDist(distName);
					mApp.getAccessTokenManager().storeAccessToken(user);
				}
				// 接着选择小区
				startActivity(new Intent(SettingDistActivity.this, SettingCommunityActivity.class)
						.putExtra("province", province).putExtra("city", city).putExtra("dist", dist));
				// RESULT_OK reports the change to the caller, and finishing removes this screen
				// from the back stack before the community screen takes over.
				setResult(RESULT_OK);
				finish();
				break;

			// Only clears the banners; the list and the current selection stay, so the user can
			// tap another row.
			case HIDE_VIEW_ERROR:
				if (mLoadingDialog != null)
					mLoadingDialog.hide();
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				break;

			// 1: empty response, 0: load failed, 3: districts loaded
			case 1:
				mLoadableContainer.showEmpty();
				break;
			case 0:
				mLoadableContainer.showFailed();
				break;
			case 3:
				mLoadableContainer.showContent();
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_dist);
		ViewUtils.inject(this);
		province = (Province) getIntent().getSerializableExtra("province");
		city = (City) getIntent().getSerializableExtra("city");
		// A missing extra gives null, which setSelectedDist shows as the unselected tip.
		distName = getIntent().getStringExtra("distName");
		init();
	}

	private void init() {
		setSelectedDist();
		// Tapping the container shows the spinner and refetches, or goes straight back to failed
		// when offline.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {

			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if (Helper.isNetworkAvailable(SettingDistActivity.this)) {
					getDists();
				} else {
					mLoadableContainer.showFailed();
				}
			}
		});
		// The adapter is attached before mDists exists; getCount reports 0 until the first
		// successful fetch.
		mAdapter = new DistAdapter();
		mListView.setAdapter(mAdapter);
		if (Helper.isNetworkAvailable(getApplicationContext())) {
			getDists();
		} else {
			mLoadableContainer.showFailed();
		}
	}

	private void setSelectedDist() {
		if (TextUtils.isEmpty(distName)) {
			mTvSettingTips.setText(R.string.unselect_province);
		} else {
			mSettingView.setText(distName);
			mTvSettingTips.setText(R.string.selected_province);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each send overwrites httpHandler, so this cancels only the most recent request.
		if (httpHandler != null)
			httpHandler.cancel();
	}

	private void getDists() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0059");
		// The city's id is sent as upid, so city must be set before any fetch.
		params.addQueryStringParameter("upid", String.valueOf(city.getId()));
		httpHandler = http.send(Constants.REQUEST_METHOD, "http://forum.example/app/index.php", params,
			new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String response = responseInfo.result;
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject json = new JSONObject(response);
							// Only status 1 counts as success; any other status shows the failed
							// state, not the empty one.
							if (json.getInt("status") == 1) {
								// The list is cleared in place, so the adapter, which reads mDists
								// directly, picks up the new rows on notifyDataSetChanged.
								if (null == mDists) {
									mDists = new ArrayList<Dist>();
								} else {
									mDists.clear();
								}
								JSONArray array = json.getJSONArray("data");
								// A row without id or name throws JSONException and the whole
								// response is treated as failed, though rows added before it stay
								// in mDists.
								for (int i = 0; i < array.length(); i++) {
									Dist d = new Dist();
									d.setId(array.getJSONObject(i).getInt("id"));
									d.setName(array.getJSONObject(i).getString("name"));
									mDists.add(d);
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
						// An empty body is the only case that shows the empty state.
						mHandler.sendEmptyMessage(1);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					mHandler.sendEmptyMessage(0);
				}
			});
	}

	private void setting() {
		if (!Helper.isNetworkAvailable(getApplicationContext())) {
			mWarnView.setText(R.string.network_noconnect);
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		if (null == mLoadingDialog)
			mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setTxt("正在提交...");
		mLoadingDialog.show();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0044");
		// The token is attached only when logged in; otherwise the request goes without it.
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("type", "city");
		// Names are URL-encoded with the platform default charset before being added as query
		// values.
		params.addQueryStringParameter("province", URLEncoder.encode(province.getName()));
		params.addQueryStringParameter("city", URLEncoder.encode(city.getName()));
		params.addQueryStringParameter("dist", URLEncoder.encode(distName));
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/app/index.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				mWarnView.setText("设置失败,请重试");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (null != mLoadingDialog)
					mLoadingDialog.hide();
				String response = responseInfo.result;
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						// On status 1 the info banner shows for DELAY_TIME before
						// HIDE_VIEW_SUCCESS saves and navigates; any other status shows the
						// server's message and keeps the screen open.
						if (json.getInt("status") == 1) {
							mInfoView.setText("设置城市信息成功");
							Helper.showView(mInfoView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
						} else {
							mWarnView.setText(json.getString("message"));
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mWarnView.setText("设置失败,请重试");
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
					}
				} else {
					mWarnView.setText("设置失败,请重试");
					Helper.showView(mWarnView);
					mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				}
			}
		});
	}

	/**
	 * Takes a View so the layout can bind it directly as a click handler.
	 */
	public void finish(View view) {
		finish();
	}

	/**
	 * Renders mDists as name rows using the item_province layout; a click on a row selects its
	 * district and submits it at once.
	 */
	class DistAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public DistAdapter() {
			mInflater = LayoutInflater.from(SettingDistActivity.this);
		}

		@Override
		public int getCount() {
			return null != mDists ? mDists.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the Dist; code that needs the district reads mDists
			// directly, as getView does.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: the name TextView is looked up once per inflated row and recovered
			// from the tag when the ListView recycles the view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_province, null);
				holder.sItemName = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Dist d = mDists.get(position);
			holder.sItemName.setText(d.getName());
			// A new listener is set on every bind because a recycled view must capture the Dist
			// now at this position, not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both fields must be set before setting(): the request reads distName and the
					// success path forwards dist.
					distName = d.getName();
					dist = d;
					setSelectedDist();
					setting();
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView sItemName;
		}

	}
}
