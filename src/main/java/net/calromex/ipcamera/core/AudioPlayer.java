/*
 * Plays a camera's live audio. init() subscribes to the camera's raw audio packet notifications
 * and builds an 8000 Hz mono 16-bit streaming AudioTrack, and start() launches a playback thread.
 * Incoming packets are held back for the camera's audio_buffer_time. After that, each packet is
 * parsed, its ADPCM payload is decoded to 640 bytes, and the result is queued with a local play
 * time derived from the packet tick. The playback thread writes each buffer once its time arrives,
 * and stop() ends that thread and clears all queues and timing so the next start re-anchors.
 */
package net.calromex.ipcamera.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.calromex.ipcamera.IPCamera;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.calromex.ipcamera.utils.LibcMisc;
import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;
import net.calromex.ipcamera.utils.RefInteger;

public class AudioPlayer{
	private IPCamera ipcamera = null;
	private AudioTrack track = null;//用于音频播放的类
	private volatile boolean audio_playing_flag = false;//音频播放查询线程控制变量
	private boolean to_speaker = false;
	private boolean need_rawdata = false;
	/**
	 * Set by the one-shot buffering thread and read on the notification thread, hence volatile;
	 * packets reach the decoder only once it is true.
	 */
	private volatile boolean start_audio = false;
	/**
	 * True after start() or stop(); the next packet clears it and arms the buffering delay once.
	 */
	private boolean isSync = true;
	//是否需要录像
	public boolean need_record = false;
	
	/**
	 * Decoded 640-byte buffers here and their play times in queue_audio_tick are added in the same
	 * order by parse_audio_stream, so the playback thread can poll one from each as a pair.
	 */
	private ConcurrentLinkedQueue queue_audio_data = new ConcurrentLinkedQueue();
	private ConcurrentLinkedQueue queue_audio_tick = new ConcurrentLinkedQueue();
	private ConcurrentLinkedQueue queueRawAudioData = new ConcurrentLinkedQueue();
	/**
	 * Local time of the first decoded packet and that packet's stream tick; both stay 0 until the
	 * first packet after start or stop, and together they map every later tick onto the local
	 * clock.
	 */
	private long audio_local_start_time;
	private long audio_start_time;
	/**
	 * Decoder state handed to LibcMisc.adpcm_decode, reset from each packet's header before
	 * decoding.
	 */
	private RefInteger adpcm_decode_sample = new RefInteger(0);
	private RefInteger adpcm_decode_index = new RefInteger(0);
	public AudioPlayer(IPCamera ipcamera,boolean need_audio_rawdata,boolean to_speaker_flag)
	{
		this.ipcamera = ipcamera;
		this.to_speaker = to_speaker_flag;
		this.need_rawdata = need_audio_rawdata;
	}
	public void receive_raw_audio_data(NSNotification note)
	{
		// Packets that arrive while playback is off are dropped, not queued.
		if(this.audio_playing_flag==true)
    	{
    		byte[] raw_data = (byte[])note.userInfo().get(CameraContants.AUDIO_DATA);
    		int length = raw_data.length;
    		this.queueRawAudioData.add(raw_data);
    		// First packet since start() or stop(): close the gate and start a timer thread that
    		// reopens it after ipcamera.audio_buffer_time, so packets pile up in queueRawAudioData
    		// meanwhile.
    		if(isSync){
    			this.isSync =false;
    			this.start_audio = false;
    			// buffer incoming data for audio_buffer_time before decoding starts
    			Thread thread = new Thread(){
    				public void run(){
    			 		try {
    					Thread.sleep(ipcamera.audio_buffer_time);
    					}catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    					start_audio = true;    
    				}
    			};
    			thread.start();
    		}
    		// Once the gate is open, each arriving packet causes one parse of the oldest queued
    		// packet; e.g. if 10 arrived during the delay, every later arrival decodes one that is
    		// 10 packets old, so that lag persists.
    		if(start_audio==true){
    			parse_audio_stream((byte[])queueRawAudioData.poll(),length);
    		}
    	} 
    }
	/**
	 * Header layout: byte 0 format, 1-4 seq, 5-8 tick, 9-12 time, 13-14 start sample, 15 index,
	 * 16-19 length; the payload used is the 160 bytes at offset 24, so a packet shorter than 184
	 * bytes makes the copy throw.
	 */
	private void parse_audio_stream(byte src[],int length) 
	{
		if(this.audio_playing_flag == true)
		{
			int i = 0;
			
			int audio_format = LibcMisc.get_int(src,i,1);
			i+=1;
			int	audio_seq = LibcMisc.get_int(src,i,4);
			i+=4;
			int audio_tick = LibcMisc.get_int(src,i,4);
			i+=4;
			int audio_time = LibcMisc.get_int(src,i,4);
			i+=4;
			// The sample is little-endian and signed: the high byte keeps its sign and the low
			// byte is masked, e.g. bytes 0x34 and 0xFF give 52 + (-256) = -204.
			int first = src[14]<<8;  
			int audio_sample_in = ((src[13] & 0xff) + first);
			i+=2;
			int audio_index_in = LibcMisc.get_int(src,i,1);
			i+=1;
			int	audio_length = LibcMisc.get_int(src,i,4);
			i+=4;
			byte audio_data[] = new byte[160];
			System.out.println("===audio_format:"+audio_format+" audio_seq:"+audio_seq+" audio_tick:"+audio_tick+" audio_time:"+audio_time+" first:"+first+" audio_sample_in:"+audio_sample_in+" audio_index_in:"+ audio_index_in + " audio_length:"+audio_length);
			System.arraycopy(src, 24, audio_data, 0,audio_data.length);
			if(this.to_speaker == true)
			{
				// The first decoded packet anchors the timeline.
				if(audio_local_start_time==0)
				{
					this.audio_local_start_time = LibcMisc.get_cur_time_tenmillis();
					this.audio_start_time = audio_tick;
				}
				
				System.out.println("===ppp audio_local_start_time:"+this.audio_local_start_time + " audio_tick:"+audio_tick + " audio_start_time:" + audio_start_time +" tmpTic:"+(this.audio_local_start_time+audio_tick-audio_start_time));
				// Play time is the local anchor plus the ticks elapsed since the first packet,
				// e.g. first tick 1000 at local 50000 makes tick 1040 play at 50040.
				Long tmpTic = this.audio_local_start_time+audio_tick-audio_start_time;
				
				// Seeding the decoder from this packet's header makes each packet decode
				// independently of the one before.
				this.adpcm_decode_sample.setValue(audio_sample_in);
				this.adpcm_decode_index.setValue(audio_index_in);
				byte encode8_data[]=new byte[CameraContants.AUDIO_BUFFER_SIZE];
				LibcMisc.adpcm_decode(audio_data,0,160,encode8_data,adpcm_decode_sample,adpcm_decode_index);
				// Data is queued before its tick; the consumer checks both queues, so it never
				// polls a buffer whose tick is not there yet.
				this.queue_audio_data.add(encode8_data);
				this.queue_audio_tick.add(tmpTic);
				
				// The decoded buffer and header fields are also posted for raw-data or recording
				// listeners, but only on this to_speaker path.
				if(this.need_rawdata == true || need_record==true)
				{
					NSDictionary user_info = new NSDictionary();	
					user_info.put(CameraContants.AUDIO_FORMAT,audio_format);
					user_info.put(CameraContants.AUDIO_SEQ,audio_seq);
					user_info.put(CameraContants.AUDIO_TICK,audio_tick);
					user_info.put(CameraContants.AUDIO_TIME,audio_time);
					user_info.put(CameraContants.AUDIO_SAMPLE,audio_sample_in);
					user_info.put(CameraContants.AUDIO_INDEX,audio_index_in);
					user_info.put(CameraContants.AUDIO_LENGTH,audio_length);
					user_info.put(CameraContants.AUDIO_DATA,encode8_data);
					NSNotificationCenter.defaultCenter().postNotification("IPCamera_Audio_Data_Notification", this.ipcamera, user_info);
				}
			}
		}
	}
		
	
	/**
	 * Registers for the camera's raw audio notifications, then builds the track; returns false if
	 * the AudioTrack cannot be built, with the observer already registered. start() uses track, so
	 * this must succeed first.
	 */
	public boolean init()
	{
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("receive_raw_audio_data"),CameraContants.IPCamera_Audio_Raw_Data_Notification,this.ipcamera);
		boolean result = true;
		try{
			int bufferSizeInBytes = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			this.track =new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,     
			 AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes, AudioTrack.MODE_STREAM);
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	public void start()
	{
		this.audio_playing_flag = true;
		this.isSync = true;
		
		// Runs until stop() clears audio_playing_flag, then stops the track.
		Thread audio_thread = new Thread(new Runnable() 
		{
			
			public void run() 
			{
				track.play();
				while(audio_playing_flag ==true)
				{						
					// Spins without sleeping while either queue is empty.
					if(queue_audio_data.size()>0&&queue_audio_tick.size()>0)
					{    
						long tick = (Long)queue_audio_tick.poll();
						 byte[] data = (byte[])queue_audio_data.poll();
						 System.out.println("===tick:"+tick);
						 long cur_time = LibcMisc.get_cur_time_tenmillis();
						 
						 // wait until the frame's scheduled play time
						 while(cur_time<tick)
						 {
							 System.out.println("===cur_time:"+cur_time+" tick:"+tick);
							 cur_time = LibcMisc.get_cur_time_tenmillis();
						 }
						 // frames that are too late are dropped
						 if(cur_time - tick<=100)
						 {
							 // Late means more than 100 units of LibcMisc.get_cur_time_tenmillis
							 // past the tick: a tick of 5000 reached at 5080 is written, while at
							 // 5150 it is skipped.
							 try{								 
								System.out.println("===track.write cur_time:"+cur_time+" tick:"+tick);
								track.write(data,0,CameraContants.AUDIO_BUFFER_SIZE); 
							 }catch(Exception e)
							 {
								 e.printStackTrace();
							 }
						 }
					}
				}
				track.stop();
			}
			
		});
		audio_thread.start();
	}
	/**
	 * Ends the playback loop and resets timing, so after the next start() the first packet re-arms
	 * buffering and re-anchors the timeline.
	 */
	public void stop()
	{
		this.audio_playing_flag = false;
		this.isSync = true;
		this.queue_audio_data.clear();
		this.queue_audio_tick.clear();
		this.queueRawAudioData.clear();
		this.audio_local_start_time = 0;
		this.audio_start_time = 0;
	}
}
