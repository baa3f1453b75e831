/*
 * Static helpers around the WeChat SDK: registering the app, checking the WeChat client,
 * requesting a login token and sharing text or an image. registToWeiXin must run first because it
 * sets the static wxApi that the install checks and wxShareRequest read; the two checks return
 * false until then. getWXAccessToken sends the authorization code to the forum server rather than
 * to WeChat, through one lazily created HttpUtils. It hands the raw response body to the callback,
 * or an empty string on failure.
 */
package com.allebex.forum.wxapi;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.allebex.forum.Constants;

public class WeiXinAPIFactory {

	public static final String WEIXIN_LOGIN = "weixin_login";
	public static final String WEIXIN_CODE = "weixin_code";
	public static final String SCOPE_LOGIN = "snsapi_base";
	public static final String SCOPE_USERINFO = "snsapi_userinfo";
	public static final String STATE = "demo_for_weixin";
	public static String code;
	public static String access_token;
	public static HttpUtils http;

	private static String REQUEST_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?"
			+ "appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
	private static String REQUEST_USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo?"
			+ "access_token=ACCESS_TOKEN&openid=OPENID";

	public static IWXAPI wxApi;

	/**
	 * Creates the SDK handle, registers the app id with WeChat and stores the handle in the static
	 * field that the other WeChat calls here use.
	 */
	public static IWXAPI registToWeiXin(Context context) {
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
		wxApi.registerApp("YOUR_WX_APP_ID");
		return wxApi;
	}

	public static boolean isWXAppInstalled() {
		return wxApi == null ? false : wxApi.isWXAppInstalled();
	}

	public static boolean isWXAppSupportAPI() {
		return wxApi == null ? false : wxApi.isWXAppSupportAPI();
	}

	/**
	 * The code parameter shadows the static field of the same name, so this method leaves that
	 * field unchanged.
	 */
	public static void getWXAccessToken(String code,
			final WxCallback mWxCallback) {

		// Created on first use and reused by every later call.
		if (http == null) {
			http = new HttpUtils();
		}
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0068");
		params.addQueryStringParameter("code", code);
		http.send(
				Constants.REQUEST_METHOD,
				"https://forum.example/api/index.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onFailure(HttpException exception, String msg) {
						// A failure resets the shared token to an empty string and reports that
						// same empty string, so callers test for it instead of handling an
						// exception.
						access_token = "";
						if (mWxCallback != null) {
							mWxCallback.onRequestToken(access_token);
						}

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						// The whole response body is passed on unparsed, and the static
						// access_token is not updated on success.
						String response = responseInfo.result;
						if (null != mWxCallback) {
							mWxCallback.onRequestToken(response);
						}
					}
				});

	}

	public void wxShareRequest(int towhere, String sharestr, String imagePath,
			String description) {
		WXTextObject txtObject = new WXTextObject();
		txtObject.text = sharestr;

		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(imagePath); // imagePath微信图片素材的全路径

		WXMediaMessage msg = new WXMediaMessage(txtObject);
		// With a picture, the image replaces the text object given to the constructor; without
		// one, sharestr (the subject and its link) is the media sent.
		if (imagePath != null) {
			msg.mediaObject = imgObj;
		}
		msg.description = description;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as a time-based transaction string for this
		// request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		// A towhere of 0 sends to a chat session; any other value, for example 1, posts to the
		// timeline.
		if (towhere == 0) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		// Relies on registToWeiXin having run, because wxApi is null until then.
		wxApi.sendReq(req);
	}

	public interface WxCallback {

		public void onRequestToken(String token);
	}
}
