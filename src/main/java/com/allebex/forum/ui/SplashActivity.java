/*
 * Shows the splash layout and hands everything else to CheckUpdate; this activity has no other
 * logic, so leaving it is up to CheckUpdate.
 */
package com.allebex.forum.ui;

import android.app.Activity;
import android.os.Bundle;

import com.allebex.forum.R;
import com.allebex.forum.utils.CheckUpdate;

/**
 * 启动页：显示欢迎图并检查新版本；CheckUpdate 随后进入 MainActivity 并关闭本页。
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new CheckUpdate(this, true).checkUpdate();
	}
}
