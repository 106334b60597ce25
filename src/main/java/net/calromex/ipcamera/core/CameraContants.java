/*
 * Shared constants for the camera client: notification names and the string keys of the
 * dictionaries posted with them, numeric protocol operation codes, and enums for play, connection,
 * error, alarm, codec, access, model and PTZ values. It also holds a table of frame sizes and two
 * numeric tables grouped under adpcm_decode. AudioPlayer reads the audio keys, AUDIO_BUFFER_SIZE
 * and the raw-audio notification name from here.
 */
package net.calromex.ipcamera.core;

public class CameraContants {
	
	public static final long serialVersionUID = 1693364472586999561L;
	/**
	 * Notification names whose string values equal the constant names; AudioPlayer.init subscribes
	 * to the audio one with the camera as sender.
	 */
	public static final String IPCamera_Video_Raw_Data_Notification = "IPCamera_Video_Raw_Data_Notification";
	public static final String IPCamera_Audio_Raw_Data_Notification = "IPCamera_Audio_Raw_Data_Notification";
	/*result*/
	public static final String RESULT = "result";
	/*user information*/
	public static final String NAME = "name";
	/*NAME_LIST*/
	public static final String NAME_LIST = "name_list";
	/*VALUE*/
	public static final String VALUE = "value";
	/*VALUE_LIST*/
	public static final String VALUE_LIST = "value_list";
	//当前视频帧
	public static final String VIDEO_STREAM = "video_stream";
	/**
	 * Dictionary keys: what goes into the maps is the string value, not the constant's name.
	 */
	public static final String TALK_STATUS = "talk_status";
	public static final String RECORD_STATUS = "record_status";
	
	public static final String VIDEO_DATA = "video_data";
	public static final String AUDIO_DATA = "audio_data";
	public static final String AUDIO_STATUS = "audio_status";
	public static final String VIDEO_RESOLUTION = "video_resolution";
	public static final String VIDEO_KEY = "video_key";
	public static final String VIDEO_STATUS = "video_status";
	/**
	 * The key named VIDEO_DECODC has the value "video_codec".
	 */
	public static final String VIDEO_DECODC = "video_codec";
	public static final String VIDEO_SNAPSHOT = "video_snapshot";
	public static final String VIDEO_TICK = "video_tick";
	public static final String VIDEO_TIME = "video_time";
	/**
	 * CONNECT_STATUS maps to the string "camera_status".
	 */
	public static final String CONNECT_STATUS = "camera_status";
	/*for alarm*/
	public static final String ALARM = "alarm";

	/*error information*/
	public static final String ERROR = "error";

	/*protocol commands*/
	/*enum of login*/
	public static final short OP_LOGIN1_REQ = 0;
	/**
	 * Operation codes run consecutively from 0 to 27, and within each request/response pair the
	 * response is the request plus one, e.g. OP_LOGIN1_REQ 0 and OP_LOGIN1_RESP 1.
	 */
	public static final short OP_LOGIN1_RESP = 1;
	public static final short OP_LOGIN2_REQ = 2;
	public static final short OP_LOGIN2_RESP = 3;
	/*keep alive*/
	public static final short OP_KEEP_ALIVE_REQ = 4;
	/*enum of configuration*/
	public static final short OP_GET_PROPERTIES_REQ = 5;
	public static final short OP_GET_PROPERTIES_RESP = 6;
	public static final short OP_GET_PARAMS_REQ = 7;
	public static final short OP_GET_PARAMS_RESP = 8;
	public static final short OP_SET_PARAMS_REQ = 9;
	public static final short OP_SET_PARAMS_RESP = 10;
	/*camera status*/
	public static final short OP_MONITOR_STATUS_REQ = 11;
	public static final short OP_MONITOR_STATUS_RESP = 12;
	public static final short OP_STATUS_CHANGED_NOTIFY = 13;
	/*enum of playing*/
	public static final short OP_PLAY_VIDEO_REQ = 14;
	public static final short OP_PLAY_VIDEO_RESP = 15;
	public static final short OP_STOP_VIDEO_REQ = 16;
	/**
	 * The data codes have no response partner; OP_VIDEO_DATA 17, OP_AUDIO_DATA 21 and OP_TALK_DATA
	 * 25 each directly follow their stop request.
	 */
	public static final short OP_VIDEO_DATA = 17;
	public static final short OP_PLAY_AUDIO_REQ = 18;
	public static final short OP_PLAY_AUDIO_RESP = 19;
	public static final short OP_STOP_AUDIO_REQ = 20;
	public static final short OP_AUDIO_DATA = 21;
	public static final short OP_START_TALK_REQ = 22;
	public static final short OP_START_TALK_RESP = 23;
	public static final short OP_STOP_TALK_REQ = 24;
	public static final short OP_TALK_DATA = 25;
	/*enum of control*/
	public static final short OP_PTZ_CONTROL_REQ = 26;
	public static final short OP_PTZ_CONTROL_RESP = 27;

	/*status*/
	/*push status*/
	public enum PLAY_STATUS {
		/**
		 * With default enum ordinals, STOPPED is 0, REQUESTING 1 and PLAYING 2.
		 */
		STOPPED, REQUESTING, PLAYING
	}
	
	/*camera status*/
	public enum CAMERA_STATUS {
		/*disconnected status*/
		DISCONNECTED,
		/*mina connectting*/
		CONNECTING,
		/*login*/
		VERIFYING,
		/*connected status*/
		CONNECTED,
		/*camera is idle*/
		IDLE
	}
	public enum CAMERA_ERROR {
		/**
		 * OK comes first, then the general errors, then the group prefixed DEVICE_.
		 */
		OK,
		INTERNAL_ERROR,
		BAD_PARAMS,
		BAD_STATUS,
		SOCKET_ERROR,
		CANT_CONNECT,
		PEER_CLOSED,
		TIMEOUT,
		BAD_ID,
		UNKNOWN_ERROR,
		DEVICE_BAD_AUTH,
		DEVICE_MAX_SESSION,
		DEVICE_INTERNAL_ERROR,
		DEVICE_BAD_PARAMS,
		DEVICE_FORBIDDEN,
		DEVICE_OPERATION_FAILED,
		DEVICE_BAD_STATUS
	}

	public enum CAMERA_ALARM {
		ALARM_NONE,
		ALARM_MOTION_DETECT,
		ALARM_TRIGGER,
		ALARM_SOUND_DETECT
	}
	public enum VIDEO_CODEC {
		MJPEG,
		MPEG4,
		H264
	}
	
	public enum ACCESS_MODEL {
		M_DEFAULT,
		M_E,
		M_9299
	}
	/*Camera Model*/
	public enum CAMERA_MODEL {
			RC9264,
			RC2409M,
			RC2409H
	}
	public enum PTZ_COMMAND {
		/**
		 * Commands are grouped by prefix (T_, P_, PT_, Z_, I_, F_), and each of these groups opens
		 * with its own STOP member; the 29 members take ordinals 0 to 28 in declaration order.
		 */
		T_STOP,
		T_UP,
		T_DOWN,
		P_STOP,
		P_LEFT,
		P_RIGHT,
		PT_STOP,
		PT_UP_LEFT,
		PT_UP_RIGHT,
		PT_DOWN_LEFT,
		PT_DOWN_RIGHT,
		PT_CALIBRATION,
		PT_CENTER,
		T_PATROL,
		P_PATROL,
		TRACK_PATROL,
		SET_PRESET,
		GO_PRESET,
		Z_STOP,
		Z_WIDE,
		Z_TELE,
		I_STOP,
		I_LARGE,
		I_SMALL,
		I_CLOSE,
		ALARM_IOOUT,
		F_STOP,
		F_NEAR,
		F_FAR
	}
	public static final int MAX_KEY_NUM = 20;
	public static final int MAX_NO_KEY_NUM = 15;
	/**
	 * 640 bytes of 16-bit mono PCM is 320 samples, which is 40 ms at the 8000 Hz rate
	 * AudioPlayer.init configures; AudioPlayer decodes each 160-byte payload into this many bytes
	 * and writes them in one call.
	 */
	public static final int AUDIO_BUFFER_SIZE = 640;
	/**
	 * Keys of the dictionary AudioPlayer posts with each decoded packet.
	 */
	public static final String AUDIO_FORMAT="audio_format";
	public static final String AUDIO_SEQ="audio_seq";
	public static final String AUDIO_TICK="audio_tick";
	public static final String AUDIO_TIME="audio_time";
	public static final String AUDIO_SAMPLE="audio_sample_in";
	public static final String AUDIO_INDEX="audio_index_in";
	public static final String AUDIO_LENGTH="audio_length";
	/**
	 * Equal to Integer.MAX_VALUE, the largest int.
	 */
	public static final int SEQ_MAX_VALUE = 2147483647;

	/**
	 * 19 {width, height} pairs: rows 0-11 have mixed aspect ratios, and rows 12-18, from 256x144
	 * to 1024x576, are all 16:9.
	 */
	public static int width_height_table[][] = {
	                                             {128,96},
	                                             {160,112},
	                                             {160,120},
	                                             {176,114},
	                                             {320,240},
	                                             {352,288},
	                                             {640,480},
	                                             {704,576},
	                                             {720,576},
	                                             {800,600},
	                                             {1024,768},
	                                             {1280,720},
	                                             //16:9
	                                             {256,144},
	                                             {384,216},
	                                             {512,288},
	                                             {640,360},
	                                             {768,432},
	                                             {896,504},
	                                             {1024,576}
	                                             };
	//adpcm_decode;
	public static int index_adjust[] = {-1,-1,-1,-1, 2, 4, 6, 8};
	/**
	 * 89 values rising from 7 to 32767, so any index into it must stay within 0..88; index_adjust
	 * above has 8 entries, four of -1 followed by 2, 4, 6 and 8.
	 */
	public static int step_table[]={ 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
        19, 21, 23, 25, 28,   
        31, 34, 37, 41, 45, 
        50, 55, 60, 66, 73,   
        80, 88, 97, 107, 118,   
        130, 143, 157, 173, 190,   
        209, 230, 253, 279, 307,   
        337, 371, 408, 449, 494,   
        544,   598, 658, 724, 796,   
        876, 963, 1060,1166, 1282,   
        1411, 1552, 1707, 1878, 2066, 
        2272, 2499, 2749, 3024, 3327,   
        3660, 4026, 4428, 4871, 5358,   
        5894, 6484, 7132, 7845, 8630,   
        9493, 10442,11487,12635, 13899,   
        15289,16818, 18500, 20350, 22385,   
        24623,27086,29794,32767   
		};
}
