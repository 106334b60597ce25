/*
 * Tab group that opens LocalCamerasActivity as its first screen, right after the base group's
 * onCreate has set up the content frame.
 */
package com.soltatix.ipcamera.tab;

import android.content.Intent;
import android.os.Bundle;

import com.soltatix.ipcamera.LocalCamerasActivity;
import com.soltatix.ipcamera.R;

public class SecondTabGroup extends BaseGroupActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switchActivity("LocalCamerasActivity", new Intent(this, LocalCamerasActivity.class), R.anim.push_left_in, R.anim.push_left_out);
	}
}
