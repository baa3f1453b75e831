/*
 * Collects a username and an email address, checks that both are non-empty and that a network is
 * available, then sends a password recovery request with mzid "0054". A TipDialog that does not
 * hide itself stays up while the request runs. A reply whose JSON carries "message" opens
 * FindPasswordResultActivity with that text, and every other outcome shows a retry toast.
 * onDestroy cancels a request still in flight.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.TipDialog;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱找回密码
 * 
 */
public class FindPasswordEmailFragment extends BaseFragment {
	private static FindPasswordEmailFragment fragment;
	private FindPasswordActivity parentActivity;
	private View view;
	/**
	 * Created on the first submit and reused on later ones.
	 */
	private TipDialog mLoadingDialog;
	@ViewInject(R.id.input_find_username)
	private EditText mInputName;
	@ViewInject(R.id.input_email)
	private EditText mInputEmail;
	@ViewInject(R.id.next_step)
	private Button mNetStepBtn;
	private static final int MOBILE_LENGTH = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_findpassword_email, container, false);
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}

	private void initContentView(View v) {
		// The cast requires the host to be FindPasswordActivity; the stored activity is the
		// context for toasts, the dialog and the result intent.
		parentActivity = (FindPasswordActivity) getActivity();
	}

	@OnClick({R.id.next_step})
	public void onClick(View v) {
		// Input is trimmed, so spaces alone count as empty. The checks run in order: username,
		// then email, then network; the first one that fails shows its toast and stops the submit.
		String input_name = mInputName.getText().toString().trim();
		String input_email = mInputEmail.getText().toString().trim();
		if (TextUtils.isEmpty(input_name)) {
			Helper.showShortToast(parentActivity, R.string.input_find_username);
		} else if (TextUtils.isEmpty(input_email)) {
			Helper.showShortToast(parentActivity, R.string.input_email);
		} else if (Helper.isNetworkAvailable(parentActivity)) {
			findPasswordByEmail(input_name, input_email);
		} else {
			Helper.showShortToast(parentActivity, R.string.network_noconnect);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	private void findPasswordByEmail(String username, String email) {
		// The dialog is built once and kept because setAutoHide(false) leaves hiding to the
		// callbacks below.
		if (mLoadingDialog == null) {
			mLoadingDialog = new TipDialog(parentActivity);
			mLoadingDialog.getTxt().setText("请稍候...");
			mLoadingDialog.setAutoHide(false);
		}
		mLoadingDialog.show();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0054");
		// Both values are URL-encoded with the platform default charset before they are added.
		params.addQueryStringParameter("username", URLEncoder.encode(username));
		params.addQueryStringParameter("email", URLEncoder.encode(email));
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/app/index.php", params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed request hides the dialog and shows a retry toast.
				mLoadingDialog.hide();
				Helper.showShortToast(parentActivity, "找回密码失败,请重试");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The dialog is hidden first, whatever the body holds.
				mLoadingDialog.hide();
				String response = responseInfo.result;
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						// Only "message" is read, so any reply that parses and carries it opens
						// the result screen; a missing key falls into the catch.
						String message = json.getString("message");
						Intent intent = new Intent(parentActivity, FindPasswordResultActivity.class);
						intent.putExtra("message", message);
						startActivity(intent);
					} catch (JSONException e) {
						Helper.showShortToast(parentActivity, "找回密码失败,请重试");
					}
				} else {
					// An empty body is treated like a failed request.
					Helper.showShortToast(parentActivity, "找回密码失败,请重试");
				}
			}
		});
	}
}
