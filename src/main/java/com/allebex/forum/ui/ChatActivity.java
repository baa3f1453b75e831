/*
 * Shows a private-message conversation with one peer, whose user id arrives in the launching
 * intent, and lets the user send text to that peer. Conversation pages are fetched over HTTP and
 * parsed from JSON into the shared chats list, which ChatAdapter renders as received or sent rows.
 * Results reach the UI through mHandler message codes 0 (failed), 1 (empty conversation) and 3
 * (content). Scrolling to the top requests the next page and prepends it, while a timer reloads
 * page 1 every 20 seconds unless a sent message is still pending. Sending appends a local row
 * marked as sending, then updates that same row from the send request's result.
 */
package com.allebex.forum.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Chat;
import com.allebex.forum.utils.DateUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.LoadableContainer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity{

	@ViewInject(R.id.header_empty)
	private LinearLayout mHeaderEmpty;
	
	@ViewInject(R.id.header_timestamp)
	private TextView mHeaderTime;
	
	@ViewInject(R.id.header_tip)
	private TextView mHeaderTip;
	
	@ViewInject(R.id.pb_load_more)
	private ProgressBar mLoadMorePB;
	
	@ViewInject(R.id.listview)
	private ListView mListView;
	
	@ViewInject(R.id.et_sendmessage)
	private EditText mEditTextContent;
	
	@ViewInject(R.id.title)
	private TextView mTitlebarTitle;
	
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	
	@ViewInject(R.id.send_btn)
	private Button mSendBtn;

	private ChatAdapter mAdapter;

	/**
	 * Peer user id from the intent extra "uid", 0 when absent; sent as fromUid when fetching and
	 * toUid when sending, and rows whose sender equals it are drawn as received.
	 */
	private int uid;
	
	/**
	 * Peer avatar URL taken from the latest fetch response; received rows show it only when
	 * non-empty.
	 */
	private String avatar;
	
	private String name;
	
	private String message;
	
	/**
	 * Cleared when a page returns fewer than 20 rows or none, and reset to true by each timed
	 * refresh; the scroll listener loads older pages only while it is true.
	 */
	private boolean haveMoreData = true;
	
	/**
	 * When true, a successful fetch keeps the existing rows and prepends the new page instead of
	 * clearing the list.
	 */
	private boolean isAdd;// 是否为滚动时加载更多数据
	
	/**
	 * Cleared by mHandler on any message or directly in onFailure; while set, scrolling to the top
	 * starts no further load.
	 */
	private boolean isloading; // 正在请求数据
	
	private int fromUid;
	
	private int num;

	/**
	 * Rows in display order, oldest first: older pages are inserted at index 0 and locally sent
	 * messages are appended at the end.
	 */
	private List<Chat> chats = new ArrayList<Chat>();
	
	/**
	 * 1-based page number sent as "pg"; raised before a load-more request and lowered again if
	 * that request fails.
	 */
	private int page = 1;
	
	private int totalPages = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		ViewUtils.inject(this);
		uid = getIntent().getIntExtra("uid", 0);
		// Records the open conversation's peer id in the shared Datas holder.
		Datas.chatFromUid = uid;
		// First refresh fires 20 seconds after creation, then every 20 seconds, on the timer's own
		// background thread.
		timer.schedule(task, 20000, 20000);
		initContent();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels only the most recent fetch; send requests are not stored in httpHandler.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		// Nulling timer also disarms any refresh runnable already posted to mHandler, since that
		// runnable checks timer before requesting.
		if(timer!=null){
			timer.cancel();
			timer = null;
        }
		super.onDestroy();
	}

	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// The TimerTask runs off the main thread, so the refresh is posted to mHandler to
			// touch fields and views on the UI thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Skipped while any row has status 1, because the reset below makes the next
					// fetch clear chats and the pending local row would vanish before its send
					// result arrives.
					if (timer != null && !hasSendingChat()
							&& Helper.isNetworkAvailable(ChatActivity.this)) {
						page = 1;
						haveMoreData = true;
						isAdd = false;
						// isFirst false keeps failures silent, so no failure screen replaces a
						// conversation already on screen.
						AsyncRequestData(false);
					}
				}
			});
		}
	};

	
	
	@SuppressLint("HandlerLeak") 
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);	
			isloading = false;// 数据请求完毕，设置参数为false，以便继续下次请求数据...
			switch (msg.what) {
			case 0:// 请求数据出错...
				mLoadableContainer.showFailed();
				break;
			case 1:// 服务器没有数据...
				mLoadableContainer.showContent();
				if (!TextUtils.isEmpty(name)) {
					mTitlebarTitle.setText(name);
				}
				// The header shows the current time, since an empty conversation has no message
				// timestamp to show.
				mHeaderTime.setText(DateUtils.getTimestampString(String.valueOf(new Date().getTime())));
				mHeaderTip.setText("你已添加了"+name+",现在可以开始聊天了.");
				Helper.showView(mHeaderEmpty);
				break;
			case 3:
				mLoadableContainer.showContent();
				if (!TextUtils.isEmpty(name)){
					mTitlebarTitle.setText(name);
				}
				if (null != mAdapter) {
					mAdapter.notifyDataSetChanged();
					// After a load-more the top progress bar is hidden and the list selects
					// position nums - 1, with nums the total count last reported; when nums is 0
					// the position is left unchanged.
					if (isAdd) {
						mLoadMorePB.setVisibility(View.GONE);
						if(num>0){
							mListView.post(new Runnable() {
								@Override
								public void run() {
									mListView.setSelection(num-1);
								}
							});
						}
					} else {
						// For a first load or refresh, jumps to the last row; posting to the list
						// defers the selection until it has laid out the new data.
						final int count = mListView.getCount();
						if (count > 0) {
							mListView.post(new Runnable() {
								@Override
								public void run() {
									mListView.setSelection(count - 1);
								}
							});
						}
					}
				}
				break;
			}
		};
	};

	private void initContent() {
		mLoadableContainer
				.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
					@Override
					public void onClick() {
						if (Helper.isNetworkAvailable(ChatActivity.this)) {
							mLoadableContainer.showLoading();
							AsyncRequestData(true);
						} else {
							mHandler.sendEmptyMessage(0);
						}
					}
				});

		mAdapter = new ChatAdapter();
		mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new ListScrollListener());
        
        // Keeps the send button green and clickable only while the input has text; clearing the
        // input after sending turns it grey again.
        mEditTextContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				 if (!TextUtils.isEmpty(s)) {
					 mSendBtn.setBackgroundResource(R.drawable.selector_btn_green_6aba51);
					 mSendBtn.setClickable(true);
				 } else {
					 mSendBtn.setBackgroundResource(R.drawable.selector_btn_grey_a7a7a7);
					 mSendBtn.setClickable(false);
				 }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The initial load passes isFirst true, so a failure replaces the content with the failure
		// screen; without network that screen shows at once.
		if (Helper.isNetworkAvailable(this)) {
			AsyncRequestData(true);
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Fetches one page of the conversation for the current page value. isFirst decides whether
	 * errors reach the screen: first loads, retries and load-more pass true, the timed refresh
	 * passes false.
	 */
	private void AsyncRequestData(final boolean isFirst) {
		isloading = true;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0037");// 私信
		params.addQueryStringParameter("fromUid",String.valueOf(uid));
		// The token is added only when logged in; otherwise the request goes without it.
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg",String.valueOf(page));
		// The handle is kept so onPause can cancel this request.
		httpHandler = http.send(Constants.REQUEST_METHOD,"https://forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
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
						int status = json.getInt("status");
						if (status == 1) {
							// A refresh or first load replaces the list; a load-more keeps it so
							// the fetched page can be prepended.
							if (!isAdd){
								chats.clear();
							}
							if (json.has("nums")) {
								num = json.getInt("nums");
								// For nums 45: 45 / 20.0 = 2.25, rounded up to 3 pages; for nums 0
								// the result is 0.
								totalPages = (int) Math.ceil(num / 20.0);// 总的页数
							}
							if (json.has("message")) {
								message = json.getString("message");
							}
							if (json.has("fromUid")) {
								fromUid = json.getInt("fromUid");
							}
							if (json.has("name")) {
								name = json.getString("name");
							}
							if (json.has("avatar")) {
								avatar = json.getString("avatar");
							}
							// getJSONArray throws JSONException when "data" is missing or not an
							// array, which lands in the catch below.
							JSONArray array = json.getJSONArray("data");// 聊天信息
							if (null != array && array.length() > 0) {
								// 是否有更多数据
								if (array.length() < 20) {
									// A page shorter than 20 is taken as the oldest; with 45
									// messages the pages hold 20, 20 and 5, and the 5-row page
									// stops further loads.
									haveMoreData = false;
								}
								List<Chat> tempList = new ArrayList<Chat>();
								for (int i = 0; i < array.length(); i++) {
									Chat chat = new Chat();
									chat.setSender(array.getJSONObject(i).getInt("sender"));//发送者用户ID 
									chat.setPmid(array.getJSONObject(i).getInt("pmid"));//信息ID 
									chat.setPlid(array.getJSONObject(i).getInt("plid"));//对话ID
									chat.setContent(array.getJSONObject(i).getString("content"));// 对话内容
									chat.setType(array.getJSONObject(i).getString("type"));// 类型
									chat.setTime(array.getJSONObject(i).getString("time"));
									tempList.add(chat);// 添加
								}
								// Inserting at index 0 puts the fetched page above the existing
								// rows, keeping chats ordered oldest first.
								chats.addAll(0, tempList);
								mHandler.sendEmptyMessage(3);
							} else {
								// An empty page is reported only when isFirst: on page 1 it shows
								// the empty-conversation header, on later pages message 3 just
								// refreshes the list and hides the load-more bar. With exactly 40
								// messages, the empty third page ends here.
								if (isFirst) {
									haveMoreData = false;
									if(page==1){
										mHandler.sendEmptyMessage(1);// 服务端没有数据
									} else {
										mHandler.sendEmptyMessage(3);// 服务端没有数据
									}
									
								}
							}
						} else {
							if (isFirst) {
								mHandler.sendEmptyMessage(0);// 服务端出错
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (isFirst) {
							mHandler.sendEmptyMessage(0);// 解析异常
						}
					}
				} else {
					if (isFirst) {
						mHandler.sendEmptyMessage(0);// 服务端出错
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed first load shows the failure screen. Otherwise isloading is cleared
				// here directly, since no handler message is sent, and a failed load-more steps
				// page back so the next scroll to the top retries the same page.
				if (isFirst && !isAdd) {
					mHandler.sendEmptyMessage(0);// 请求数据错误
				} else {
					isloading = false;
					if (isAdd) {
						page--;
						mLoadMorePB.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	@OnClick({ R.id.send_btn})
	public void onClick(View view) {
		switch (view.getId()) {	
		case R.id.send_btn:// 点击发送按钮发送消息
			String s = mEditTextContent.getText().toString();
			if(!TextUtils.isEmpty(s)){
				sendText(s);
			}
			break;
		}
	}
	public void finish (View view){
		finish();
	}
	
	/**
	 * 发送文本消息
	 * 
	 * @param content
	 */
	private void sendText(String content) {
		// Status 1 marks the row as sending; the adapter shows its progress bar until
		// AsyncAddMessage sets 0 for sent or 2 for failed.
		if (content.length() > 0) {
			Chat chat = new Chat();
			// Sender is the logged-in user's id, so the row renders as sent; getUser() must return
			// a user here.
			chat.setSender(mApp.getAccessTokenManager().getUser().getUid());
			chat.setContent(content);
			// Local time in milliseconds is shown until the server's sendTime replaces it.
			chat.setTime(String.valueOf(new Date().getTime()));
			chat.setStatus(1);
			chats.add(chat);
			if (null != mAdapter) {
				mAdapter.notifyDataSetChanged();
				// Jumps to the newly added last row.
				mListView.setSelection(mListView.getCount() - 1);
			}
			mEditTextContent.setText("");// 发送完毕，清空
			AsyncAddMessage(content);
		}
	}

	/**
	 * 发送私信
	 */
	private void AsyncAddMessage(String msg) {
		isloading = true;
		// Must run right after sendText appended the row; capturing it keeps every later update on
		// this row even if a refresh or load-more changes the list meanwhile.
		final Chat sending = chats.get(chats.size() - 1);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0036");// 私信
		// The text is URL-encoded with the platform default charset before being added as a query
		// parameter.
		params.addQueryStringParameter("msg", URLEncoder.encode(msg));
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("toUid",String.valueOf(uid));
		// Not stored in httpHandler, so onPause does not cancel sends.
		http.send(Constants.REQUEST_METHOD,"https://forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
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
						int status = json.getInt("status");
						if(status == 1){
							// On success the row takes the server's plid, pmid and sendTime and
							// becomes status 0, which hides its progress bar.
							JSONObject dataObject = json.getJSONObject("data");
							if(null!=chats && chats.size()>0){
								Chat chat = sending;
								// 设置新的 id.
								chat.setPlid(dataObject.getInt("plid"));
								chat.setPmid(dataObject.getInt("pmid"));
								chat.setTime(dataObject.getString("sendTime"));
								chat.setStatus(0);
								if(null!=mAdapter){
									mAdapter.notifyDataSetChanged();
								}
							}
						} else {
							// getString throws when "message" is missing, which ends in the catch
							// and marks failure without a tip; otherwise the tip is the server
							// message, or a default text when it is empty.
							String message = json.getString("message");
							if(null!=chats && chats.size()>0){
								Chat chat = sending;
								chat.setStatus(2);
								if(TextUtils.isEmpty(message)){
									chat.setTip("发送失败");
								} else {
									chat.setTip(message);
								}
								if(null!=mAdapter){
									mAdapter.notifyDataSetChanged();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Parse errors, empty responses and HTTP failures all mark the row failed
						// with status 2 without setting a tip.
						if(null!=chats && chats.size()>0){
							Chat chat = sending;
							chat.setStatus(2);
							if(null!=mAdapter){
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				} else {
					if(null!=chats && chats.size()>0){
						Chat chat = sending;
						chat.setStatus(2);
						if(null!=mAdapter){
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(null!=chats && chats.size()>0){
					Chat chat = sending;
					chat.setStatus(2);
					if(null!=mAdapter){
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	/**
	 * True when any row is still status 1; the timed refresh waits while this holds.
	 */
	private boolean hasSendingChat() {
		for (Chat chat : chats) {
			if (chat.getStatus() == 1) {
				return true;
			}
		}
		return false;
	}

	private void handleTextMessage(Chat chat, ChatAdapter.ViewHolder holder, int position) {
		
	}

	/**
	 * Renders chats with two layouts: rows from the peer use row_received_message and all others
	 * row_sent_message.
	 */
	class ChatAdapter extends BaseAdapter {
		private static final int TYPE_RECV = 0;
		private static final int TYPE_SEND = 1;
		private LayoutInflater inflater = LayoutInflater.from(ChatActivity.this);

		public ChatAdapter() {
		}

		@Override
		public int getCount() {
			return chats!=null? chats.size():0;
		}

		@Override
		public Object getItem(int position) {
			return chats!=null? (Chat)chats.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {

			// Rows whose sender is the peer uid are received; every other row, including locally
			// sent ones, is sent.
			return chats!=null && chats.get(position).getSender()== uid ? TYPE_RECV
			        : TYPE_SEND;
		}

		@Override
		public int getViewTypeCount() {
			// Two types let ListView recycle convertView only within the same type, so the tag
			// cast below finds the holder built for that layout.
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder = null;
			switch (type) {
			case TYPE_RECV:// 接收的消息
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.row_received_message, null);
					holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatar);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();				
				}
				Chat chat = chats.get(position);
				// The first row always shows its time; later rows show it only when
				// DateUtils.isCloseEnough says it is not close to the previous row's time.
				if (position == 0) {
					holder.timestamp.setText(DateUtils.getTimestampString(chat.getTime()));
					holder.timestamp.setVisibility(View.VISIBLE);
				} else {
					if (DateUtils.isCloseEnough(chat.getTime(), chats.get(position - 1).getTime())) {
						holder.timestamp.setVisibility(View.GONE);
					} else {
						holder.timestamp.setText(DateUtils.getTimestampString(chat.getTime()));
						holder.timestamp.setVisibility(View.VISIBLE);
					}
				}
				// The avatar is drawn only when the fetch response supplied one.
				if (!TextUtils.isEmpty(avatar)) {
					ImageLoaderManager.displayImage(avatar, holder.avatarView);
				}
				holder.contentView.setText(chat.getContent());
				break;
			case TYPE_SEND:// 发送的消息
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.row_sent_message, null);
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.mssageStatusErrorLayout = (LinearLayout) convertView.findViewById(R.id.msg_status_error_layout);
					holder.messageStatusError = (ImageView) convertView.findViewById(R.id.msg_status_error);
					holder.messageStatusErrorTip = (TextView) convertView.findViewById(R.id.tv_error_tip);
					holder.avatarView = (CircleImageView) convertView.findViewById(R.id.avatar);
					holder.contentView = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				Chat chat1 = chats.get(position);
				if (position == 0) {
					holder.timestamp.setText(DateUtils
							.getTimestampString(chat1.getTime()));
					holder.timestamp.setVisibility(View.VISIBLE);
				} else {
					if (DateUtils.isCloseEnough(chat1.getTime(),
							chats.get(position - 1).getTime())) {
						holder.timestamp.setVisibility(View.GONE);
					} else {
						holder.timestamp.setText(DateUtils
								.getTimestampString(chat1.getTime()));
						holder.timestamp.setVisibility(View.VISIBLE);
					}
				}
				// Sent rows show the logged-in user's avatar when both the user and its avatar are
				// present.
				if (mApp.getAccessTokenManager().getUser()!=null && 
						!TextUtils.isEmpty(mApp.getAccessTokenManager().getUser().getAvatar())) {
					ImageLoaderManager.displayImage(mApp.getAccessTokenManager().getUser().getAvatar(),holder.avatarView);
				}
				// 按照消息的发送状态来显示视图...
				if (chat1.getStatus() == 1) {// 消息发送中
					Helper.showView(holder.progressBar);
					Helper.hideView(holder.mssageStatusErrorLayout);
				} else if (chat1.getStatus() == 2) {// 消息发送失败
					Helper.hideView(holder.progressBar);
					holder.messageStatusErrorTip.setText(chat1.getTip());
					Helper.showView(holder.mssageStatusErrorLayout);
				} else {
					Helper.hideView(holder.progressBar);
					Helper.hideView(holder.mssageStatusErrorLayout);
				}
				holder.contentView.setText(chat1.getContent());
				break;
			}
			return convertView;
		}

		/**
		 * Caches a row's child views; sent rows fill every field, received rows only avatarView,
		 * contentView and timestamp.
		 */
		public class ViewHolder {
			ProgressBar progressBar;
			LinearLayout mssageStatusErrorLayout;
			ImageView messageStatusError;
			TextView messageStatusErrorTip;
			CircleImageView avatarView;
			TextView contentView;
			TextView timestamp;
		}
		public class ViewHolder2 {
			CircleImageView avatarView;
			TextView contentView;
			TextView timestamp;
		}
	}

	private class ListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// 滚动到顶端
				if (view.getFirstVisiblePosition() == 0 && !isloading
						&& haveMoreData) {
					// 下拉可以获取更多数据
					isAdd = true;
					// Page is raised before the request; onFailure lowers it again for a failed
					// load-more.
					page++;
					mLoadMorePB.setVisibility(View.VISIBLE);
					// isFirst true so an empty older page still sends message 3, which hides the
					// progress bar.
					AsyncRequestData(true);
				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}
}
