/*
 * Records microphone audio as 8000 Hz mono 16-bit PCM and hands each buffer, stamped with the
 * current time, to the camera's send_talk_data. The recorder is built in the constructor. run
 * keeps reading while iscapturing is true, so callers set the flag before starting the thread and
 * clear it to stop.
 */
package net.calromex.ipcamera.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.calromex.ipcamera.IPCamera;

import net.calromex.ipcamera.utils.LibcMisc;

public class TalkPlayer implements Runnable {
	public volatile boolean iscapturing = false;
	private IPCamera ipcamer;
	private AudioRecord audio_record = null;
	private byte[] buffer;
	
	public TalkPlayer(IPCamera ipcam) {
		ipcamer = ipcam;
		init();
	}
	
	private void init(){
		int rate = 8000; // 采样率
		int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 单声道
		int format = AudioFormat.ENCODING_PCM_16BIT; // 16位
		buffer = new byte[CameraContants.AUDIO_BUFFER_SIZE];
		int bufferSize = 2*AudioRecord.getMinBufferSize(rate, channel, format);
		audio_record = new AudioRecord(MediaRecorder.AudioSource.MIC, 
				rate, channel, format, bufferSize); // 录音组件
	}
	
	@Override
	public void run() {
		audio_record.startRecording();
		while (iscapturing) {
			int bufferReadResult = audio_record.read(buffer, 0, buffer.length);
			int talk_tick = (int)LibcMisc.get_cur_time_tenmillis();
			// The read result goes on as the length, so it may be shorter than the buffer or a
			// negative AudioRecord error code.
			ipcamer.send_talk_data(talk_tick, bufferReadResult, buffer);
		}
		audio_record.stop();
	}
	
}
