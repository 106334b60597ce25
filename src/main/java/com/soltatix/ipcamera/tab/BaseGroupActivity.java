/*
 * Hosts the screens of one tab as child activities, shows one child's window at a time in the
 * content frame, and records child ids in a TabStack. switchActivity starts or resumes a child
 * through the LocalActivityManager, animates the old view out and the new one in, then updates the
 * stack. back reopens the previous id and destroys the child it leaves. Options-menu calls go to
 * whichever child is current.
 */
package com.soltatix.ipcamera.tab;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.soltatix.ipcamera.R;

// 标签页内的界面栈：一次只显示一个子界面
public class BaseGroupActivity extends ActivityGroup {
	private TabStack tabStack = new TabStack();
	private FrameLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_content);
		// container must exist before switchActivity, so subclasses call super.onCreate first.
		container = (FrameLayout) findViewById(R.id.content);
	}

	public void switchActivity(String id, Intent intent, int inAnim, int outAnim) {
		View current = container.getChildAt(0);
		if (current != null) {
			current.startAnimation(AnimationUtils.loadAnimation(this, outAnim));
		}
		View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
		container.removeAllViews();
		container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.startAnimation(AnimationUtils.loadAnimation(this, inAnim));
		tabStack.popSome(id);
		tabStack.push(id);
	}

	// 返回上一个子界面；标签页的第一个界面无处可返回
	public void back() {
		if (tabStack.size() < 2) {
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		String currentId = manager.getCurrentId();
		tabStack.pop();
		String previousId = tabStack.peek();
		// The previous child's own intent is passed back in so that the manager can reuse that
		// child under its id.
		Intent intent = manager.getActivity(previousId).getIntent();
		switchActivity(previousId, intent, R.anim.push_left_in, R.anim.push_right_out);
		// The child is destroyed only after its view has been replaced in the frame.
		manager.destroyActivity(currentId, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Activity current = getLocalActivityManager().getCurrentActivity();
		return current != null && current.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity current = getLocalActivityManager().getCurrentActivity();
		return current != null && current.onOptionsItemSelected(item);
	}
}
