/*
 * Turns three built-in emoticon tables into stored keyboard sets and into inline images in text.
 * Each table entry pairs a drawable file name with the text code that stands for it.
 * initEmoticonsDB parses the tables with ParseData and stores them as named sets, once per
 * install, and getSimpleBuilder or getBuilder later read those sets back to configure a keyboard
 * builder. For display, getExpressionString fills a shared code-to-drawable-name map from the same
 * tables, and dealExpression uses it to cover each known code with a scaled ImageSpan.
 */
package com.allebex.forum.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;
import com.keyboard.db.DBHelper;
import com.keyboard.utils.EmoticonsKeyboardBuilder;
import com.keyboard.utils.Utils;
import com.keyboard.utils.imageloader.ImageBase;
import com.keyboard.view.EmoticonsEditText;
import com.allebex.forum.R;
import com.allebex.forum.model.Face;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonsUtils {

    /**
     * Shared code-to-resource-name cache, for example "{:1_1:}" to "emoji_smile". It starts empty
     * and is filled by getEmojiMap on the first call to getExpressionString or
     * setExpressionString, and again whenever it is found empty.
     */
    private static HashMap<String, String> mEmojiMap = new HashMap<String, String>();
    /**
     * @Fields emojiArray :emoji 表情
     */
    public static String[] emojiArray = new String[]{"emoji_smile.png,{:1_1:}", "emoji_sad.png,{:1_2:}", "emoji_biggrin.png,{:1_3:}", "emoji_cry.png,{:1_4:}",
            "emoji_huffy.png,{:1_5:}", "emoji_shocked.png,{:1_6:}", "emoji_tongue.png,{:1_7:}", "emoji_shy.png,{:1_8:}",
            "emoji_titter.png,{:1_9:}", "emoji_sweat.png,{:1_10:}", "emoji_mad.png,{:1_11:}", "emoji_lol.png,{:1_12:}",
            "emoji_loveliness.png,{:1_13:}", "emoji_funk.png,{:1_14:}", "emoji_curse.png,{:1_15:}", "emoji_dizzy.png,{:1_16:}",
            "emoji_shutup.png,{:1_17:}", "emoji_sleepy.png,{:1_18:}", "emoji_hug.png,{:1_19:}", "emoji_victory.png,{:1_20:}",
            "emoji_time.png,{:1_21:}", "emoji_kiss.png,{:1_22:}", "emoji_handshake.png,{:1_23:}", "emoji_call.png,{:1_24:}"};

    /**
     * Same "file name,code" format as emojiArray. Each entry must hold exactly one comma or it is
     * skipped, and getEmojiMap also needs a dot in the file part.
     */
    public static String[] fishtArray = new String[]{"fisht_yeye.png,{:yeye:}", "fisht_aqie.png,{:aqie:}", "fisht_baishou.png,{:baishou:}",
            "fisht_baishous.png,{:baishous:}", "fisht_banzheng.png,{:banzheng:}", "fisht_baolb.png,{:baolb:}", "fisht_baozou.png,{:baozou:}",
            "fisht_bengda.png,{:bengda:}", "fisht_benmingnian.png,{:benmingnian:}", "fisht_bolang.png,{:bolang:}", "fisht_buhaoxiao.png,{:buhaoxiao:}",
            "fisht_bz.png,{:bz:}", "fisht_chiluobo.png,{:chiluobo:}", "fisht_chouyan.png,{:chouyan:}", "fisht_chuaiqi.png,{:chuaiqi:}",
            "fisht_dabianc.png,{:dabianc:}", "fisht_dage.png,{:dage:}", "fisht_dangang.png,{:dangang:}", "fisht_dapeng.png,{:dapeng:}",
            "fisht_dbolang.png,{:dbolang:}", "fisht_ddd.png,{:ddd:}", "fisht_deng.png,{:deng:}", "fisht_diaotuzi.png,{:diaotuzi:}",
            "fisht_ding.png,{:ding:}", "fisht_en.png,{:en:}", "fisht_er.png,{:er:}", "fisht_erh.png,{:erh:}",
            "fisht_fk.png,{:fk:}", "fisht_flytu.png,{:flytu:}", "fisht_gd.png,{:gd:}", "fisht_gf.png,{:gf:}",
            "fisht_hkx.png,{:hkx:}", "fisht_huang.png,{:huang:}", "fisht_hx.png,{:hx:}",
            "fisht_hxx.png,{:hxx:}", "fisht_hy.png,{:hy:}", "fisht_jiong.png,{:jiong:}",
            "fisht_jjj.png,{:jjj:}", "fisht_jlgl.png,{:jlgl:}", "fisht_jump.png,{:jump:}",
            "fisht_jx.png,{:jx:}", "fisht_jxx.png,{:jxx:}", "fisht_jy.png,{:jy:}",
            "fisht_k.png,{:k:}", "fisht_killer.png,{:killer:}", "fisht_lks.png,{:lks:}",
            "fisht_lll.png,{:lll:}", "fisht_llmm.png,{:llmm:}", "fisht_llq.png,{:llq:}",
            "fisht_love.png,{:love:}", "fisht_lunt.png,{:lunt:}", "fisht_lxpx.png,{:lxpx:}",
            "fisht_merry.png,{:merry:}", "fisht_miao.png,{:miao:}", "fisht_music.png,{:music:}",
            "fisht_nono.png,{:nono:}", "fisht_ns.png,{:ns:}", "fisht_oha.png,{:oha:}",
            "fisht_oye.png,{:oye:}", "fisht_paxing.png,{:paxing:}", "fisht_qianzhou.png,{:qianzhou:}",
            "fisht_qiliang.png,{:qiliang:}", "fisht_qiqiutu.png,{:qiqiutu:}", "fisht_shuab.png,{:shuab:}",
            "fisht_shuaiqi.png,{:shuaiqi:}", "fisht_smile.png,{:smile:}", "fisht_super.png,{:super:}",
            "fisht_swim.png,{:swim:}", "fisht_sy.png,{:sy:}", "fisht_tangangsi.png,{:tangangsi:}",
            "fisht_thx.png,{:thx:}", "fisht_tiaosheng.png,{:tiaosheng:}", "fisht_tou.png,{:tou:}",
            "fisht_wansheng.png,{:wansheng:}", "fisht_wao.png,{:wao:}", "fisht_weiqu.png,{:weiqu:}",
            "fisht_wenhao.png,{:wenhao:}", "fisht_wode.png,{:wode:}", "fisht_wunai.png,{:wunai:}",
            "fisht_xipi.png,{:xipi:}", "fisht_yaoya.png,{:yaoya:}", "fisht_yaqian.png,{:yaqian:}",
            "fisht_yinx.png,{:yinx:}", "fisht_yizi.png,{:yizi:}", "fisht_yohe.png,{:yohe:}",
            "fisht_zahan.png,{:zahan:}", "fisht_zhanchi.png,{:zhanchi:}", "fisht_zhouma.png,{:zhouma:}",
            "fisht_zk.png,{:zk:}", "fisht_zkk.png,{:zkk:}", "fisht_zm.png,{:zm:}",
            "fisht_zouren.png,{:zouren:}", "fisht_zzz.png,{:zzz:}", "fisht_baos.png,{:baos:}",
            "fisht_yaos.png,{:yaos:}", "fisht_xz.png,{:4_320:}", "fisht_eu.png,{:4_317:}", "fisht_uu.png,{:4_316:}"};

    public static String[] xhsemojiArray = new String[]{"xhsemoji_86.png,{:5_314:}", "xhsemoji_57.png,{:5_312:}", "xhsemoji_69.png,{:5_310:}",
            "xhsemoji_58.png,{:5_308:}", "xhsemoji_79.png,{:5_306:}", "xhsemoji_90.png,{:5_304:}", "xhsemoji_65.png,{:5_302:}",
            "xhsemoji_91.png,{:5_300:}", "xhsemoji_74.png,{:5_298:}", "xhsemoji_93.png,{:5_296:}", "xhsemoji_87.png,{:5_294:}",
            "xhsemoji_83.png,{:5_292:}", "xhsemoji_66.png,{:5_290:}", "xhsemoji_63.png,{:5_288:}", "xhsemoji_67.png,{:5_286:}",
            "xhsemoji_94.png,{:5_284:}", "xhsemoji_89.png,{:5_282:}", "xhsemoji_76.png,{:5_280:}", "xhsemoji_72.png,{:5_278:}",
            "xhsemoji_75.png,{:5_315:}", "xhsemoji_88.png,{:5_313:}", "xhsemoji_77.png,{:5_311:}", "xhsemoji_60.png,{:5_309:}",
            "xhsemoji_85.png,{:5_307:}", "xhsemoji_68.png,{:5_305:}", "xhsemoji_73.png,{:5_303:}", "xhsemoji_92.png,{:5_301:}",
            "xhsemoji_84.png,{:5_299:}", "xhsemoji_80.png,{:5_297:}", "xhsemoji_64.png,{:5_295:}", "xhsemoji_78.png,{:5_293:}",
            "xhsemoji_62.png,{:5_291:}", "xhsemoji_59.png,{:5_289:}", "xhsemoji_61.png,{:5_287:}", "xhsemoji_81.png,{:5_285:}",
            "xhsemoji_82.png,{:5_283:}", "xhsemoji_71.png,{:5_281:}", "xhsemoji_56.png,{:5_279:}", "xhsemoji_70.png,{:5_277:}"};

    /**
     * The database work runs on a new thread, so the caller returns before the sets exist. The
     * flag is set only after all three sets are inserted, so if the thread fails part way, the
     * next call runs the whole insertion again.
     */
    public static void initEmoticonsDB(final Context context) {
        boolean isInited = Utils.isInitDb(context);
        if (!isInited) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    DBHelper DBHelper = new DBHelper(context);
                    //emoji
                    ArrayList<EmoticonBean> emojifaceArray = ParseData(emojiArray, 0, ImageBase.Scheme.DRAWABLE);
                    // Each set is stored under its table's name, and getSimpleBuilder looks sets
                    // up by exactly these names. All three sets get the same 3 and 7 constructor
                    // arguments, padding 20, spacing 10 and a delete button.
                    EmoticonSetBean emojiEmoticonSetBean = new EmoticonSetBean("emoji", 3, 7);
                    emojiEmoticonSetBean.setIconUri("drawable://icon_emoji");
                    emojiEmoticonSetBean.setItemPadding(20);
                    emojiEmoticonSetBean.setVerticalSpacing(10);
                    emojiEmoticonSetBean.setShowDelBtn(true);
                    emojiEmoticonSetBean.setEmoticonList(emojifaceArray);
                    DBHelper.insertEmoticonSet(emojiEmoticonSetBean);

                    //fisht
                    ArrayList<EmoticonBean> fishtfaceArray = ParseData(fishtArray, 0, ImageBase.Scheme.DRAWABLE);
                    EmoticonSetBean fishtEmoticonSetBean = new EmoticonSetBean("fisht", 3, 7);
                    fishtEmoticonSetBean.setIconUri("drawable://fisht_baishou");
                    fishtEmoticonSetBean.setItemPadding(20);
                    fishtEmoticonSetBean.setVerticalSpacing(10);
                    fishtEmoticonSetBean.setShowDelBtn(true);
                    fishtEmoticonSetBean.setEmoticonList(fishtfaceArray);
                    DBHelper.insertEmoticonSet(fishtEmoticonSetBean);

                    ArrayList<EmoticonBean> xhsfaceArray = ParseData(xhsemojiArray, 0, ImageBase.Scheme.DRAWABLE);
                    EmoticonSetBean xhsEmoticonSetBean = new EmoticonSetBean("xhsemoji", 3, 7);
                    xhsEmoticonSetBean.setIconUri("drawable://xhsemoji_56");
                    xhsEmoticonSetBean.setItemPadding(20);
                    xhsEmoticonSetBean.setVerticalSpacing(10);
                    xhsEmoticonSetBean.setShowDelBtn(true);
                    xhsEmoticonSetBean.setEmoticonList(xhsfaceArray);
                    DBHelper.insertEmoticonSet(xhsEmoticonSetBean);

                    // The helper is cleaned up before the flag is written, so a true flag means
                    // every insert call has returned.
                    DBHelper.cleanup();

                    Utils.setIsInitDb(context, true);
                }
            }).start();
        }
    }

    /**
     * Reads back the sets stored under the three table names and passes them to a new keyboard
     * builder. The helper is cleaned up before the list is used.
     */
    public static EmoticonsKeyboardBuilder getSimpleBuilder(Context context) {
        DBHelper DBHelper = new DBHelper(context);
        ArrayList<EmoticonSetBean> mEmoticonSetBeanList;
        mEmoticonSetBeanList = DBHelper.queryEmoticonSet(new String[]{"emoji", "fisht", "xhsemoji"});
        DBHelper.cleanup();
        ArrayList<Face> mAppBeanList = new ArrayList<Face>();
        String[] funcArray = context.getResources().getStringArray(R.array.apps_func);
        String[] funcIconArray = context.getResources().getStringArray(R.array.apps_func_icon);
        for (int i = 0; i < funcArray.length; i++) {
            Face bean = new Face();
            bean.setId(i);
            bean.setIcon(funcIconArray[i]);
            bean.setFuncName(funcArray[i]);
            mAppBeanList.add(bean);
        }
        EmoticonsKeyboardBuilder keyboardBuilder = new EmoticonsKeyboardBuilder.Builder()
                .setEmoticonSetBeanList(mEmoticonSetBeanList)
                .build();
        return keyboardBuilder;
    }

    /**
     * Same as getSimpleBuilder, except that it reads every stored set rather than the three named
     * ones.
     */
    public static EmoticonsKeyboardBuilder getBuilder(Context context) {
        DBHelper DBHelper = new DBHelper(context);
        ArrayList<EmoticonSetBean> mEmoticonSetBeanList;
        mEmoticonSetBeanList = DBHelper.queryAllEmoticonSet();
        DBHelper.cleanup();
        ArrayList<Face> mAppBeanList = new ArrayList<Face>();
        String[] funcArray = context.getResources().getStringArray(R.array.apps_func);
        String[] funcIconArray = context.getResources().getStringArray(R.array.apps_func_icon);
        for (int i = 0; i < funcArray.length; i++) {
            Face bean = new Face();
            bean.setId(i);
            bean.setIcon(funcIconArray[i]);
            bean.setFuncName(funcArray[i]);
            mAppBeanList.add(bean);
        }
        EmoticonsKeyboardBuilder keyboardBuilder = new EmoticonsKeyboardBuilder.Builder()
                .setEmoticonSetBeanList(mEmoticonSetBeanList)
                .build();
        return keyboardBuilder;
    }

    /**
     * Turns "file,code" entries into beans that carry eventType, an image URI made by scheme, and
     * the code. Empty entries, and entries that do not split into exactly two parts, are skipped,
     * so the list may be shorter than arry or empty. Any exception, including a null arry, makes
     * it return null rather than a partial list.
     */
    public static ArrayList<EmoticonBean> ParseData(String[] arry, long eventType, ImageBase.Scheme scheme) {
        try {
            ArrayList<EmoticonBean> list = new ArrayList<EmoticonBean>();
            String fileName;
            EmoticonBean bean;
            for (int i = 0; i < arry.length; i++) {
                if (TextUtils.isEmpty(arry[i])) continue;
                String[] text = arry[i].trim().toString().split(",");
                if (text != null && text.length == 2) {
                    // Only the drawable scheme drops the extension, cutting at the last dot:
                    // "emoji_smile.png" becomes "emoji_smile" before toUri. Other schemes get the
                    // file part unchanged.
                    if (scheme == ImageBase.Scheme.DRAWABLE) {
                        if (text[0].contains(".")) {
                            fileName = scheme.toUri(text[0].substring(0, text[0].lastIndexOf(".")));
                        } else {
                            fileName = scheme.toUri(text[0]);
                        }
                    } else {
                        fileName = scheme.toUri(text[0]);
                    }
                    // The whole entry was trimmed, but text on either side of the comma is not, so
                    // a space after the comma stays in the code.
                    String content = text[1];
                    bean = new EmoticonBean(eventType, fileName, content);
                    list.add(bean);
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns str with every code found in the shared map covered by an image span, while unknown
     * codes stay as text. An exception from dealExpression is printed, and the string is returned
     * with the spans set before the failure.
     */
    public static SpannableString getExpressionString(Context context, String str) {
        if (mEmojiMap == null || mEmojiMap.size() == 0) {
            mEmojiMap = getEmojiMap();
        }
        SpannableString spannableString = new SpannableString(str);
        // There are three alternatives: short smileys such as ";P" or ":'(", brace codes matched
        // lazily from "{:" to the next ":}", and colon-wrapped words whose first inner character
        // is not "{". The {0} groups match nothing. Matching ignores case but the map lookup does
        // not, so "{:LOVE:}" matches and is then skipped. Short smileys have no keys in these
        // tables.
        Pattern sinaPatten = Pattern.compile(
                ";P|:(D|P|\\'\\(|\\$|L|Q|handshake|lol|o|@|\\()|\\{:.*?:\\}|(\\{{0}):[^\\{][^\\{]*?:(\\}{0})", Pattern.CASE_INSENSITIVE);
        try {
            dealExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }

    /**
     * Appends only the pattern matches found in str to mContentTV, each trimmed and in order, and
     * drops the text between them. For example, "hi {:1_1:} there {:2:}" appends "{:1_1:}{:2:}".
     * No spans are set here.
     */
    public static void setExpressionString(Context context, String str, EmoticonsEditText mContentTV) {
        if (mEmojiMap == null || mEmojiMap.size() == 0) {
            mEmojiMap = getEmojiMap();
        }
        SpannableString spannableString = new SpannableString(str);
        Pattern sinaPatten = Pattern.compile(
                ";P|:(D|P|\\'\\(|\\$|L|Q|handshake|lol|o|@|\\()|\\{:.*?:\\}|(\\{{0}):[^\\{][^\\{]*?:(\\}{0})", Pattern.CASE_INSENSITIVE);

        Matcher matcher = sinaPatten.matcher(str);
        while (matcher.find()) {
            String symbol = matcher.group();
            if (matcher.start() < 0) {
                continue;
            }
            mContentTV.append(symbol.trim());
        }

    }

    /**
     * Sets a span for the first usable match at or after start, then recurses from that match's
     * end, so each recursion level handles one emoticon. Each level builds a new matcher that
     * rescans from index 0 and drops earlier matches through the start check. Setting spans leaves
     * the text unchanged, so the offsets stay valid across levels.
     */
    private static void dealExpression(Context context, SpannableString spannableString, Pattern patten, int start) throws Exception {
        Matcher matcher = patten.matcher(spannableString);
        float density = DeviceUtils.getScreenDensity(context);
        // A zero density falls back to 1 so that images are not zero-sized.
        if (density == 0) {
            density = 1;
        }
        // The cast applies to density before the multiply, so the size steps in whole multiples of
        // 60: density 1.5 gives 60 pixels and 3.0 gives 180.
        int width = (int) density * 60;
        while (matcher.find()) {
            String key = matcher.group();
            if (matcher.start() < start) {
                continue;
            }
            String value = mEmojiMap.get(key.trim());
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // The map value is a drawable name resolved at runtime; a name with no drawable in
            // this package gives 0 and is skipped.
            int resId = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
            if (resId == 0) {
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            // Every image is scaled to a width-by-width square, whatever its own shape.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, width, true);
            ImageSpan imageSpan = new ImageSpan(bitmap);
            int end = matcher.start() + key.length();
            spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // An emoticon that ends the string leaves nothing to scan. Otherwise the recursive
            // call handles the rest, and the break keeps this loop from handling those matches a
            // second time.
            if (end < spannableString.length()) {
                dealExpression(context, spannableString, patten, end);
            }
            break;
        }
    }

    /**
     * Builds the pairs from the three tables in order, trimming the code and cutting the file name
     * at its first dot, so "emoji_smile.png,{:1_1:}" gives "{:1_1:}" to "emoji_smile". A code
     * repeated across tables keeps the last table's file. A file part without a dot makes indexOf
     * return -1, and substring then throws.
     */
    private static HashMap<String, String> getEmojiMap() {
        HashMap<String, String> emojiMap = new HashMap<String, String>();
        String[] text = null;
        for (int i = 0; i < emojiArray.length; i++) {
            if (TextUtils.isEmpty(emojiArray[i])) continue;
            text = emojiArray[i].trim().toString().split(",");
            if (text != null && text.length == 2) {
                emojiMap.put(text[1].trim(), text[0].substring(0, text[0].indexOf(".")));
            }
        }
        for (int i = 0; i < fishtArray.length; i++) {
            if (TextUtils.isEmpty(fishtArray[i])) continue;
            text = fishtArray[i].trim().toString().split(",");
            if (text != null && text.length == 2) {
                emojiMap.put(text[1].trim(), text[0].substring(0, text[0].indexOf(".")));
            }
        }
        for (int i = 0; i < xhsemojiArray.length; i++) {
            if (TextUtils.isEmpty(xhsemojiArray[i])) continue;
            text = xhsemojiArray[i].trim().toString().split(",");
            if (text != null && text.length == 2) {
                emojiMap.put(text[1].trim(), text[0].substring(0, text[0].indexOf(".")));
            }
        }
        return emojiMap;
    }

}
