// Plain stand-in for the Umeng social SDK (com.umeng.socialize), written for this app from its call sites.
package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * A platform's single-sign-on step; it takes the activity result of the platform's sign-in screen.
 */
public abstract class UMSsoHandler {

	public abstract void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
