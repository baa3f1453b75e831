/*
 * Lets the user pick a province for their profile, then passes the choice on to
 * SettingCityActivity. onCreate reads the preselected province, city and district names from the
 * intent, falling back to the user's stored province, and init fetches the province list over
 * HTTP. The response callback fills the shared mProvinces list and posts a status code to
 * mHandler, which switches the LoadableContainer state and refreshes ProvinceAdapter. A row tap or
 * a header tap starts the city screen with request code 21, and a RESULT_OK from it closes this
 * screen with RESULT_OK too.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.allebex.forum.model.Province;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.dialog.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改省份界面
 */
public class SettingProvinceActivity extends BaseActivity {

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.listview)
	private ListView mListView;
	@ViewInject(R.id.setting_province)
	private TextView mSettingView;
	@ViewInject(R.id.setting_province_layout)
	private LinearLayout mSettingLayout;
	@ViewInject(R.id.tv_setting_tip)
	private TextView mTvSettingTips;
	
	private LoadingDialog mLoadingDialog;
	
	private ProvinceAdapter mAdapter;
	private List<Province> mProvinces;
	
	/**
	 * Names passed on to the city screen; a blank cityName or distName means no city or district
	 * is preselected there.
	 */
	private String provinceName,cityName,distName;
	/**
	 * Set by the header click from a name lookup in mProvinces; null until a loaded province
	 * matches provinceName.
	 */
	private Province province;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_province);
		ViewUtils.inject(this);
		
		provinceName = getIntent().getStringExtra("provinceName");
		cityName=getIntent().getStringExtra("cityName");
		distName=getIntent().getStringExtra("distName");
		
		// A missing or empty extra falls back to the logged-in user's province, so the header
		// shows the current setting.
		if (TextUtils.isEmpty(provinceName)) {
			provinceName = mApp.getAccessTokenManager().getUser().getProvince();
		}
		init();
	}

	/**
	 * 初始化
	 * @Title: init
	 */
	private void init() {
		
		// Runs before any list has loaded, so the header click looks the province up when clicked
		// rather than now.
		setSelectedProvince();
		// Retry path: tapping the container in its failed state requests the list again, or goes
		// straight back to failed when offline.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if (Helper.isNetworkAvailable(SettingProvinceActivity.this)) {
					getProvinces();
				} else {
					mLoadableContainer.showFailed();
				}
			}
		});
		
		// The adapter reads mProvinces on every call, and getCount reports 0 while the field is
		// null, so it can be attached before data arrives.
		mAdapter=new ProvinceAdapter();
		mListView.setAdapter(mAdapter);
		
		if (Helper.isNetworkAvailable(getApplicationContext())) {
			getProvinces();
		} else {
			mLoadableContainer.showFailed();
		}
	}

	/**
	 * 显示已选择的省份信息
	 */
	private void setSelectedProvince() {
		// Sets both the tip text and the header click behaviour; row taps call it again so the
		// header follows the new choice.
		if (TextUtils.isEmpty(provinceName)) {
			mTvSettingTips.setText(R.string.unselect_province);
			mSettingLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Helper.showShortToast(getApplicationContext(), "\u8bf7\u5148\u9009\u62e9\u7701\u4efd");
				}
			});
		} else {
			mSettingView.setText(provinceName);
			mTvSettingTips.setText(R.string.selected_province);
			mSettingLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Matches by exact name against the loaded list; the lookup is skipped while
					// no list has arrived.
					if (mProvinces != null) {
						for (Province item : mProvinces) {
							if (item.getName().equals(provinceName)) {
								province = item;
								break;
							}
						}
					}
					if (province == null) {
						Helper.showShortToast(getApplicationContext(), "\u7701\u4efd\u4e0d\u5b58\u5728");
					} else {
						Intent intent=new Intent(SettingProvinceActivity.this,SettingCityActivity.class);
						intent.putExtra("province", province);
						intent.putExtra("cityName", cityName);
						intent.putExtra("distName", distName);
						startActivityForResult(intent, 21);
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	/**
	 * 获取数据
	 */
	private void getProvinces() {
		final RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0059");
		// Every path through this callback ends in exactly one mHandler message: SUCCESS, FAILED
		// or EMPTY.
		httpHandler = http.send(Constants.REQUEST_METHOD, "http://forum.example/mzapp/index.php", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String response = responseInfo.result;
				if(!TextUtils.isEmpty(response)){
					try {
						JSONObject json = new JSONObject(response);
						if (json.getInt("status") == 1) {
							
							// The same list object is reused because the adapter reads the field
							// directly; clearing it first keeps a reload from duplicating rows.
							if (mProvinces == null) {
								mProvinces = new ArrayList<Province>();
							} else {
								mProvinces.clear();
							}
							JSONArray array = json.getJSONArray("data");
							// Each element needs an int id and a string name; one bad element
							// throws JSONException and reports FAILED, though rows parsed before
							// it stay in the list.
							for (int i = 0; i < array.length(); i++) {
								Province province = new Province();
								province.setId(array.getJSONObject(i).getInt("id"));
								province.setName(array.getJSONObject(i).getString("name"));
								mProvinces.add(province);
							}
							mHandler.sendEmptyMessage(SUCCESS);
							
						} else {
							mHandler.sendEmptyMessage(FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(FAILED);
					}
				}else{
					// An empty body is shown as the empty state, not as a failure.
					mHandler.sendEmptyMessage(EMPTY);
				}
			}

			@Override
			public void onFailure(HttpException error, String info) {
				mHandler.sendEmptyMessage(FAILED);
			}
		});
	}

	private final int FAILED = 0;
	private final int EMPTY=1;
	private final int SUCCESS = 3;
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FAILED:
				mLoadableContainer.showFailed();
				
				break;
			case EMPTY:
				mLoadableContainer.showEmpty();
				break;
				
			case SUCCESS:
				// Shows the content first, then notifyDataSetChanged makes the ListView re-read
				// mProvinces.
				mLoadableContainer.showContent();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};
	
	/**
	 * 关闭当前Activity
	 * @param view
	 */
	public void finish(View view){
		finish();
	}
	
	/**
	 * When the city screen returns RESULT_OK for request 21, this screen also returns RESULT_OK
	 * and closes, so the caller sees the province and city steps as one completed edit.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 接收SettingCityActivity返回的结果
		if (resultCode == RESULT_OK && requestCode == 21) {
			setResult(RESULT_OK);
			finish();
		}
	};
	
	/**
	 * 省份列表适配器
	 */
	class ProvinceAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public ProvinceAdapter() {
			mInflater=LayoutInflater.from(SettingProvinceActivity.this);
		}
		
		@Override
		public int getCount() {
			return mProvinces!=null?mProvinces.size():0;
		}

		@Override
		public Object getItem(int position) {
			return mProvinces!=null?mProvinces.get(position):null;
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

			// getView runs only for positions below getCount, so mProvinces is non-null here.
			Province p = mProvinces.get(position);
			holder.sItemName.setText(p.getName());
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Choosing a different province clears the city and district names so old ones
					// are not preselected; with provinceName "A" and cityName "X", tapping "B"
					// gives provinceName "B" and cityName "". Tapping the province already
					// selected keeps both names.
					if (!TextUtils.equals(provinceName, mProvinces.get(position).getName())) {
						provinceName = mProvinces.get(position).getName();
						cityName="";
						distName="";
					}
					setSelectedProvince();
					Intent intent=new Intent(SettingProvinceActivity.this,SettingCityActivity.class);
					intent.putExtra("province", (Serializable)mProvinces.get(position));
					intent.putExtra("cityName", cityName);
					intent.putExtra("distName", distName);
					startActivityForResult(intent, 21);
				}
			});
			return convertView;
		}
		
		/**
		 * Keeps the row's name view so a recycled row skips findViewById.
		 */
		class ViewHolder {
			TextView sItemName;
		}
	}
}
