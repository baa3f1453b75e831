/*
 * Static fields shared by every screen for the life of the process: a flag set here stays set
 * until some code writes false back, and a cached object stays until it is overwritten.
 */
package com.allebex.forum;

import com.allebex.forum.model.Forum;
import com.allebex.forum.model.Friends;
import com.baidu.location.BDLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared between screens: flags that tell a screen to reload when it shows again, and the
 * values one screen leaves for another.
 */
public class Datas {

	public static boolean needHomeFresh = false; // 首页关注列表需刷新
	public static int homeIsFav = 0; // 是否关注了圈子
	public static boolean needTopicFresh = false; // 发现列表需刷新
	public static boolean needMemberHomeFresh = false; // 个人主页列表需刷新
	public static boolean needForumFresh = false; // 圈子页列表需刷新
	public static boolean needCircleItemFresh = false; // 圈子分类列表需刷新
	public static boolean needCircleRecommentFresh = false; // 推荐圈子需刷新
	/**
	 * A plain HashMap keyed by forum id, so a fid that was never stored gives null from get, not
	 * 0, and unboxing that null into an int throws.
	 */
	public static Map<Integer, Integer> circleFavMap = new HashMap<Integer, Integer>(); // fid -> isFav

	public static Forum commentNewTopic; // 正在评论的话题（最新）
	public static Forum commentHotTopic; // 正在评论的话题（热门）
	public static Forum commentFollowTopic; // 正在评论的话题（关注）

	public static int chatFromUid = 0; // 刚查看过的聊天对象
	public static boolean cleanNotice = false; // 退出登录后清除提醒
	public static BDLocation mBDLocation; // 最近一次定位
	public static List<Friends> mNearbys; // 附近的人
}
