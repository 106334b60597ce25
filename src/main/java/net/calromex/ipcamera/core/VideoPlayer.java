/*
 * Plays a camera video stream: raw packets arrive by notification, their header is parsed, and
 * frames are queued for a decode thread. That thread decodes codec 0 with BitmapFactory and other
 * codecs through the native library, waits until each frame's scheduled local time, and posts the
 * bitmap as an image notification. queue_video_data is shared between the notification caller and
 * decodeThread, which sleeps on its own monitor until notified. startVideo must run before data
 * arrives, because receive_video_data synchronizes on decodeThread.
 */
package net.calromex.ipcamera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calromex.ipcamera.IPCamera;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.calromex.ipcamera.utils.LibcMisc;
import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

public class VideoPlayer {
	public static native int drawFrameAt(Bitmap bitmap, byte[] buffer, int len) throws Throwable; 
	public native int openFile(int codec_id, int width, int height) throws Throwable;
	public native void dealloc() throws Throwable;
	public static native void addAudioFrame(byte[] buf, int size, long tt) throws Throwable;
	public static native void addVideoFrame(byte[] buf, int size, long tt) throws Throwable;
	public static native void startRecord(String fname, boolean a, boolean v) throws Throwable;
	public static native void stopRecord() throws Throwable;

	
	/**
	 * Static, so clearing it ends the decode loop of every player.
	 */
	public static boolean playing_flag = false;
    public boolean need_record;
    public boolean need_rawdata;
	private int camera_id;
	private Thread decodeThread;
	int resolution;

	/**
	 * Holds raw packets while start_video is false; afterwards each packet added is matched by one
	 * poll, so a backlog built during the audio delay persists as a fixed lag.
	 */
	private ConcurrentLinkedQueue queue_raw_data = new ConcurrentLinkedQueue();
	private ConcurrentLinkedQueue queue_video_data = new ConcurrentLinkedQueue();
	private volatile boolean start_video = true;
	private boolean isSync = false;
	/**
	 * Zero means the stream is not yet anchored; it and video_start_time map stream ticks to local
	 * time.
	 */
	private long video_local_start_time;
	private int video_start_time;

	/**
	 * Starting at -1 forces the decoder to be opened for the first frame.
	 */
	private int last_decoded_id = -1;
	private int last_resolution = -1;
	private int video_codec = -1;
	/**
	 * Once set by a full queue, non-key frames are dropped until a key frame is queued again.
	 */
	private boolean need_lose_frame=false;
	
	public boolean pauseStatus = false;
	public IPCamera camera = null;
	static{
		System.loadLibrary("mpeg4");
	}
	
	
	public Bitmap[] bitmap = new Bitmap[20];
	private Bitmap image_bitmap;
	
	
	public VideoPlayer(IPCamera ipcamera) {
		camera = ipcamera;
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("receive_video_data"), "IPCamera_Video_Raw_Data_Notification", null);    
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("audioStatusChanged"), "IPCamera_Audio_Status_Changed_Notification", null); 

	}
	
	
	
	
	/**
	 * mode indexes width_height_table for the frame size and id is passed as the codec; native
	 * failures are only printed and 0 is always returned.
	 */
	public int init(int mode, int id){
		int width = CameraContants.width_height_table[mode][0];
		int height = CameraContants.width_height_table[mode][1];
		resolution = mode;
		try {
			openFile(id, width, height);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Allocates a fresh ARGB bitmap of the current resolution for each frame; an exception or a
	 * result of -1 from the native drawer gives null.
	 */
	private Bitmap decode(byte[] image_buffer)
	{
		int len = -2;
		Bitmap bitmap = null;
		
		try {
			int width = CameraContants.width_height_table[resolution][0];
			int height = CameraContants.width_height_table[resolution][1];
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			len = drawFrameAt(bitmap, image_buffer, image_buffer.length);
			
		} catch (Throwable e) {
			e.printStackTrace();
			len = -1;
		}
		if (len == -1)
			bitmap = null;
		return bitmap;
	  }
	
	private void release(){
		try {
			dealloc();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void receive_video_data(NSNotification notification)
	{			
		
		if(!pauseStatus){
			byte[] video_raw_data = (byte[]) notification.userInfo().get("video_data");	
			int recv_video_len =  video_raw_data.length;
			
			queue_raw_data.add(video_raw_data);		
			 // Set when audio was already playing, this triggers one delay so video starts after
			 // camera.audio_buffer_time milliseconds of audio buffering.
			 if(isSync){
				isSync = false;
				start_video = false;
				video_local_start_time = 0;				
				//after received some amount of audio data,than start to play Video
				Thread thread = new Thread(){
					public void run() {
						 try {  
							 Thread.sleep(camera.audio_buffer_time);  
					        } catch (InterruptedException e) {  
					            e.printStackTrace();  
					        }  
						 start_video = true;
					}
				};
				thread.start();
			}
						
			if(start_video){
				byte[] video_data = (byte[]) queue_raw_data.poll();
				parse_video_stream(video_data, recv_video_len);			
			}            
			// notify needs the monitor; a null decodeThread here would throw.
			synchronized(decodeThread){
				decodeThread.notify();
			}
    	}
	}
	
	public void startVideo(){
		playing_flag = true;
		if(camera.audio_status == CameraContants.PLAY_STATUS.PLAYING){
			isSync = true;
		}
		playVideo();
		
	}
	
	public void playVideo(){
		 // The thread's own resolution field shadows the player's; init still updates the player's
		 // field, which decode reads.
		 decodeThread = new Thread(){
			    NSDictionary params;
			    long tick;
	        	int resolution;
	        	int decoded_id;
	        	byte[] data;
	        	
		        public void run() {
			        while(playing_flag){
			        	if(!queue_video_data.isEmpty()){
			        		try {
			        			params = (NSDictionary) queue_video_data.poll();
				        		resolution = ((Integer)params.get("video_resolution")).intValue();
				        		decoded_id = ((Integer)params.get("video_codec")).intValue();
				        		tick = ((Long)params.get("video_tick")).longValue();
					        	data = (byte[])params.get("video_data");
			        		} catch (NullPointerException e) {
			        			e.printStackTrace();
			        			continue;
			        		}
			        		
		        			
					        // The native decoder is released and reopened whenever resolution or
					        // codec changes.
					        if(resolution != last_resolution || decoded_id != last_decoded_id)
					        {
					        	last_resolution = resolution;
					        	last_decoded_id = decoded_id;
					        	release();
					        	init(resolution, decoded_id);
					        }     
					        if(decoded_id == 0)
					        	play_mjpeg(data, tick);		        	    					        
					        else
					        	play_H264_mpeg4(data, tick);
			        	} else {
						    // Waits on the thread object, the monitor receive_video_data notifies;
						    // rechecking emptiness inside the lock keeps a frame queued just
						    // before from being slept on.
						    synchronized(this) {  
						        try {  
						        	if (queue_video_data.isEmpty())
						        		this.wait();  
						        } catch (InterruptedException e) {  
			
						            e.printStackTrace();  
						        }  
						    }  
			        	}
			        }
		        }
		};
		decodeThread.start();
	}
	
		
	/**
	 * Spins until local time reaches the frame tick, then drops frames more than 100 units late: a
	 * tick of 5000 first handled at 5150 is skipped, yet still returns 1.
	 */
	public int play_mjpeg(byte[] firstData_buffer, long tick)
	{					
		
		long cur_time = LibcMisc.get_cur_time_tenmillis();
		while(cur_time < tick)
		{
			cur_time = LibcMisc.get_cur_time_tenmillis();
		}
		
		if ((cur_time < tick) || (cur_time - tick > 100))
			return 1;
		
	    try {
	    	   // Out of memory drops the frame and returns 0 without posting.
	    	   image_bitmap = BitmapFactory.decodeByteArray(firstData_buffer, 0, firstData_buffer.length);		    	   
        } catch (OutOfMemoryError e) {  
            e.printStackTrace();
            return 0;
        }
	    NSDictionary  all_data = new NSDictionary();
	    all_data.put("bitmap", image_bitmap);
		NSNotificationCenter.defaultCenter().postNotification("IPCamera_Image_Notification", null, all_data);
    	return 1;
	}
	
	private int play_H264_mpeg4(byte[] firstData_buffer, long tick)
	{		

		try {
			
			// Decoding happens before the wait, and a failed decode returns 0 without posting.
			image_bitmap = decode(firstData_buffer);
			if(image_bitmap == null){
				return 0;
			}
		} catch (OutOfMemoryError e) {  
            image_bitmap = null;
            e.printStackTrace(); 
            System.gc();
            return 0;
        } 
		
        // Unlike play_mjpeg, late frames are posted at once rather than dropped.
        while(LibcMisc.get_cur_time_tenmillis() < tick)
        {       	
        }       
        
        NSDictionary  all_data = new NSDictionary();
        all_data.put("bitmap", image_bitmap);
	    NSNotificationCenter.defaultCenter().postNotification("IPCamera_Image_Notification", null, all_data);
		return 1;
     }

	/**
	 * Leaves pauseStatus true so incoming data is ignored until a caller clears it; the cleared
	 * start time makes the next key frame re-anchor timing.
	 */
	public void resetValue()
	{			
		pauseStatus = true;
		queue_raw_data.clear();
		queue_video_data.clear();
		start_video = true;
		need_lose_frame = false;
		if(camera.audio_status == CameraContants.PLAY_STATUS.PLAYING){
			isSync = true;
		}else{
			isSync = false;
		}
		video_local_start_time = 0;
		video_start_time = 0;
	}
	
	/**
	 * Both PLAYING and STOPPED reset and resume, PLAYING also re-arming the audio delay; other
	 * statuses change nothing.
	 */
	public void audioStatusChanged(NSNotification notification){

		String audioStatus = notification.userInfo().get("audio_status").toString();
		if(audioStatus.equals("PLAYING")){
			resetValue();
			pauseStatus = false;
		}else if(audioStatus.equals("STOPPED")){
			resetValue();
			pauseStatus = false;
		}
	}
	/**
	 * Header: codec, resolution, stream, snapshot and key flag of one byte each, then 4-byte tick,
	 * time and payload length, payload from byte 17. A 1000-byte payload gives a 1008-byte
	 * key_data ending in eight zero bytes.
	 */
	private void parse_video_stream(byte[] buf, int len)
	{	
		if(pauseStatus == true ){
			return;
		}
		int pos = 0;
		
		int video_codec = LibcMisc.get_int(buf, pos, 1);
		pos ++;
		
		int video_resolution = LibcMisc.get_int(buf, pos, 1);
		pos ++;
		
		int video_stream = LibcMisc.get_int(buf, pos, 1);
		pos ++;
		
		int video_snapshot = LibcMisc.get_int(buf, pos, 1);
		pos ++;
		
		int video_key = LibcMisc.get_int(buf, pos, 1);
		pos ++;
		
		int video_tick = LibcMisc.get_int(buf, pos, 4);
		pos += 4;
		
		int video_time = LibcMisc.get_int(buf, pos, 4);
		pos += 4;
		
		int video_length = LibcMisc.get_int(buf, pos, 4);
		pos += 4;
		
		byte[] key_data = new byte[video_length + 8];
		byte[] end = new byte[8];
		
		System.arraycopy(buf, pos, key_data, 0, video_length);
		System.arraycopy(end, 0, key_data, video_length, 8);			
		
		// Until anchored, non-key frames are discarded; the first key frame pins its stream tick
		// to the current local time.
		if(video_local_start_time == 0){
				if (video_key != 1 )
					return;
			video_local_start_time = LibcMisc.get_cur_time_tenmillis();
			video_start_time = video_tick;
		}

		// Recording and raw-data listeners get the full header with the original stream tick and
		// the padded payload, sent from camera.
		if (need_record || need_rawdata){
			NSDictionary all_data = new NSDictionary();
			all_data.put("video_codec", video_codec);
			all_data.put("video_resolution", video_resolution);
			all_data.put("video_stream", video_stream);
			all_data.put("video_snapshot", video_snapshot);
			all_data.put("video_key", video_key);
			all_data.put("video_tick", video_tick);
			all_data.put("video_time", video_time);
			all_data.put("video_data", key_data);
			NSNotificationCenter.defaultCenter().postNotification("IPCamera_Video_Data_Notification", camera, all_data);
		}
			
		// Anchored at local 20000 on stream tick 300, a frame with tick 450 is scheduled at 20150.
		long tmpTic = video_local_start_time + video_tick - video_start_time;
		
		NSDictionary all_data = new NSDictionary();
		all_data.put("video_codec", video_codec);
		all_data.put("video_resolution", video_resolution);
		all_data.put("video_tick", tmpTic);
		all_data.put("video_data", key_data);	
		
		
	
		// Non-key frames are queued only below MAX_NO_KEY_NUM and key frames below MAX_KEY_NUM; a
		// queued key frame clears the drop state.
		if(video_key == 0 ){
			
			if(!need_lose_frame){
				if(queue_video_data.size() < CameraContants.MAX_NO_KEY_NUM){
					queue_video_data.add(all_data);
				}else{
					need_lose_frame = true;
				}
			}
		}else{
			if(queue_video_data.size() < CameraContants.MAX_KEY_NUM){
				need_lose_frame = false;
				queue_video_data.add(all_data);
			}else{
				need_lose_frame = true;
			}
		}		
	}
}
