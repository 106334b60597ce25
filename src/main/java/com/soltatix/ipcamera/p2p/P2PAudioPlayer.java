/*
 * Receives raw ADPCM audio packets by notification, decodes them to 16-bit PCM and plays them on
 * an 8000 Hz mono AudioTrack, timed by each packet's timestamp. receive_p2p_raw_audio_data queues
 * each packet with its header. After a 200 ms start delay, each call polls one queued pair and
 * passes it to parse_audio_stream. That method decodes the packet, queues the PCM with a local
 * play time and wakes the thread made in start(). That thread waits for its play time, drops
 * chunks that are more than one second late and writes the rest. stop() ends the thread, clears
 * all four queues and resets the time base.
 */
package com.soltatix.ipcamera.p2p;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.calromex.ipcamera.utils.LibcMisc;
import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;
import net.calromex.ipcamera.utils.RefInteger;

public class P2PAudioPlayer {
	/**
	 * Volatile because stop() clears it on another thread while the playback loop reads it.
	 */
	private volatile boolean isRun = true;
	/**
	 * The playback thread sets this back to true, so the first packet after each start() restarts
	 * the 200 ms delay.
	 */
	private boolean firstTime = true;
	private Thread decodeThread;
	private AudioTrack track = null;
	/**
	 * Stays false for 200 ms after the first packet. Until then packets only pile up in the raw
	 * queues.
	 */
	private volatile boolean start_audio = false;
	public boolean need_record = false;
	
	//解码后的音频队列
	private ConcurrentLinkedQueue queue_audio_data = new ConcurrentLinkedQueue();
	//音频时间戳队列
	private ConcurrentLinkedQueue queue_audio_tick = new ConcurrentLinkedQueue();
	//接收到的原始数据队列
	private ConcurrentLinkedQueue queue_raw_audio_data = new ConcurrentLinkedQueue();
	//接收到的原始数据信息头队列
	private ConcurrentLinkedQueue queue_raw_audio_info = new ConcurrentLinkedQueue();
	
	//音频开始播放时的本地时间,10毫秒
	private long audio_local_start_time;
	//音频开始播放时的数据时间戳
	private long audio_start_time;
	//ADPCM解码参数
	private RefInteger adpcm_decode_sample = new RefInteger(0);
	/**
	 * Both decoder values are overwritten from each packet's header before decoding, so each
	 * packet decodes on its own without the state left by the last one.
	 */
	private RefInteger adpcm_decode_index = new RefInteger(0);
	
	/**
	 * Registers for the raw audio notification that P2PDataHandler posts. release() is the only
	 * place that unregisters it.
	 */
	public P2PAudioPlayer(){
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		//注册通知
		nc.addObserver(this, new NSSelector("receive_p2p_raw_audio_data"), "receive_p2p_raw_audio_data", null);
	}
	
    /****---实现P2P音频处理及播放功能---开始----*******/
    public void receive_p2p_raw_audio_data(NSNotification note){
    	byte[] raw_data = (byte[]) note.userInfo().get("audio_data");
    	queue_raw_audio_data.add(raw_data);
    	P2PMetainfo info = (P2PMetainfo) note.userInfo().get("info");
    	queue_raw_audio_info.add(info);
    	
    	// Packets that arrive during the delay stay queued, and each later call plays the oldest
    	// one, so that backlog stays in place as latency.
    	if(firstTime){
    		firstTime = false;
    		start_audio = false;
    		
    		Thread thread = new Thread(){
    			@Override
    			public void run() {
    				try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    				start_audio = true;
    			}
    		};
    		thread.start();
    	}
    	
    	// Polls exactly one packet per notification, taking the oldest pair from the two raw
    	// queues, which are filled in the same order.
    	if(start_audio){
    		parse_audio_stream((byte[])queue_raw_audio_data.poll(), (P2PMetainfo)queue_raw_audio_info.poll());
    	}
    }
    
    //对原始音频数据进行解码
    private void parse_audio_stream(byte[] audio_data, P2PMetainfo info){
		// Zero means no time base is set. The first packet sets it, and stop() sets it back to
		// zero.
		if(audio_local_start_time == 0){
			audio_local_start_time = P2PUtil.get_cur_time_tenmillis();
			audio_start_time = info.audio_tick;
		}
		// Maps the packet tick onto the local clock in ten-ms units. For example, with a local
		// start of 100000, a start tick of 5000 and a packet tick of 5030, the chunk is due at
		// 100030, which is 300 ms after the first one.
		Long tmpTic = audio_local_start_time + info.audio_tick - audio_start_time;
		
		adpcm_decode_sample.setValue(info.audio_sample_in);
		adpcm_decode_index.setValue(info.audio_index_in);
		//去掉前4个字节的无效数据
		byte[] bs = P2PUtil.delete_data(audio_data, 4);
		// Each ADPCM byte holds two 4-bit samples, and each decodes to two PCM bytes. So 160 input
		// bytes give 640 bytes, which is 40 ms at 8000 Hz.
		byte[] decodeData = new byte[bs.length*4];
		LibcMisc.adpcm_decode(bs, 0, bs.length, decodeData, adpcm_decode_sample, adpcm_decode_index);
		
		queue_audio_data.add(decodeData);
		queue_audio_tick.add(tmpTic);
		
		// Notifies while holding the same monitor the playback thread waits on.
		if(decodeThread != null){
			synchronized (decodeThread) {
				decodeThread.notify();
			}
		}
    }
    
    /*音频初始化*/
    public void init() {
        try {
            // Sized to the platform minimum for 8000 Hz, 16-bit mono. If creation fails, track
            // stays null.
            int bufferSize = AudioTrack.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                    AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*开始音频播放*/
    public void start(){
    	isRun = true;
    	decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	// The loop releases the track and sets it to null when it ends, so each new
            	// start() builds a fresh one here.
            	if(track == null){
            		init();
            	}
                firstTime = true;
                
        		try {
                    track.play();
                    
        			while(isRun){
        				if(isRun == false){
        					break;
        				}
        				// The emptiness check is repeated under the lock, so a notify sent before
        				// this thread gets the lock is not missed.
        				if(queue_audio_data.size() <= 0 || queue_audio_tick.size() <= 0){
        					synchronized (decodeThread) {
        						if (isRun && queue_audio_data.isEmpty())
        							decodeThread.wait();
        					}
        					continue;
        				}
        				// The tick is polled before the data. Both queues are filled together, so
        				// they stay in step.
        				long tick = (Long)queue_audio_tick.poll();
        				byte[] data = (byte[])queue_audio_data.poll();
        				
        				long cur_time = P2PUtil.get_cur_time_tenmillis();
        				// Spins until local time reaches the chunk's due time, which paces the
        				// output by the sender's timestamps.
        				while(cur_time < tick){
        					cur_time = P2PUtil.get_cur_time_tenmillis();
        				}
        				// The value 100 is in ten-ms units, so chunks more than one second late
        				// are skipped.
        				if(cur_time - tick > 100){
        					continue;
        				}
        				
        	            try{
        	                track.write(data,0,data.length);
        	            }catch (Exception e){
        	                e.printStackTrace();
        	            }        				
        			}
                    // Runs only after stop() clears isRun, and frees the track for the next
                    // start().
                    track.stop();
                    track.release();
                    track = null;
                    System.out.println("==========audio stop");
        			
        		} catch (Exception e) {
        			System.out.println("====decode audio error:"+e.getMessage());
        			e.printStackTrace();
        		}
            }
        });
    	decodeThread.start();
    }

    /*结束音频播放*/
    public void stop(){
    	isRun = false;
    	if (decodeThread != null) {
    		synchronized (decodeThread) {
    			decodeThread.notify();
    		}
    	}
    	queue_audio_data.clear();
    	queue_audio_tick.clear();
        queue_raw_audio_data.clear();
        queue_raw_audio_info.clear();
    	
		// Resets the time base so the first packet after a restart sets a new one.
		audio_local_start_time = 0;
		audio_start_time = 0;
    }
    
    public void release(){
    	// Stops playback first, then unregisters, so no more packets are queued.
    	stop();
    	NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
    	nc.removeObserver(this);
    }
    /****---实现P2P音频处理及播放功能---结束----*******/	
}
