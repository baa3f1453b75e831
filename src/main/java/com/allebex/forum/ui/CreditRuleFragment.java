/*
 * Lists credit rules, each row showing a CreditRule's name, key and value, with positive values
 * marked by a plus sign. As in the FAQ page, newInstance writes the list to a static field and
 * onCreateView reads it. The last list passed before the view is created is the one shown.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.R;
import com.allebex.forum.model.CreditRule;

import java.util.ArrayList;
import java.util.List;

/**
 * 港币规则：每项为一种操作及其得到的港币
 */
public class CreditRuleFragment extends BaseFragment {

	private static List<CreditRule> mCreditRules;

	@ViewInject(R.id.list_view)
	private ListView mListView;

	/**
	 * A new instance for each call, like CreditListFragment: each call replaces the list it shows.
	 */
	public static CreditRuleFragment newInstance(List<CreditRule> list) {
		CreditRuleFragment fragment = new CreditRuleFragment();
		mCreditRules = list;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_credit_rule, container, false);
		ViewUtils.inject(this, view);
		// Falls back to an empty list when newInstance received null or was never called.
		List<CreditRule> items = mCreditRules != null ? mCreditRules : new ArrayList<CreditRule>();
		mListView.setAdapter(new ArrayAdapter<CreditRule>(getActivity(), R.layout.item_credit_rule, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_credit_rule, parent, false);
				// The value gets a plus sign only when it is above zero: 5 shows "+5", while 0 and
				// -3 show "0" and "-3" as they are.
				CreditRule item = getItem(position);
				((TextView) row.findViewById(R.id.name)).setText(item.getName());
				((TextView) row.findViewById(R.id.key)).setText(item.getKey());
				((TextView) row.findViewById(R.id.value)).setText(item.getValue() > 0 ? "+" + item.getValue() : String.valueOf(item.getValue()));
				return row;
			}
		});
		return view;
	}
}
