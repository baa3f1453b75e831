// Stand-in for the QQ sign-in SDK (com.tencent.tauth), written for this app from its call sites.
package com.tencent.tauth;

/** Receives the outcome of a QQ call such as login. */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
