/*
 * Drives recording end to end under Robolectric, with a mounted SD card set up before each test
 * and ZA_IPCamera/Record under it as the folder every test inspects. One test plays a camera in
 * VideoPlayerActivity, turns on sound and recording, and parses the resulting AVI with Avi.read.
 * The others build AVI files directly through the static VideoPlayer and VideoRecord recorders and
 * check how RecordVideosActivity lists, deletes and opens them, and how RecordPlayerActivity plays
 * and pauses them. The camera and player fields are filled only by play() and are released after
 * each test.
 */
package com.soltatix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calromex.ipcamera.IPCamera;
import com.soltatix.ipcamera.tab.BaseGroupActivity;
import com.soltatix.ipcamera.utils.CommUtils;

import java.io.File;
import java.util.Arrays;

import net.calromex.ipcamera.core.VideoPlayer;
import net.calromex.ipcamera.core.VideoRecord;
import net.calromex.ipcamera.utils.NSNotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

// Recording in the player, the record list and the record player.
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	/**
	 * Set only by play(); stays null in tests that build their files directly.
	 */
	CameraStandIn camera;
	VideoPlayerActivity player;
	/**
	 * Recomputed before every test from the shadowed external storage directory.
	 */
	File sd, records;

	@Before
	public void mountSdCard() throws Exception {
		// Must run before any recording, so code that checks the storage state sees a mounted
		// card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		records = new File(sd, "ZA_IPCamera/Record");
	}

	@After
	public void stop() throws Exception {
		// Both checks are needed because only play() assigns these fields.
		if (player != null)
			Host.close(player);
		if (camera != null)
			camera.close();
	}

	void click(int id) throws Exception {
		// Sleeps a little over a second before every click, so successive clicks are always at
		// least that far apart; Host.idle then runs what the click posted.
		Thread.sleep(1010);
		player.findViewById(id).performClick();
		Host.idle();
	}

	void play() throws Exception {
		// Port 0 is passed to CameraStandIn; the player is opened with the camera map from
		// Host.cameraMap and must show the camera named Door.
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
		player = Host.openPlayer(Host.cameraMap(camera, "123"));
		assertTrue(Host.plays(player, "Door"));
	}

	@Test
	public void recordsTheStreamWithItsSoundIntoAnAviFile() throws Exception {
		// Reports 20000 free blocks out of 100000, enough to record; the space test below
		// registers only 100, which the record button refuses.
		ShadowStatFs.registerStats(sd, 100000, 20000, 20000);
		// The record list is opened before recording, so the final assertion checks that it picked
		// up the new file.
		BaseGroupActivity photos = Host.tab(Host.startMain(), R.string.alarm_photos);
		Host.current(photos).findViewById(R.id.title_right_button).performClick();
		Host.idle();
		RecordVideosActivity list = Host.current(photos);
		play();
		// Sound goes on before recording starts, which is why the file is expected to hold two
		// streams.
		click(R.id.ptz_audio_button);
		click(R.id.ptz_record_button);
		assertEquals("Record on", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.waitFor(5000, () -> records.list() != null && records.list().length == 1));
		File file = records.listFiles()[0];
		// Camera name, an underscore, then a 14-digit stamp.
		assertTrue(file.getName().matches("Door_\\d{14}\\.avi"));
		// Waits until the file has grown past 50000 bytes, so the AVI has enough chunks for the
		// checks below.
		assertTrue(Host.waitFor(8000, () -> file.length() > 50000));
		click(R.id.ptz_record_button);
		assertEquals("Record off", ShadowToast.getTextOfLatestToast());
		// An unchanged length half a second after the second click shows that writing has stopped.
		long closed = file.length();
		Thread.sleep(500);
		assertEquals(closed, file.length());

		Avi avi = Avi.read(file);
		assertTrue(avi.videoChunks > 5);
		// The frame count in the header must match the number of video chunks actually written.
		assertEquals(avi.videoChunks, avi.frames);
		assertEquals(320, avi.width);
		assertEquals(240, avi.height);
		assertEquals(2, avi.streams);
		assertTrue(avi.audioChunks > 5);
		// 100000 microseconds per frame is 10 frames a second; a margin of 20000 either way is
		// allowed.
		assertTrue(Math.abs(avi.microSecPerFrame - 100000) < 20000);
		// Reads the list's private videosData by reflection; its first map's "file" entry must be
		// the new recording.
		assertEquals(file, ((java.util.Map) ((java.util.List) Host.field(list, "videosData")).get(0)).get("file"));
	}

	@Test
	public void tooLittleSpaceRecordsNothing() throws Exception {
		ShadowStatFs.registerStats(sd, 100000, 100, 100);
		play();
		click(R.id.ptz_record_button);
		assertEquals("Not enough space on the SD card", ShadowToast.getTextOfLatestToast());
		// Gives any recording time to appear before checking that none did; the folder may not
		// exist, so list() can be null.
		Thread.sleep(2500);
		assertTrue(records.list() == null || records.list().length == 0);
	}

	/**
	 * Writes an AVI without a camera: a VideoPlayer is created and removed from the default
	 * NSNotificationCenter, init is called on it, and then the static recorder receives the given
	 * number of 1000-byte zero frames stamped i * 10.
	 */
	static File record(File folder, String name, int frames) throws Throwable {
		folder.mkdirs();
		File file = new File(folder, name);
		VideoPlayer sizes = new VideoPlayer(null);
		NSNotificationCenter.defaultCenter().removeObserver(sizes);
		sizes.init(4, 0);
		VideoPlayer.startRecord(file.getPath(), false, true);
		byte[] frame = new byte[1000];
		for (int i = 0; i < frames; i++)
			VideoPlayer.addVideoFrame(frame, frame.length, i * 10L);
		VideoPlayer.stopRecord();
		return file;
	}

	@Test
	public void theRecordListShowsNewestFirstDeletesAndPlays() throws Throwable {
		// The files are created out of time order; Yard's stamp is the newest even though it is
		// written second.
		record(records, "Door_20261101080000.avi", 2);
		record(records, "Yard_20261210093000.avi", 2);
		record(records, "Door_20260505050505.avi", 2);
		BaseGroupActivity photos = Host.tab(Host.startMain(), R.string.alarm_photos);
		Host.current(photos).findViewById(R.id.title_right_button).performClick();
		Host.idle();
		RecordVideosActivity list = Host.current(photos);
		ListView listView = list.getListView();
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++)
			shown[i] = ((TextView) list.getListAdapter().getView(i, null, listView).findViewById(R.id.record_time))
					.getText().toString();
		// Each row shows the camera name and, on a second line, the stamp formatted as yyyy-MM-dd
		// HH:mm:ss, newest first.
		assertEquals(Arrays.asList("Yard\n2026-12-10 09:30:00", "Door\n2026-11-01 08:00:00", "Door\n2026-05-05 05:05:05"),
				Arrays.asList(shown));

		// Row 1 is the middle record in sorted order, and its delete button must ask for
		// confirmation first.
		list.getListAdapter().getView(1, null, listView).findViewById(R.id.delete_record_button).performClick();
		assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText()
				.toString().startsWith("Delete the record"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(new File(records, "Door_20261101080000.avi").exists());
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals(" deleted", ShadowToast.getTextOfLatestToast());

		// After the deletion, row 0 is still the newest record; its play button must start
		// RecordPlayerActivity with the file as the videoFile extra.
		list.getListAdapter().getView(0, null, listView).findViewById(R.id.play_record_button).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(RecordPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(records, "Yard_20261210093000.avi"), intent.getSerializableExtra("videoFile"));
	}

	@Test
	public void theRecordPlayerShowsTheRecordingsTimesAndPauses() throws Throwable {
		// 31 frames; the player below must report a total of 00:03.
		File file = record(records, "Door_20261210120000.avi", 31);
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RecordPlayerActivity.class);
		intent.putExtra("videoFile", file);
		RecordPlayerActivity recordPlayer = Robolectric.buildActivity(RecordPlayerActivity.class, intent).setup().get();
		assertEquals("Door\n2026-12-10 12:00:00",
				((TextView) recordPlayer.findViewById(R.id.info_textview)).getText().toString());
		SurfaceView surface = (SurfaceView) recordPlayer.findViewById(R.id.surface);
		// Fires surfaceCreated on every callback registered on the fake holder; the time labels
		// are awaited only after this.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		TextView total = (TextView) recordPlayer.findViewById(R.id.mediacontroller_time_total);
		TextView current = (TextView) recordPlayer.findViewById(R.id.mediacontroller_time_current);
		assertTrue(Host.waitFor(3000, () -> "00:03".equals(total.getText().toString())));
		assertTrue(Host.waitFor(3000, () -> "00:01".equals(current.getText().toString())));
		View pause = recordPlayer.findViewById(R.id.mediacontroller_play_pause);
		pause.performClick();
		io.vov.vitamio.MediaPlayer mediaPlayer = (io.vov.vitamio.MediaPlayer) Host.field(recordPlayer, "mediaPlayer");
		assertFalse(mediaPlayer.isPlaying());
		// A position unchanged over 300 ms shows that the pause click really stopped playback.
		long paused = mediaPlayer.getCurrentPosition();
		Thread.sleep(300);
		assertEquals(paused, mediaPlayer.getCurrentPosition());
		pause.performClick();
		assertTrue(mediaPlayer.isPlaying());
		assertTrue(Host.waitFor(3000, () -> "00:03".equals(current.getText().toString())));

		// Destroying the surface must stop playback and set the activity's mediaPlayer field to
		// null.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(surface.getHolder());
		assertFalse(mediaPlayer.isPlaying());
		assertEquals(null, Host.field(recordPlayer, "mediaPlayer"));
	}

	@Test
	public void displayNamesOrderAndAStopBeforeAnyFrame() throws Throwable {
		// A 14-digit stamp after the underscore is formatted; a shorter stamp, or a name with no
		// underscore, comes back as the file name without its extension.
		assertEquals("Door\n2026-12-10 12:00:00", CommUtils.generateDisplayFileName(new File("Door_20261210120000.avi")));
		assertEquals("Door_2026", CommUtils.generateDisplayFileName(new File("Door_2026.avi")));
		assertEquals("snapshot", CommUtils.generateDisplayFileName(new File("snapshot.jpg")));

		File file = new File(records, "Door_20261210120000.avi");
		records.mkdirs();
		// Starting and stopping a VideoRecord with no frame in between must still leave a readable
		// AVI, with zero frames and a single stream.
		VideoRecord videoRecord = new VideoRecord(new IPCamera());
		videoRecord.init(file, false, true);
		videoRecord.start();
		videoRecord.stop();
		Avi avi = Avi.read(file);
		assertEquals(0, avi.frames);
		assertEquals(1, avi.streams);
	}
}
