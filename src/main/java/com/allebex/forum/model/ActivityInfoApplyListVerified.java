package com.allebex.forum.model;

/**
 * 活动已审核的报名名单：与报名名单同样的字段
 */
public class ActivityInfoApplyListVerified extends ActivityInfoApplyList {
}
