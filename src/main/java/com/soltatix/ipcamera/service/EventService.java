/*
 * Polls a remote event list on a fixed schedule for the account saved in preferences, and raises a
 * status-bar alarm for cameras that report an alarm and have alarms enabled locally. A
 * single-thread scheduler runs the poll, and the raw reply is handed to a Handler, which parses
 * it, builds the notification and broadcasts the parsed list. The Handler keeps the previous
 * poll's list, and that list has to exist before anything is reported, so the first non-empty poll
 * only sets a baseline.
 */
package com.soltatix.ipcamera.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.soltatix.ipcamera.MainActivity;
import com.soltatix.ipcamera.R;
import com.soltatix.ipcamera.p2p.P2PUtil;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.ConfigUtils;
import com.soltatix.ipcamera.utils.Const;
import com.soltatix.ipcamera.utils.DBHelper;
import com.soltatix.ipcamera.utils.EncryptUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotificationCenter;

public class EventService extends Service {
	public DBHelper dBHelper = null;
	/**
	 * Parsed list from the previous non-empty poll, or null; it is read and written only inside
	 * msgHandler.
	 */
	private List<String[]> lastTimeEventList;
	private ScheduledExecutorService scheduExec;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dBHelper =new DBHelper(this);
		scheduExec = Executors
				.newSingleThreadScheduledExecutor();

		// First poll runs at once, then repeats every Const.SECOND_30 seconds until onDestroy
		// shuts the executor down.
		scheduExec.scheduleAtFixedRate(new EventCallbackbRunnable(), 0, Const.SECOND_30,
				TimeUnit.SECONDS);
	}

	@Override
	public void onDestroy() {
		scheduExec.shutdown();
		super.onDestroy();
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the service; the
	 * poll thread hands results over through messages.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.arg1) {
				case 1:
					List<String[]> eventList = CommUtils
							.getP2PListArray((String) msg.obj);

					// Reports nothing unless a previous non-empty poll exists, so after startup or
					// after an empty poll the next reply only becomes the new baseline.
					if (lastTimeEventList != null && eventList != null
							&& eventList.size() > 0) {
						String alarms = getAlarmCameraNames(eventList);

						if (CommUtils.isValidStr(alarms)) {
							NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							// Every alarm reuses R.string.app_name as the notification id, so a
							// newer alarm replaces the older notification.
							Notification notification = new Notification(
									R.drawable.icon, "Anyeye",
									System.currentTimeMillis());
							notification.defaults = Notification.DEFAULT_SOUND;
							notification.flags = Notification.FLAG_AUTO_CANCEL;

							Intent intent = null;

							// If the app is already running, an empty intent is used, so tapping
							// the notification does not launch another activity; otherwise
							// MainActivity is started and the push start-up flag is set first.
							if (CommUtils.isIPCameraAppRuning(EventService.this)) {
								intent = new Intent();
							} else {
								intent = new Intent(EventService.this, MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								ConfigUtils.setPushStartUp(EventService.this, true);
							}

							PendingIntent contentIntent = PendingIntent
									.getActivity(EventService.this,
											R.string.app_name, intent,
											PendingIntent.FLAG_UPDATE_CURRENT);

							notification
									.setLatestEventInfo(
											EventService.this,
											getResources().getString(
													R.string.alarm),
											getResources().getString(
													R.string.remote_cameras)
													+ ": "
													+ alarms
													+ " "
													+ getResources()
															.getString(
																	R.string.alarm_occurs),
											contentIntent);

							notificationManager.notify(R.string.app_name,
									notification);
						}
						
						// The broadcast goes out for every non-empty poll that has a baseline,
						// even when no camera name was found.
						NSDictionary params = new NSDictionary();
						params.put("eventList", eventList);
						NSNotificationCenter.defaultCenter().postNotification("receiveAlarm", null, params);
					}
					lastTimeEventList = (eventList != null && eventList.size() > 0) ? eventList
							: null;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private final class EventCallbackbRunnable implements Runnable {

		public EventCallbackbRunnable() {
		}

		public void run() {
			try {
				SharedPreferences settings = getSharedPreferences(
						"ZA_IPCamera_User_PrefsFile",
						Context.MODE_PRIVATE);
				final String username = settings.getString("username", "");
				final String password = settings.getString("password", "");

				SharedPreferences alarmSettings = getSharedPreferences(
						"ZA_IPCamera_Alarm_PrefsFile",
						Context.MODE_PRIVATE);
				final String alarm = alarmSettings.getString("alarm", "");

				// Polls only when a username and password are saved and the alarm preference is
				// exactly "1"; the password is trimmed and MD5-hashed before it is sent.
				if (CommUtils.isValidStr(username)
						&& CommUtils.isValidStr(password) && "1".equals(alarm)) {
					String result = P2PUtil.getInstance().getEventList(
							username, EncryptUtil.toMD5(password.trim()), "");

					// A null or empty reply sends no message, so lastTimeEventList keeps its value
					// until a later reply arrives.
					if (CommUtils.isValidStr(result)) {
						Message msg = msgHandler.obtainMessage();
						msg.arg1 = 1;
						msg.obj = result;
						msgHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a comma-separated list of camera names: a camera counts only if its id appears in
	 * both polls, its current field 1 is "2", its field 3 is not "0", and its stored record has
	 * alarm "1". Each entry needs at least four fields; an exception here is caught by the
	 * handler. Example: ids A and B both qualify, giving "A, B" once the trailing ", " is cut off.
	 */
	private String getAlarmCameraNames(List<String[]> eventList) {
		String alarms = "";

		for (String[] laststrings : lastTimeEventList) {
			for (String[] strings : eventList) {
				if (strings[0].equals(laststrings[0])) {
					if ("2".equals(strings[1]) && !"0".equals(strings[3])) {
						// 查询远程参数并判断是否各远程的报警状态
						Map<String, Object> cameraMap = dBHelper.getRemoteCameraById(strings[0]);
						if (cameraMap != null && cameraMap.get("alarm") != null && "1".equals(cameraMap.get("alarm").toString())) {				
							alarms += cameraMap.get("name").toString() + ", ";
						}
					}
					// Only the first matching id in the current list is checked for each previous
					// entry.
					break;
				}
			}
		}

		if (alarms.length() > 0) {
			alarms = alarms.substring(0, alarms.length() - 2);
		}

		return alarms;
	}

}
