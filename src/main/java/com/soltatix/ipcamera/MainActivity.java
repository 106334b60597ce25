/*
 * Builds the app's main screen as a tab host with three tabs, each showing an activity started by
 * intent inside this activity group, then starts a background health service. onCreate hides the
 * title bar, inflates the layout, builds the tabs and only then starts the service.
 */
package com.soltatix.ipcamera;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import com.soltatix.ipcamera.service.HealthService;
import com.soltatix.ipcamera.tab.FirstTabGroup;
import com.soltatix.ipcamera.tab.SecondTabGroup;
import com.soltatix.ipcamera.tab.ThirdTabGroup;
import com.soltatix.ipcamera.utils.ConfigUtils;

public class MainActivity extends ActivityGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        createTabs();
        startService(new Intent(this, HealthService.class));
	}  
	
	@Override
	protected void onResume()
	{
	    super.onResume();
	}
    
	@SuppressWarnings("deprecation")
	private void createTabs() {
		Resources res = this.getResources();
		TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
		// Intent-backed tab content needs the group's local activity manager; adding such tabs
		// without this setup fails.
		tabHost.setup(this.getLocalActivityManager());	
		// Trims 4 pixels from whatever bottom padding the layout gave the tab host.
		tabHost.setPadding(tabHost.getPaddingLeft(), tabHost.getPaddingTop(), tabHost.getPaddingRight(), tabHost.getPaddingBottom() - 4);
		tabHost.setBackgroundColor(res.getColor(R.color.footer));
		
		Intent comIntent = new Intent(tabHost.getContext(), FirstTabGroup.class);
		// The localized label doubles as the tab's tag, so tags change with the language.
		tabHost.addTab(tabHost.newTabSpec(res.getString(R.string.remote_cameras)).setIndicator(res.getString(R.string.remote_cameras)).setContent(comIntent));
		comIntent = new Intent(tabHost.getContext(), SecondTabGroup.class);
		tabHost.addTab(tabHost.newTabSpec(res.getString(R.string.local_cameras)).setIndicator(res.getString(R.string.local_cameras)).setContent(comIntent));
		comIntent = new Intent(tabHost.getContext(), ThirdTabGroup.class);
		tabHost.addTab(tabHost.newTabSpec(res.getString(R.string.alarm_photos)).setIndicator(res.getString(R.string.alarm_photos)).setContent(comIntent));
		
		// Opens on the first tab, remote cameras.
		tabHost.setCurrentTab(0);
		// 设置告警记录列表刷新标识，刷新列表
		ConfigUtils.setShouldReflashSnapshotPhoto(this, true);
	}
}
