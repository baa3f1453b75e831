/*
 * Routes the app's image requests to the Universal Image Loader singleton. Each display and load
 * method first looks for the HTML entity "&amp;". Only if it is found is the entity turned back
 * into "&" and the whole URL decoded; the URL then goes straight to ImageLoader.getInstance(). The
 * display overload with a type string also passes the URL through getImageUrl, which maps URLs
 * lacking a listed image extension to a static path under BaseUrl built from their query
 * parameters, using the string helpers below.
 */
package com.allebex.forum.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片缓存工具类
 */
public class ImageLoaderManager {

	/**
	 * Matched case-sensitively, so both cases are listed; a mixed-case extension such as "Jpg" is
	 * not found.
	 */
	static ArrayList<String> imageSuffix = new ArrayList<String>(Arrays.asList("jpg", "JPG", "png", "PNG", "jpeg", "JPEG", "bmp", "BMP", "gif", "GIF"));
	static String BaseUrl = "http://www.site.example/";

	public static void displayImage(String imgUrl, ImageView imageView, String type) {
		// URLDecoder.decode also turns "+" into a space and uses the platform default charset; a
		// URL without "&amp;" is never decoded.
		if (imgUrl != null && imgUrl.contains("&amp;"))
			imgUrl = URLDecoder.decode(imgUrl.replace("&amp;", "&"));
		imgUrl = getImageUrl(imgUrl, type);
		ImageLoader.getInstance().displayImage(imgUrl, imageView);
	}

	public static void displayImage(String imgUrl, ImageView imageView) {
		if (imgUrl != null && imgUrl.contains("&amp;")) {
			imgUrl = URLDecoder.decode(imgUrl.replace("&amp;", "&"));
		}
		ImageLoader.getInstance().displayImage(imgUrl, imageView);
	}

	public static void displayImage(String imgUrl, ImageView imageView, DisplayImageOptions options) {
		if (imgUrl != null && imgUrl.contains("&amp;")) {
			imgUrl = URLDecoder.decode(imgUrl.replace("&amp;", "&"));
		}
		ImageLoader.getInstance().displayImage(imgUrl, imageView, options);
	}

	public static void displayImage(String imgUrl, ImageView imageView, ImageLoadingListener mImageLoadingListener) {
		if (imgUrl != null && imgUrl.contains("&amp;")) {
			imgUrl = URLDecoder.decode(imgUrl.replace("&amp;", "&"));
		}
		ImageLoader.getInstance().displayImage(imgUrl, imageView, mImageLoadingListener);
	}

	public static void displayImage(String imgUrl, ImageView imageView, DisplayImageOptions options, ImageLoadingListener mImageLoadingListener) {
		if (imgUrl != null && imgUrl.contains("&amp;")) {
			imgUrl = URLDecoder.decode(imgUrl.replace("&amp;", "&"));
		}
		ImageLoader.getInstance().displayImage(imgUrl, imageView, options, mImageLoadingListener);
	}

	public static void loadImage(String imgUrl, SimpleImageLoadingListener mSimpleImageLoadingListener) {
		if (imgUrl != null && imgUrl.contains("&amp;")) {
			imgUrl = URLDecoder.decode(imgUrl.replace("&amp;", "&"));
		}
		ImageLoader.getInstance().loadImage(imgUrl, mSimpleImageLoadingListener);
	}

	public static void loadImage(String imgUrl, DisplayImageOptions options, SimpleImageLoadingListener mSimpleImageLoadingListener) {
		if (imgUrl != null && imgUrl.contains("&amp;")) {
			imgUrl = URLDecoder.decode(imgUrl.replace("&amp;", "&"));
		}
		ImageLoader.getInstance().loadImage(imgUrl, options, mSimpleImageLoadingListener);
	}

	/**
	 * An instance method, unlike the others; loadImageSync blocks the calling thread until the
	 * bitmap is loaded or fails.
	 */
	public Bitmap loadImageSync(String imgUrl) {
		if (imgUrl != null && imgUrl.contains("&amp;")) {
			imgUrl = URLDecoder.decode(imgUrl.replace("&amp;", "&"));
		}
		return ImageLoader.getInstance().loadImageSync(imgUrl);
	}

	private static String getImageUrl(String imgUrl, String type) {
		// getExtension returns all text after the last dot, query included, so "a.jpg?x=1" gives
		// "jpg?x=1" and is rewritten as well; a null URL passes through unchanged.
		if (imgUrl != null && !imageSuffix.contains(getExtension(imgUrl))) {
			// Without "?" indexOf gives -1, so the whole URL is scanned for key=value pairs.
			String paramStr = imgUrl.substring(imgUrl.indexOf("?") + 1);
			Map<String, String> params = new HashMap<String, String>();
			String[] arrSplit = paramStr.split("(\\?|\\&)");
			for (String param : arrSplit) {
				// Pieces without a value are skipped; "k=a=b" keeps only "a", and a repeated key
				// keeps its last value.
				String[] arrSplitEqual = param.split("(=)");
				if (arrSplitEqual != null && arrSplitEqual.length > 1) {
					params.put(arrSplitEqual[0], arrSplitEqual[1]);
				}
			}
			StringBuffer tranUrl = new StringBuffer();
			if ("avatar".equalsIgnoreCase(type)) {
				tranUrl.append(BaseUrl).append("uc_server/data/avatar/000/");
				if (params.containsKey("uid")) {
					// Example: uid=1234 pads to "001234", giving .../00/12/34_avatar_middle.jpg;
					// digits beyond six all land in the last part.
					String uid = fillLeft(params.get("uid"), 6, "0");
					String folder1 = uid.substring(0, 2);
					String folder2 = uid.substring(2, 4);
					String folder3 = uid.substring(4);
					tranUrl.append(folder1).append("/").append(folder2).append("/").append(folder3).append("_");
				}
				tranUrl.append("avatar_middle.jpg");
			} else {
				tranUrl.append(BaseUrl).append("data/attachment/image/000/");
				if (params.containsKey("aid")) {
					// aid is padded to four characters so the substrings below stay in range.
					String aid = fillLeft(params.get("aid"), 4, "0");
					// Example: aid=56 pads to "0056", so folder3 is empty; with size=200x150 the
					// path ends in 00/56/_200_150.jpg.
					String folder1 = aid.substring(0, 2);
					String folder2 = aid.substring(2, 4);
					String folder3 = aid.substring(4);
					tranUrl.append(folder1).append("/").append(folder2).append("/").append(folder3).append("_");
				}
				if (params.containsKey("size")) {
					tranUrl.append(params.get("size").replaceAll("x", "_")).append(".jpg");
				}
			}
			imgUrl = tranUrl.toString();
		}
		return imgUrl;
	}

	/***
	 * 字符串左边补字符
	 * 
	 * @param content
	 *            要补的字符串
	 * @param length
	 *            共补到多少位
	 * @param fill
	 *            补的字符
	 */
	public static String fillLeft(String content, int length, String fill) {
		// Adds fill (length - content.length()) times, none if content is already that long; a
		// longer fill string is repeated whole. Null content comes back as null.
		StringBuffer sb = new StringBuffer();
		if (content != null) {
			for (int i = 0; i < length - content.length(); i++) {
				sb.append(fill);
			}
			content = sb.toString() + content;
		}
		return content;
	}

	public static String getExtension(final String fileName) {
		String result = "";
		// Calls indexOf on fileName, so fileName must not be null.
		if (-1 == fileName.indexOf(".")) {
			result = "";
		} else {
			final String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
			result = trimToEmpty(ext);
		}

		return result;
	}

	public static boolean hasExtension(final String fileName) {
		// True for every input except a string equal to "", including null, since
		// equalsIgnoreCase(null, "") is false.
		return !equalsIgnoreCase(fileName, "");
	}

	public static boolean equalsIgnoreCase(final String str1, final String str2) {
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}

	public static String trimToEmpty(final String str) {
		return str == null ? "" : str.trim();
	}
}
