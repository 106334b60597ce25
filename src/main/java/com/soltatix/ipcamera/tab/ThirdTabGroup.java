/*
 * Tab group whose root screen is the snapshot photo grid, SnapshotPhotosActivity, started in
 * onCreate once the base class has built the content frame.
 */
package com.soltatix.ipcamera.tab;

import android.content.Intent;
import android.os.Bundle;

import com.soltatix.ipcamera.photo.SnapshotPhotosActivity;
import com.soltatix.ipcamera.R;

public class ThirdTabGroup extends BaseGroupActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switchActivity("SnapshotPhotosActivity", new Intent(this, SnapshotPhotosActivity.class), R.anim.push_left_in, R.anim.push_left_out);
	}
}
