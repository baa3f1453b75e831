// Stand-in for the emoticon keyboard library (com.keyboard), written for this app.
package com.keyboard.utils;

import com.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

/** Holds what an emoticon keyboard shows; made with {@link Builder}. */
public class EmoticonsKeyboardBuilder {

	public final Builder builder;

	private EmoticonsKeyboardBuilder(Builder builder) {
		this.builder = builder;
	}

	/** The emoticon sets given to the builder; never null. */
	public ArrayList<EmoticonSetBean> getEmoticonSetBeanList() {
		return builder.getEmoticonSetBeanList();
	}

	public static class Builder {

		private ArrayList<EmoticonSetBean> emoticonSetBeanList = new ArrayList<>();

		public Builder setEmoticonSetBeanList(ArrayList<EmoticonSetBean> emoticonSetBeanList) {
			this.emoticonSetBeanList = emoticonSetBeanList != null ? emoticonSetBeanList : new ArrayList<>();
			return this;
		}

		public ArrayList<EmoticonSetBean> getEmoticonSetBeanList() {
			return emoticonSetBeanList;
		}

		public EmoticonsKeyboardBuilder build() {
			return new EmoticonsKeyboardBuilder(this);
		}
	}
}
