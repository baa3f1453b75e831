/*
 * Receives results from WeChat. onCreate and onNewIntent pass the intent to the SDK's
 * handleIntent, which calls back onReq or onResp on this activity. An auth response is broadcast
 * within the app with its code, and the activity closes after every callback.
 */
package com.allebex.forum.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调页面：微信授权登录或分享结束后打开此页面，结果由 handleIntent 交给 onResp。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared API object may be unset when WeChat starts this activity first, so it is
		// registered here before handleIntent uses it.
		if (WeiXinAPIFactory.wxApi == null) {
			WeiXinAPIFactory.registToWeiXin(this);
		}
		handleWeiXinIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored as the current intent so that later getIntent calls see the new result.
		setIntent(intent);
		handleWeiXinIntent(intent);
	}

	private void handleWeiXinIntent(Intent intent) {
		// 没有微信的结果时直接关闭
		if (!WeiXinAPIFactory.wxApi.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			// 每次授权都通知登录页面（它注销本次的接收器）；授权成功时保存并带上 code
			String code = null;
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				code = ((SendAuth.Resp) resp).code;
				WeiXinAPIFactory.code = code;
			}
			// setPackage limits the broadcast to this app; the code extra is null whenever errCode
			// is not ERR_OK.
			sendBroadcast(new Intent(WeiXinAPIFactory.WEIXIN_LOGIN)
					.setPackage(getPackageName()).putExtra(
					WeiXinAPIFactory.WEIXIN_CODE, code));
		}
		finish();
	}
}
