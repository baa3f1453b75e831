// Stand-in for the emoticon keyboard library (com.keyboard), written for this app.
package com.keyboard.bean;

import java.util.ArrayList;

/** A named set of emoticons shown as pages of line x row cells. */
public class EmoticonSetBean {

	/**
	 * Name, line and row are fixed at construction in this stub, while the library's set bean has
	 * setters for them as well.
	 */
	private final String name;
	private final int line;
	private final int row;
	private String iconUri;
	private int itemPadding;
	private int verticalSpacing;
	private boolean showDelBtn;
	private ArrayList<EmoticonBean> emoticonList = new ArrayList<>();

	public EmoticonSetBean(String name, int line, int row) {
		this.name = name;
		this.line = line;
		this.row = row;
	}

	public String getName() {
		return name;
	}

	public int getLine() {
		return line;
	}

	public int getRow() {
		return row;
	}

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	public int getItemPadding() {
		return itemPadding;
	}

	public void setItemPadding(int itemPadding) {
		this.itemPadding = itemPadding;
	}

	public int getVerticalSpacing() {
		return verticalSpacing;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public boolean isShowDelBtn() {
		return showDelBtn;
	}

	public void setShowDelBtn(boolean showDelBtn) {
		this.showDelBtn = showDelBtn;
	}

	/** Never null: a null list is stored as an empty one. */
	public ArrayList<EmoticonBean> getEmoticonList() {
		return emoticonList;
	}

	public void setEmoticonList(ArrayList<EmoticonBean> emoticonList) {
		this.emoticonList = emoticonList != null ? emoticonList : new ArrayList<>();
	}
}
