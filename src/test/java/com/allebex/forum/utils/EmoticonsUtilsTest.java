/*
 * Checks EmoticonsUtils under Robolectric in three ways. getExpressionString must set an image
 * span over each known "{:...:}" token and leave the text unchanged. The sets that the application
 * seeds at start must reach the keyboard builder in their order. ParseData must skip entries with
 * no token and drop the file extension from icon names.
 */
package com.allebex.forum.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;
import com.keyboard.utils.Utils;
import com.keyboard.utils.imageloader.ImageBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EmoticonsUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void everyKnownTokenBecomesAnImage() {
		String text = "早{:1_1:}上{:yeye:}好{:5_314:}{:9_9:}";
		SpannableString spanned = EmoticonsUtils.getExpressionString(context, text);

		ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
		// There are four tokens but only three spans, because {:9_9:} has the token form but no
		// known emoticon.
		assertEquals("the unknown {:9_9:} stays text", 3, spans.length);
		assertEquals(text.indexOf("{:1_1:}"), spanned.getSpanStart(spans[0]));
		// 7 is the length of "{:1_1:}", so the span covers exactly the token.
		assertEquals(text.indexOf("{:1_1:}") + 7, spanned.getSpanEnd(spans[0]));
		assertEquals(text.indexOf("{:yeye:}"), spanned.getSpanStart(spans[1]));
		assertEquals(text.indexOf("{:5_314:}"), spanned.getSpanStart(spans[2]));
		assertEquals(text, spanned.toString());

		SpannableString afterColon = EmoticonsUtils.getExpressionString(context, "注意: 早{:1_1:}");
		assertEquals("a colon before a token leaves the token whole", 1, afterColon.getSpans(0, afterColon.length(), ImageSpan.class).length);
	}

	@Test
	public void seededSetsReachTheKeyboard() throws InterruptedException {
		// the application seeds the sets on a thread of its own at start
		for (int i = 0; i < 100 && !Utils.isInitDb(context); i++) {
			Thread.sleep(50);
		}

		ArrayList<EmoticonSetBean> sets = EmoticonsUtils.getSimpleBuilder(context).getEmoticonSetBeanList();
		assertEquals(3, sets.size());
		assertEquals("emoji", sets.get(0).getName());
		assertEquals(EmoticonsUtils.emojiArray.length, sets.get(0).getEmoticonList().size());
		assertEquals("{:1_1:}", sets.get(0).getEmoticonList().get(0).getContent());
		assertEquals(EmoticonsUtils.fishtArray.length, sets.get(1).getEmoticonList().size());
		assertEquals(EmoticonsUtils.xhsemojiArray.length, sets.get(2).getEmoticonList().size());
	}

	@Test
	public void parseDataSkipsMalformedEntriesAndDropsExtension() {
		// Of four entries, two are kept: the empty one and "no_token.png", which has no token
		// after a comma, are skipped. "emoji_smile.png" loses its extension, and "fisht_yeye",
		// which has none, is used as it is.
		ArrayList<EmoticonBean> beans = EmoticonsUtils.ParseData(
				new String[]{"emoji_smile.png,{:1_1:}", "", "no_token.png", "fisht_yeye,{:yeye:}"}, 0, ImageBase.Scheme.DRAWABLE);

		assertEquals(2, beans.size());
		assertEquals(ImageBase.Scheme.DRAWABLE.toUri("emoji_smile"), beans.get(0).getIconUri());
		assertEquals("{:1_1:}", beans.get(0).getContent());
		assertEquals(ImageBase.Scheme.DRAWABLE.toUri("fisht_yeye"), beans.get(1).getIconUri());
	}
}
