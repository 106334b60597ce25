/*
 * Decodes the header of one P2P media frame: the first byte chooses a video ('V') or audio ('A')
 * layout, and fixed offsets are read through P2PUtil into public fields. toString reports the
 * sequencing and timing fields of whichever kind was parsed.
 */
package com.soltatix.ipcamera.p2p;

public class P2PMetainfo{
	//video meta data
	public boolean isVideo = false;
	/**
	 * Tag byte, eight fields at offsets 1 to 29, then a one-character flag at offset 30, giving 31
	 * bytes.
	 */
	public static final int video_meta_length = 31;
	public int video_codec;
	public int video_resolution;
	public int video_stream;
	public int video_snapshot;
	public int video_key;
	public int video_tick;
	public int video_time;
	public int video_length;
	public int video_net_flag;
	
	//audio meta data
	public boolean isAudio = false;
	/**
	 * Tag byte, seven fields at offsets 1 to 23, then a one-character flag at offset 24, giving 25
	 * bytes.
	 */
	public static final int audio_meta_length = 25;
	public int audio_format;
	public int audio_seq;
	public int audio_tick;
	public int audio_time;
	public int audio_sample_in;
	public int audio_index_in;
	public int audio_length;
	public int audio_net_flag;
	
	/**
	 * Any other first byte leaves both flags false and every field zero; data must hold at least
	 * the header length for its tag.
	 */
	public P2PMetainfo(byte[] data){
		if((char)data[0] == 'V'){
			this.isVideo = true;
			video_codec = P2PUtil.get_int(data, 1, 4);
			video_resolution = P2PUtil.get_int(data, 5, 4);
			video_stream = P2PUtil.get_int(data, 9, 1);
			video_snapshot = P2PUtil.get_int(data, 10, 4);
			video_key = P2PUtil.get_int(data, 14, 4);
			video_tick = P2PUtil.get_int(data, 18, 4);
			video_time = P2PUtil.get_int(data, 22, 4);
			video_length = P2PUtil.get_int(data, 26, 4);
			// The flag byte is read as a digit character, so '1' becomes 1; a non-digit makes
			// parseInt throw NumberFormatException.
			video_net_flag = Integer.parseInt(String.valueOf((char)data[30]));
		}
		else if((char)data[0] == 'A'){
			this.isAudio = true;
			audio_format = P2PUtil.get_int(data, 1, 4);
			audio_seq = P2PUtil.get_int(data, 5, 4);
			audio_tick = P2PUtil.get_int(data, 9, 4);
			audio_time = P2PUtil.get_int(data, 13, 4);
			audio_sample_in = P2PUtil.get_short(data, 17, 2);
			audio_index_in = P2PUtil.get_int(data, 19, 1);
			audio_length = P2PUtil.get_int(data, 20, 4);
			audio_net_flag = Integer.parseInt(String.valueOf((char)data[24]));
		}
	}
	
	public String toString(){
		if(isVideo){
			return "video_key:"+video_key+" video_tick:"+video_tick
					+" video_time:"+video_time+" video_length:"+video_length+" now:"+System.currentTimeMillis();
		}
		else if(isAudio){
			return "audio_seq:"+audio_seq+" audio_tick:"+audio_tick+" audio_time:"+audio_time+" audio_length:"+audio_length
					+" now:"+System.currentTimeMillis();
		}
		return "P2PMetainfo is not video and is not audio";
	}
}
