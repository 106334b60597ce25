package com.soltatix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import com.soltatix.ipcamera.photo.SnapshotPhotosActivity;
import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.tab.TabStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: MainActivity with its three tabs, each tab's first screen as the host launches it.
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsWithThreeTabsAndTheirFirstScreens() throws Exception {
		MainActivity main = Host.startMain();
		TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
		int[] labels = { R.string.remote_cameras, R.string.local_cameras, R.string.alarm_photos };
		Class<?>[] screens = { LoginActivity.class, LocalCamerasActivity.class, SnapshotPhotosActivity.class };
		String[] headers = { "Remote login", "Local cameras", "Alarm photos" };
		for (int i = 0; i < 3; i++) {
			assertEquals(main.getString(labels[i]), shadowOf(shadowOf(tabHost).getSpecByTag(main.getString(labels[i]))).getIndicatorLabel());
			BaseGroupActivity group = Host.tab(main, labels[i]);
			android.app.Activity first = Host.current(group);
			assertTrue(screens[i].isInstance(first));
			assertEquals(group, first.getParent());
			String header = ((TextView) first.findViewById(R.id.header_text)).getText().toString();
			assertEquals(headers[i], header);
			System.out.println(main.getString(labels[i]) + ": " + header);
		}
	}

	@Test
	public void switchingToAnEarlierScreenDropsTheScreensAboveIt() {
		TabStack stack = new TabStack();
		for (String id : new String[] { "LoginActivity", "RemoteCamerasActivity", "AlarmInfoActivity" })
			stack.push(id);
		stack.popSome("LoginActivity");
		stack.push("LoginActivity");
		assertEquals(1, stack.size());
		assertEquals("LoginActivity", stack.peek());
	}
}
