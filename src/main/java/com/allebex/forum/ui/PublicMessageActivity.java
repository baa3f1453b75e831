/*
 * Displays one notice passed in the intent as a serialized Announce under the key "announce",
 * showing its sender, time, title and body. When that extra is missing, the container shows its
 * failed state instead of the content.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.R;
import com.allebex.forum.model.Announce;
import com.allebex.forum.widget.LoadableContainer;

/**
 * 
 * @Description 通知公告，我的消息页面
 *
 */
public class PublicMessageActivity extends BaseActivity {

	/** 页面顶部栏 标题栏 */
	@ViewInject(R.id.title)
	private TextView mTitlebarTitle;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	/** 发送消息人信息 */
	@ViewInject(R.id.tip)
	private TextView mTipView;
	/** 消息时间 */
	@ViewInject(R.id.time)
	private TextView mTimeView;
	/** 消息标题 */
	@ViewInject(R.id.subject)
	private TextView mSubjectView;
	/** 消息内容 */
	@ViewInject(R.id.content)
	private TextView mContentView;

	private Announce message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pubic_message);
		ViewUtils.inject(this);
		mTitlebarTitle.setText("消息");
		// The cast yields null when the extra is absent, and init treats that as a failure.
		message = (Announce) getIntent().getSerializableExtra("announce");
		init();
	}

	/**
	 * 页面顶部栏 标题栏，返回按钮点击
	 * 
	 * @param view
	 */
	public void finish(View view) {
		finish();
	}

	private void init() {
		if (message != null) {
			// The sender line wraps the author name in a fixed sentence; an author named A gives
			// "这是由A发送的消息".
			mTipView.setText("这是由" + message.getAuthor() + "发送的消息");
			mTimeView.setText(message.getDateline());
			mSubjectView.setText(message.getTitle());
			mContentView.setText(message.getMessage());
			mLoadableContainer.showContent();
		}else {
			mLoadableContainer.showFailed();
		}
		
		
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				//loading 数据 失败
				mLoadableContainer.showFailed();
				break;
			case 1:
				//获取数据为空
				mLoadableContainer.showEmpty();
				break;
			}
		};
	};
}
