// Stand-in for the QQ sign-in SDK (com.tencent.tauth), written for this app from its call sites.
package com.tencent.tauth;

/** A failed QQ call: code, message and detail. */
public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
