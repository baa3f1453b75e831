/*
 * Shows the credit history rows inside the credits screen. newInstance stores the list in a static
 * field, and the adapter reads that field for its count and its rows. Each row shows the entry
 * name, its key with a signed value, and its time formatted by DateUtils.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.R;
import com.allebex.forum.model.CreditList;
import com.allebex.forum.utils.DateUtils;

import java.util.List;

/**
 * 港币明细
 *
 */
public class CreditListFragment extends BaseFragment {
	private View view;
	private CreditInfoActivity parentActivity;
	/**
	 * Being static, the list is shared by all instances of this fragment and outlives any one of
	 * them.
	 */
	private static List<CreditList> mCreditLists;
	@ViewInject(R.id.list_view)
	private ListView mListView;

	/**
	 * Despite its name, this adapter lists CreditList entries.
	 */
	private CreditRuleAdapter mAdapter;

	/**
	 * Returns a new instance for each call. Each call overwrites the static list, so every
	 * user of the fragment sees the list from the latest call.
	 */
	public static CreditListFragment newInstance(List<CreditList> creditLists) {
		CreditListFragment fragment=new CreditListFragment();

		mCreditLists=creditLists;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Reuses the rules fragment layout, which is enough because only the list_view id is
		// injected.
		view = inflater.inflate(R.layout.fragment_credit_rule, container, false);
		ViewUtils.inject(this, view);

		initContentView(view);

		return view;
	}

	private void initContentView(View v) {
		// Must be set before the adapter is built, because the adapter's constructor takes its
		// inflater from this activity.
		parentActivity = (CreditInfoActivity) getActivity();

		mAdapter = new CreditRuleAdapter();
		mListView.setAdapter(mAdapter);
	}

	class CreditRuleAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CreditRuleAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}

		public int getCount() {
			// A null list gives zero rows instead of failing.
			return mCreditLists != null ? mCreditLists.size() : 0;
		}

		public Object getItem(int position) {
			// Returns the position, not the entry; getView reads the entry from the list directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Recycled rows keep their holder in the tag, so the three view lookups happen only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_credit_list, null);

				holder.sItemName = (TextView) convertView.findViewById(R.id.name);
				holder.sItemKeyValue = (TextView) convertView.findViewById(R.id.key_value);
				holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CreditList item = mCreditLists.get(position);

			holder.sItemName.setText(item.getName());

			// Positive values show the key followed by a red "+value" through Html.fromHtml: key K
			// with value 5 shows "K +5", with "+5" in red. Zero and negative values use plain
			// text, so -3 shows "K -3" and 0 shows "K 0".
			if(item.getValue() > 0) {
				holder.sItemKeyValue.setText(Html.fromHtml(item.getKey()+" <font color=#e30000>+"+item.getValue()+"</font>"));
			} else {
				holder.sItemKeyValue.setText(item.getKey()+" "+item.getValue());
			}

			holder.sItemTime.setText(DateUtils.getTimestampString(item.getTime()));

			return convertView;
		}

		class ViewHolder {
			TextView sItemName;
			TextView sItemKeyValue;
			TextView sItemTime;
		}
	}
}
