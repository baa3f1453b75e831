/*
 * Runs a keyword search against the forum server and shows the results in a paged, pull-to-refresh
 * list, alongside a history of earlier keywords stored in a local database. Every search entry
 * point (the search button, the keyboard action, a history tap, the retry click, pull-down and
 * load-more) sets the shared page and isAdd fields and then calls search. search sends the HTTP
 * request and parses the reply into mSearchResults in the callback. It then posts a status code to
 * mHandler, which hides the loading dialog, ends the refresh and switches the container between
 * failed, empty and content views.
 */
package com.allebex.forum.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.SearchKey;
import com.allebex.forum.model.SearchResult;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.StringUtils;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.dialog.LoadingDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreListViewContainer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

	private final String mPageName = "SearchActivity";
	/**
	 * Opened in onCreate before init, because init reads the saved history through it; it holds
	 * the SearchKey rows that the search button, the history footer and each history row's delete
	 * button write or remove.
	 */
	public DbUtils db;
	@ViewInject(R.id.etSearch)
	private EditText mEtSearch;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	@ViewInject(R.id.ivSearchDelete)
	private ImageView mSearchDelete;

	@ViewInject(R.id.searchKeyHistoryListView)
	private ListView mSearchHistoryListView;
	@ViewInject(R.id.searchResultListView)
	private ListView mSearchResultListView;

	private SearchHistoryAdapter mSearchHistoryAdapter;
	private SearchResultAdapter mSearchResultAdapter;

	/**
	 * Filled from the database in init and read directly by SearchHistoryAdapter, so any change
	 * here needs notifyDataSetChanged to show.
	 */
	public List<SearchKey> suggests = new ArrayList<SearchKey>();

	/**
	 * Cleared and refilled on a fresh search or extended on load-more, depending on isAdd;
	 * SearchResultAdapter reads it directly.
	 */
	public List<SearchResult> mSearchResults = new ArrayList<SearchResult>();

	private View footerView;

	private LoadingDialog mTipDialog;

	/**
	 * The page number sent as "pg"; callers set it before calling search, with 1 for a new query
	 * and an increment for load-more.
	 */
	private int page = 1;
	/**
	 * Derived from the server's "nums" count and compared with page to decide whether more pages
	 * can load.
	 */
	private int maxPages = 1;
	/**
	 * When true, new results are appended to mSearchResults instead of replacing them.
	 */
	private boolean isAdd;

	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;

	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_activity);

		// Injection must happen before init, which dereferences every @ViewInject field.
		ViewUtils.inject(this);

		db = DbUtils.create(this);

		init();

	}

	/**
	 * Receives codes from the HTTP callback: 0 shows the failed view, 1 the empty view, and 3 the
	 * results; any other code only hides the dialog and ends the refresh.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// search creates and shows the dialog before sending any request, so it exists by the
			// time a message arrives here.
			mTipDialog.hide();
			if (mPtrFrameLayout != null) {
				mPtrFrameLayout.refreshComplete();
			}
			switch (msg.what) {
			case 0: {
				mLoadableContainer.showFailed();
				break;
			}
			case 1: {
				mLoadableContainer.showEmpty();
				break;
			}
			case 3: {
				mLoadableContainer.showContent();
				Helper.hideView(mSearchHistoryListView);
				Helper.showView(mLoadableContainer);
				// A reply with status 1 but no rows still ends up on the empty view.
				if (mSearchResults != null && mSearchResults.size() > 0) {
					if (mSearchResultAdapter != null) {
						mSearchResultAdapter.notifyDataSetChanged();
					}
				} else {
					mLoadableContainer.showEmpty();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {

		super.onResume();

		// Redraws the history list from whatever suggests currently holds.
		if (mSearchHistoryAdapter != null) {
			mSearchHistoryAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an in-flight request so its callback does not post results after the activity is
		// gone.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	/**
	 * Its View parameter matches a click-handler signature; it just closes the screen.
	 */
	public void finish(View v) {
		finish();
	}

	@OnClick({ R.id.search, R.id.ivSearchDelete })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search: {
			// Only a non-blank trimmed keyword is saved and searched; the lookup by "key" skips
			// the save when an equal keyword is already stored, so this path adds no duplicate
			// rows.
			String keyword = mEtSearch.getText().toString().trim();
			if (!TextUtils.isEmpty(keyword)) {
				SearchKey searchKey = new SearchKey();
				searchKey.setKey(keyword);

				SearchKey searchKeyFind;
				try {
					searchKeyFind = db.findFirst(Selector.from(SearchKey.class)
							.where("key", "=", keyword));

					if (searchKeyFind == null) {
						db.save(searchKey);
					}
				} catch (DbException e) {

					e.printStackTrace();
				}
				// Resetting page and isAdd makes the new query start at page 1 and replace the
				// previous results.
				page = 1;
				isAdd = false;
				search(keyword);
			}
			break;
		}
		case R.id.ivSearchDelete: {
			// Clears the query and switches back from the result container to the history list.
			mEtSearch.setText("");
			mSearchDelete.setVisibility(View.INVISIBLE);
			Helper.hideView(mLoadableContainer);
			Helper.showView(mSearchHistoryListView);
			break;
		}

		default:
			break;
		}
	}

	private void init() {

		// The null check keeps the footer from being added to the list more than once.
		if (footerView == null) {
			footerView = LayoutInflater.from(SearchActivity.this).inflate(
					R.layout.view_search_footer, null, false);

			// Clicking the footer wipes every stored keyword, empties the in-memory list and hides
			// the history view.
			footerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						db.deleteAll(SearchKey.class);
					} catch (DbException e) {

						e.printStackTrace();
					}
					suggests.clear();
					mSearchHistoryAdapter.notifyDataSetChanged();
					Helper.hideView(mSearchHistoryListView);
				}
			});

			mSearchHistoryListView.addFooterView(footerView);
		}

		mEtSearch.requestFocus();

		try {
			// A null result is tolerated: the size check below and the history adapter both treat
			// null as empty.
			suggests = db.findAll(SearchKey.class);
		} catch (DbException e1) {

			e1.printStackTrace();
		}

		// Retry from the failed or empty view keeps the current page and isAdd, so it repeats the
		// last request as it was.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {

			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if (Helper.isNetworkAvailable(SearchActivity.this)) {
					String keyword = mEtSearch.getText().toString().trim();
					if (!TextUtils.isEmpty(keyword)) {
						search(keyword);
					} else {
						Helper.showShortToast(SearchActivity.this, "请输入搜索关键字");
					}
				} else {
					mLoadableContainer.showFailed();
				}
			}
		});

		mPtrFrameLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

				// Pull-down is allowed only when the result list, not the frame's own content
				// view, is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mSearchResultListView,
						header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// When there is no network or no keyword, refreshComplete is called directly,
				// because no request will reach mHandler to end the refresh.
				if (Helper.isNetworkAvailable(getApplicationContext())) {

					page = 1;
					isAdd = false;
					String keyword = mEtSearch.getText().toString().trim();
					if (!TextUtils.isEmpty(keyword)) {
						search(keyword);
					} else {
						mPtrFrameLayout.refreshComplete();
						Helper.showShortToast(SearchActivity.this, "请输入搜索关键字");
					}
				} else {
					mPtrFrameLayout.refreshComplete();
				}
			}
		});

		mSearchHistoryAdapter = new SearchHistoryAdapter(getApplicationContext());
		mSearchHistoryListView.setAdapter(mSearchHistoryAdapter);

		if (suggests == null || suggests.size() == 0) {
			Helper.hideView(mSearchHistoryListView);
		}

		mSearchResultAdapter = new SearchResultAdapter(getApplicationContext());
		mSearchResultListView.setAdapter(mSearchResultAdapter);

		mLoadMoreListViewContainer.useDefaultFooter();
		mLoadMoreListViewContainer.setAutoLoadMore(true);
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(getApplicationContext())) {

					// Example: with page 2 and maxPages 3, page becomes 3, isAdd is set, and the
					// third page is appended to the existing results.
					if (page < maxPages) {
						page++;
						isAdd = true;
						String keyword = mEtSearch.getText().toString().trim();
						if (!TextUtils.isEmpty(keyword)) {
							search(keyword);
						} else {
							mPtrFrameLayout.refreshComplete();
							Helper.showShortToast(SearchActivity.this, "请输入搜索关键字");
						}
					} else {
						// Past the last page, the footer is told there is no more data and nothing
						// is sent.
						mLoadMoreListViewContainer.loadMoreFinish(true, false);
					}
				} else {
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
				}
			}
		});

		mEtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String keyword = mEtSearch.getText().toString().trim();
				// A query made only of spaces trims to empty, so the delete icon stays hidden.
				if (keyword.length() > 0) {

					mSearchDelete.setVisibility(View.VISIBLE);

				} else {
					mSearchDelete.setVisibility(View.INVISIBLE);
				}
			}
		});

		mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Handles the Send or Search IME action, or any Enter key event; it returns true
				// to consume the event, including when the keyword is empty.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					InputMethodManager imm = (InputMethodManager) mEtSearch.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					String keyword = mEtSearch.getText().toString().trim();
					if (keyword.length() > 0) {

						mSearchDelete.setVisibility(View.VISIBLE);

						page = 1;
						isAdd = false;
						search(keyword);
					} else {
						mSearchDelete.setVisibility(View.INVISIBLE);
					}
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Shows the suggests list; each row both deletes its keyword and reruns it as a search.
	 */
	private class SearchHistoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SearchHistoryAdapter(Context mContext) {
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return suggests != null ? suggests.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return suggests != null ? suggests.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_search_key_list, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.fItemKey);
			ImageButton fItemDel = (ImageButton) convertView.findViewById(R.id.fItemDel);

			tv.setText(suggests.get(position).getKey());

			fItemDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Removes the row from the database by id, then from the in-memory list at
						// the same position.
						db.deleteById(SearchKey.class, suggests.get(position).getId());
					} catch (DbException e) {
						e.printStackTrace();
					}
					suggests.remove(position);
					notifyDataSetChanged();
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Fills the field with the saved keyword and searches from page 1; this path
					// does not write to history again.
					mEtSearch.setText(suggests.get(position).getKey());

					page = 1;
					isAdd = false;
					search(suggests.get(position).getKey());
				}
			});

			return convertView;
		}
	}

	private class SearchResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SearchResultAdapter(Context mContext) {
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mSearchResults != null ? mSearchResults.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mSearchResults != null ? mSearchResults.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Child views are looked up once per inflated row and reused through the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_search_list, null);

				holder.sItemTitle = (TextView) convertView.findViewById(R.id.title);
				holder.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
				holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
				holder.sItemComment = (TextView) convertView.findViewById(R.id.comment);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SearchResult result = mSearchResults.get(position);

			holder.sItemTitle.setText(result.getTitle());
			holder.sItemAuthor.setText(result.getAuthor());
			// lastpost is parsed as a number of seconds and multiplied by 1000 to get
			// milliseconds, e.g. "1500" becomes 1500000; a non-numeric value makes parseLong
			// throw.
			holder.sItemTime.setText(StringUtils.getTimeDiff(Long.parseLong(result.getLastpost()) * 1000));
			holder.sItemComment.setText(String.valueOf(result.getReplies()));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Opens the post screen with fid passed as an int and tid converted to a
					// String.
					Intent intent = new Intent(SearchActivity.this, PostActivity.class);
					intent.putExtra("fid", result.getFid());
					intent.putExtra("tid", String.valueOf(result.getTid()));
					startActivity(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView sItemTitle;
			TextView sItemAuthor;
			TextView sItemTime;
			TextView sItemComment;
		}
	}

	/**
	 * Sends one page of results for the keyword, using whatever page and isAdd the caller set.
	 * Blank input or no network shows a toast and sends nothing; otherwise the outcome always
	 * arrives as a message to mHandler.
	 */
	private void search(final String keyword) {

		if (TextUtils.isEmpty(keyword)) {
			Helper.showLongToast(getApplicationContext(), "请输入搜索关键字");
			return;
		}

		if (!Helper.isNetworkAvailable(getApplicationContext())) {
			Helper.showLongToast(getApplicationContext(), R.string.network_noconnect);
			return;
		}

		// The dialog is created lazily on the first search and reused afterwards.
		if (mTipDialog == null) {
			mTipDialog = new LoadingDialog(this);
			// 设置提示文字
			mTipDialog.setTxt("");
		}

		mTipDialog.show();

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0010");

		params.addQueryStringParameter("keyword", URLEncoder.encode(keyword));

		params.addQueryStringParameter("pg", String.valueOf(page));

		// The access token is attached only for a logged-in user, so anonymous searches omit it.
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}

		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params,
				new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String responseString = responseInfo.result;
				// An empty body posts code 1 (empty view); a body that cannot be parsed, or whose
				// "status" is not 1, posts code 0 (failed view).
				if (!TextUtils.isEmpty(responseString)) {
					try {

						JSONObject jsonObject = new JSONObject(responseString);
						if (jsonObject.getInt("status") == 1) {

							JSONArray array = jsonObject.getJSONArray("data");
							int nums = jsonObject.getInt("nums");
							// Example: nums 45 gives ceil(2.25) = 3 pages, so on page 3 the footer
							// reports no more data. When nums is 0 or less, maxPages keeps its
							// previous value.
							if (nums > 0) {
								// 每页20条
								maxPages = (int) Math.ceil(nums / 20.0F);
								if (page >= maxPages) {
									mLoadMoreListViewContainer.loadMoreFinish(true, false);
								} else {
									mLoadMoreListViewContainer.loadMoreFinish(false, true);
								}
							}

							// A fresh search drops the old rows before adding the parsed ones,
							// while load-more keeps them.
							if (!isAdd) {
								mSearchResults.clear();
							}

							// Any missing or mistyped field in a row throws JSONException, which
							// abandons the rest of the reply and posts code 0, even if some rows
							// were already added.
							for (int i = 0; i < array.length(); i++) {
								SearchResult result = new SearchResult();
								result.setFid(array.getJSONObject(i).getInt("fid"));
								result.setTid(array.getJSONObject(i).getInt("tid"));
								result.setTitle(array.getJSONObject(i).getString("title"));
								result.setAuthor(array.getJSONObject(i).getString("author"));
								result.setAuthorid(array.getJSONObject(i).getInt("authorid"));
								result.setLastpost(array.getJSONObject(i).getString("lastpost"));
								result.setViews(array.getJSONObject(i).getInt("views"));
								result.setReplies(array.getJSONObject(i).getInt("replies"));
								result.setIsHot(array.getJSONObject(i).getInt("isHot"));
								mSearchResults.add(result);
							}

							mHandler.sendEmptyMessage(3);
							// json的status的值不为1时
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

				// A transport failure shows the same failed view as a bad reply.
				mHandler.sendEmptyMessage(0);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onStart() {

			}
		});
	}

}
