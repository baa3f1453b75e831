// Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this app from its call sites.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;

import java.security.SecureRandom;

/**
 * Plays the installed WeChat app. Each request is accepted but a share whose media holds nothing
 * (no text, or an image without a path), which is refused as the SDK does; a share is logged (tag
 * WeChat) as WeChat would show it. WeChat's answer is sent back by opening the app's callback
 * activity <package>.wxapi.WXEntryActivity with the answer in the extras, which handleIntent turns
 * back into a response. A sign-in answers with the code "openid:nonce"; the openid comes from the
 * system property signin.wechat.openid (default "wechat-local-user").
 */
class LocalWXAPI implements IWXAPI {
	static final String OPENID_PROPERTY = "signin.wechat.openid";
	static final String DEFAULT_OPENID = "wechat-local-user";
	static final String TAG = "WeChat";

	private static final String EXTRA_TYPE = "wx.answer.type";
	private static final String EXTRA_ERR_CODE = "wx.answer.errCode";
	private static final String EXTRA_TRANSACTION = "wx.answer.transaction";
	private static final String EXTRA_CODE = "wx.answer.code";
	private static final String EXTRA_STATE = "wx.answer.state";

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Context context;

	LocalWXAPI(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	@Override
	public boolean registerApp(String appId) {
		// Always true in this stub, which registers nothing; the WeChat SDK registers the app id
		// with the installed WeChat.
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		// Fixed true in this stub; the WeChat SDK checks whether WeChat is installed.
		return true;
	}

	@Override
	public boolean isWXAppSupportAPI() {
		// Fixed true here; the WeChat SDK checks the installed WeChat's version.
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		Intent answer;
		if (req instanceof SendAuth.Req) {
			String openid = System.getProperty(OPENID_PROPERTY, DEFAULT_OPENID);
			answer = answer(ConstantsAPI.COMMAND_SENDAUTH, req.transaction);
			answer.putExtra(EXTRA_CODE, openid + ":" + nonce());
			answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
		} else if (req instanceof SendMessageToWX.Req) {
			WXMediaMessage message = ((SendMessageToWX.Req) req).message;
			if (message == null || message.mediaObject == null || !message.mediaObject.checkArgs()) {
				return false;
			}
			// what WeChat would show in the chat or on the timeline
			Log.i(TAG, "shared scene=" + ((SendMessageToWX.Req) req).scene + " text="
					+ (message.mediaObject instanceof WXTextObject ? ((WXTextObject) message.mediaObject).text : "[image]"));
			answer = answer(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX, req.transaction);
		} else {
			return false;
		}
		// Unlike the WeChat SDK, which opens WeChat, this stub answers at once with ERR_OK through
		// the app's callback activity.
		context.startActivity(answer);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
			return false;
		}
		BaseResp resp;
		switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
		case ConstantsAPI.COMMAND_SENDAUTH:
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = intent.getStringExtra(EXTRA_CODE);
			auth.state = intent.getStringExtra(EXTRA_STATE);
			resp = auth;
			break;
		case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
			resp = new SendMessageToWX.Resp();
			break;
		default:
			return false;
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		if (handler != null) {
			handler.onResp(resp);
		}
		return true;
	}

	/** An accepted answer of the given kind, addressed to the app's callback activity. */
	private Intent answer(int type, String transaction) {
		String pkg = context.getPackageName();
		Intent intent = new Intent();
		intent.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
		intent.putExtra(EXTRA_TRANSACTION, transaction);
		return intent;
	}

	private static String nonce() {
		return Long.toHexString(RANDOM.nextLong());
	}
}
