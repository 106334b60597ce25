/*
 * Reassembles length-prefixed frames from a MINA TCP session and passes each complete payload to
 * the IPCamera's parse_op_stream; send_message writes raw bytes back over the same session.
 * Incoming chunks are appended to one 256 KiB buffer, where total_length counts unparsed bytes and
 * cur_pos marks where the next frame starts. send_message writes only after sessionOpened has
 * stored the session, which also triggers the login request.
 */
package com.calromex.ipcamera;

import net.calromex.ipcamera.utils.LibcMisc;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class MessageHandleCenter extends IoHandlerAdapter {
	
	public static final int BUFFER_LENGTH = 256 * 1024;
	
	private IoSession session;
	private byte []data_buffer = new byte[BUFFER_LENGTH];
	private byte []data;
	private int cur_pos = 0;
	private int total_length;
	private IPCamera ipcamera = null;
	
	public MessageHandleCenter(IPCamera context)
	{
		ipcamera = context;
	}
	
	// Frames: 10-byte header (command at offset 4, payload length at offset 6), then the payload.
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		
		ipcamera.refresh_receive_time();
		
		IoBuffer receiveBuf = (IoBuffer)message;
		
		int tmp_len = receiveBuf.limit();
		
		// A chunk that would not fit in the remaining buffer space closes the session and resets
		// both counters.
		if (tmp_len < 0 || tmp_len > data_buffer.length - total_length) {
			discard_session(session);
			return;
		}
		
		receiveBuf.get(data_buffer, total_length, tmp_len);
		
		receiveBuf.clear();
		
		total_length += tmp_len;

		while (total_length >= 10) {
			short cmd = LibcMisc.get_short(data_buffer, cur_pos + 4, 2);
			int length = LibcMisc.get_int(data_buffer, cur_pos + 6, 4);
			if (length < 0 || length > data_buffer.length - 10) {
				discard_session(session);
				return;
			}
			// Example: the header says length 100, so 110 bytes are needed; with total_length 60
			// the partial frame is kept for the next chunk, and cur_pos resets to 0 on the
			// expectation that delete_data leaves it at the buffer start.
			if (total_length < (length + 10)) {
				data_buffer = LibcMisc.delete_data(data_buffer, cur_pos, total_length);
				cur_pos = 0;
				break;
			}
			
			data = LibcMisc.get_data(data_buffer, cur_pos + 10, length);
			ipcamera.parse_op_stream(cmd, data, length);
			// Consumes one frame: 150 buffered bytes with a 100-byte payload leave 40 bytes
			// starting at cur_pos + 110.
			total_length = total_length - length - 10;
			cur_pos = cur_pos + length + 10;
			if (total_length < 10) {
				if (total_length != 0)
					data_buffer = LibcMisc.delete_data(data_buffer, cur_pos, total_length);
				cur_pos = 0;
				break;
			}
		}
		
	}

	private void discard_session(IoSession session) {
		total_length = 0;
		cur_pos = 0;
		if (session != null)
			session.close(true);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		this.session = session;
		ipcamera.login_req();
	}

	public void send_message(byte[] msg, int length) {
		IoBuffer sendBuf = IoBuffer.allocate(length);
		sendBuf.put(msg);
		sendBuf.flip();
		if (session != null)
			session.write(sendBuf);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		if(session != null)
			session.close(true);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		total_length = 0;
		cur_pos = 0;
		super.sessionClosed(session);
	}
}
