package net.calromex.ipcamera.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.calromex.ipcamera.core.BlowFish;
import net.calromex.ipcamera.core.CameraContants.CAMERA_ERROR;

import org.junit.Test;

// The rules the SDK's jobs rest on: the notification bus, the login cipher, ADPCM, name/value lists, result codes.
public class SdkRulesTest {
	public static class Counter {
		public int count;

		public void received(NSNotification note) {
			count++;
		}
	}

	@Test
	public void notificationBusFiltersBySenderCountsARegistrationOnceAndRemoves() {
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		Counter fromAnyone = new Counter(), fromA = new Counter();
		Object a = new Object(), b = new Object();
		center.addObserver(fromAnyone, new NSSelector("received"), "rule_test", null);
		center.addObserver(fromAnyone, new NSSelector("received"), "rule_test", null);
		center.addObserver(fromA, new NSSelector("received"), "rule_test", a);
		center.postNotification("rule_test", a, new NSDictionary());
		center.postNotification("rule_test", b, null);
		center.postNotification("other_name", a, null);
		assertEquals(2, fromAnyone.count);
		assertEquals(1, fromA.count);
		center.removeObserver(fromAnyone);
		center.postNotification("rule_test", a, null);
		assertEquals(2, fromAnyone.count);
		assertEquals(2, fromA.count);
		center.removeObserver(fromA);
	}

	@Test
	public void blowFishRoundTripsACStringInEightByteBlocks() {
		String key = "BLOWFISH_KEY_PLACEHOLDER";
		byte[] cipher = BlowFish.encipher("admin", key);
		assertEquals(8, cipher.length);
		assertEquals(16, BlowFish.encipher("12345678", key).length);
		assertEquals("admin", new String(BlowFish.decipher(cipher, 6, key)));
	}

	@Test
	public void adpcmCarriesAToneThroughEncodeAndDecode() {
		byte[] pcm = new byte[640];
		for (int i = 0; i < 320; i++)
			LibcMisc.memcpy(pcm, i * 2, (int) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000.0)), 2);
		byte[] coded = new byte[160];
		LibcMisc.adpcm_encode(pcm, 640, coded, 0, new RefInteger(0), new RefInteger(0));
		byte[] decoded = new byte[640];
		LibcMisc.adpcm_decode(coded, 0, 160, decoded, new RefInteger(0), new RefInteger(0));
		double error = 0, energy = 0;
		for (int i = 80; i < 320; i++) {
			int in = (short) LibcMisc.get_int(pcm, i * 2, 2), out = (short) LibcMisc.get_int(decoded, i * 2, 2);
			error += (in - out) * (double) (in - out);
			energy += in * (double) in;
		}
		assertTrue("signal to noise " + energy / error, energy / error > 100);
	}

	@Test
	public void nameValueListsComeBackLastPairFirst() {
		List<String> names = Arrays.asList("id", "alias", "alarm");
		List<String> values = Arrays.asList("cam1", "Door", "1");
		byte[] data = LibcMisc.compose_name_value_list(names, values);
		byte[] framed = new byte[data.length + 5];
		LibcMisc.memcpy(framed, 5, data, 0, data.length);
		Map lists = LibcMisc.get_name_value_list(framed, 5, data.length);
		assertEquals(Arrays.asList("alarm", "alias", "id"), lists.get("name_list"));
		assertEquals(Arrays.asList("1", "Door", "cam1"), lists.get("value_list"));
		Map asked = LibcMisc.get_name_value_list(LibcMisc.compose_name_value_list(names, null), 0, 100);
		assertEquals(Arrays.asList("", "", ""), asked.get("value_list"));
		assertEquals(new ArrayList(), LibcMisc.get_name_value_list(new byte[4], 0, 4).get("name_list"));
	}

	@Test
	public void deviceResultCodesMapOntoDeviceErrors() {
		assertEquals(CAMERA_ERROR.OK, LibcMisc.request_result_invert(0));
		assertEquals(CAMERA_ERROR.DEVICE_BAD_AUTH, LibcMisc.request_result_invert(1));
		assertEquals(CAMERA_ERROR.DEVICE_BAD_STATUS, LibcMisc.request_result_invert(7));
		assertEquals(CAMERA_ERROR.UNKNOWN_ERROR, LibcMisc.request_result_invert(-3));
	}

	@Test
	public void integersAreLittleEndianAndUnreadBytesMoveToTheFront() {
		byte[] buf = new byte[8];
		LibcMisc.memcpy(buf, 2, 294335237, 4);
		assertArrayEquals(new byte[] { 0, 0, 0x05, 0x33, (byte) 0x8B, 0x11, 0, 0 }, buf);
		assertEquals(294335237, LibcMisc.get_int(buf, 2));
		byte[] moved = LibcMisc.delete_data(buf, 2, 4);
		assertEquals(8, moved.length);
		assertEquals(294335237, LibcMisc.get_int(moved, 0));
		assertEquals("127.0.0.1", LibcMisc.get_string(new byte[] { 127, 0, 0, 1 }, 0));
	}
}
