// Stand-in for the emoticon keyboard library (com.keyboard), written for this app.
package com.keyboard.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;
import com.keyboard.db.DBHelper;
import com.keyboard.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text field the emoticon keyboard types into. Tokens such as "{:1_1:}" stay in the text and are
 * shown as their images: after each change an image span is set over every token that one of the
 * stored emoticon sets maps to a drawable.
 */
public class EmoticonsEditText extends EditText {

	private static final Pattern TOKEN = Pattern.compile("\\{:[^{}\\s]+?:\\}");
	private static final String DRAWABLE_PREFIX = "drawable://";

	/** Token -> drawable name, read from the emoticon database once it is filled. */
	private static Map<String, String> tokenCache;

	public EmoticonsEditText(Context context) {
		super(context);
		init();
	}

	public EmoticonsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showEmoticons(s);
			}
		});
		showEmoticons(getText());
	}

	/** Drops image spans whose token was edited and spans every known token not spanned yet. Only spans change. */
	private void showEmoticons(Editable s) {
		if (s == null || s.length() == 0) {
			return;
		}
		for (EmoticonSpan span : s.getSpans(0, s.length(), EmoticonSpan.class)) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			if (start < 0 || !s.subSequence(start, end).toString().equals(span.token)) {
				s.removeSpan(span);
			}
		}
		Map<String, String> tokens = null;
		Matcher m = TOKEN.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			if (isSpanned(s, start, end)) {
				continue;
			}
			if (tokens == null) {
				tokens = tokens(getContext());
			}
			String token = m.group();
			String name = tokens.get(token);
			int id = name == null ? 0 : getResources().getIdentifier(name, "drawable", getContext().getPackageName());
			Drawable d = id == 0 ? null : getContext().getDrawable(id);
			if (d == null) {
				continue;
			}
			int size = getLineHeight() > 0 ? getLineHeight() : (int) getTextSize();
			d.setBounds(0, 0, size, size);
			s.setSpan(new EmoticonSpan(d, token), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static boolean isSpanned(Spanned s, int start, int end) {
		for (ImageSpan span : s.getSpans(start, end, ImageSpan.class)) {
			if (s.getSpanStart(span) <= start && s.getSpanEnd(span) >= end) {
				return true;
			}
		}
		return false;
	}

	/** Cached only once the database is marked filled, so a half-filled database is read again later. */
	private static synchronized Map<String, String> tokens(Context context) {
		if (tokenCache != null) {
			return tokenCache;
		}
		Map<String, String> map = new HashMap<>();
		try {
			DBHelper db = new DBHelper(context);
			try {
				for (EmoticonSetBean set : db.queryAllEmoticonSet()) {
					for (EmoticonBean bean : set.getEmoticonList()) {
						String uri = bean.getIconUri();
						if (bean.getContent() != null && uri != null && uri.startsWith(DRAWABLE_PREFIX)) {
							map.put(bean.getContent().trim(), uri.substring(DRAWABLE_PREFIX.length()));
						}
					}
				}
			} finally {
				db.cleanup();
			}
		} catch (RuntimeException e) {
			return Collections.emptyMap();
		}
		if (Utils.isInitDb(context)) {
			tokenCache = map;
		}
		return map;
	}

	/** An image span this view set over a token; removed when the text under it is no longer that token. */
	private static final class EmoticonSpan extends ImageSpan {

		final String token;

		EmoticonSpan(Drawable drawable, String token) {
			super(drawable, ImageSpan.ALIGN_BOTTOM);
			this.token = token;
		}
	}
}
