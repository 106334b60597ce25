/*
 * Runs a network search for cameras on its own thread: it sends a fixed request datagram up to
 * twice, and after each send it reads replies until the socket read times out. Each valid reply
 * from a camera not seen before is parsed into a dictionary and posted as a searched notification.
 * One ended notification with the resulting error code follows at the end, including when socket
 * setup fails. Replies are matched on their leading bytes and de-duplicated by the length-prefixed
 * id they carry.
 */
package net.calromex.ipcamera.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.calromex.ipcamera.utils.LibcMisc;
import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotificationCenter;

public class SearchCamera extends Thread {
	/**
	 * Passed to setSoTimeout, so it is in milliseconds and bounds each wait for a reply; zero
	 * would make a receive wait forever.
	 */
	private int timeout;
	
	public SearchCamera(int timeout) {
		this.timeout = timeout;
	}
	
	@Override
	public void run() {
		CameraContants.CAMERA_ERROR error = CameraContants.CAMERA_ERROR.OK;
		int send_times = 2;
		byte[] request_message = { (byte)0xb4, (byte)0x9a, (byte)0x70, (byte)0x4d, 0x00 };
		byte[] receive_message = new byte[256];
		DatagramPacket send_packet, receive_packet;
		DatagramSocket socket;
		
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			socket.setBroadcast(true);
			// The target comes from the ipcamera.search.address system property and defaults to
			// the limited broadcast address, which is why broadcast is enabled just above.
			InetAddress address = InetAddress.getByName(System.getProperty("ipcamera.search.address", "255.255.255.255"));
			send_packet = new DatagramPacket(request_message, request_message.length, address, 0x2710);
			
		} catch (Exception e) {
			e.printStackTrace();
			error = CameraContants.CAMERA_ERROR.SOCKET_ERROR;
			// Listeners still receive the ended notification, with SOCKET_ERROR, before the thread
			// exits.
			handle_search_ended(error);
			return;
		}
		
		List<String> id_list = new ArrayList<String>();
		
		while (send_times > 0) {
			send_times--;
			
			try {
				socket.send(send_packet);
			} catch (IOException e) {
				e.printStackTrace();
				error = CameraContants.CAMERA_ERROR.SOCKET_ERROR;
				break;
			}
			
			while (true) {
				receive_packet = new DatagramPacket(receive_message, receive_message.length);
				try {
					// A read timeout is an IOException, so it ends this round and is recorded as
					// OK: running out of replies is the normal end of a search.
					socket.receive(receive_packet);
				} catch (IOException e) {
					e.printStackTrace();
					error = CameraContants.CAMERA_ERROR.OK;
					break;
				}
				
				int data_len = receive_packet.getLength();
				// 41 is the smallest reply parse_search_result can read: 5 header bytes, 4
				// string-length bytes with empty strings, and 32 bytes of fixed fields.
				if (data_len < 41)
					continue;
				
				// Byte 4 must be 0x01 where the request carries 0x00, so the request's own bytes
				// are never taken as a reply.
				if (receive_message[0] != (byte)0xb4 || receive_message[1] != (byte)0x9a || receive_message[2] != (byte)0x70 || receive_message[3] != (byte)0x4d || receive_message[4] != 0x01)
					continue;
				
				String id = get_id(receive_message);
				// A camera answering both rounds is reported only once.
				if (!id_list.contains(id)) {
					id_list.add(id);
					handle_camera_searched(receive_message, data_len);
				}
			}
		}
		
		handle_search_ended(error);
		if (socket != null)
			socket.close();
		id_list.clear();
	}
	
	private String get_id(byte[] receive_message) {
		// Byte 5 gives the id length and the id starts at byte 6, decoded with the platform
		// default charset.
		String string_id = new String(receive_message, 6, receive_message[5]);
		return string_id;
	}
	
	private void handle_camera_searched(byte[] receive_message, int len) {
		NSDictionary all_data = parse_search_result(receive_message, len);
		NSNotificationCenter.defaultCenter().postNotification("IPCamera_Camera_Searched_Notification", null, all_data);
	}
	
	private void handle_search_ended(CameraContants.CAMERA_ERROR error) {
		NSDictionary all_data = new NSDictionary();
		all_data.put("error", error);
		NSNotificationCenter.defaultCenter().postNotification("IPCamera_Search_Ended_Notification", null, all_data);
	}
	
	/**
	 * Walks four length-prefixed strings from byte 5, then fixed fields: two 4-byte addresses, a
	 * dhcp byte, five 4-byte addresses, a 2-byte port and an https byte. With id length 8 and
	 * empty other strings, the fixed fields start at 5+4+8=17 and end at 49.
	 */
	private NSDictionary parse_search_result(byte[] buf, int len) {
		int length;
		int pos = 5;
		NSDictionary properties_list = new NSDictionary();
		
		length = buf[pos];
		properties_list.put("id", new String(buf, 6, length));
		pos += (1 + length);
		
		length = buf[pos];
		properties_list.put("firmware_ver", new String(buf, pos+1, length));
		pos += (1 + length);
		
		length = buf[pos];
		properties_list.put("webui_ver", new String(buf, pos+1, length));
		pos += (1 + length);
		
		length = buf[pos];
		properties_list.put("alias", new String(buf, pos+1, length));
		pos += (1 + length);
		
		properties_list.put("cur_ip", LibcMisc.get_string(buf, pos));
		pos += 4;
		
		properties_list.put("cur_mask", LibcMisc.get_string(buf, pos));
		pos += 4;
		
		properties_list.put("dhcp", "" + buf[pos]);
		pos += 1;
		
		properties_list.put("ip", LibcMisc.get_string(buf, pos));
		pos += 4;
		
		properties_list.put("mask", LibcMisc.get_string(buf, pos));
		pos += 4;
		
		properties_list.put("gateway", LibcMisc.get_string(buf, pos));
		pos += 4;
		
		properties_list.put("dns1", LibcMisc.get_string(buf, pos));
		pos += 4;
		
		properties_list.put("dns2", LibcMisc.get_string(buf, pos));
		pos += 4;
		
		// Masking to 16 bits turns a port read as negative, such as -1, into 65535.
		int port = LibcMisc.get_short(buf, pos) & 0xffff;
		properties_list.put("port", "" + port);
		pos += 2;
		
		properties_list.put("https", "" + buf[pos]);
		pos += 1;
		
		// A model number is read only when exactly 4 bytes follow the https byte; any other
		// remainder stores the RC9264 ordinal.
		if (len - pos == 4) {
			int model_no = LibcMisc.get_int(buf, pos);
			if (model_no == CameraContants.CAMERA_MODEL.RC2409M.ordinal()) {
				properties_list.put("model", CameraContants.CAMERA_MODEL.RC2409M.ordinal());
			} else {
				properties_list.put("model", model_no);
			}
		} else {
			properties_list.put("model", CameraContants.CAMERA_MODEL.RC9264.ordinal());
		}

    	return properties_list;
    }
}
