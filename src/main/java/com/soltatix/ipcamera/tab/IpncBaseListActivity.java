/*
 * Base for list screens that live inside a BaseGroupActivity: a Back press steps back through the
 * parent group's screen stack instead of finishing this activity.
 */
package com.soltatix.ipcamera.tab;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.view.KeyEvent;
import android.widget.Button;

import java.util.List;
import java.util.Map;

@SuppressLint("Registered")
public class IpncBaseListActivity extends ListActivity {
	protected List<Map<String, Object>> camerasData;
	protected Button titleRightButton;

	// 拦截返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats from a held Back key fall through to default handling instead of stepping back
		// again.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			BaseGroupActivity parentActivity = (BaseGroupActivity) getParent();
			parentActivity.back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
