/*
 * Shows a list of questions and answers, each row putting a CreditFaq's question in the key view
 * and its answer in the value view. newInstance stores the list in a static field that
 * onCreateView reads, so the latest newInstance call decides what every later-created view shows.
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
import com.allebex.forum.model.CreditFaq;

import java.util.ArrayList;
import java.util.List;

/**
 * 港币常见问题：问与答
 */
public class CreditFaqFragment extends BaseFragment {

	private static List<CreditFaq> mCreditFaqs;

	@ViewInject(R.id.list_view)
	private ListView mListView;

	/**
	 * A new instance for each call, like CreditListFragment: each call replaces the list it shows.
	 */
	public static CreditFaqFragment newInstance(List<CreditFaq> list) {
		CreditFaqFragment fragment = new CreditFaqFragment();
		mCreditFaqs = list;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_credit_rule, container, false);
		ViewUtils.inject(this, view);
		// A null list shows an empty list rather than failing.
		List<CreditFaq> items = mCreditFaqs != null ? mCreditFaqs : new ArrayList<CreditFaq>();
		// getView is overridden, so ArrayAdapter's default text binding from the item layout is
		// never used.
		mListView.setAdapter(new ArrayAdapter<CreditFaq>(getActivity(), R.layout.item_credit_faq, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when given one; the row is rebound in full, so no stale
				// text remains.
				View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_credit_faq, parent, false);
				CreditFaq item = getItem(position);
				((TextView) row.findViewById(R.id.key)).setText(item.getQ());
				((TextView) row.findViewById(R.id.value)).setText(item.getA());
				return row;
			}
		});
		return view;
	}
}
