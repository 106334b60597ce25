/*
 * Captures microphone audio at 8000 Hz 16-bit mono, ADPCM-encodes each read into a 184-byte packet
 * and writes it to P2PDataHandler.session. start() spawns a thread that creates the AudioRecord on
 * first use and reads buffer-sized chunks until stop() or release() clears isRun. Each chunk goes
 * through send_talk_data, and package_talk_data fills a 24-byte header before encoding the chunk
 * after it. The encoder's sample and index carry over from one packet to the next.
 */
package com.soltatix.ipcamera.p2p;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import net.calromex.ipcamera.core.CameraContants;
import net.calromex.ipcamera.utils.LibcMisc;
import net.calromex.ipcamera.utils.RefInteger;

import org.apache.mina.core.buffer.IoBuffer;

public class P2PTalkPlayer {
	private volatile boolean isRun = true;
	/**
	 * Reset to 0 on each start() and incremented before use, so the first packet carries 1.
	 */
	private int talk_seq;
	private byte[] buffer;
	private AudioRecord audio_record = null;
	/**
	 * Encoder state that adpcm_encode updates. The header stores the values from before each chunk
	 * is encoded.
	 */
	private RefInteger adpcm_encode_sample = new RefInteger(0);
	private RefInteger adpcm_encode_index = new RefInteger(0);


	public P2PTalkPlayer() {
	}

	/* AudioRecord初始化 */
	private void init() {
		int frequency = 8000;
		int audio_encoding = AudioFormat.ENCODING_PCM_16BIT;
		buffer = new byte[CameraContants.AUDIO_BUFFER_SIZE];
		int channel_configuration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		// Twice the platform minimum, as the recorder's internal buffer size.
		int buffer_size = 2 * AudioRecord.getMinBufferSize(frequency, channel_configuration, audio_encoding);
		audio_record = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channel_configuration, audio_encoding,
				buffer_size);
	}

	/* 开始实时对讲 */
	public void start() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The recorder is kept after stop() and reused by later starts.
					if (audio_record == null) {
						init();
					}

					isRun = true;
					talk_seq = 0;

					audio_record.startRecording();

					while (isRun) {
						try {
							int read_len = audio_record.read(buffer, 0, buffer.length);
							// Capture time in ten-ms units, cast to int for the 4-byte tick field.
							int talk_tick = (int) P2PUtil.get_cur_time_tenmillis();
							System.out.println("===send_talk_data talk_tick:" + talk_tick + " now:"+System.currentTimeMillis());
							send_talk_data(talk_tick, read_len, buffer);
						} catch (Exception e) {
							System.out.println("====send_talk_data error:" + e.getMessage());
							e.printStackTrace();
						}
					}

					audio_record.stop();
				} catch (Exception e) {
					System.out.println("====talk error:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();

	}

	/* 发送语音数据 */
	public void send_talk_data(int tick, int length, byte[] data) {
		byte[] temp_data = package_talk_data(tick, length, data);
		send_message(temp_data, temp_data.length);
	}

	private byte[] package_talk_data(int talk_tick, int length, byte[] data) {
		// Layout: byte 0 is 1, bytes 1-4 seq, 5-8 capture tick, 9-12 current time, 13-14 sample,
		// 15 index, 16-19 the value 164, 20-21 sample again, 22-23 index again, and encoded data
		// from byte 24. That leaves 160 bytes.
		byte[] temp_data = new byte[184];
		int part_length = 164;

		temp_data[0] = 1;
		talk_seq++;
		if (talk_seq > Integer.MAX_VALUE) {
			talk_seq = 0;
		}

		int t = (int) LibcMisc.get_cur_time_tenmillis();

		LibcMisc.memcpy(temp_data, 1, talk_seq, 4); // seq
		LibcMisc.memcpy(temp_data, 5, talk_tick, 4); // tick
		LibcMisc.memcpy(temp_data, 9, t, 4);

		int sample = adpcm_encode_sample.getValue();
		int index = adpcm_encode_index.getValue();
		LibcMisc.memcpy(temp_data, 13, sample, 2); // sample
		LibcMisc.memcpy(temp_data, 15, index, 1); // index
		LibcMisc.memcpy(temp_data, 16, part_length, 4); // length

		LibcMisc.memcpy(temp_data, 20, sample, 2);
		LibcMisc.memcpy(temp_data, 22, index, 2);

		LibcMisc.adpcm_encode(data, length, temp_data, 24, adpcm_encode_sample, adpcm_encode_index);

		return temp_data;
	}

	/*
	 * MINA服务器封包
	 */
	private void compose_send_package(int cmd, byte[] data, int dataLength) {
		byte[] bs = (data == null) ? new byte[0] : data;
		byte[] message = new byte[dataLength + 10];

		//0x118B3305
		int head = 294335237;
		
		int pos = 0;

		LibcMisc.memcpy(message, pos, head, 4); // 包头
		pos += 4;
		LibcMisc.memcpy(message, pos, cmd, 2); // 命令
		pos += 2;
		LibcMisc.memcpy(message, pos, dataLength, 4); // dataLength
		pos += 4;
		
		LibcMisc.memcpy(message, pos, bs, 0, dataLength); // data
		
		send_message(message, message.length);
	}

	/*
	 * MINA服务器发送封包
	 */
	public void send_message(byte[] msg, int length) {
		System.out.println("====sendbyte sendBuf:" + length);
		// The buffer is allocated to exactly length and flipped for reading. The packet is
		// silently dropped when no session exists.
		IoBuffer sendBuf = IoBuffer.allocate(length);
		sendBuf.put(msg);
		sendBuf.flip();
		
		if(P2PDataHandler.session != null){
			P2PDataHandler.session.write(sendBuf);
		}
	}

	/* 停止实时对讲 */
	public void stop() {
		// The loop ends after the current read completes, and then recording stops.
		isRun = false;
	}

	public void release() {
		isRun = false;
	}
}
