package com.calromex.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatix.ipcamera.Host;

import java.util.ArrayList;
import java.util.List;

import net.calromex.ipcamera.core.CameraContants.CAMERA_ERROR;
import net.calromex.ipcamera.core.CameraContants.CAMERA_STATUS;
import net.calromex.ipcamera.utils.LibcMisc;
import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.DummySession;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

// MessageHandleCenter's framing and the login steps.
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
	static class Recorder extends IPCamera {
		List<String> packets = new ArrayList<String>();

		@Override
		protected void parse_op_stream(short op_code, byte[] data, int data_length) {
			packets.add(op_code + ":" + new String(data, 0, data_length));
		}
	}

	static byte[] packet(int op, String body) {
		byte[] packet = new byte[10 + body.length()];
		LibcMisc.memcpy(packet, 0, 294335237, 4);
		LibcMisc.memcpy(packet, 4, op, 2);
		LibcMisc.memcpy(packet, 6, body.length(), 4);
		LibcMisc.memcpy(packet, 10, body.getBytes(), 0, body.length());
		return packet;
	}

	static void receive(MessageHandleCenter center, DummySession session, byte[] data, int from, int to)
			throws Exception {
		IoBuffer buffer = IoBuffer.allocate(to - from);
		buffer.put(data, from, to - from).flip();
		center.messageReceived(session, buffer);
	}

	@Test
	public void framingJoinsSplitPacketsSeparatesJoinedOnesAndClosesOnAnOversizedLength() throws Exception {
		Recorder camera = new Recorder();
		MessageHandleCenter center = new MessageHandleCenter(camera);
		DummySession session = new DummySession();
		byte[] a = packet(8, "first body"), b = packet(17, "second"), c = packet(21, "a longer third body");
		byte[] stream = new byte[a.length + b.length + c.length];
		System.arraycopy(a, 0, stream, 0, a.length);
		System.arraycopy(b, 0, stream, a.length, b.length);
		System.arraycopy(c, 0, stream, a.length + b.length, c.length);
		receive(center, session, stream, 0, 7);
		assertTrue(camera.packets.isEmpty());
		receive(center, session, stream, 7, a.length + b.length + 15);
		receive(center, session, stream, a.length + b.length + 15, stream.length);
		assertEquals(List.of("8:first body", "17:second", "21:a longer third body"), camera.packets);

		byte[] oversized = packet(17, "");
		LibcMisc.memcpy(oversized, 6, MessageHandleCenter.BUFFER_LENGTH, 4);
		receive(center, session, oversized, 0, oversized.length);
		assertTrue(session.isClosing());
		assertEquals(3, camera.packets.size());
	}

	public static class Statuses {
		public List<Object> errors = new ArrayList<Object>();

		public void changed(NSNotification note) {
			errors.add(note.userInfo().get("error"));
		}
	}

	@Test
	public void anIdentityOtherThanTheOneAskedForFailsTheLogin() throws Exception {
		CameraStandIn stand = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
		IPCamera camera = new IPCamera("CAM999", "Door", "127.0.0.1", stand.port(), "admin", "123", 0, 1000);
		Statuses statuses = new Statuses();
		NSNotificationCenter.defaultCenter().addObserver(statuses, new NSSelector("changed"),
				IPCamera.IPCamera_Camera_Status_Changed_Notification, camera);
		camera.start_connect(false, 1);
		assertTrue(Host.waitFor(5000, () -> statuses.errors.contains(CAMERA_ERROR.DEVICE_BAD_AUTH)));
		assertFalse(camera.camera_status == CAMERA_STATUS.CONNECTED);
		camera.stop_connect();
		NSNotificationCenter.defaultCenter().removeObserver(statuses);
		stand.close();
	}
}
