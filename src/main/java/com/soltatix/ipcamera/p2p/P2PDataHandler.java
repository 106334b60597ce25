/*
 * Turns the raw MINA byte stream into framed media packets and republishes them as notifications.
 * messageReceived copies each incoming buffer into a queue and wakes the thread made by
 * startParseData. That thread joins the chunks into one buffer and realigns it on a 'V' or 'A'
 * byte. It then reads a P2PMetainfo header, waits until the whole payload is present, posts video,
 * audio and, optionally, record notifications, and cuts the packet off. The static session is what
 * P2PTalkPlayer writes to.
 */
package com.soltatix.ipcamera.p2p;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotificationCenter;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class P2PDataHandler extends IoHandlerAdapter {
	/**
	 * Static and overwritten by each new session. P2PTalkPlayer.send_message writes to it.
	 */
	public static IoSession session = null;
	private Thread parseThread;
	private volatile boolean isRun = true;
	private boolean needRecord = false;
	/**
	 * totalLen and startTime are used only by the throughput log in release().
	 */
	int totalLen=0;
	long startTime = 0;
	
	private ConcurrentLinkedQueue dataBufferQueue = new ConcurrentLinkedQueue(); 
	
	@Override  
    public void sessionCreated(IoSession ioSession) throws Exception {
		P2PDataHandler.session = ioSession; 
		System.out.println("===========mina sessionCreated:"+System.currentTimeMillis()); 
		super.sessionCreated(session);
    }
	
    @Override  
    public void messageReceived(IoSession ioSession, Object message) throws Exception {  
    	try {
    		// Data that arrives after release() is dropped until startParseData runs again.
    		if(isRun == false){
    			return;
    		}
        	if(startTime == 0){
        		startTime = System.currentTimeMillis();
        		System.out.println("===========mina first receive time:" + startTime);
        	}
        	
			IoBuffer dataMessage = (IoBuffer)message;
			byte[] data = P2PUtil.ioBuffer2ByteArray(dataMessage);
			totalLen += data.length;
			//添加到数据处理队列
			dataBufferQueue.add(data);
			
			// Notifies under the monitor the parse thread waits on, after the data is queued.
			if(parseThread != null){
				synchronized (parseThread) {
					parseThread.notify();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}   
    }
    
    public void startParseData(){
    	isRun = true;
    	parseThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
    				byte[] dataBuffer = null;
    				while(isRun){
    					if(isRun == false){
    						break;
    					}
    					
    					// The emptiness check is repeated under the lock so a notify is not lost
    					// between check and wait.
    					if(dataBufferQueue.isEmpty()){
    						synchronized (parseThread) {
    							if (isRun && dataBufferQueue.isEmpty())
    								parseThread.wait();
    						}
    						continue;
    					}
    					byte[] data = (byte[]) dataBufferQueue.poll();
    					if(dataBuffer == null){
    						dataBuffer = data;
    					}
    					else{
    						// Leftover bytes from an incomplete packet are kept, and new data is
    						// appended after them.
    						dataBuffer = P2PUtil.add_data(dataBuffer, data);
    					}
    					
    					// Needs more bytes than the larger header so the header can be read
    					// whichever type it turns out to be.
    					while(dataBuffer.length > Math.max(P2PMetainfo.video_meta_length, P2PMetainfo.audio_meta_length)){
    						// Bytes before the first 'V' or 'A' are thrown away. With no marker
    						// the buffer becomes empty and the loop ends.
    						dataBuffer = dropBadData(dataBuffer);
    						if(dataBuffer.length <= Math.max(P2PMetainfo.video_meta_length, P2PMetainfo.audio_meta_length)){
    							break;
    						}
    						
    						P2PMetainfo info = new P2PMetainfo(dataBuffer);
    						byte[] video_data;
    						byte[] audio_data;

    						// The payload is not complete yet, so the loop stops and waits for the
    						// next chunk while keeping the buffer.
    						if(( info.isVideo && dataBuffer.length < P2PMetainfo.video_meta_length + info.video_length)
    								|| ( info.isAudio && dataBuffer.length < P2PMetainfo.audio_meta_length + info.audio_length) ){
    							break;
    						}

							// One dictionary is shared by all notifications for this packet, so
							// the record notification carries the header and whichever payload was
							// added.
							NSDictionary params = new NSDictionary();
							params.put("info", info);
							
							if(info.isVideo){
								video_data = P2PUtil.get_data(dataBuffer, P2PMetainfo.video_meta_length, info.video_length);
								params.put("video_data", video_data);
								NSNotificationCenter.defaultCenter().postNotification("receive_p2p_video_data", null, params);
							}
							if(info.isAudio){
								audio_data = P2PUtil.get_data(dataBuffer, P2PMetainfo.audio_meta_length, info.audio_length);
								params.put("audio_data", audio_data);
								NSNotificationCenter.defaultCenter().postNotification("receive_p2p_raw_audio_data", null, params);
							}
							
							if(needRecord){
								NSNotificationCenter.defaultCenter().postNotification("receive_p2p_record_data", null, params);
							}
							
							// Removes header plus payload. For example, an audio packet with a
							// 160-byte payload removes audio_meta_length + 160 bytes.
							dataBuffer = P2PUtil.delete_data(dataBuffer, 
									info.isVideo ? (P2PMetainfo.video_meta_length + info.video_length) : (P2PMetainfo.audio_meta_length + info.audio_length) );
    					}
    				}
    			} catch (Exception e) {
    				System.out.println("====parse mina data error:"+e.getMessage());
    				e.printStackTrace();
    			}        		
            }
    	});
    	parseThread.start();
    }
    
    //确保第一个字节为'V'（视频)或'A'(音频)
    private byte[] dropBadData(byte[] dataBuffer){
		// Bytes are compared as chars, so a 'V' or 'A' byte value inside payload data also counts
		// as a marker.
		if( (char)dataBuffer[0] == 'V' || (char)dataBuffer[0] == 'A'){
			return dataBuffer;
		}
		
    	for(int i=1; i<dataBuffer.length; i++){
    		char temp = (char)dataBuffer[i];
    		if(temp == 'V' || temp == 'A'){
    			return P2PUtil.delete_data(dataBuffer, i);
    		}
    	}
    	return new byte[0];
    }
	
	public void release(){
		// Prints bytes divided by ten times the elapsed seconds. For example, 50000 bytes over 5 s
		// prints 1000. The check avoids dividing by zero when less than one second has passed.
		long elapsedSeconds = (System.currentTimeMillis()-startTime)/1000;
		System.out.println("==================totalLen:"+totalLen +" "+ (System.currentTimeMillis()-startTime)+" "+(elapsedSeconds > 0 ? totalLen/(10*elapsedSeconds) : 0));
		isRun = false;
		dataBufferQueue.clear();
		if (parseThread != null) {
			synchronized (parseThread) {
				parseThread.notify();
			}
		}
		totalLen=0;
		startTime = 0;
	}


	/**
	 * Read by the parse thread for each packet, so a change applies from the next parsed packet.
	 */
	public void setNeedRecord(boolean needRecord) {
		this.needRecord = needRecord;
	}
}
