/*
 * Records the camera's stream to a file by listening for notification-center data events and
 * passing each frame to VideoPlayer with a time relative to the first frame seen. Call order is
 * init, start, stop: start listens only for video, and the first video notification opens the
 * recording and then listens for audio if it is wanted. stop clears the flags, stops listening and
 * calls receive_video_data with null, so the same synchronized method closes the recording.
 */
package net.calromex.ipcamera.core;

import com.calromex.ipcamera.IPCamera;

import java.io.File;

import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

public class VideoRecord {
	private IPCamera camera;

	/**
	 * Zero means no frame yet; the first tick becomes the base, so ticks 5000 and 5040 give frame
	 * ticks 0 and 40.
	 */
	private long video_record_start_time;
	private long audio_record_start_time;
	private boolean record_audio;
	private boolean record_video;
	private String file_name;
	/**
	 * Set by init and cleared by the first video notification, so startRecord runs at most once
	 * per init.
	 */
	private boolean start_init;
	
	public VideoRecord(IPCamera ipcamera) {
		video_record_start_time = 0;
		audio_record_start_time = 0;
		record_audio = false;
		record_video = false;
		file_name = null;
		start_init = false;
		camera = ipcamera;
	}
	
	public boolean init(File f, boolean a, boolean v) {
		record_video = v;
		record_audio = a;
		file_name = f.getAbsolutePath();
		start_init = true;
		return true;
	}
	
	public void start() {
		// With video off, nothing listens, so audio is not recorded either, because audio
		// listening is only added in receive_video_data.
		if (record_video) {
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("receive_video_data"), "IPCamera_Video_Data_Notification", camera);
		}
	}
	
	public void stop() {
		record_video = false;
		record_audio = false;
		System.out.println("stop record start_init =="+start_init);
		NSNotificationCenter.defaultCenter().removeObserver(this);
	    // record_video is already false, so this null call takes the stopRecord branch; if no
	    // frame ever came, start_init is still true and the recording is opened and closed here.
	    receive_video_data(null);
		start_init = false;
		video_record_start_time = 0;
		audio_record_start_time = 0;
	}
	
	public synchronized void receive_video_data(NSNotification notification)
	{
	       if(start_init)
	        {
	        start_init = false;
			try {
				System.out.println("stop record startRecord");
				VideoPlayer.startRecord(file_name, record_audio, record_video);
			} catch (Throwable e) {
				e.printStackTrace();
			}	
			if (record_audio) {
				  NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("receive_audio_data"), "IPCamera_Audio_Data_Notification", camera); 
			  }
			
	        }
	        if(!record_video){
			  try {
				  // A real notification that arrives after video is turned off just returns; only
				  // the null call ends the recording.
				  if (notification == null) {
					  System.out.println("stop record stopRecord");
					  VideoPlayer.stopRecord();
				  }
			} catch (Throwable e) {
				e.printStackTrace();
			}
			System.out.println("stop record return");
			  return;
		    }
		NSDictionary all_data = notification.userInfo();
		// The tick comes as an Integer and is widened to long before the base is subtracted.
		long video_tick = ((Integer)all_data.get("video_tick")).intValue();
		byte video_data[] =  (byte[]) all_data.get("video_data");
		
		if (video_record_start_time == 0) {
			video_record_start_time = video_tick;
		}
		
		int frame_length = video_data.length;
		long frame_tick = video_tick - video_record_start_time;
		
		try {
			VideoPlayer.addVideoFrame(video_data, frame_length, frame_tick);        
        } catch (Throwable e) {  
            e.printStackTrace();
        }
	}
	
	public synchronized void receive_audio_data(NSNotification notification)
	{
		NSDictionary all_data = notification.userInfo();
		long audio_tick = ((Integer)all_data.get("audio_tick")).intValue();
		byte audio_data[] =  (byte[]) all_data.get("audio_data");
		
		if (audio_record_start_time == 0) {
			audio_record_start_time = audio_tick;
		}
		
		int frame_length = audio_data.length;
		long frame_tick = audio_tick - audio_record_start_time;
		
		
		try {
			VideoPlayer.addAudioFrame(audio_data, frame_length, frame_tick);				
        } catch (Throwable e) {  
            e.printStackTrace();
        }
		
	}
	

}
