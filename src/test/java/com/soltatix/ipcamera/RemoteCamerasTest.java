/*
 * Exercises the remote cameras tab of MainActivity end to end: login and remembered credentials,
 * the camera list with its status, stream and alarm controls, a company account's tree of groups
 * and DVR channels, the alarm event list, and the two background services. Each test gets a fresh
 * CameraStandIn and a LoginServiceStandIn that reads a temporary accounts file and is installed
 * with useAsProxy; both are closed after the test. Alarm events are JPEG files in per-camera
 * folders under the directory named by the ipcamera.p2p.events system property, and that directory
 * is emptied before and after every test.
 */
package com.soltatix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.soltatix.ipcamera.service.EventService;
import com.soltatix.ipcamera.service.HealthService;
import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.utils.ConfigUtils;
import com.soltatix.ipcamera.utils.DBHelper;
import com.soltatix.ipcamera.utils.EncryptUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.DVRVideoPlayerActivity;

import standin.CameraStandIn;
import standin.LoginServiceStandIn;

// The remote cameras tab, as MainActivity's first tab starts it, against the login service and camera stand-ins.
// A screen tall enough for every row of the lists, which the tests read as on-screen rows.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class RemoteCamerasTest {
	CameraStandIn camera;
	LoginServiceStandIn service;
	/**
	 * new File throws NullPointerException if the ipcamera.p2p.events system property is not set.
	 */
	File events = new File(System.getProperty("ipcamera.p2p.events"));
	/**
	 * The tab group of the latest MainActivity; login() compares its current activity to detect
	 * leaving the login screen.
	 */
	BaseGroupActivity group;

	@Before
	public void startStandIns() throws Exception {
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
		int port = camera.port();
		// Each line is a user name, a tab, the MD5 of the password, a tab, then the account's
		// entries joined by '&' with '@' between fields. The first account has three cameras, two
		// of them at the local camera's port. The second has two groups and two cameras, one of
		// them a DVR entry.
		File accounts = File.createTempFile("accounts", ".txt");
		Files.writeString(accounts.toPath(), String.join("\n",
				"alice\t" + EncryptUtil.toMD5("secret") + "\t1@Door@srv1@1@127.0.0.1@" + port
						+ "@admin@123@g1@SN1@1&2@Yard@srv1@2@127.0.0.1@" + port
						+ "@admin@123@g2@SN2@1&3@Shed@srv1@0@10.0.0.9@81@admin@123@g3@SN3@1",
				"acme\t" + EncryptUtil.toMD5("secret") + "\t&group@10@HQ@0&group@11@Shop@10&camera@10@101@Lobby@srv@1@127.0.0.1@"
						+ port + "@admin@123@g1@SN101@1@1&camera@11@102@DVR1,8554@srv@1@127.0.0.1@80@admin@123@g4@SN102@1@104"));
		service = new LoginServiceStandIn(0, accounts.toPath());
		service.useAsProxy();
		// Clears events left over from earlier runs so they do not show up in this test's lists.
		deleteEvents();
	}

	@After
	public void stop() throws Exception {
		camera.close();
		service.close();
		deleteEvents();
	}

	void deleteEvents() {
		// listFiles returns null when the folder does not exist, which is treated as no cameras.
		// Each folder's files are deleted first, because File.delete does not remove a non-empty
		// directory.
		File[] cameras = events.listFiles();
		for (File folder : cameras == null ? new File[0] : cameras) {
			for (File event : folder.listFiles())
				event.delete();
			folder.delete();
		}
	}

	void event(String playerId, String eventId, String time) throws Exception {
		File folder = new File(events, playerId);
		folder.mkdirs();
		// A blank 64x48 JPEG named eventId_time.jpg; the alarm list shows the time part of that
		// name formatted as yyyy-MM-dd HH:mm:ss.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB),
				"jpg", new File(folder, eventId + "_" + time + ".jpg"));
	}

	LoginActivity loginScreen() throws Exception {
		// Starts a new MainActivity and opens its remote cameras tab, whose first activity is the
		// login screen.
		group = Host.tab(Host.startMain(), R.string.remote_cameras);
		return Host.current(group);
	}

	String login(LoginActivity login, String user, String pwd, boolean remember) throws Exception {
		// Clears earlier toasts, so the text returned is only from this attempt.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(pwd);
		((CheckBox) login.findViewById(R.id.remembe_me_checkbox)).setChecked(remember);
		login.findViewById(R.id.login_button).performClick();
		// Stops waiting once a toast appears or the group has moved off the login screen; callers
		// check the outcome themselves.
		Host.waitFor(5000, () -> ShadowToast.getLatestToast() != null || Host.current(group) != login);
		return ShadowToast.getTextOfLatestToast();
	}

	RemoteCamerasActivity signIn(String user) throws Exception {
		login(loginScreen(), user, "secret", true);
		RemoteCamerasActivity list = Host.current(group);
		Host.idle();
		return list;
	}

	static View row(RemoteCamerasActivity list, int i) {
		Host.idle();
		// getChildAt indexes on-screen rows, not adapter positions; the tall screen keeps every
		// row on screen, and the scroll test relies on the difference.
		return list.getListView().getChildAt(i);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void loginChecksItsFieldsAndTheServiceThenShowsTheAccountsCameras() throws Exception {
		LoginActivity login = loginScreen();
		// The checks run in order: an empty user name first, then an empty password, then the
		// service's rejection.
		assertEquals("Please enter the user name", login(login, "", "secret", false));
		assertEquals("Please enter the password", login(login, "alice", "", false));
		assertEquals("Wrong user name or password", login(login, "alice", "wrong", false));
		login(login, "alice", "secret", true);
		assertTrue(Host.current(group) instanceof RemoteCamerasActivity);
		// With remember me checked, the user name, the password and rememberMe "1" are stored in
		// the user preferences file.
		SharedPreferences settings = login.getSharedPreferences("ZA_IPCamera_User_PrefsFile", 0);
		assertEquals("alice", settings.getString("username", ""));
		assertEquals("secret", settings.getString("password", ""));
		assertEquals("1", settings.getString("rememberMe", ""));
		assertEquals(3, ((RemoteCamerasActivity) Host.current(group)).getListAdapter().getCount());

		// A fresh login screen is prefilled from those stored values.
		LoginActivity again = loginScreen();
		assertEquals("alice", ((EditText) again.findViewById(R.id.username_edit)).getText().toString());
		assertEquals("secret", ((EditText) again.findViewById(R.id.password_edit)).getText().toString());

		// With the push startup flag set, reopening the tab must reach the camera list without a
		// login click, and the flag is cleared afterwards.
		ConfigUtils.setPushStartUp(again, true);
		group = Host.tab(Host.startMain(), R.string.remote_cameras);
		assertTrue(Host.waitFor(5000, () -> Host.current(group) instanceof RemoteCamerasActivity));
		assertFalse(ConfigUtils.getPushStartUp(again));
	}

	@Test
	public void theListShowsStatusAndIconSavesStreamAndAlarmPlaysAndLogsOut() throws Exception {
		RemoteCamerasActivity list = signIn("alice");
		// The three cameras of the first account are shown in file order with Online, Alarm and
		// Offline status.
		assertEquals(Arrays.asList("Door Online", "Yard Alarm", "Shed Offline"), Arrays.asList(
				text(row(list, 0), R.id.camera_name) + " " + text(row(list, 0), R.id.camera_status),
				text(row(list, 1), R.id.camera_name) + " " + text(row(list, 1), R.id.camera_status),
				text(row(list, 2), R.id.camera_name) + " " + text(row(list, 2), R.id.camera_status)));
		// The offline row has red status text and no play button; the alarming row's icon is
		// drawable g22.
		assertEquals(Color.RED, ((TextView) row(list, 2).findViewById(R.id.camera_status)).getCurrentTextColor());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.play_local_camera_button).getVisibility());
		assertEquals(R.drawable.g22, shadowOf(row(list, 1).findViewById(R.id.camera_img).getBackground()).getCreatedFromResId());

		// Clears the record of started services, so the service read further down is the one
		// started by the alarm button.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Selecting the first row and pressing each button once stores stream "2" and alarm "0"
		// for camera id 1.
		row(list, 0).performClick();
		list.findViewById(R.id.stream_button).performClick();
		list.findViewById(R.id.alarm_button).performClick();
		DBHelper db = new DBHelper(list);
		assertEquals("2", db.getRemoteCameraById("1").get("stream"));
		assertEquals("0", db.getRemoteCameraById("1").get("alarm"));
		row(list, 1).performClick();
		list.findViewById(R.id.alarm_button).performClick();
		// Once the second camera's alarm is also off, EventService is stopped; turning it back on
		// starts the service again and stores alarm "1" in the alarm preferences.
		assertEquals("0", db.getRemoteCameraById("2").get("alarm"));
		assertEquals(EventService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		list.findViewById(R.id.alarm_button).performClick();
		assertEquals(EventService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals("1", list.getSharedPreferences("ZA_IPCamera_Alarm_PrefsFile", 0).getString("alarm", ""));

		// The play button starts VideoPlayerActivity, which must show the Door stream from the
		// local camera.
		row(list, 0).findViewById(R.id.play_local_camera_button).performClick();
		assertTrue(Host.waitFor(5000, () -> shadowOf(list).peekNextStartedActivity() != null));
		VideoPlayerActivity player = Host.startedActivity(VideoPlayerActivity.class);
		assertTrue(Host.plays(player, "Door"));
		Host.close(player);

		list.findViewById(R.id.title_right_button).performClick();
		assertEquals("Log out?", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(android.R.id.message)).getText().toString());
		// Turns System.exit into a SecurityException that carries the status and allows every
		// other permission check, so the logout's exit can be observed; it is removed again in
		// finally.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// After logout, the stored password is an empty string rather than missing, so the default
		// "x" is not returned.
		assertEquals("", list.getSharedPreferences("ZA_IPCamera_User_PrefsFile", 0).getString("password", "x"));
	}

	void idleFor(int millis) {
		// Advances the main looper's clock so delayed posts run, then drains the rest of the
		// queued work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.idle();
	}

	@Test
	public void aCompanyListGoesDownGroupsAndDvrsAndBackAndPlaysAChannel() throws Exception {
		// The company account starts with a single top-level group, HQ.
		RemoteCamerasActivity list = signIn("acme");
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("HQ", text(row(list, 0), R.id.camera_name));
		// Descending opens one level per tap: HQ shows Shop and Lobby, Shop shows DVR1, and DVR1
		// shows four channel rows.
		row(list, 0).performClick();
		idleFor(200);
		assertEquals(Arrays.asList("Shop", "Lobby"), Arrays.asList(text(row(list, 0), R.id.camera_name),
				text(row(list, 1), R.id.camera_name)));
		row(list, 0).performClick();
		idleFor(200);
		assertEquals("DVR1", text(row(list, 0), R.id.camera_name));
		row(list, 0).performClick();
		idleFor(200);
		assertEquals(4, list.getListAdapter().getCount());

		// The third channel row starts DVRVideoPlayerActivity. The DVR entry is named "DVR1,8554",
		// so the row shows DVR1, the channel gets port 8554, and its sn is the DVR's serial plus
		// "_" plus the channel number: SN102_3.
		row(list, 2).findViewById(R.id.play_local_camera_button).performClick();
		assertTrue(Host.waitFor(5000, () -> shadowOf(list).peekNextStartedActivity() != null));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(DVRVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		Map<String, Object> channel = (Map<String, Object>) intent.getSerializableExtra("cameraMap");
		assertEquals("3", channel.get("channel"));
		assertEquals("8554", channel.get("port"));
		assertEquals("SN102_3", channel.get("sn"));

		// Each back press climbs exactly one level, back to DVR1, then Shop, then HQ.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("DVR1", text(row(list, 0), R.id.camera_name));
		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Shop", text(row(list, 0), R.id.camera_name));
		list.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("HQ", text(row(list, 0), R.id.camera_name));
	}

	@Test
	public void aRowOfAScrolledListSavesItsOwnCamerasStream() throws Exception {
		// Twenty cameras with ids 1 to 20 are passed in the cameras extra, opening the list
		// without a login.
		StringBuilder cameras = new StringBuilder();
		for (int i = 1; i <= 20; i++)
			cameras.append("&" + i + "@Cam" + i + "@srv1@1@10.0.0." + i + "@81@admin@123@g1@SN" + i + "@1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteCamerasActivity.class);
		intent.putExtra("cameras", cameras.toString());
		RemoteCamerasActivity list = Robolectric.buildActivity(RemoteCamerasActivity.class, intent).setup().get();
		list.getListView().setSelection(12);
		Host.idle();
		// After scrolling, on-screen row 0 is adapter position first, which holds camera id first
		// + 1.
		int first = list.getListView().getFirstVisiblePosition();
		assertTrue(first > 0);
		row(list, 0).performClick();
		list.findViewById(R.id.stream_button).performClick();
		// The stream setting is saved for the scrolled row's camera, while camera id 1 keeps its
		// untouched stream "3".
		assertEquals("2", list.dBHelper.getRemoteCameraById("" + (first + 1)).get("stream"));
		assertEquals("3", list.dBHelper.getRemoteCameraById("1").get("stream"));
	}

	@Test
	public void alarmEventsDownloadDeleteAndClearTheAlarm() throws Exception {
		// Three events for player id 2, which is the second camera, Yard.
		event("2", "9001", "20261210081500");
		event("2", "9002", "20261210091500");
		event("2", "9003", "20261210101500");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RemoteCamerasActivity list = signIn("alice");
		// Tapping the alarming camera's icon opens AlarmInfoActivity in the same tab group.
		row(list, 1).findViewById(R.id.camera_img).performClick();
		Host.idle();
		AlarmInfoActivity alarms = Host.current(group);
		assertTrue(Host.waitFor(5000, () -> alarms.getListAdapter() != null));
		android.widget.ListAdapter adapter = alarms.getListAdapter();
		assertEquals(3, adapter.getCount());
		List<String> times = new java.util.ArrayList<String>();
		for (int i = 0; i < 3; i++)
			times.add(text(adapter.getView(i, null, alarms.getListView()), R.id.alarm_time));
		// Only the set of times is checked here, so they are sorted before comparing.
		java.util.Collections.sort(times);
		assertEquals(Arrays.asList("2026-12-10 08:15:00", "2026-12-10 09:15:00", "2026-12-10 10:15:00"), times);

		// Cleared before downloading; a download must set it again.
		ConfigUtils.setShouldReflashSnapshotPhoto(alarms, false);
		String first = text(adapter.getView(0, null, alarms.getListView()), R.id.alarm_time);
		String second = text(adapter.getView(1, null, alarms.getListView()), R.id.alarm_time);
		String third = text(adapter.getView(2, null, alarms.getListView()), R.id.alarm_time);
		// Each download removes its row and its event file, so one event is left.
		adapter.getView(0, null, alarms.getListView()).findViewById(R.id.download_alarm_button).performClick();
		adapter.getView(1, null, alarms.getListView()).findViewById(R.id.download_alarm_button).performClick();
		assertTrue(Host.waitFor(5000, () -> adapter.getCount() == 1));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" downloaded"));
		assertEquals(third, text(adapter.getView(0, null, alarms.getListView()), R.id.alarm_time));
		// The photo is named by the row's time with '-', ' ' and ':' removed: yyyy-MM-dd HH:mm:ss
		// becomes yyyyMMddHHmmss.jpg under ZA_IPCamera/Snap.
		File photo = new File(Environment.getExternalStorageDirectory(), "ZA_IPCamera/Snap/"
				+ first.replaceAll("[- :]", "") + ".jpg");
		assertTrue(photo.exists());
		assertTrue(new File(photo.getParentFile(), second.replaceAll("[- :]", "") + ".jpg").exists());
		assertEquals(1, new File(events, "2").list().length);
		assertTrue(ConfigUtils.getShouldReflashSnapshotPhoto(alarms));

		// With the card removed, a download only shows "No SD card".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		adapter.getView(0, null, alarms.getListView()).findViewById(R.id.download_alarm_button).performClick();
		Host.idle();
		assertEquals("No SD card", ShadowToast.getTextOfLatestToast());

		// Deletes the remaining events one at a time, each after a confirmation dialog that names
		// its time, and waits until the row count has dropped by one.
		for (int left = 1; left > 0; left--) {
			String time = text(adapter.getView(0, null, alarms.getListView()), R.id.alarm_time);
			adapter.getView(0, null, alarms.getListView()).findViewById(R.id.delete_alarm_button).performClick();
			assertEquals("Delete the event: " + time + "?", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
					.findViewById(android.R.id.message)).getText().toString());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			int remaining = left - 1;
			assertTrue(Host.waitFor(5000, () -> adapter.getCount() == remaining));
			assertEquals("Alarm photo: " + time + " deleted", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(0, new File(events, "2").list().length);

		// Back returns to the camera list, where Yard is reported Online once its events are gone.
		alarms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertEquals(list, Host.current(group));
		assertEquals("Online", text(row(list, 1), R.id.camera_status));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The downloaded photo must be one of the first two items in the alarm photos grid.
		BaseGroupActivity photos = Host.tab((MainActivity) group.getParent(), R.string.alarm_photos);
		android.widget.GridView grid = (android.widget.GridView) Host.current(photos).findViewById(R.id.gvmenu);
		assertTrue(Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1)).contains(photo));
	}

	@Test
	public void eventServicePostsTheAlarmFromItsSecondAnswerAndTheListFollows() throws Exception {
		RemoteCamerasActivity list = signIn("alice");
		event("1", "9101", "20261210120000");
		event("1", "9102", "20261210120500");
		Robolectric.buildService(EventService.class).create();
		NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		// The condition is never true, so this simply waits the full three seconds.
		Host.waitFor(3000, () -> false);
		// The service's first answer alone posts nothing and leaves Door Online.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertEquals("Online", text(row(list, 0), R.id.camera_status));
		// Up to 35 s is allowed for the second answer, which must post exactly one alarm
		// notification and turn Door's status to Alarm.
		assertTrue(Host.waitFor(35000, () -> shadowOf(notifications).getAllNotifications().size() == 1));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Alarm", shadowOf(notification).getContentTitle());
		assertEquals("Remote cameras: Door alarm occurs", shadowOf(notification).getContentText());
		assertEquals("Alarm", text(row(list, 0), R.id.camera_status));
	}

	@Test
	public void healthServiceRunsFromTheStartAndReportsTheRefusedLicence() throws Exception {
		// Opening the main screen starts HealthService before anything else.
		loginScreen();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HealthService.class.getName(), started.getComponent().getClassName());
		// Registers a task whose top and base activity are MainActivity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Arrays.asList(task));

		HealthService health = Robolectric.buildService(HealthService.class).create().get();
		// Builds the service's private inner runnable by reflection, with the service as its outer
		// instance, and runs it once directly.
		Class<?> task10Minutes = Class.forName(HealthService.class.getName() + "$HealthCallbackbRunnable");
		java.lang.reflect.Constructor<?> constructor = task10Minutes.getDeclaredConstructor(HealthService.class);
		constructor.setAccessible(true);
		((Runnable) constructor.newInstance(health)).run();
		Host.idle();
		NotificationManager notifications = (NotificationManager) health.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Invalid copy", shadowOf(notification).getContentTitle());
		assertEquals("This copy of the player is not licensed", shadowOf(notification).getContentText());
	}

	@Test
	public void eventServiceNamesOnlyAlarmingCamerasSeenBeforeWithEventsAndAlarmOn() throws Exception {
		// Five cameras are saved; only Shed has its alarm off.
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		String[][] table = { { "1", "Door", "1" }, { "2", "Yard", "1" }, { "3", "Shed", "0" }, { "4", "Gate", "1" },
				{ "5", "Barn", "1" } };
		for (String[] row : table)
			db.insertRemoteCamera(new HashMap<String, Object>(Map.of("id", row[0], "name", row[1], "stream", "3",
					"alarm", row[2])));
		EventService service = Robolectric.buildService(EventService.class).create().get();
		// Door is named: its second field is 2 in both lists, its fourth rises from 1 to 2, and
		// its alarm is on. Yard is left out while its second field is 1, Shed because its alarm is
		// 0, Gate whose fourth field falls to 0, Barn which is absent from the earlier list, and
		// id 9 which is not in the database.
		List<String[]> before = Arrays.asList(new String[] { "1", "2", "x", "1" }, new String[] { "2", "2", "x", "1" },
				new String[] { "3", "2", "x", "1" }, new String[] { "4", "2", "x", "1" }, new String[] { "9", "2", "x", "1" });
		List<String[]> now = Arrays.asList(new String[] { "1", "2", "x", "2" }, new String[] { "2", "1", "x", "3" },
				new String[] { "3", "2", "x", "1" }, new String[] { "4", "2", "x", "0" }, new String[] { "5", "2", "x", "1" },
				new String[] { "9", "2", "x", "1" });
		// Sets the private earlier list and calls the private method by reflection, so one
		// comparison is tested without the service's polling.
		Host.setField(EventService.class, service, "lastTimeEventList", before);
		java.lang.reflect.Method names = EventService.class.getDeclaredMethod("getAlarmCameraNames", List.class);
		names.setAccessible(true);
		assertEquals("Door", names.invoke(service, now));
		db.updateRemoteCamera(new HashMap<String, Object>(Map.of("id", "2", "name", "Yard", "stream", "3", "alarm", "1")));
		// With Yard's second field back to 2 and its fourth at 3, both names are returned, joined
		// by a comma and a space.
		List<String[]> both = Arrays.asList(new String[] { "1", "2", "x", "2" }, new String[] { "2", "2", "x", "3" });
		assertEquals("Door, Yard", names.invoke(service, both));
	}
}
