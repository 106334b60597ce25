package com.soltatix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;

import com.soltatix.ipcamera.menu.MenuUtils;
import com.soltatix.ipcamera.photo.SnapshotPhotosActivity;
import com.soltatix.ipcamera.tab.BaseGroupActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmPhotosTest {

	@Test
	public void showsPhotosNewestFirstDeletesSelectedAndAllAndOpensTheRecordList() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File snap = new File(Environment.getExternalStorageDirectory(), "ZA_IPCamera/Snap");
		snap.mkdirs();
		String[] names = { "20260101080000.jpg", "20261210120000.jpg", "20260505050505.jpg" };
		for (String name : names)
			new File(snap, name).createNewFile();

		BaseGroupActivity group = Host.tab(Host.startMain(), R.string.alarm_photos);
		SnapshotPhotosActivity photos = Host.current(group);
		GridView grid = (GridView) photos.findViewById(R.id.gvmenu);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("20261210120000.jpg", ((File) grid.getAdapter().getItem(0)).getName());
		assertEquals("20260101080000.jpg", ((File) grid.getAdapter().getItem(2)).getName());

		grid.performItemClick(null, 1, 1);
		photos.onOptionsItemSelected(new RoboMenuItem(MenuUtils.MENU_DELETE));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(new File(snap, "20260505050505.jpg").exists());
		assertTrue(new File(snap, "20261210120000.jpg").exists());
		assertEquals(2, grid.getAdapter().getCount());

		photos.onOptionsItemSelected(new RoboMenuItem(MenuUtils.MENU_DELETE_ALL));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(0, snap.list().length);
		assertEquals(0, grid.getAdapter().getCount());

		photos.findViewById(R.id.title_right_button).performClick();
		Host.idle();
		assertTrue(Host.current(group) instanceof RecordVideosActivity);
		((Button) Host.current(group).findViewById(R.id.title_left_button)).performClick();
		Host.idle();
		assertEquals(photos, Host.current(group));
	}
}
