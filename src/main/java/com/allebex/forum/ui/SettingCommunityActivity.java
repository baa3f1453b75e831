/*
 * Lets the user pick a community inside a district chosen on earlier screens, then sends the whole
 * province, city, district and community choice to the server as the user's location. onCreate
 * reads the district from the intent, and AsyncRequestData fetches that district's communities
 * into mCommunitys. The HTTP callbacks report the outcome to mHandler, which switches the
 * LoadableContainer between its failed, empty and content states and refreshes CommunityAdapter.
 * Tapping a row calls setLocation, which shows a blocking TipDialog while the location request
 * runs. onPause and onResume use mListPending and mListCancelled so that a list request cut off by
 * pausing is sent again on return.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.allebex.forum.model.Community;
import com.allebex.forum.model.Dist;
import com.allebex.forum.model.Province;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.LoadableContainer.OnLoadableClickListener;
import com.allebex.forum.widget.dialog.TipDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingCommunityActivity extends BaseActivity {

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.listview)
	private ListView mListView;

	private CommunityAdapter mAdapter;

	private Province province;
	private City city;
	private Dist dist;
	
	/**
	 * Filled only by a successful list response; stays null until then, and the adapter reports
	 * zero rows while it is null.
	 */
	private List<Community> mCommunitys;

	/**
	 * True from the moment a list request is sent until its success or failure callback runs.
	 */
	private boolean mListPending;
	/**
	 * Set in onPause only when the list request was still in flight, so onResume knows a reload is
	 * owed.
	 */
	private boolean mListCancelled;
	
	/**
	 * Callbacks report results here as message codes: 0 means failure or a bad status, 1 means an
	 * empty body, and 3 means the list is ready. Any other code is ignored.
	 */
	private Handler mHandler = new Handler(){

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
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				break;
			}
		}
		
	};

	private TipDialog mTipDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_dist);
		ViewUtils.inject(this);
		// The district is dereferenced below and used for every list request, so the intent that
		// starts this screen must carry a "dist" extra; province and city may be absent.
		province = (Province) getIntent().getSerializableExtra("province");
		city = (City) getIntent().getSerializableExtra("city");
		dist = (Dist) getIntent().getSerializableExtra("dist");
		((TextView) findViewById(R.id.title)).setText(R.string.select_community);
		((TextView) findViewById(R.id.tv_setting_tip)).setText(R.string.selected_province);
		((TextView) findViewById(R.id.setting_dist)).setText(dist.getName());
		init();
	}

	private void init() {
		mAdapter = new CommunityAdapter();
		mListView.setAdapter(mAdapter);
		// The first load runs immediately; the container's click listener only handles retries
		// after a failure or an empty result.
		AsyncRequestData();
		mLoadableContainer.setOnLoadableClickListener(new OnLoadableClickListener() {
			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if (Helper.isNetworkAvailable(SettingCommunityActivity.this)) {
					AsyncRequestData();
				} else {
					mLoadableContainer.showFailed();
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (httpHandler != null) {
			httpHandler.cancel();
			// httpHandler holds whichever request was sent last, either the list or the location
			// update, so this cancels that one. Example: pausing during the list fetch gives
			// mListPending true, so mListCancelled becomes true and onResume fetches again.
			// Pausing after the list arrived leaves it false.
			mListCancelled = mListPending;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before re-requesting so a later resume with no new pause does not
		// fetch a second time.
		if (mListCancelled) {
			mListCancelled = false;
			AsyncRequestData();
		}
	}

	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0059");
		// The district id is the parent id the server uses to pick communities.
		params.addQueryStringParameter("upid", String.valueOf(dist.getId()));
		mListPending = true;
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"http://api.forum.example/app/index.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mListPending = false;
						String response = responseInfo.result;
						// An empty body is shown as an empty state, while an unparsable body or a
						// status other than 1 counts as failure.
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								int status = json.getInt("status");
								if (status == 1) {
									// The existing list is reused and cleared, so a retry replaces
									// rows instead of adding to them.
									if (mCommunitys == null) {
										mCommunitys = new ArrayList<Community>();
									} else {
										mCommunitys.clear();
									}
									JSONArray array = json.getJSONArray("data");
									for (int i = 0; i < array.length(); i++) {
										Community community = new Community();
										community.setId(array.getJSONObject(i)
												.getInt("id"));
										community.setName(array.getJSONObject(i)
												.getString("name"));
										mCommunitys.add(community);
									}
									// This is also sent when "data" is an empty array, which shows
									// the content view with no rows.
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
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mListPending = false;
						mHandler.sendEmptyMessage(0);
					}
				});
	}

	/**
	 * Bound as a click handler; only the view with id left closes the screen, and other ids do
	 * nothing.
	 */
	public void finish(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.left:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * A null province, city, district or community is sent as an empty string. The dialog stays
	 * open until one of the callbacks below hides it.
	 */
	private void setLocation(Community community) {
		if (Helper.isNetworkAvailable(getApplicationContext())) {
			// Built once and reused on later taps. Auto-hide is off, so each outcome branch must
			// hide it explicitly.
			if (mTipDialog == null) {
				mTipDialog = new TipDialog(this);
				mTipDialog.getTxt().setText(R.string.get_code_loading);
				mTipDialog.setAutoHide(false);
			}
			mTipDialog.show();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("mzid", "0044");
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
			params.addQueryStringParameter("type", "city");
			params.addQueryStringParameter("province", province != null ? province.getName() : "");
			params.addQueryStringParameter("city", city != null ? city.getName() : "");
			params.addQueryStringParameter("dist", dist != null ? dist.getName() : "");
			params.addQueryStringParameter("community", community != null ? community.getName() : "");
			httpHandler = http.send(Constants.REQUEST_METHOD, "https://api.forum.example/app/index.php", params, new RequestCallBack<String>() {

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					
				}

				@Override
				public void onStart() {
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String response = responseInfo.result;
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject json = new JSONObject(response);
							String message = json.getString("message");
							int status = json.getInt("status");
							if (status == 1) {
								// The success path requires a "data" object. If it is missing, a
								// JSONException sends control to the failure toast.
								json.getJSONObject("data");
								if (mTipDialog != null) {
									mTipDialog.hide();
								}
								Helper.showLongToast(getApplicationContext(), R.string.setting_location_success);
							} else {
								if (mTipDialog != null) {
									mTipDialog.hide();
								}
								// For a status other than 1, the server's own message is shown
								// instead of a fixed string.
								Helper.showLongToast(getApplicationContext(), message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (mTipDialog != null) {
								mTipDialog.hide();
							}
							Helper.showLongToast(getApplicationContext(), R.string.setting_location_fail);
						}
					} else {
						if (mTipDialog != null) {
							mTipDialog.hide();
						}
						Helper.showLongToast(getApplicationContext(), R.string.setting_location_fail);
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					if (mTipDialog != null) {
						mTipDialog.hide();
					}
					Helper.showLongToast(getApplicationContext(), R.string.setting_location_fail);
				}
			});
		} else {
			// With no network, no dialog is shown and no request is sent; only a short toast
			// appears.
			Helper.showShortToast(getApplicationContext(), "网络不可用，请检查网络");
		}
		
	}

	class CommunityAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public CommunityAdapter() {
			mInflater = LayoutInflater.from(SettingCommunityActivity.this);
		}

		@Override
		public int getCount() {
			return mCommunitys != null ? mCommunitys.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a Community; callers in this class read
			// mCommunitys directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_province, null);
				holder.sItemName = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.sItemName.setText(mCommunitys.get(position).getName());
			// The listener is set again on every bind, so a recycled row always sends the
			// community at its current position.
			holder.sItemName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setLocation(mCommunitys.get(position));
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView sItemName;
		}
		
	}

}
