/*
 * Turns accelerometer readings into raffle requests. onResume registers for the accelerometer, and
 * onSensorChanged measures each reading's magnitude minus gravity. A reading above the threshold
 * either sends a raffle request or, when signed out, opens the login screen. mRaffling is set when
 * a request goes out and cleared in both callbacks, so a burst of readings during one shake sends
 * a single request. The listener is removed in onPause, so readings stop while another screen is
 * in front.
 */
package com.allebex.forum.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摇一摇：摇动手机时抽奖（0061，未登录先去登录），显示摇中的奖品或再试试，以及今天剩下的次数；
 * 中奖记录按钮进入 ShakeRecordsActivity，摇中的奖品在未领取里领取。
 */
public class ShakeActivity extends BaseActivity implements SensorEventListener {

	/** 加速度超过此值（m/s²，去掉重力后）算一次摇动 */
	private static final float SHAKE_THRESHOLD = 15f;

	@ViewInject(R.id.title)
	private TextView mTitle;
	@ViewInject(R.id.shake_result_layout)
	private View mResultLayout;
	@ViewInject(R.id.shake_result)
	private TextView mResult;
	@ViewInject(R.id.shake_tip)
	private TextView mTip;

	/** 抽奖请求未返回时，之后的摇动算同一次 */
	private boolean mRaffling;

	/**
	 * Set in onCreate; onResume and onPause depend on it being non-null.
	 */
	private SensorManager mSensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake);
		ViewUtils.inject(this);
		mTitle.setText("摇一摇");
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On a device without an accelerometer this is null, nothing is registered, and shaking
		// does nothing.
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// A phone at rest reads about 9.81, giving a force near 0. A reading of (20, 5, 10) gives
		// sqrt(525) = 22.91, minus 9.81 = 13.10, which is below 15, so nothing happens. A reading
		// of (25, 0, 0) gives 15.19, which starts a raffle.
		double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		if (force > SHAKE_THRESHOLD && !mRaffling) {
			if (mApp.getAccessTokenManager().isLogin()) {
				raffle();
			} else {
				mSensorManager.unregisterListener(this); // 一次摇动只打开一个登录页，onResume 再监听
				startActivity(new Intent(this, LoginActivity.class));
			}
		}
	}

	private void raffle() {
		// Set before the request goes out, so readings that arrive while waiting for the answer
		// are ignored.
		mRaffling = true;
		mResult.setText(R.string.raffleing);
		Helper.showView(mResultLayout);
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0061");
		params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Cleared before parsing, so the next shake works even if the body cannot be read.
				mRaffling = false;
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					if (json.getInt("status") == 1) {
						JSONObject data = json.getJSONObject("data");
						String prize = data.getString("prize");
						// An empty prize means nothing was won, so the try-again text replaces it.
						if (TextUtils.isEmpty(prize)) {
							mResult.setText(R.string.try_your_luck);
						} else {
							mResult.setText(prize);
						}
						// The remaining count from the response is placed into the shake_nums
						// format string.
						mTip.setText(getString(R.string.shake_nums, data.getInt("nums")));
					} else {
						// A non-1 status with no message field makes getString throw, which the
						// catch below turns into the retry text.
						mResult.setText(json.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mResult.setText("抽奖失败，请重试");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				mRaffling = false;
				mResult.setText("抽奖失败，请重试");
			}
		});
	}

	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@OnClick(R.id.partake)
	public void onClick(View view) {
		startActivity(new Intent(this, ShakeRecordsActivity.class));
	}

	/**
	 * The View parameter gives this the signature of a click handler; it only closes the activity.
	 */
	public void finish(View view) {
		finish();
	}
}
