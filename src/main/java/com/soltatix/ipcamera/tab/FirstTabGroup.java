/*
 * Tab group whose first screen is LoginActivity, started in onCreate after the base class has
 * prepared its content frame.
 */
package com.soltatix.ipcamera.tab;

import android.content.Intent;
import android.os.Bundle;

import com.soltatix.ipcamera.LoginActivity;
import com.soltatix.ipcamera.R;

public class FirstTabGroup extends BaseGroupActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switchActivity("LoginActivity", new Intent(this, LoginActivity.class), R.anim.push_left_in, R.anim.push_left_out);
	}
}
