package com.allebex.forum.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;

/**
 * 摇一摇：摇动手机时显示提示；中奖记录按钮进入 ShakeRecordsActivity。抽奖本身没有接口，这里只负责摇动的感应。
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
		double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		if (force > SHAKE_THRESHOLD) {
			mResult.setText(R.string.try_your_luck);
			Helper.showView(mResultLayout);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@OnClick(R.id.partake)
	public void onClick(View view) {
		startActivity(new Intent(this, ShakeRecordsActivity.class));
	}

	public void finish(View view) {
		finish();
	}
}
