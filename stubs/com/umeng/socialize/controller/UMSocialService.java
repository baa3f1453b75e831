// Plain stand-in for the Umeng social SDK (com.umeng.socialize), written for this app from its call sites.
package com.umeng.socialize.controller;

/**
 * The share service of one descriptor. The app only holds it (sharing goes through its own dialog), so the
 * stand-in has no members.
 */
public class UMSocialService {

	UMSocialService() {
	}
}
