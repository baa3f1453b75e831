/*
 * Backs the contact list and the Sidebar's letter jumps. getView shows each contact's name, plus a
 * header with its sort letters on the first contact of each letter group only. Sections are
 * character codes of the first sort letter, so getSectionForPosition and getPositionForSection
 * together decide whether a row starts a group. The list must already be grouped by letter.
 */
package com.allebex.forum.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.allebex.forum.R;
import com.allebex.forum.model.Contact;
import com.allebex.forum.widget.Sidebar;

import java.util.List;

/**
 * 通讯录列表：联系人已按分组字母排好，每组第一项上方显示字母。section 为字母的字符，供 Sidebar 跳转
 */
public class ContactAdapter extends BaseAdapter implements SectionIndexer {

	private final LayoutInflater inflater;
	private final int resource;
	private final List<Contact> contacts;

	public ContactAdapter(Context context, int resource, List<Contact> contacts) {
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.contacts = contacts;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Contact getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.header = (TextView) convertView.findViewById(R.id.header);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Contact contact = contacts.get(position);
		// Example: with sort letters A, A, B, position 1 maps to section 'A', whose first position
		// is 0, so its header is hidden. Position 2 maps to 'B', first found at 2, so its header
		// shows.
		if (position == getPositionForSection(getSectionForPosition(position))) {
			holder.header.setText(contact.getSortLetters());
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}
		holder.name.setText(contact.getName());
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return Sidebar.LETTERS;
	}

	/**
	 * 该字母分组第一项的位置，没有这一组时为 -1
	 */
	@Override
	public int getPositionForSection(int section) {
		// Linear scan, run for every row that getView binds. The first match is the group start,
		// and the upper-cased first letter is compared with the section's character code.
		for (int i = 0; i < contacts.size(); i++) {
			String letters = contacts.get(i).getSortLetters();
			if (letters != null && letters.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return contacts.get(position).getSortLetters().charAt(0);
	}

	static class ViewHolder {
		TextView header;
		TextView name;
	}
}
