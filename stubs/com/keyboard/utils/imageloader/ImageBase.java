// Stand-in for the emoticon keyboard library (com.keyboard), written for this app.
package com.keyboard.utils.imageloader;

/** Image uri schemes used for emoticon icons, e.g. "drawable://emoji_smile". */
public class ImageBase {

	public enum Scheme {
		/**
		 * Only DRAWABLE exists in this stub; the library's Scheme also covers http, file, content
		 * and assets uris.
		 */
		DRAWABLE("drawable");

		private final String uriPrefix;

		Scheme(String scheme) {
			this.uriPrefix = scheme + "://";
		}

		/** Adds this scheme's prefix: DRAWABLE.toUri("emoji_smile") is "drawable://emoji_smile". */
		public String toUri(String path) {
			return uriPrefix + path;
		}
	}
}
