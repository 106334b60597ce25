/*
 * Periodically checks an authorization result over P2P and shows a notification when the result is
 * zero and the camera app is running. onCreate starts a single-thread scheduler that runs
 * HealthCallbackbRunnable on a background thread. The runnable only sends a message with arg1 set
 * to 1 to msgHandler, which builds and posts the notification on the handler's thread. onBind
 * returns null, so the service can be started but not bound.
 */
package com.soltatix.ipcamera.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.soltatix.ipcamera.R;
import com.soltatix.ipcamera.p2p.P2PUtil;
import com.soltatix.ipcamera.utils.CommUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HealthService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ScheduledExecutorService scheduExec = Executors.newSingleThreadScheduledExecutor();

		// The first run is after 600 seconds, then every 600 seconds; scheduleAtFixedRate
		// suppresses later runs if one throws, which the try/catch in run guards against.
		scheduExec.scheduleAtFixedRate(new HealthCallbackbRunnable(), 10 * 60, 10 * 60, TimeUnit.SECONDS);
	}

	/**
	 * The no-argument constructor ties this handler to the looper of the thread that creates the
	 * service.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.arg1) {
				case 1:
					if (CommUtils.isIPCameraAppRuning(HealthService.this)) {
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notification = new Notification(
								R.drawable.icon, "Anyeye",
								System.currentTimeMillis());
						notification.defaults = Notification.DEFAULT_SOUND;
						notification.flags = 0x00000010;
						PendingIntent contentIntent = PendingIntent
								.getActivity(HealthService.this,
										R.string.app_name, new Intent(),
										PendingIntent.FLAG_UPDATE_CURRENT);

						notification
								.setLatestEventInfo(
										HealthService.this,
										getResources().getString(
												R.string.invalid_copy_title),
										getResources().getString(
												R.string.invalid_copy_content),
										contentIntent);

						// Using app_name as the ID makes each new notification replace the
						// previous one instead of stacking.
						notificationManager.notify(R.string.app_name,
								notification);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final class HealthCallbackbRunnable implements Runnable {

		public HealthCallbackbRunnable() {
		}

		public void run() {
			try {
				 int result = P2PUtil.getInstance().getPlyarerAuth(
				 "mac", CommUtils.getLocalIp());
				if (result == 0) {
					Message msg = msgHandler.obtainMessage();
					msg.arg1 = 1;
					msgHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
