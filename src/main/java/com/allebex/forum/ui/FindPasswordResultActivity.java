/*
 * Shows the result text passed in the message extra and closes itself when either top-bar button
 * is pressed.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.R;

public class FindPasswordResultActivity extends BaseActivity {
	private String message;
	@ViewInject(R.id.right)
	private Button mTopbarRight;
	@ViewInject(R.id.findpassword_result)
	private TextView mResultTextView;
	@ViewInject(R.id.back)
	private Button mBackBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_result);
		ViewUtils.inject(this);
		// A missing extra yields null, which the text view shows as empty.
		message = getIntent().getStringExtra("message");
		initContentView();
	}

	private void initContentView() {
		mResultTextView.setText(message);
	}
	
	public void onClick(View view){
		int viewId = view.getId();
		// The right and back ids both finish the activity; any other id falls through with no
		// effect.
		switch(viewId){
		case R.id.right:
		case R.id.back:
			finish();
			break;
		}
	}
	
}
