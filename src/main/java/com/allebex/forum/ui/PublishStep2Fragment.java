/*
 * Shows a grid of topic types fetched from the forum server for a fixed forum id, and opens the
 * publish screen for the type the user taps. onCreateView injects the views and calls initContent,
 * which starts the request and attaches TypeAdapter. The request callback fills mTypes and posts a
 * status code to mHandler, which switches the LoadableContainer between failed, empty and content.
 * mTypes is shared between the callback and the adapter, so the grid reflects new data only after
 * message 3 calls notifyDataSetChanged.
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
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishStep2Fragment extends BaseFragment {

	/**
	 * Backs newInstance, which creates one fragment and returns that same object on every later
	 * call.
	 */
	private static PublishStep2Fragment mPublishStep2Fragment;

	private View view;
	private MainActivity parentActivity;

	@ViewInject(R.id.grid_view)
	private GridView mGridView;

	private TypeAdapter mAdapter;

	@ViewInject(R.id.title)
	private TextView mTopbarTitle;

	private List<Type> mTypes = new ArrayList<Type>();

	/**
	 * Sent as the fid query value and forwarded to PublishActivity; it is only set here, so with
	 * 70 the check in initContent takes the network branch.
	 */
	private int fid = 70;

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	public static PublishStep2Fragment newInstance() {
		if (mPublishStep2Fragment == null) {
			mPublishStep2Fragment = new PublishStep2Fragment();
		}
		return mPublishStep2Fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater
				.inflate(R.layout.fragment_publish_step2, container, false);

		ViewUtils.inject(this, view);

		initContent();

		return view;
	}

	private void initContent() {
		parentActivity = (MainActivity) getActivity();
		mTopbarTitle.setText("选择主题");

		// A non-positive fid or no network goes straight to the failed state through message 0,
		// with no request sent.
		if (fid > 0) {
			if (Helper.isNetworkAvailable(parentActivity)) {
				mLoadableContainer.showLoading();
				AsyncRequestData();
			} else {
				mHandler.sendEmptyMessage(0);
			}
		} else {
			mHandler.sendEmptyMessage(0);
		}

		// Setting the adapter after the request starts still works, because results reach the grid
		// only through queued mHandler messages, and message 3 also checks for a null adapter.
		mAdapter = new TypeAdapter();
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * Codes: 0 means failed (no network, a status other than 1, bad JSON or HTTP failure), 1 means
	 * an empty response body, and 3 means the types were parsed. A status-1 reply with an empty
	 * "data" array still yields 3, so the grid shows content with no cells rather than the empty
	 * view.
	 */
	private Handler mHandler = new Handler() {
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a late response from touching views after the fragment is destroyed.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	/**
	 * Sends mzid, fid and, when logged in, the access token as query parameters; the returned
	 * handle is kept so onDestroy can cancel it.
	 */
	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0046");
		params.addQueryStringParameter("fid", String.valueOf(fid));
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp
					.getAccessTokenManager().getAccessToken());
		}
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://bbs.forum.example/app/index.php", params,
				new RequestCallBack<String>() {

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
								int statusCode = json.getInt("status");
								// mTypes is cleared only on status 1, so a failed reload keeps the
								// previous list. Each entry needs an int typeid and a string
								// typename; a missing key throws JSONException, which reports
								// failure through message 0.
								if (statusCode == 1) {
									mTypes.clear();
									JSONArray array = json.getJSONArray("data");
									for (int i = 0; i < array.length(); i++) {
										JSONObject dataObject = array
												.getJSONObject(i);
										Type type = new Type();
										type.setTypeid(dataObject
												.getInt("typeid"));
										type.setTypename(dataObject
												.getString("typename"));
										mTypes.add(type);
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

	class Type {
		private int typeid;
		private String typename;

		public int getTypeid() {
			return typeid;
		}

		public void setTypeid(int typeid) {
			this.typeid = typeid;
		}

		public String getTypename() {
			return typename;
		}

		public void setTypename(String typename) {
			this.typename = typename;
		}

	}

	class TypeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public TypeAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}

		@Override
		public int getCount() {
			return mTypes != null ? mTypes.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Type; getView reads mTypes directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView sItemName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Recycled cells take their ViewHolder from the tag, so findViewById runs once per
			// inflated cell.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_publish_step2,
						null);
				holder.sItemName = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Type mType = mTypes.get(position);
			holder.sItemName.setText(mType.getTypename());

			// The listener is set again on every bind, so a recycled cell opens the type it now
			// shows, passing its typeid, its typename and fid to PublishActivity.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parentActivity,
							PublishActivity.class);
					intent.putExtra("typeid", mType.getTypeid());
					intent.putExtra("typename", mType.getTypename());
					intent.putExtra("fid", fid);

					startActivity(intent);

				}
			});

			return convertView;
		}

	}

}
