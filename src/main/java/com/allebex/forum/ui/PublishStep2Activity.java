/*
 * First step of publishing in forum fid: loads the forum's thread categories, lets the user pick
 * one, then opens PublishActivity with the choice. loadTypes fills the parallel lists mTypeids and
 * mTypenames from the response and signals mHandler. The handler shows failure, empty or content,
 * or goes straight on when the forum has no categories. A successful publish is passed back to
 * this activity's caller with RESULT_OK.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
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
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择主题分类：列出版块 fid 的分类，点选后进入 PublishActivity（typeid、typename、fid、from）；
 * 版块没有分类时直接进入。发布成功（RESULT_OK）后把结果传回调用者。
 */
public class PublishStep2Activity extends BaseActivity {

	private static final int REQUEST_PUBLISH = 0;

	@ViewInject(R.id.title)
	private TextView mTopbarTitle;
	@ViewInject(R.id.grid_view)
	private GridView mGridView;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	private int fid;
	private int from;
	/**
	 * mTypeids and mTypenames are parallel: index i of both describes the same category, and
	 * mTypenames is the list the grid adapter wraps.
	 */
	private List<Integer> mTypeids = new ArrayList<Integer>();
	private List<String> mTypenames = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	/** 0 失败，1 空，3 有分类，4 版块没有分类 */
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
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				// With no categories, the composer opens with typeid 0 and no type name.
				publish(0, null);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_step2);
		ViewUtils.inject(this);
		fid = getIntent().getIntExtra("fid", 0);
		from = getIntent().getIntExtra("from", 0);
		mTopbarTitle.setText("选择主题");
		// The adapter wraps mTypenames itself, so loaded categories reach the grid by filling that
		// list and calling notifyDataSetChanged.
		mAdapter = new ArrayAdapter<String>(this, R.layout.item_publish_step2, R.id.name, mTypenames);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				publish(mTypeids.get(position), mTypenames.get(position));
			}
		});
		// A click reported by the container reruns loadTypes.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
			@Override
			public void onClick() {
				loadTypes();
			}
		});
		loadTypes();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any request still pending when the activity is destroyed.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	private void loadTypes() {
		// Without a network, the failed state is shown at once and no request is sent.
		if (!Helper.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(0);
			return;
		}
		mLoadableContainer.showLoading();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0046");
		params.addQueryStringParameter("fid", String.valueOf(fid));
		// The token is sent only for a logged-in user; the categories are requested either way.
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						// An empty body shows the empty state, which is distinct from a failure.
						if (TextUtils.isEmpty(response)) {
							mHandler.sendEmptyMessage(1);
							return;
						}
						try {
							JSONObject json = new JSONObject(response);
							if (json.getInt("status") != 1) {
								mHandler.sendEmptyMessage(0);
								return;
							}
							// Cleared before refilling, so a retry does not append duplicates.
							mTypeids.clear();
							mTypenames.clear();
							JSONArray array = json.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								mTypeids.add(array.getJSONObject(i).getInt("typeid"));
								mTypenames.add(array.getJSONObject(i).getString("typename"));
							}
							// An empty data array means the forum has no categories and skips the
							// grid (message 4); otherwise the grid is shown (message 3).
							mHandler.sendEmptyMessage(mTypeids.isEmpty() ? 4 : 3);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(0);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.sendEmptyMessage(0);
					}
				});
	}

	private void publish(int typeid, String typename) {
		Intent intent = new Intent(this, PublishActivity.class);
		intent.putExtra("typeid", typeid);
		intent.putExtra("typename", typename);
		intent.putExtra("fid", fid);
		intent.putExtra("from", from);
		startActivityForResult(intent, REQUEST_PUBLISH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A published thread closes this screen too and reports RESULT_OK upward. A cancelled
		// composer returns here to pick again, unless there were no categories.
		if (requestCode == REQUEST_PUBLISH && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else if (mTypeids.isEmpty()) {
			// 没有分类时本页只是过渡，撰写页返回后一并关闭
			finish();
		}
	}

	public void finish(View view) {
		finish();
	}
}
