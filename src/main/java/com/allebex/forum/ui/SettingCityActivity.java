/*
 * Lets the user pick a city within a province passed in by the caller, then hands the choice on to
 * the district screen. On create it reads the province, the current city name and the district
 * name from the intent, fills the header and fetches the province's cities over HTTP. The response
 * callback fills mCitys and posts a code to mHandler, which switches the LoadableContainer between
 * failed, empty and content states. Choosing a row or the header starts SettingDistActivity with
 * request code 22, and a RESULT_OK reply is passed back to this screen's caller before it closes.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.allebex.forum.model.Province;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.LoadableContainer.OnLoadableClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置所在城市
 * 
 */
public class SettingCityActivity extends BaseActivity {

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.listview)
	private ListView mListView;
	@ViewInject(R.id.setting_city)
	private TextView mSettingView;
	@ViewInject(R.id.setting_city_layout)
	private LinearLayout mSettingLayout;
	@ViewInject(R.id.tv_setting_tip)
	private TextView mTvSettingTips;
	
	/**
	 * Set only when the header is tapped, by matching cityName against the loaded list; it stays
	 * null until a match is found and keeps the last match afterwards.
	 */
	private City city;
	private Province province;
	/**
	 * Name of the chosen city, taken from the intent and replaced when the user picks a different
	 * row; setSelectedCity builds the header from it.
	 */
	private String cityName;
	/**
	 * District name forwarded to the district screen; it is reset to an empty string when a
	 * different city is picked, so the old district is not carried over.
	 */
	private String distName;

	/**
	 * Null until the first successful response; after that the same list is cleared and refilled,
	 * and the adapter always reads this field directly.
	 */
	private List<City> mCitys;

	private CityAdapter mAdapter;

	/**
	 * True from the moment a request is sent until its success or failure callback runs; onPause
	 * uses it to tell whether a load was interrupted.
	 */
	private boolean mLoading;
	/**
	 * Raised when onPause cancels a load that is still in progress, so onResume knows to send it
	 * again.
	 */
	private boolean mLoadCancelled;

	/**
	 * The request callback posts result codes here. 0 shows the failure view (bad status,
	 * unparsable JSON or network failure), 1 shows the empty view (blank body) and 3 shows the
	 * list after refreshing the adapter. Any other code is ignored.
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
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_city);
		// Injection must follow setContentView because the annotated fields are looked up in the
		// inflated layout.
		ViewUtils.inject(this);
		// The province must be present, because getCitys dereferences it for the upid parameter.
		province = (Province) getIntent().getSerializableExtra("province");
		cityName = getIntent().getStringExtra("cityName");
		distName = getIntent().getStringExtra("distName");
		init();
	}

	/**
	 * Wires up the retry click and attaches the adapter before any data arrives (getCount returns
	 * 0 while mCitys is null). It then starts the first load, or shows the failure view at once
	 * when there is no network.
	 */
	private void init() {
		setSelectedCity();
		mLoadableContainer
				.setOnLoadableClickListener(new OnLoadableClickListener() {
					@Override
					public void onClick() {
						mLoadableContainer.showLoading();
						if (Helper.isNetworkAvailable(SettingCityActivity.this)) {
							getCitys();
						} else {
							mLoadableContainer.showFailed();
						}
					}
				});
		mAdapter = new CityAdapter();
		mListView.setAdapter(mAdapter);
		if (Helper.isNetworkAvailable(this)) {
			getCitys();
		} else {
			mLoadableContainer.showFailed();
		}
	}
	
	/**
	 * Rebuilds the header for the current cityName. With no city chosen, tapping the header only
	 * shows a toast. Otherwise the tap searches mCitys for an entry with exactly that name, so it
	 * can succeed only after the list has loaded. For example, if the load is still pending,
	 * mCitys is null, city is still null on a first tap, and the not-found toast is shown.
	 */
	private void setSelectedCity() {
		if (TextUtils.isEmpty(cityName)) {
			mTvSettingTips.setText(R.string.unselect_province);
			mSettingLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Helper.showShortToast(getApplicationContext(), "请先选择城市");
				}
			});
		} else {
			mSettingView.setText(cityName);
			mTvSettingTips.setText(R.string.selected_province);
			mSettingLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mCitys != null) {
						for (City item : mCitys) {
							if (item.getName().equals(cityName)) {
								city = item;
								break;
							}
						}
					}
					if (city == null) {
						Helper.showShortToast(getApplicationContext(), "城市不存在");
					} else {
						Intent intent = new Intent(SettingCityActivity.this, SettingDistActivity.class);
						intent.putExtra("province", province);
						intent.putExtra("city", city);
						intent.putExtra("distName", distName);
						// Request code 22 is the one onActivityResult checks before closing this
						// screen in turn.
						startActivityForResult(intent, 22);
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		// Cancels the inherited request handle. The cancelled flag is raised only while mLoading
		// is true, so a load that already finished is not repeated on resume.
		super.onPause();
		if (httpHandler != null) {
			httpHandler.cancel();
			if (mLoading) {
				mLoading = false;
				mLoadCancelled = true;
			}
		}

	}

	@Override
	public void onResume() {
		// Sends an interrupted load again, with the same loading view and network check as the
		// retry button.
		super.onResume();
		if (mLoadCancelled) {
			mLoadCancelled = false;
			mLoadableContainer.showLoading();
			if (Helper.isNetworkAvailable(this)) {
				getCitys();
			} else {
				mLoadableContainer.showFailed();
			}
		}
	}

	/**
	 * Requests the cities whose parent id is the selected province's id. Success needs status 1
	 * and a data array of objects with id and name. A blank body maps to the empty view, and any
	 * other status or a JSON error maps to the failure view. An empty data array still counts as
	 * success and shows a list with no rows.
	 */
	private void getCitys() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0059");
		params.addQueryStringParameter("upid", String.valueOf(province.getId()));
		// Set before sending, so that onPause can detect a request still in flight.
		mLoading = true;
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"http://api.forum.example/app/index.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mLoading = false;
						String response = responseInfo.result;
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								int status = json.getInt("status");
								if (status == 1) {
									// Clearing the existing list keeps the one instance that both
									// the adapter and the header lookup read from.
									if (mCitys == null) {
										mCitys = new ArrayList<City>();
									} else {
										mCitys.clear();
									}
									JSONArray array = json.getJSONArray("data");
									for (int i = 0; i < array.length(); i++) {
										City city = new City();
										city.setId(array.getJSONObject(i)
												.getInt("id"));
										city.setName(array.getJSONObject(i)
												.getString("name"));
										mCitys.add(city);
									}
									// UI changes go through mHandler rather than being made inside
									// the callback.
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
						mLoading = false;
						mHandler.sendEmptyMessage(0);
					}
				});
	}
	
	public void finish(View view) {
		// Closes the screen whatever view is passed in.
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request 22 counts. This screen then reports RESULT_OK to its
		// own caller and closes, so a completed selection travels one level up. Any other reply
		// leaves the user here to choose again.
		if (resultCode == RESULT_OK && requestCode == 22) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Lists the loaded cities with the item_province row layout, caching a ViewHolder in each
	 * row's tag.
	 */
	class CityAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public CityAdapter() {
			mInflater = LayoutInflater.from(SettingCityActivity.this);
		}

		@Override
		public int getCount() {
			return mCitys != null ? mCitys.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mCitys != null ? mCitys.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because the rows have no stable id.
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
			City c = mCitys.get(position);
			holder.sItemName.setText(c.getName());
			// The listener is replaced on every bind, so a recycled row always acts on its current
			// position. Tapping a city whose name differs from cityName clears distName, while
			// tapping the current city keeps it. The header is refreshed before the district
			// screen starts.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!TextUtils.equals(cityName, mCitys.get(position).getName())) {
						cityName = mCitys.get(position).getName();
						distName = "";
					}
					setSelectedCity();
					Intent intent = new Intent(SettingCityActivity.this, SettingDistActivity.class);
					intent.putExtra("province", province);
					intent.putExtra("city", mCitys.get(position));
					intent.putExtra("distName", distName);
					startActivityForResult(intent, 22);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView sItemName;
		}
		
	}

}
