/*
 * The main post of a thread page, held as a serializable bean with no logic. It combines identity
 * and permission data (tid, fid, pid, readperm), author and time data, counters, and per-user
 * flags such as isFav, isFollow and isRecommend. It also holds the body as ThreadContent segments
 * and optional parts for an activity, a topic and an auction. The flags are ints compared with 1,
 * not booleans.
 */
package com.allebex.forum.model;

import java.io.Serializable;
import java.util.List;

/**
 * 帖子详情里的主帖信息
 */
public class ThreadInfo implements Serializable {
	private int tid;
	private int fid;
	private int pid; // 主帖的 pid，举报时用
	private int readperm; // 阅读权限
	private int authorid;
	private String author;
	private String authorAvatar;
	private int authorGender;
	private String subject;
	private String dateline; // 显示用的时间，可能带 HTML
	private String lastpost;
	/**
	 * dbdateline and dblastpost are the raw counterparts of the display texts dateline and
	 * lastpost; they are kept as Strings, so parse them before any time arithmetic.
	 */
	private String dbdateline;
	private String dblastpost;
	private String lastposter;
	private int replies;
	private int views;
	private int isFav; // 1 已收藏
	private int isFollow; // 1 已关注楼主
	/**
	 * special, closed, typeid, status and favtimes are passed through as ints; this class gives
	 * them no meaning and checks no ranges.
	 */
	private int special;
	private int closed;
	private int isapp; // 1 可在客户端编辑
	private int typeid;
	/**
	 * Nothing here ties this count to recommend.size(). After a local like, the count, the
	 * recommend list and isRecommend must each be updated for the page to agree with itself.
	 */
	private int recommend_add; // 赞的数量
	/**
	 * Recommend compares by uid only, so recommend.contains or remove with a Recommend carrying
	 * the current uid finds that user's entry whatever its username.
	 */
	private List<Recommend> recommend; // 赞过的用户
	private int isRecommend; // 1 我已赞
	private int status;
	private int favtimes;
	private String stampName;
	/**
	 * Main post body as ordered segments; each segment's type decides which of its fields apply.
	 */
	private List<ThreadContent> content;
	/**
	 * These three are optional parts, and a null value means none was set, so check each one
	 * before use.
	 */
	private ActivityInfo activityInfo; // 活动报名
	private TopicType topicInfo; // 所属话题
	private AuctionInfo auctionInfo; // 竞拍/兑换

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getReadperm() {
		return readperm;
	}

	public void setReadperm(int readperm) {
		this.readperm = readperm;
	}

	public int getAuthorid() {
		return authorid;
	}

	public void setAuthorid(int authorid) {
		this.authorid = authorid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorAvatar() {
		return authorAvatar;
	}

	public void setAuthorAvatar(String authorAvatar) {
		this.authorAvatar = authorAvatar;
	}

	public int getAuthorGender() {
		return authorGender;
	}

	public void setAuthorGender(int authorGender) {
		this.authorGender = authorGender;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getLastpost() {
		return lastpost;
	}

	public void setLastpost(String lastpost) {
		this.lastpost = lastpost;
	}

	public String getDbdateline() {
		return dbdateline;
	}

	public void setDbdateline(String dbdateline) {
		this.dbdateline = dbdateline;
	}

	public String getDblastpost() {
		return dblastpost;
	}

	public void setDblastpost(String dblastpost) {
		this.dblastpost = dblastpost;
	}

	public String getLastposter() {
		return lastposter;
	}

	public void setLastposter(String lastposter) {
		this.lastposter = lastposter;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getIsFav() {
		return isFav;
	}

	public void setIsFav(int isFav) {
		this.isFav = isFav;
	}

	public int getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}

	public int getSpecial() {
		return special;
	}

	public void setSpecial(int special) {
		this.special = special;
	}

	public int getClosed() {
		return closed;
	}

	public void setClosed(int closed) {
		this.closed = closed;
	}

	public int getIsapp() {
		return isapp;
	}

	public void setIsapp(int isapp) {
		this.isapp = isapp;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public int getRecommend_add() {
		return recommend_add;
	}

	public void setRecommend_add(int recommend_add) {
		this.recommend_add = recommend_add;
	}

	public List<Recommend> getRecommend() {
		return recommend;
	}

	public void setRecommend(List<Recommend> recommend) {
		this.recommend = recommend;
	}

	public int getIsRecommend() {
		return isRecommend;
	}

	public void setIsRecommend(int isRecommend) {
		this.isRecommend = isRecommend;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFavtimes() {
		return favtimes;
	}

	public void setFavtimes(int favtimes) {
		this.favtimes = favtimes;
	}

	public String getStampName() {
		return stampName;
	}

	public void setStampName(String stampName) {
		this.stampName = stampName;
	}

	public List<ThreadContent> getContent() {
		return content;
	}

	public void setContent(List<ThreadContent> content) {
		this.content = content;
	}

	public ActivityInfo getActivityInfo() {
		return activityInfo;
	}

	public void setActivityInfo(ActivityInfo activityInfo) {
		this.activityInfo = activityInfo;
	}

	public TopicType getTopicInfo() {
		return topicInfo;
	}

	public void setTopicInfo(TopicType topicInfo) {
		this.topicInfo = topicInfo;
	}

	public AuctionInfo getAuctionInfo() {
		return auctionInfo;
	}

	public void setAuctionInfo(AuctionInfo auctionInfo) {
		this.auctionInfo = auctionInfo;
	}
}
