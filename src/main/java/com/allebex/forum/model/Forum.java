/*
 * One topic as shown in topic lists, with ids, the author, time strings, counters, int flags and
 * an optional list of cover images, and no logic; Datas keeps three of these as the topics
 * currently being commented on.
 */
package com.allebex.forum.model;

import java.util.List;

/**
 * 话题
 */
public class Forum {
	private int tid;
	private String subject;
	private String author;
	/**
	 * lastpost is already text for display, while dbdateline and dblastpost are separate String
	 * fields; nothing here derives any of them from another, so sorting by time needs the caller
	 * to parse.
	 */
	private String dateline;
	/**
	 * Counters are plain ints with no bounds check: a setter accepts any value, negatives
	 * included, and a counter that is never set reads as 0.
	 */
	private int replies; // 评论数
	private int readperm; // 阅读权限
	private int authorid;
	private String typeName; // 所属话题名
	private int typeId; // 所属话题 id
	private String avatar; // 作者头像
	private String lastpost; // 最后回复时间（显示用）
	private String dbdateline;
	private String dblastpost;
	/**
	 * recommend_add and isRecommend are independent fields, so code that records a like must
	 * update both, for example by setting isRecommend to 1 and adding 1 to recommend_add;
	 * otherwise the list shows a stale count.
	 */
	private int recommend_add; // 赞的数量
	private int views; // 浏览数
	/**
	 * The is-prefixed flags are ints, not booleans, and default to 0; the documented set value is
	 * 1, so compare with == 1 rather than treating them as true or false.
	 */
	private int isPic; // 1 带图
	private int isRecommend; // 1 我已赞
	private int isAgree;
	private int isHot; // 1 热门
	private int isUse;
	private int isNew; // 1 新帖
	private int isDigest; // 1 精华
	/**
	 * Null rather than empty when there are no images, so check for null before calling size() or
	 * iterating; isPic is a separate flag and is not derived from this list.
	 */
	private List<String> covers; // 配图地址，没有时为 null

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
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

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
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

	public int getRecommend_add() {
		return recommend_add;
	}

	public void setRecommend_add(int recommend_add) {
		this.recommend_add = recommend_add;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getIsPic() {
		return isPic;
	}

	public void setIsPic(int isPic) {
		this.isPic = isPic;
	}

	public int getIsRecommend() {
		return isRecommend;
	}

	public void setIsRecommend(int isRecommend) {
		this.isRecommend = isRecommend;
	}

	public int getIsAgree() {
		return isAgree;
	}

	public void setIsAgree(int isAgree) {
		this.isAgree = isAgree;
	}

	public int getIsHot() {
		return isHot;
	}

	public void setIsHot(int isHot) {
		this.isHot = isHot;
	}

	public int getIsUse() {
		return isUse;
	}

	public void setIsUse(int isUse) {
		this.isUse = isUse;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public int getIsDigest() {
		return isDigest;
	}

	public void setIsDigest(int isDigest) {
		this.isDigest = isDigest;
	}

	public List<String> getCovers() {
		return covers;
	}

	public void setCovers(List<String> covers) {
		this.covers = covers;
	}
}
