/*
 * Base for activities hosted inside a BaseGroupActivity; both a supplied on-screen back button and
 * the hardware back key hand navigation to the parent's back(), so the parent must be a
 * BaseGroupActivity or the cast fails.
 */
package com.soltatix.ipcamera.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.soltatix.ipcamera.R;

@SuppressLint("Registered")
public class IpncBaseActivity extends Activity {

	public void setBackButtonEvent(Button backButton) {
		backButton.setBackgroundResource(R.drawable.back_selector);
		backButton.setVisibility(android.view.View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BaseGroupActivity parentActivity = (BaseGroupActivity) getParent();
				parentActivity.back();
			}
		});
	}
	
	// 拦截返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down acts, ignoring auto-repeat; returning true consumes the event so
		// default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			BaseGroupActivity parentActivity = (BaseGroupActivity) getParent();
			parentActivity.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
