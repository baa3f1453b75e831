// Stand-in for the emoticon keyboard library (com.keyboard), written for this app.
package com.keyboard;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;
import com.keyboard.utils.EmoticonsKeyboardBuilder;
import com.keyboard.view.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An emoticon panel: a scrollable grid of the current set's emoticons above a row of set tabs and,
 * when the set asks for it, a delete button. Tapping an emoticon types its token into the edit text.
 */
public class EmoticonsKeyBoardBar extends LinearLayout {

	private static final Pattern TOKEN = Pattern.compile("\\{:[^{}\\s]+?:\\}");
	private static final String DRAWABLE_PREFIX = "drawable://";
	private static final int CELL_DP = 44;
	private static final int TAB_COLOR_SELECTED = 0xFFDDDDDD;

	private final ScrollView gridScroll;
	private final LinearLayout grid;
	private final LinearLayout tabs;
	private final ImageView deleteButton;

	private List<EmoticonSetBean> sets = new ArrayList<>();
	private EmoticonsEditText editText;

	public EmoticonsKeyBoardBar(Context context) {
		this(context, null);
	}

	public EmoticonsKeyBoardBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		gridScroll = new ScrollView(context);
		grid = new LinearLayout(context);
		grid.setOrientation(VERTICAL);
		gridScroll.addView(grid, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(gridScroll, new LayoutParams(LayoutParams.MATCH_PARENT, dp(3 * CELL_DP)));

		LinearLayout bottom = new LinearLayout(context);
		bottom.setOrientation(HORIZONTAL);
		HorizontalScrollView tabScroll = new HorizontalScrollView(context);
		tabs = new LinearLayout(context);
		tabs.setOrientation(HORIZONTAL);
		tabScroll.addView(tabs);
		bottom.addView(tabScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		deleteButton = new ImageView(context);
		deleteButton.setImageResource(android.R.drawable.ic_input_delete);
		deleteButton.setContentDescription("delete");
		deleteButton.setOnClickListener(v -> deleteBeforeCursor());
		deleteButton.setVisibility(GONE);
		bottom.addView(deleteButton, new LayoutParams(dp(56), dp(40)));
		addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Shows the builder's emoticon sets, starting with the first. */
	public void setBuilder(EmoticonsKeyboardBuilder builder) {
		sets = builder != null ? builder.getEmoticonSetBeanList() : new ArrayList<>();
		tabs.removeAllViews();
		for (int i = 0; i < sets.size(); i++) {
			final int index = i;
			ImageView tab = new ImageView(getContext());
			setImage(tab, sets.get(i).getIconUri());
			tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
			tab.setPadding(dp(8), dp(6), dp(8), dp(6));
			tab.setContentDescription(sets.get(i).getName());
			tab.setOnClickListener(v -> showSet(index));
			tabs.addView(tab, new LayoutParams(dp(56), dp(40)));
		}
		showSet(0);
	}

	/** The edit text taps on emoticons and on delete go to. */
	public void setEditText(EmoticonsEditText editText) {
		this.editText = editText;
	}

	private void showSet(int index) {
		grid.removeAllViews();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setBackgroundColor(i == index ? TAB_COLOR_SELECTED : 0);
		}
		if (index >= sets.size()) {
			deleteButton.setVisibility(GONE);
			return;
		}
		EmoticonSetBean set = sets.get(index);
		deleteButton.setVisibility(set.isShowDelBtn() ? VISIBLE : GONE);
		int columns = set.getRow() > 0 ? set.getRow() : 7;
		int lines = set.getLine() > 0 ? set.getLine() : 3;
		gridScroll.getLayoutParams().height = dp(lines * CELL_DP);
		gridScroll.requestLayout();
		gridScroll.scrollTo(0, 0);

		LinearLayout row = null;
		List<EmoticonBean> emoticons = set.getEmoticonList();
		for (int i = 0; i < emoticons.size(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				row.setWeightSum(columns);
				grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(CELL_DP)));
			}
			final EmoticonBean bean = emoticons.get(i);
			ImageView cell = new ImageView(getContext());
			setImage(cell, bean.getIconUri());
			cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The set's item padding and vertical spacing are never read here: every cell gets a
			// fixed 6dp padding, whatever values the set carries.
			cell.setPadding(dp(6), dp(6), dp(6), dp(6));
			cell.setContentDescription(bean.getContent());
			cell.setOnClickListener(v -> insert(bean.getContent()));
			row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
	}

	/** Types the token at the cursor, replacing any selection; at the end when the text has no cursor. */
	private void insert(String token) {
		if (editText == null || token == null) {
			return;
		}
		Editable text = editText.getText();
		int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
		int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		if (start < 0) {
			start = end = text.length();
		}
		text.replace(start, end, token);
		editText.setSelection(start + token.length());
	}

	/** Deletes the selection, or the character (or whole "{:...:}" token) just before the cursor. */
	private void deleteBeforeCursor() {
		if (editText == null) {
			return;
		}
		Editable text = editText.getText();
		int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
		int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
		if (start < 0) {
			start = end = text.length();
		}
		if (start == end) {
			if (start == 0) {
				return;
			}
			start = end - 1;
			if (text.charAt(start) == '}') {
				int open = text.toString().lastIndexOf("{:", start);
				if (open >= 0 && TOKEN.matcher(text.subSequence(open, end)).matches()) {
					start = open;
				}
			} else if (start > 0 && Character.isLowSurrogate(text.charAt(start))
					&& Character.isHighSurrogate(text.charAt(start - 1))) {
				start--;
			}
		}
		text.delete(start, end);
		editText.setSelection(start);
	}

	private void setImage(ImageView view, String uri) {
		if (uri == null) {
			return;
		}
		// Only drawable resources are loaded in this stub. A uri of any other scheme is looked up
		// as a drawable name, finds none and leaves the view empty, where the library's image
		// loader also reads files, assets and web images.
		String name = uri.startsWith(DRAWABLE_PREFIX) ? uri.substring(DRAWABLE_PREFIX.length()) : uri;
		int id = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
		if (id != 0) {
			view.setImageResource(id);
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
