/*
 * Static byte helpers for the P2P classes, plus a lazily created singleton that exposes native
 * methods from the "p2p" library. The library loads when the class is first initialized, so even
 * the static helpers need it. Multi-byte read and write helpers use little-endian order. The slice
 * and join helpers always return new arrays, which the data handler uses to grow and trim its
 * reassembly buffer.
 */
package com.soltatix.ipcamera.p2p;

import org.apache.mina.core.buffer.IoBuffer;

public class P2PUtil {
	
	private static P2PUtil p2pUtil;
	private P2PUtil(){};
	
	/**
	 * Creates the single instance on first call and returns the same one afterwards.
	 */
	public static P2PUtil getInstance(){
		if(p2pUtil == null){
			p2pUtil = new P2PUtil();
		}
		return p2pUtil;
	}
	
	static {
        System.loadLibrary("p2p");
    }

	public native int getVersion(String p);
	public native String searchCamera();
	public native String tcpListenUdpLogin(String inIp, String deviceId, String deviceCode);
	public native String getCameraList(String inIp, String deviceId, String p2pPwd, String account, String pwd);
	public native int getPlyarerAuth(String deviceId, String p2pPwd);
	public native int getVideoData(String inIp, String deviceCode, String account, String pwd);
	public native int getAudioData(String inIp, String deviceCode, String account, String pwd);
	public native int requestTalkBack();
	public native int requestPtz(String inIp, String deviceCode, String inPtzAction, String cmd);
	public native int endTalkBack();
	public native int endVA(String inIp, String deviceCode);
	public native int endAudio(String inIp, String deviceCode, String pwd);

	public native int delEventImg(String inPath);
	public native int getEventImg(String inImgName, String savePath);
	public native int destroyDecoder();
	public native String getEventList(String deviceId, String context, String nameE);
	public native int initDecoder();
	public native int decodeFrame(byte[] inFrame, int inLength, byte[] outBuffer);
	
    /**
     * Ten-millisecond units: 1234 ms gives 123.
     */
    public static long get_cur_time_tenmillis() {
        return System.currentTimeMillis() / 10;
    }
    
    /**
     * Little-endian. For example, bytes 0x34 0x12 with length 2 give 0x1234. A length other than
     * 1, 2 or 4 returns 0.
     */
    public static int get_int(byte[] ary, int pos, int length){
    	int value = 0;
    	if(length == 1){
    		value = (ary[pos] & 0xFF);
    	}
    	else if(length == 2){
    		value = (ary[pos] & 0xFF) | (ary[pos+1] << 8 & 0xFF00);
    	}
    	else if(length == 4){
    		value = (ary[pos] & 0xFF) | (ary[pos+1] << 8 & 0xFF00) | (ary[pos+2] << 16 & 0xFF0000) | (ary[pos+3] << 24 & 0xFF000000);
    	}
    	return value;
    } 
    
    /**
     * Always reads two bytes little-endian, whatever length is passed.
     */
    public static short get_short(byte[] ary, int pos, int length){    	
    	return (short)((ary[pos] & 0xFF) | (ary[pos+1] << 8 & 0xFF00));
    }
    
    /**
     * Returns the bytes after the first length bytes. For example, 10 bytes with length 4 gives
     * the last 6.
     */
    public static byte[] delete_data(byte[] data_buffer, int length){
    	byte[] data = new byte[data_buffer.length - length];
    	System.arraycopy(data_buffer, length, data, 0, data.length);
    	return data;
    }
    
    public static byte[] get_data(byte[] data_buffer, int offset, int length){
    	byte[] data = new byte[length];
    	System.arraycopy(data_buffer, offset, data, 0, length);
    	return data;
    }
    
    public static byte[] add_data(byte[] data1, byte[] data2){
    	byte[] newTemp = new byte[data1.length+data2.length];
    	System.arraycopy(data1, 0, newTemp, 0, data1.length);
        System.arraycopy(data2, 0, newTemp, data1.length, data2.length);
    	return newTemp;
    }
    
    /**
     * Writes the low len bytes, lowest first. For example, 0x01020304 with len 2 writes 04 03.
     */
    public static void memcpy(byte[] dst, int offset, int src, int len){
    	byte[] byte_src = new byte[4];
    	byte_src[3] = (byte)((src & 0xFF000000) >> 24);
    	byte_src[2] = (byte)((src & 0x00FF0000) >> 16);
    	byte_src[1] = (byte)((src & 0x0000FF00) >> 8);
    	byte_src[0] = (byte)((src & 0x000000FF));
    	
    	System.arraycopy(byte_src, 0, dst, offset, len);
    }
    
    /**
     * Only the two low bytes are filled, so a len above 2 copies zeros.
     */
    public static void memcpy(byte[] dst, int offset, short src, int len){
    	byte[] byte_src = new byte[4];
    	byte_src[0] = (byte)((src & 0x000000FF));
    	byte_src[1] = (byte)((src & 0x0000FF00) >> 8);
    	System.arraycopy(byte_src, 0, dst, offset, len);
    }
    
    public static void memcpy(byte[] dst, int dstpos, byte[] src, int srcpos, int len){
    	for(int i=0;i<len;i++){
    		dst[dstpos+i] = src[srcpos+i];
    	}
    }    
    
    /**
     * Copies from index 0 to limit no matter the current position, then puts the position back.
     */
    public static byte[] ioBuffer2ByteArray(IoBuffer ioBuffer) {  
        byte[] byteBuf = new byte[ioBuffer.limit()];  
        int pos = ioBuffer.position();  
        ioBuffer.rewind();  
        ioBuffer.get(byteBuf);  
        ioBuffer.position(pos);  
        return byteBuf;  
    } 
}
