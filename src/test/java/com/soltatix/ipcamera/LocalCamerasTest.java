package com.soltatix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.utils.CameraUtils;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.DBHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

// The local cameras tab, as SecondTabGroup starts it.
@RunWith(RobolectricTestRunner.class)
public class LocalCamerasTest {
	CameraStandIn camera;
	/**
	 * Set when a tab opens; later steps read this group's current child.
	 */
	BaseGroupActivity group;

	@After
	public void stop() throws Exception {
		// Some tests never create a camera.
		if (camera != null)
			camera.close();
	}

	/**
	 * Cameras are written to the table before MainActivity starts, so the list shows them on first
	 * load.
	 */
	LocalCamerasActivity open(CameraStandIn... saved) throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		for (CameraStandIn c : saved)
			db.insertLocalCamera(Host.cameraMap(c, c.password));
		group = Host.tab(Host.startMain(), R.string.local_cameras);
		return Host.current(group);
	}

	static String row(LocalCamerasActivity list, int i) {
		// getChildAt counts on-screen rows, not adapter positions.
		View row = list.getListView().getChildAt(i);
		return ((TextView) row.findViewById(R.id.camera_name)).getText() + " "
				+ ((TextView) row.findViewById(R.id.camera_info)).getText();
	}

	// A button of the bar under the list (rows hold buttons with the same ids)
	static View button(LocalCamerasActivity list, int id) {
		// Searching from the stream button's parent keeps the lookup inside the bar rather than
		// the first row.
		return ((View) list.findViewById(R.id.stream_button).getParent()).findViewById(id);
	}

	static void select(LocalCamerasActivity list, int i) {
		// Idle first so the list has laid out its rows before getChildAt.
		Host.idle();
		list.getListView().getChildAt(i).performClick();
	}

	@Test
	public void listsTheSavedCamerasWithDomainAndPort() throws Exception {
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door");
		LocalCamerasActivity list = open(camera);
		assertEquals(1, list.getListView().getChildCount());
		assertEquals("Door 127.0.0.1:" + camera.port(), row(list, 0));
	}

	void save(String name, String domain, String port, String user, String pwd) throws Exception {
		// Reset so the wait below sees only a toast from this save.
		ShadowToast.reset();
		CameraInfoActivity info = Host.current(group);
		int[] ids = { R.id.camera_name_edittext, R.id.camera_domain_edittext, R.id.camera_port_edittext,
				R.id.camera_user_edittext, R.id.camera_pwd_edittext };
		String[] values = { name, domain, port, user, pwd };
		for (int i = 0; i < 5; i++)
			((EditText) info.findViewById(ids[i])).setText(values[i]);
		info.findViewById(R.id.camera_save_button).performClick();
		// A save either toasts an error or goes back to the list. Whichever comes first ends the
		// wait, and the caller checks which one happened.
		Host.waitFor(3000, () -> ShadowToast.getLatestToast() != null || Host.current(group) != info);
	}

	String saveToast(String name, String domain, String port, String user, String pwd) throws Exception {
		save(name, domain, port, user, pwd);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void addChecksEachFieldAndTheCameraThenSavesIt() throws Exception {
		CameraStandIn saved = new CameraStandIn(0, "admin", "", "CAM002", "Yard");
		// saved is only written to the table and never started. camera is running and answers the
		// password 123.
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
		LocalCamerasActivity list = open(saved);
		button(list, R.id.add_local_camera_button).performClick();
		Host.idle();
		assertTrue(Host.current(group) instanceof CameraInfoActivity);
		String port = "" + camera.port();
		assertEquals("Please enter the name", saveToast("", "127.0.0.1", port, "admin", "123"));
		assertEquals("Please enter the domain", saveToast("Door", "", port, "admin", "123"));
		assertEquals("Please enter a valid port", saveToast("Door", "127.0.0.1", "80a", "admin", "123"));
		assertEquals("Please enter the user", saveToast("Door", "127.0.0.1", port, "", "123"));
		// Same domain and port as the stored Yard row, so this counts as a duplicate.
		assertEquals("The camera already exists", saveToast("Door", "127.0.0.1", "" + saved.port(), "admin", "123"));
		// The running camera refuses the password "wrong".
		assertEquals("The camera cannot be reached", saveToast("Door", "127.0.0.1", port, "admin", "wrong"));
		saved.close();
		save("Door", "127.0.0.1", port, "admin", "123");
		assertEquals(list, Host.current(group));
		Host.idle();
		// The new camera is row 1, because the stored Yard row stays at row 0.
		assertEquals("Door 127.0.0.1:" + port, row(list, 1));
		List<Map<String, Object>> rows = new DBHelper(list).getLocalCameras();
		assertEquals(2, rows.size());
		assertEquals("123", rows.get(1).get("pwd"));
	}

	@Test
	public void editUpdatesTheRowInTheTableAndTheList() throws Exception {
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
		LocalCamerasActivity list = open(camera);
		select(list, 0);
		button(list, R.id.edit_local_camera_button).performClick();
		Host.idle();
		CameraInfoActivity info = Host.current(group);
		assertEquals("Door", ((EditText) info.findViewById(R.id.camera_name_edittext)).getText().toString());
		assertEquals("123", ((EditText) info.findViewById(R.id.camera_pwd_edittext)).getText().toString());
		save("Front door", "127.0.0.1", "" + camera.port(), "admin", "123");
		assertEquals(list, Host.current(group));
		Host.idle();
		assertEquals("Front door 127.0.0.1:" + camera.port(), row(list, 0));
		assertEquals("Front door", new DBHelper(list).getLocalCameras().get(0).get("name"));
	}

	@Test
	public void deleteAsksThenRemovesFromTheTableAndTheList() throws Exception {
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door");
		LocalCamerasActivity list = open(camera);
		select(list, 0);
		button(list, R.id.delete_local_camera_button).performClick();
		assertEquals("Delete this camera?", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(android.R.id.message)).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(0, list.getListView().getChildCount());
		assertEquals(0, new DBHelper(list).getLocalCameras().size());
	}

	@Test
	public void streamAndAlarmButtonsSwitchAndSave() throws Exception {
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door");
		LocalCamerasActivity list = open(camera);
		select(list, 0);
		// Each click flips the selected row, stream 3 to 2 and alarm 1 to 0, and writes it to the
		// table. The second pair of clicks flips both back.
		list.findViewById(R.id.stream_button).performClick();
		list.findViewById(R.id.alarm_button).performClick();
		Map<String, Object> row = new DBHelper(list).getLocalCameras().get(0);
		assertEquals("2", row.get("stream"));
		assertEquals("0", row.get("alarm"));
		list.findViewById(R.id.stream_button).performClick();
		list.findViewById(R.id.alarm_button).performClick();
		row = new DBHelper(list).getLocalCameras().get(0);
		assertEquals("3", row.get("stream"));
		assertEquals("1", row.get("alarm"));
	}

	@Test
	public void searchSavesTheCamerasThatAnswerOrSaysNoneFound() throws Exception {
		LocalCamerasActivity list = open();
		list.findViewById(R.id.title_right_button).performClick();
		// With no camera running, the search finds nothing.
		assertTrue(Host.waitFor(5000, () -> "No camera found".equals(ShadowToast.getTextOfLatestToast())));

		// An empty password, matching the empty pwd the search sends to get_status.cgi.
		camera = new CameraStandIn(0, "admin", "", "CAM001", "Door").start();
		list.findViewById(R.id.title_right_button).performClick();
		assertTrue(Host.waitFor(5000, () -> "Found 1 cameras, added 1 cameras".equals(ShadowToast.getTextOfLatestToast())));
		Map<String, Object> row = new DBHelper(list).getLocalCameras().get(0);
		assertEquals("Door", row.get("name"));
		assertEquals("" + camera.port(), row.get("port"));
		assertTrue(camera.cgi.contains("get_status.cgi?user=admin&pwd="));
	}

	@Test
	public void aFoundCameraThatDoesNotAnswerIsListedUnsaved() throws Exception {
		// This camera wants 123, so the search's empty password fails. The camera is shown but not
		// stored, and the toast still says none was found.
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
		LocalCamerasActivity list = open();
		list.findViewById(R.id.title_right_button).performClick();
		assertTrue(Host.waitFor(5000, () -> "No camera found".equals(ShadowToast.getTextOfLatestToast())));
		Host.idle();
		assertEquals("Door 127.0.0.1:" + camera.port(), row(list, 0));
		assertEquals(0, new DBHelper(list).getLocalCameras().size());
	}

	@Test
	public void aRowOfAScrolledListSelectsItsOwnCamera() throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 20; i++)
			db.insertLocalCamera(new HashMap<String, Object>(Map.of("name", "Cam" + i, "domain", "10.0.0." + i,
					"port", "81", "user", "admin", "pwd", "", "stream", "3", "alarm", "1")));
		group = Host.tab(Host.startMain(), R.string.local_cameras);
		LocalCamerasActivity list = Host.current(group);
		// Scroll so on-screen child 0 is adapter position first rather than 0.
		list.getListView().setSelection(12);
		Host.idle();
		int first = list.getListView().getFirstVisiblePosition();
		assertTrue(first > 0);
		select(list, 0);
		list.findViewById(R.id.stream_button).performClick();
		// The click changed the camera at position first; row 0 of the table keeps stream 3.
		assertEquals("2", new DBHelper(list).getLocalCameras().get(first).get("stream"));
		assertEquals("3", new DBHelper(list).getLocalCameras().get(0).get("stream"));
	}

	@Test
	public void playChecksTheCameraThenOpensThePlayer() throws Exception {
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
		CameraStandIn gone = new CameraStandIn(0, "admin", "123", "CAM002", "Yard");
		LocalCamerasActivity list = open(camera, gone);
		// Yard stays in the table but is closed, so its port no longer answers.
		gone.close();
		list.getListView().getChildAt(1).findViewById(R.id.play_local_camera_button).performClick();
		assertTrue(Host.waitFor(5000, () -> "Cannot connect to the camera".equals(ShadowToast.getTextOfLatestToast())));

		list.getListView().getChildAt(0).findViewById(R.id.play_local_camera_button).performClick();
		assertTrue(Host.waitFor(5000, () -> shadowOf(list).peekNextStartedActivity() != null));
		VideoPlayerActivity player = Host.startedActivity(VideoPlayerActivity.class);
		assertTrue(Host.plays(player, "Door"));
		Host.close(player);
	}

	@Test
	public void withoutWifiTheScreenSaysSoAndHidesItsButtons() throws Exception {
		LocalCamerasActivity list = open();
		assertEquals(View.VISIBLE, button(list, R.id.add_local_camera_button).getVisibility());
		WifiManager wifi = (WifiManager) list.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		// Pause then resume makes the activity read the Wi-Fi state again.
		group.getLocalActivityManager().dispatchPause(false);
		group.getLocalActivityManager().dispatchResume();
		assertEquals("Local cameras need Wi-Fi", ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.title_right_button, R.id.add_local_camera_button, R.id.stream_button })
			assertEquals(View.GONE, list.findViewById(id).getVisibility());
	}

	@Test
	public void tablesKeepLocalAndRemoteCameras() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		Map<String, Object> local = new HashMap<String, Object>(Map.of("name", "Door", "domain", "10.0.0.2",
				"port", "81", "user", "admin", "pwd", "", "stream", "3", "alarm", "1"));
		// The returned row id becomes the map's id, which update and delete look up.
		local.put("id", String.valueOf(db.insertLocalCamera(local)));
		local.put("name", "Gate");
		db.updateLocalCamera(local);
		assertEquals("Gate", db.getLocalCameras().get(0).get("name"));
		db.deleteLocalCamera(local.get("id").toString());
		assertEquals(0, db.getLocalCameras().size());

		Map<String, Object> remote = new HashMap<String, Object>(Map.of("id", "77", "name", "Shop", "stream", "3",
				"alarm", "0"));
		db.insertRemoteCamera(remote);
		remote.put("alarm", "1");
		db.updateRemoteCamera(remote);
		assertEquals("1", db.getRemoteCameraById("77").get("alarm"));
		// An unknown id gives null, not an empty map.
		assertEquals(null, db.getRemoteCameraById("78"));
		db.deleteRemoteCamera("77");
		assertEquals(null, db.getRemoteCameraById("77"));
	}

	@Test
	public void cameraUrlsForEachActionAreEscaped() {
		Map<String, Object> map = new HashMap<String, Object>(Map.of("domain", "cam.example", "port", "81",
				"user", "ad min", "pwd", "p+w#d", "stream", "2", "alarm", "1", "audio", "1"));
		String auth = "http://cam.example:81/";
		String cred = "?user=ad%20min&pwd=p%2Bw%23d";
		// Index 0 is null because actions run from 1 to 12. Credentials are percent-encoded: a
		// space becomes %20, + becomes %2B and # becomes %23.
		String[] expected = { null, "get_status.cgi" + cred, "av.asf" + cred + "&video=1&audio=1&stream=2",
				"ptz_control.cgi" + cred + "&command=2&param=0", "ptz_control.cgi" + cred + "&command=4&param=0",
				"ptz_control.cgi" + cred + "&command=5&param=0", "ptz_control.cgi" + cred + "&command=1&param=0",
				"ptz_control.cgi" + cred + "&command=11&param=0", "snapshot.cgi" + cred,
				"ptz_control.cgi" + cred + "&command=6", "get_params.cgi" + cred,
				"set_params.cgi" + cred + "&save=1&reinit_alarm=1&md_armed=0",
				"ptz_control.cgi" + cred + "&command=17&param=5" };
		// The last argument, 5, appears only in action 12, as param=5.
		for (int action = 1; action <= 12; action++)
			assertEquals(auth + expected[action], CameraUtils.getCameraInvokeUrl(map, action, 5));
		// A value that already has a scheme comes back unchanged.
		assertEquals("https://x", CameraUtils.dealStringFormat("https://x"));
	}

	@Test
	public void listsOfEntriesSkipEmptyPartsAndKeepShortOnes() {
		assertEquals(0, CommUtils.getP2PListArray("").size());
		assertEquals(0, CommUtils.getP2PListArray(null).size());
		// Splitting on & gives "", "a@b@c", "", "d" and " ". The empty parts are dropped, and the
		// blank last part yields one empty field.
		List<String[]> list = CommUtils.getP2PListArray("&a@b@c&&d& ");
		assertEquals(3, list.size());
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(list.get(0)));
		assertEquals(Arrays.asList("d"), Arrays.asList(list.get(1)));
		assertEquals(Arrays.asList(""), Arrays.asList(list.get(2)));
	}
}
