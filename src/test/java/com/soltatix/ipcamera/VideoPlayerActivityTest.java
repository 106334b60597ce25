package com.soltatix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calromex.ipcamera.IPCamera;

import java.util.ArrayList;
import java.util.List;

import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraStandIn;

// Native graphics: the snapshot is a real JPEG. Each test class runs in its own JVM (the pom), since a JNI
// library binds to one class loader and Robolectric gives each graphics mode its own.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerActivityTest {
	CameraStandIn camera;
	VideoPlayerActivity player;

	public static class Errors {
		public List<Object> seen = new ArrayList<Object>();

		public void statusChanged(NSNotification note) {
			seen.add(note.userInfo().get("error"));
		}
	}

	@Before
	public void startCamera() throws Exception {
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
	}

	@After
	public void stop() throws Exception {
		if (player != null)
			Host.close(player);
		camera.close();
	}

	static Bitmap shown(VideoPlayerActivity player) {
		ImageView image = (ImageView) player.findViewById(R.id.image);
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void playsTheCamerasFramesAtTheStreamsSize() throws Exception {
		player = Host.openPlayer(Host.cameraMap(camera, "123"));
		assertTrue(Host.waitFor(10000, () -> shown(player) != null));
		Bitmap first = shown(player);
		assertEquals(320, first.getWidth());
		assertEquals(240, first.getHeight());
		assertTrue(Host.waitFor(5000, () -> shown(player) != first));
		assertTrue(Host.plays(player, "Door"));
	}

	@Test
	public void aWrongPasswordBringsNoVideoAndTheLoadFailure() throws Exception {
		Errors errors = new Errors();
		NSNotificationCenter.defaultCenter().addObserver(errors, new NSSelector("statusChanged"),
				IPCamera.IPCamera_Camera_Status_Changed_Notification, null);
		player = Host.openPlayer(Host.cameraMap(camera, "wrong"));
		TextView title = (TextView) player.findViewById(R.id.ptz_info_textview);
		assertTrue(Host.waitFor(25000, () -> "Video load failure".equals(title.getText().toString())));
		NSNotificationCenter.defaultCenter().removeObserver(errors);
		assertTrue(errors.seen.toString(), errors.seen.contains(
				net.calromex.ipcamera.core.CameraContants.CAMERA_ERROR.DEVICE_BAD_AUTH));
		assertEquals(0, camera.videoFrames);
		assertEquals(null, shown(player));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.close(player);
		player = null;
		Thread.sleep(1000);
		int sessions = camera.sessions;
		Thread.sleep(5000);
		assertEquals(sessions, camera.sessions);
	}

	void click(int id) throws Exception {
		Thread.sleep(1010);
		player.findViewById(id).performClick();
		Host.idle();
	}

	@Test
	public void ptzReachesTheCameraOnlyOncePlaying() throws Exception {
		camera.close();
		camera = new CameraStandIn(0, "admin", "123", "CAM001", "Door");
		player = Host.openPlayer(Host.cameraMap(camera, "123"));
		player.findViewById(R.id.ptz_reset_button).performClick();
		player.findViewById(R.id.ptz_v_patrol_button).performClick();
		camera.start();
		assertTrue(Host.plays(player, "Door"));
		assertTrue(camera.cgi.isEmpty() && camera.ptz.isEmpty());

		int[] arrows = { R.id.ptz_up_button, R.id.ptz_down_button, R.id.ptz_left_button, R.id.ptz_right_button };
		List<String> expected = new ArrayList<String>();
		String prefix = "ptz_control.cgi?user=admin&pwd=123&command=";
		for (int i = 0; i < 4; i++) {
			player.findViewById(arrows[i]).dispatchTouchEvent(
					android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
			assertTrue(Host.waitFor(3000, () -> camera.cgi.size() == expected.size() + 1));
			player.findViewById(arrows[i]).performClick();
			expected.add(prefix + new String[] { "1", "2", "4", "5" }[i] + "&param=0");
			expected.add(prefix + "6");
			assertTrue(Host.waitFor(3000, () -> camera.cgi.size() == expected.size()));
		}
		click(R.id.ptz_reset_button);
		expected.add(prefix + "11&param=0");
		for (int i = 1; i <= 8; i++) {
			click(player.getResources().getIdentifier("ptz_position_" + i, "id", player.getPackageName()));
			expected.add(prefix + "17&param=" + i);
		}
		assertTrue(Host.waitFor(3000, () -> camera.cgi.size() == expected.size()));
		assertEquals(expected, new ArrayList<String>(camera.cgi));

		click(R.id.ptz_v_patrol_button);
		click(R.id.ptz_v_patrol_button);
		click(R.id.ptz_h_patrol_button);
		click(R.id.ptz_h_patrol_button);
		click(R.id.ptz_mirror_button);
		click(R.id.ptz_flip_button);
		click(R.id.ptz_mirror_button);
		assertTrue(Host.waitFor(3000, () -> camera.ptz.size() == 4 && camera.setParams.size() == 6));
		int[][] ops = { { 13, 0 }, { 0, 0 }, { 14, 0 }, { 3, 0 } };
		for (int i = 0; i < 4; i++)
			assertTrue(java.util.Arrays.equals(ops[i], camera.ptz.get(i)));
		assertEquals(java.util.Arrays.asList("reinit_camera=2", "flip=1", "reinit_camera=2", "flip=3", "reinit_camera=2",
				"flip=2"), camera.setParams);
	}

	// 500 Hz: about 40 zero crossings in 320 samples, with the tone's loudness
	static boolean isTone(short[] samples, int crossings) {
		int count = 0;
		double energy = 0;
		for (int i = 1; i < samples.length; i++) {
			if ((samples[i - 1] < 0) != (samples[i] < 0))
				count++;
			energy += samples[i] * (double) samples[i];
		}
		return Math.abs(count - crossings) <= 4 && Math.sqrt(energy / samples.length) > 3000;
	}

	@Test
	public void listenPlaysTheCamerasToneUntilPressedAgain() throws Exception {
		java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (written) {
				written.write(data, 0, data.length);
			}
		});
		player = Host.openPlayer(Host.cameraMap(camera, "123"));
		assertTrue(Host.plays(player, "Door"));
		click(R.id.ptz_audio_button);
		assertTrue(Host.waitFor(10000, () -> written.size() >= 640 * 10));
		byte[] pcm;
		synchronized (written) {
			pcm = written.toByteArray();
		}
		short[] last = new short[320];
		java.nio.ByteBuffer.wrap(pcm, pcm.length / 640 * 640 - 640, 640).order(java.nio.ByteOrder.LITTLE_ENDIAN)
				.asShortBuffer().get(last);
		assertTrue(isTone(last, 40));

		click(R.id.ptz_audio_button);
		assertTrue(Host.waitFor(3000, () -> !camera.audioOn));
		int packets = camera.audioPackets;
		Thread.sleep(300);
		assertEquals(packets, camera.audioPackets);
	}

	@Test
	public void talkSendsTheMicrophonesToneUntilPressedAgain() throws Exception {
		int[] sample = { 0 };
		org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size / 2; i++, sample[0]++) {
					short value = CameraStandIn.tone(sample[0]);
					data[offset + i * 2] = (byte) value;
					data[offset + i * 2 + 1] = (byte) (value >> 8);
				}
				android.os.SystemClock.sleep(40);
				return size;
			}
		});
		player = Host.openPlayer(Host.cameraMap(camera, "123"));
		assertTrue(Host.plays(player, "Door"));
		click(R.id.ptz_talk_button);
		assertTrue(Host.waitFor(10000, () -> camera.talkSamples.size() >= 320 * 5));
		short[] received = new short[320];
		for (int i = 0; i < 320; i++)
			received[i] = camera.talkSamples.get(320 * 4 + i);
		assertTrue(isTone(received, 40));
		click(R.id.ptz_talk_button);
		assertTrue(Host.waitFor(3000, () -> !camera.talkOn));
	}

	@Test
	public void snapshotSavesTheNextFrameAsAJpeg() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		com.soltatix.ipcamera.utils.ConfigUtils.setShouldReflashSnapshotPhoto(player = Host.openPlayer(Host.cameraMap(camera, "123")), false);
		assertTrue(Host.plays(player, "Door"));
		java.io.File snap = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ZA_IPCamera/Snap");
		click(R.id.ptz_snapshot_button);
		assertTrue(Host.waitFor(5000, () -> snap.list() != null && snap.list().length == 1));
		assertEquals("Snapshot saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		java.io.File photo = snap.listFiles()[0];
		assertTrue(photo.getName().matches("\\d{14}\\.jpg"));
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(photo.getPath(), options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(320, options.outWidth);
		assertEquals(240, options.outHeight);
		assertTrue(com.soltatix.ipcamera.utils.ConfigUtils.getShouldReflashSnapshotPhoto(player));

		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		click(R.id.ptz_snapshot_button);
		assertEquals("No SD card", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
