package com.soltatix.ipcamera.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.soltatix.ipcamera.Host;

import java.io.File;
import java.nio.file.Files;

import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The P2P path's audio player and recorder, which the player's P2P branch starts and stops.
@RunWith(RobolectricTestRunner.class)
public class P2PStreamingTest {

	@Test
	public void stoppingTheAudioEndsItsDecodeThread() throws Exception {
		P2PAudioPlayer audio = new P2PAudioPlayer();
		audio.start();
		Thread.sleep(300);
		Thread decode = (Thread) Host.field(audio, "decodeThread");
		audio.release();
		decode.join(2000);
		assertFalse(decode.isAlive());
	}

	static void record(String data) {
		NSDictionary params = new NSDictionary();
		params.put("video_data", data.getBytes());
		NSNotificationCenter.defaultCenter().postNotification("receive_p2p_record_data", null, params);
	}

	@Test
	public void aRecordingStartedRightAfterAnotherKeepsEachFileWhole() throws Exception {
		File first = File.createTempFile("first", ".h264"), second = File.createTempFile("second", ".h264");
		P2PVideoRecoder recoder = new P2PVideoRecoder();
		recoder.start(first, 3);
		record("first frames");
		recoder.stop();
		recoder.start(second, 3);
		record("second frames");
		Thread.sleep(200);
		Thread thread = (Thread) Host.field(recoder, "recordThread");
		recoder.release();
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertEquals("first frames", Files.readString(first.toPath()));
		assertEquals("second frames", Files.readString(second.toPath()));
	}
}
