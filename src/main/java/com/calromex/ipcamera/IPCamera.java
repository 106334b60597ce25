/*
 * Manages one network camera session: validates connection settings, drives a login handshake,
 * exchanges framed request and response packets through a ConnectorManager, and reports every
 * state change as a notification through NSNotificationCenter. Public request methods check
 * camera_status and the relevant play status, then frame a packet with compose_send_package.
 * Incoming packets are routed by parse_op_stream to parse_* handlers, which update the same status
 * fields and post result notifications. A one-second Timer started by start_connect runs
 * check_camera_status_change, which handles keep-alives, timeouts, reconnects and the delayed
 * start of recording. Video, audio, talk and record each step from STOPPED through REQUESTING to
 * PLAYING, and leaving the CONNECTED state stops them all before the status changes.
 */
package com.calromex.ipcamera;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.calromex.ipcamera.core.AudioPlayer;
import net.calromex.ipcamera.core.BlowFish;
import net.calromex.ipcamera.core.CameraContants;
import net.calromex.ipcamera.core.CameraContants.CAMERA_ALARM;
import net.calromex.ipcamera.core.CameraContants.CAMERA_ERROR;
import net.calromex.ipcamera.core.CameraContants.CAMERA_STATUS;
import net.calromex.ipcamera.core.CameraContants.PLAY_STATUS;
import net.calromex.ipcamera.core.CameraContants.VIDEO_CODEC;
import net.calromex.ipcamera.core.ConnectorManager;
import net.calromex.ipcamera.core.SearchCamera;
import net.calromex.ipcamera.core.TalkPlayer;
import net.calromex.ipcamera.core.VideoPlayer;
import net.calromex.ipcamera.core.VideoRecord;
import net.calromex.ipcamera.utils.LibcMisc;
import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.RefInteger;

public class IPCamera implements Serializable {
	// ///notification names/////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String IPCamera_Camera_Searched_Notification = "IPCamera_Camera_Searched_Notification";
	public static final String IPCamera_Search_Ended_Notification = "IPCamera_Search_Ended_Notification";
	/**
	 * Posted by camera_status_changed_notify with a dictionary holding "camera_status" and
	 * "error".
	 */
	public static final String IPCamera_Camera_Status_Changed_Notification = "IPCamera_Camera_Status_Changed_Notification";
	public static final String IPCamera_Image_Notification = "IPCamera_Image_Notification";
	public static final String IPCamera_Get_Properties_Result_Notification = "IPCamera_Get_Properties_Result_Notification";
	public static final String IPCamera_Set_Params_Result_Notification = "IPCamera_Set_Params_Result_Notification";
	public static final String IPCamera_Get_Params_Result_Notification = "IPCamera_Get_Params_Result_Notification";
	public static final String IPCamera_Monitor_Status_Result_Notification = "IPCamera_Monitor_Status_Result_Notification";
	public static final String IPCamera_Monitored_Status_Changed_Notification = "IPCamera_Monitored_Status_Changed_Notification";
	public static final String IPCamera_PTZ_Control_Result_Notification = "IPCamera_PTZ_Control_Result_Notification";
	/**
	 * This and the Audio, Record and Talk status notifications carry the new PLAY_STATUS under a
	 * status key ("video_status" and so on) plus an "error" entry.
	 */
	public static final String IPCamera_Video_Status_Changed_Notification = "IPCamera_Video_Status_Changed_Notification";
	public static final String IPCamera_Audio_Status_Changed_Notification = "IPCamera_Audio_Status_Changed_Notification";
	public static final String IPCamera_Record_Status_Changed_Notification = "IPCamera_Record_Status_Changed_Notification";
	public static final String IPCamera_Talk_Status_Changed_Notification = "IPCamera_Talk_Status_Changed_Notification";
	public static final String IPCamera_Camera_Streams_Info_Notification = "IPCamera_Camera_Streams_Info_Notification";
	public static final String IPCamera_Video_Data_Notification = "IPCamera_Video_Data_Notification";
	public static final String IPCamera_Audio_Data_Notification = "IPCamera_Audio_Data_Notification";

	// //basic info////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_STATUS camera_status;
	/**
	 * Play states go STOPPED to REQUESTING when a request is sent, then to PLAYING or back to
	 * STOPPED when the camera's response is parsed.
	 */
	public PLAY_STATUS video_status;
	public PLAY_STATUS audio_status;
	public PLAY_STATUS record_status;
	public PLAY_STATUS talk_status;
	public CAMERA_ALARM alarm_status;
	public CAMERA_ERROR camera_error;

	// //camera info from camera service////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String stream_one_info;
	public String stream_two_info;
	public String stream_three_info;
	public String stream_four_info;

	// //private vars//////////////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 1693364472586999561L;
	/**
	 * Times here are in seconds from LibcMisc.get_cur_time_second and are compared against the
	 * current time on every timer tick.
	 */
	private long pre_send_time;
	private long pre_receive_time;
	private long pre_status_changed_time;
	private long pre_record_time;
	private Timer timer;
	/**
	 * Set from start_connect; when false, a DISCONNECTED state makes the next tick call
	 * stop_connect and end the session.
	 */
	private boolean need_auto_connect;
	private int reconnect_delay_time;
	/**
	 * Sequence number written into each talk packet; reset to 0 when talking starts, so the first
	 * packet carries 1.
	 */
	private int talk_seq;
	private ConnectorManager connecManager;
	private VideoRecord videoRecord;
	private File videoFile;

	public int temp_port;
	public String temp_ip;

	public List camera_init_alarm_status;
	public List stream_resolution_list;
	public List stream_codec_list;
	public List stream_bitrate_list;
	public List stream_fps_list;
	public List stream_gop_list;
	public List stream_ratectrl_list;
	public List stream_quality_list;

	/**
	 * While true, the next get-params response is taken as the stream-info reply to
	 * useful_info_req and is not forwarded to listeners.
	 */
	private boolean get_all_stream_info_flag;
	/**
	 * Scratch values written by init_resolution_size; after parse_init_useful_info_resp they hold
	 * stream 4's size.
	 */
	private int width;
	private int height;

	/**
	 * Chosen in play_video; at least one of this and need_decoded must be true for a video request
	 * to be accepted.
	 */
	protected boolean need_video_rawdata;
	protected boolean need_decoded;

	private AudioPlayer audioPlayer = null;
	private TalkPlayer talkPlayer = null;
	/**
	 * Static, so a single player is shared by all IPCamera instances; parse_video_resp points its
	 * camera field at whichever instance last got a video response.
	 */
	public static VideoPlayer videoPlayer = null;

	/**
	 * ADPCM encoder state carried from one talk packet to the next; package_talk_data writes the
	 * values read before encoding into each packet header.
	 */
	private RefInteger adpcm_encode_sample = new RefInteger(0);
	private RefInteger adpcm_encode_index = new RefInteger(0);

	private boolean need_audio_rawdata;
	private boolean to_speaker;
	private boolean from_mic;

	// //ip camera vals/////////////////////////////////////////////////////////////////////////////////////////
	public String identity;
	public String name;
	public String host;
	public int port;
	public String user;
	public String pwd;
	public int host_type;
	public int model;
	public int audio_buffer_time;
	public int cur_using_stream;
	private VIDEO_CODEC video_code_type;

	// ///constructor///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	public IPCamera(String id, String name, String host, int port, String user, String pass, int model,
			int audio_buffer_time) {
		// init runs first so the constructor's arguments are applied on top of the reset defaults.
		init();
		this.identity = id;
		this.host = host;
		this.port = port;
		this.name = name;
		this.user = user;
		this.pwd = pass;
		this.model = model;
		this.audio_buffer_time = audio_buffer_time;
	}
	
	/**
	 * Leaves identity, name, host, user and pwd null, so start_connect returns BAD_PARAMS until
	 * they are set.
	 */
	public IPCamera(){
		init();	
	}

	// ///init/reset private vars//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void init() {
		// Puts every status back to its idle value; port, model, audio_buffer_time and
		// cur_using_stream are not touched here.
		this.identity = null;
		this.name = null;
		this.host = null;
		this.user = null;
		this.pwd = null;
		this.host_type = 0;
		this.camera_status = CAMERA_STATUS.IDLE;
		this.video_status = PLAY_STATUS.STOPPED;
		this.audio_status = PLAY_STATUS.STOPPED;
		this.talk_status = PLAY_STATUS.STOPPED;
		this.record_status = PLAY_STATUS.STOPPED;
		this.alarm_status = CAMERA_ALARM.ALARM_NONE;
		this.camera_error = CAMERA_ERROR.OK;
		this.need_video_rawdata = false;
		this.need_decoded = false;
		this.need_audio_rawdata = false;
		this.to_speaker = false;
		this.from_mic = false;

		this.stream_one_info = null;
		this.stream_two_info = null;
		this.stream_three_info = null;
		this.stream_four_info = null;

		this.talk_seq = 0;
		this.timer = null;
		this.width = 0;
		this.height = 0;
		// True from the start so the first get-params response is read as stream info.
		this.get_all_stream_info_flag = true;
		this.video_code_type = null;

	}

	// /////get private vals////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////
	public String get_identity() {
		return this.identity;
	}

	public void set_identity(String identity) {
		this.identity = identity;
	}

	public String get_name() {
		return this.name;
	}

	public void set_name(String name) {
		this.name = name;
	}

	public String get_host() {
		return this.host;
	}

	public void set_host(String host) {
		this.host = host;
	}

	public int get_port() {
		return this.port;
	}

	public void set_port(int port) {
		this.port = port;
	}

	public String get_user() {
		return this.user;
	}

	public void set_user(String user) {
		this.user = user;
	}

	public String get_pwd() {
		return this.pwd;
	}

	public void set_pwd(String pwd) {
		this.pwd = pwd;
	}

	public int get_model() {
		return this.model;
	}

	public void set_model(int model) {
		this.model = model;
	}

	public int get_audio_buf_time() {
		return this.audio_buffer_time;
	}

	public void set_audio_buf_time(int audio_buffer_time) {
		this.audio_buffer_time = audio_buffer_time;
	}

	public int get_cur_using_stream() {
		return this.cur_using_stream;
	}

	public void set_cur_using_stream(int current_using_stream) {
		this.cur_using_stream = current_using_stream;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	public static CAMERA_ERROR search(int timeout) {
		// Timeouts below 500 are rejected; for example search(400) returns BAD_PARAMS and starts
		// nothing.
		if (timeout < 500) {
			return CAMERA_ERROR.BAD_PARAMS;
		} else {
			// The search runs in its own thread; OK only means it was started, not that any camera
			// was found.
			SearchCamera sc = new SearchCamera(timeout);
			sc.start();
			return CAMERA_ERROR.OK;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR start_connect(boolean auto_retry_on_failed, int retry_delay) {
		// identity must be non-null but may be empty; an empty identity is filled in from the
		// camera during login.
		if (identity == null || name == null || host == null || user == null || pwd == null) {
			return CAMERA_ERROR.BAD_PARAMS;
		}
		// Port must be 1 to 65535 and audio_buffer_time 0 to 65535; pwd may be empty, host and
		// user may not.
		if (host.equals("") || user.equals("") || port <= 0 || port > 65535 || audio_buffer_time < 0
				|| audio_buffer_time > 65535) {
			return CAMERA_ERROR.BAD_PARAMS;
		}
		// Only an IDLE camera may connect, so a second call during a session returns BAD_STATUS.
		if (camera_status != CAMERA_STATUS.IDLE) {
			return CAMERA_ERROR.BAD_STATUS;
		}

		this.need_auto_connect = auto_retry_on_failed;
		this.reconnect_delay_time = retry_delay;

		connecManager = new ConnectorManager(this, this.host, this.port);

		// The connector is created before the timer and session so the first tick and openSession
		// both have a manager to use.
		connecManager.createConnector();
		// The first tick runs at once; if camera_status is still IDLE then, the status branches do
		// nothing.
		monitor_camera_status();
		create_tcp_connector();
		
		return CAMERA_ERROR.OK;

	}

	/**
	 * Runs once a second on the Timer thread and acts on the current camera_status; the record
	 * check at the end runs in every state.
	 */
	private void check_camera_status_change() {
		long cur_time = LibcMisc.get_cur_time_second();
		if (camera_status == CAMERA_STATUS.CONNECTED) {

			// Keep-alive: a request goes out when nothing has been sent for 30 seconds, and every
			// sent packet resets pre_send_time.
			if ((cur_time - pre_send_time) >= 30) {

				compose_send_package(CameraContants.OP_KEEP_ALIVE_REQ, null, 0);

			}
			// 90 seconds of silence is three keep-alive periods; closing moves the camera to
			// DISCONNECTED, which the next tick handles.
			if ((cur_time - pre_receive_time) >= 90) {// 3个心跳周期未收到数据时
				close_tcp_connector();
			}
		} else if (camera_status == CAMERA_STATUS.DISCONNECTED) {
			// The check is strict: with reconnect_delay_time 5 and a status change at second 60,
			// the retry happens on the tick at second 66.
			if (need_auto_connect) {
				if ((cur_time - pre_status_changed_time) > reconnect_delay_time) {
					create_tcp_connector();
				}
			} else {
				stop_connect();
			}

		} else if (camera_status != CAMERA_STATUS.IDLE) {
			// Covers CONNECTING and VERIFYING: a handshake stuck for 10 seconds is closed, for
			// example CONNECTING since second 50 is closed on the tick at second 60.
			if ((cur_time - pre_status_changed_time) >= 10) {
				close_tcp_connector();
			}
		}

		if (record_status == PLAY_STATUS.PLAYING) {
			// With one-second ticks, the elapsed time equals 2 on one tick, so recording starts
			// about two seconds after start_record; for example start_record at 100 starts it on
			// the tick at 102.
			if ((cur_time - pre_record_time) < 3 && (cur_time - pre_record_time) >= 2) {
				recordStart();
			}
		}
	}

	/**
	 * Synchronized with stop_record so a stop cannot interleave with creating the VideoRecord.
	 */
	private synchronized void recordStart() {
		// Re-checked because stop_record may have run between the timer's check and this call.
		if (record_status != PLAY_STATUS.PLAYING) {
			return;
		}

		boolean isAudioPlay = false;// 是否播放音频
		boolean isVideoPlay = false;// 是否播放视频
		// Only streams that are already playing are recorded and told to feed the recorder.
		if (audio_status == PLAY_STATUS.PLAYING) {
			isAudioPlay = true;
			this.audioPlayer.need_record = true;
		}
		if (video_status == PLAY_STATUS.PLAYING) {
			isVideoPlay = true;
			// videoPlayer is static, so this sets the flag on the shared player.
			this.videoPlayer.need_record = true;
			this.videoPlayer.need_rawdata = need_video_rawdata;
		}

		this.videoRecord = new VideoRecord(this);// 初始化，参数包含IP摄像头对象
		boolean result = videoRecord.init(videoFile, isAudioPlay, isVideoPlay);// videoFile是文件路径和保存的文件名
		// If VideoRecord.init fails, stop_record clears the record state and posts a STOPPED
		// notification.
		if (!result) {
			this.stop_record();
		} else {
			if (this.videoRecord != null) {
				videoRecord.start();
			}
		}

	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	private CAMERA_ERROR create_tcp_connector() {
		// Opens the session and reports CONNECTING; the notify also resets the status-change time
		// that the 10-second handshake timeout counts from.
		connecManager.openSession();
		this.camera_status = CAMERA_STATUS.CONNECTING;
		camera_status_changed_notify(camera_status, CAMERA_ERROR.OK);
		return CAMERA_ERROR.OK;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void camera_status_changed_notify(CAMERA_STATUS camera_status, CAMERA_ERROR err) {
		// Resets pre_status_changed_time, which the reconnect delay and handshake timeout are
		// measured from.
		refresh_status_changed_time();
		NSDictionary params = new NSDictionary();
		// The field is posted, not the parameter, so every caller assigns camera_status before
		// calling.
		params.put("camera_status", this.camera_status);
		params.put("error", err);
		NSNotificationCenter.defaultCenter().postNotification(IPCamera_Camera_Status_Changed_Notification, this, params);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	private void send_play_status_change_notify(String notify_name, String status_name, PLAY_STATUS play_status,
			CAMERA_ERROR err) {
		// Unlike camera_status_changed_notify, this does not touch pre_status_changed_time.
		NSDictionary params = new NSDictionary();
		params.put(status_name, play_status);
		params.put("error", err);
		NSNotificationCenter.defaultCenter().postNotification(notify_name, this, params);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void close_tcp_connector() {
		// Streams are stopped while camera_status is still unchanged, because each stop_* method
		// returns BAD_STATUS unless the camera is CONNECTED.
		set_stop_status();
		connecManager.closeSession();
		CAMERA_ERROR err = CAMERA_ERROR.SOCKET_ERROR;

		// The error is always SOCKET_ERROR, including when stop_connect is the caller.
		camera_status = CAMERA_STATUS.DISCONNECTED;
		camera_status_changed_notify(camera_status, err);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	private void monitor_camera_status() {
		// A new Timer is made for each start_connect; stop_connect cancels it and sets the field
		// to null.
		this.timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				check_camera_status_change();
			}
		};
		// Delay 0 and period 1000 ms, so check_camera_status_change runs at once and then every
		// second.
		this.timer.schedule(task, 0, 1000);
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR stop_connect() {
		// Returns BAD_STATUS only when already IDLE; any other state is torn down.
		if (camera_status == CAMERA_STATUS.IDLE) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// The timer is cancelled first so a tick cannot reopen the session while it is being
			// shut down.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			// Listeners see DISCONNECTED with SOCKET_ERROR here, then IDLE with OK below.
			close_tcp_connector();
			// Closes the connector and drops the audio and talk players after the session is
			// closed.
			release();
			camera_status = CAMERA_STATUS.IDLE;
			CAMERA_ERROR err = CAMERA_ERROR.OK;
			camera_status_changed_notify(camera_status, err);

			// Observers are removed after the final IDLE notification has been posted.
			NSNotificationCenter.defaultCenter().removeObserver(this);
			System.gc();
			return CAMERA_ERROR.OK;
		}
	}

	/**
	 * Closes the connector opened by start_connect; the audio player is also removed from the
	 * notification center before being dropped.
	 */
	private void release() {
		connecManager.closeConnector();
		if (audioPlayer != null) {
			NSNotificationCenter.defaultCenter().removeObserver(audioPlayer);
			audioPlayer = null;
		}
		if (talkPlayer != null) {
			talkPlayer = null;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR set_params(List name_list, List value_list) {
		byte[] data;
		// The lists are checked only after the status check passes, so a disconnected camera
		// always gets BAD_STATUS.
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		} else if (name_list.isEmpty() || value_list.isEmpty()) {
			// Both lists must be non-empty and of equal length; for example two names with one
			// value returns BAD_PARAMS.
			return CAMERA_ERROR.BAD_PARAMS;
		} else if (name_list.size() != value_list.size()) {
			return CAMERA_ERROR.BAD_PARAMS;
		} else {
			// Names and values are packed by LibcMisc into one body; the reply comes back through
			// parse_set_params_resp.
			data = LibcMisc.compose_name_value_list(name_list, value_list);

			compose_send_package(CameraContants.OP_SET_PARAMS_REQ, data, data.length);
			return CAMERA_ERROR.OK;
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR get_params(List name_list) {
		byte[] data;
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// A null value list asks LibcMisc to pack names only; the reply is handled by
			// parse_get_params_resp.
			data = LibcMisc.compose_name_value_list(name_list, null);

			compose_send_package(CameraContants.OP_GET_PARAMS_REQ, data, data.length);
			return CAMERA_ERROR.OK;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR get_property(List name_list) {
		byte[] data;
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// Same name-only packing as get_params, but sent with the properties op code and
			// answered through parse_get_properties_resp.
			data = LibcMisc.compose_name_value_list(name_list, null);

			compose_send_package(CameraContants.OP_GET_PROPERTIES_REQ, data, data.length);
			return CAMERA_ERROR.OK;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR monitor_status(List name_list) {
		byte[] data;
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// Subscribes to changes of the named values; later changes arrive through
			// parse_monitor_status_changed_notify.
			data = LibcMisc.compose_name_value_list(name_list, null);

			compose_send_package(CameraContants.OP_MONITOR_STATUS_REQ, data, data.length);
			return CAMERA_ERROR.OK;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR ptz_control(int command, int step) {
		byte[] data;
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// Body is 8 bytes: command in bytes 0 to 3, step in bytes 4 to 7, giving an 18-byte
			// packet with the 10-byte header.
			data = new byte[Integer.SIZE / Byte.SIZE * 2];

			byte[] byte_command = new byte[Integer.SIZE / Byte.SIZE];
			LibcMisc.memcpy(byte_command, 0, command, Integer.SIZE / Byte.SIZE);

			byte[] byte_step = new byte[Integer.SIZE / Byte.SIZE];
			LibcMisc.memcpy(byte_step, 0, step, Integer.SIZE / Byte.SIZE);

			System.arraycopy(byte_command, 0, data, 0, (Integer.SIZE / Byte.SIZE));
			System.arraycopy(byte_step, 0, data, (Integer.SIZE / Byte.SIZE), (Integer.SIZE / Byte.SIZE));

			compose_send_package(CameraContants.OP_PTZ_CONTROL_REQ, data, data.length);
			return CAMERA_ERROR.OK;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR play_video(int subtype, boolean need_rawdata, boolean need_decoded) {
		byte[] data;
		// Video can only be requested from STOPPED, so a second request while REQUESTING returns
		// BAD_STATUS.
		if (camera_status == CAMERA_STATUS.CONNECTED && video_status == PLAY_STATUS.STOPPED) {
			// Stream numbers 0 to 4 are accepted; 5 or -1 returns BAD_PARAMS.
			if (subtype > 4 || subtype < 0) {
				return CAMERA_ERROR.BAD_PARAMS;
			}
			if (!need_rawdata && !need_decoded) {
				return CAMERA_ERROR.BAD_PARAMS;
			}

			// The chosen stream and data modes are stored before sending so the video handling can
			// read them when the response arrives.
			this.cur_using_stream = subtype;
			this.need_video_rawdata = need_rawdata;
			this.need_decoded = need_decoded;

			// The 4-byte body carries only the stream number.
			data = new byte[Integer.SIZE / Byte.SIZE];
			LibcMisc.memcpy(data, 0, subtype, Integer.SIZE / Byte.SIZE);
			// REQUESTING is reported before the request goes out; parse_video_resp moves it on to
			// PLAYING or STOPPED.
			this.video_status = PLAY_STATUS.REQUESTING;
			send_play_status_change_notify(IPCamera_Video_Status_Changed_Notification, "video_status", video_status,
					CAMERA_ERROR.OK);

			compose_send_package(CameraContants.OP_PLAY_VIDEO_REQ, data, data.length);
			return CAMERA_ERROR.OK;
		} else {

			return CAMERA_ERROR.BAD_STATUS;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR stop_video() {
		// Any state other than STOPPED can be stopped, including REQUESTING.
		if (camera_status != CAMERA_STATUS.CONNECTED || video_status == PLAY_STATUS.STOPPED) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			compose_send_package(CameraContants.OP_STOP_VIDEO_REQ, new byte[0], 0);
			// The status is set at once without waiting for a reply, so a late play response is
			// ignored by parse_video_resp.
			this.video_status = PLAY_STATUS.STOPPED;
			send_play_status_change_notify(IPCamera_Video_Status_Changed_Notification, "video_status", video_status,
					CAMERA_ERROR.OK);

			// The static player is kept and reset, not released, so a later play_video reuses it.
			if (videoPlayer != null) {
				videoPlayer.resetValue();
			}
			return CAMERA_ERROR.OK;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR play_audio(boolean need_rawdata, boolean to_speaker) {
		// Only PLAYING blocks a new request, so a call while REQUESTING sends the request again.
		if (camera_status != CAMERA_STATUS.CONNECTED || audio_status == PLAY_STATUS.PLAYING) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// Stored here and read by parse_audio_resp when it creates the AudioPlayer.
			this.need_audio_rawdata = need_rawdata;
			this.to_speaker = to_speaker;
			this.audio_status = PLAY_STATUS.REQUESTING;
			send_play_status_change_notify(IPCamera_Audio_Status_Changed_Notification, "audio_status", audio_status,
					CAMERA_ERROR.OK);

			// The audio request has an empty body.
			compose_send_package(CameraContants.OP_PLAY_AUDIO_REQ, null, 0);
			return CAMERA_ERROR.OK;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR stop_audio() {
		if ((camera_status != CAMERA_STATUS.CONNECTED) || (audio_status == PLAY_STATUS.STOPPED)) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// The local player is stopped before the stop request is sent to the camera.
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
			compose_send_package(CameraContants.OP_STOP_AUDIO_REQ, new byte[0], 0);
			this.audio_status = PLAY_STATUS.STOPPED;
			send_play_status_change_notify(IPCamera_Audio_Status_Changed_Notification, "audio_status", audio_status,
					CAMERA_ERROR.OK);

			return CAMERA_ERROR.OK;
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR start_talk(boolean from_mic) {
		byte[] data;
		// As with audio, only PLAYING blocks a new talk request.
		if (camera_status != CAMERA_STATUS.CONNECTED || talk_status == PLAY_STATUS.PLAYING) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// Decides in parse_talk_resp whether microphone capture is started.
			this.from_mic = from_mic;
			this.talk_status = PLAY_STATUS.REQUESTING;
			send_play_status_change_notify(IPCamera_Talk_Status_Changed_Notification, "talk_status", talk_status,
					CAMERA_ERROR.OK);

			// Sent as the 4-byte body of the talk request.
			int buffer_timer = 40;
			data = new byte[Integer.SIZE / Byte.SIZE];
			LibcMisc.memcpy(data, 0, buffer_timer, Integer.SIZE / Byte.SIZE);
			compose_send_package(CameraContants.OP_START_TALK_REQ, data, data.length);
			return CAMERA_ERROR.OK;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR send_talk_data(int talk_tick, int length, byte[] data) {
		byte[] temp_data;
		// Talk data is accepted only while talking is PLAYING and was started with from_mic true.
		if (camera_status != CAMERA_STATUS.CONNECTED || talk_status != PLAY_STATUS.PLAYING || !from_mic) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// Wraps the samples in a fixed 184-byte talk packet.
			temp_data = package_talk_data(talk_tick, length, data);
			compose_send_package(CameraContants.OP_TALK_DATA, temp_data, temp_data.length);
			return CAMERA_ERROR.OK;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR stop_talk() {
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		} else if (talk_status == PLAY_STATUS.STOPPED) {
			return CAMERA_ERROR.BAD_STATUS;
		} else {
			// Clearing the flag tells the TalkPlayer to stop capturing; the player object itself
			// is kept.
			if (talkPlayer != null) {
				talkPlayer.iscapturing = false;
			}
			// The local status is set to STOPPED without waiting for a reply.
			compose_send_package(CameraContants.OP_STOP_TALK_REQ, null, 0);
			this.talk_status = PLAY_STATUS.STOPPED;
			send_play_status_change_notify(IPCamera_Talk_Status_Changed_Notification, "talk_status", talk_status,
					CAMERA_ERROR.OK);
			return CAMERA_ERROR.OK;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	protected void login_req() {
		// Opens the handshake; the reply goes to parse_login1_resp.
		compose_send_package(CameraContants.OP_LOGIN1_REQ, null, 0);
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// Packet layout: 4-byte header, 2-byte op code, 4-byte body length, body
	private void compose_send_package(int op_code, byte[] data, int data_length) {
		// Every outgoing packet, keep-alives included, resets the 30-second keep-alive clock.
		refresh_send_time();
		// When data is null, data_length must be 0, since that many bytes are copied from the
		// empty array.
		byte[] data1 = (data == null ? new byte[0] : data);
		// Total size is 10 header bytes plus the body; an 8-byte PTZ body gives an 18-byte packet.
		byte[] mes = new byte[10 + data_length];
		// Fixed value written into the first 4 bytes of every packet.
		int head_message = 294335237;

		LibcMisc.memcpy(mes, 0, head_message, Integer.SIZE / Byte.SIZE);
		LibcMisc.memcpy(mes, 4, op_code, Short.SIZE / Byte.SIZE);
		LibcMisc.memcpy(mes, 6, data_length, Integer.SIZE / Byte.SIZE);

		LibcMisc.memcpy(mes, 10, data1, 0, data_length);
		// The whole framed packet is handed to the connector's data handler in one call.
		connecManager.dataHandler.send_message(mes, mes.length);
	}

	/**
	 * Routes one received packet to its handler by op code; op codes not listed here are dropped
	 * without effect.
	 */
	protected void parse_op_stream(short op_code, byte[] data, int data_length) {
		NSDictionary param = null;
		switch (op_code) {
		case CameraContants.OP_LOGIN1_RESP:
			parse_login1_resp(data, data_length);
			break;
		case CameraContants.OP_LOGIN2_RESP:
			parse_login2_resp(data, data_length);
			break;
		case CameraContants.OP_GET_PROPERTIES_RESP:
			parse_get_properties_resp(data, data_length);
			break;
		case CameraContants.OP_GET_PARAMS_RESP:
			parse_get_params_resp(data, data_length);
			break;
		case CameraContants.OP_SET_PARAMS_RESP:
			parse_set_params_resp(data, data_length);
			break;
		case CameraContants.OP_MONITOR_STATUS_RESP:
			parse_monitor_status_resp(data, data_length);
			break;
		case CameraContants.OP_STATUS_CHANGED_NOTIFY:
			parse_monitor_status_changed_notify(data, data_length);
			break;
		case CameraContants.OP_PLAY_VIDEO_RESP:
			parse_video_resp(data, data_length);
			break;
		case CameraContants.OP_VIDEO_DATA:
			// Raw video is posted with a null sender under a name built from a literal, not one of
			// the declared constants.
			param = new NSDictionary();
			param.put("video_data", data);
			NSNotificationCenter.defaultCenter().postNotification("IPCamera_Video_Raw_Data_Notification", null, param);
			break;
		case CameraContants.OP_PLAY_AUDIO_RESP:
			parse_audio_resp(data, data_length);
			break;
		case CameraContants.OP_AUDIO_DATA:
			param = new NSDictionary();
			param.put("audio_data", data);
			// Raw audio is posted with this camera as sender, unlike raw video.
			NSNotificationCenter.defaultCenter().postNotification("IPCamera_Audio_Raw_Data_Notification", this, param);
			break;
		case CameraContants.OP_PTZ_CONTROL_RESP:
			parse_ptz_control_resp(data, data_length);
			break;
		case CameraContants.OP_START_TALK_RESP:
			parse_talk_resp(data, data_length);
			break;
		default:
			break;
		}
	}

	/**
	 * Stops every active stream and clears the alarm; record is stopped first so the players stop
	 * feeding the recorder before they are stopped.
	 */
	private void set_stop_status() {
		if (record_status != PLAY_STATUS.STOPPED) {
			stop_record();
		}
		if (audio_status != PLAY_STATUS.STOPPED) {
			stop_audio();
		}
		if (talk_status != PLAY_STATUS.STOPPED) {
			stop_talk();
		}
		if (video_status != PLAY_STATUS.STOPPED) {
			stop_video();
		}
		// Clearing the alarm posts a monitored-status notification with null params.
		if (alarm_status != CAMERA_ALARM.ALARM_NONE) {
			alarm_status = CAMERA_ALARM.ALARM_NONE;
			NSNotificationCenter.defaultCenter().postNotification(IPCamera_Monitored_Status_Changed_Notification, this,
					null);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private byte[] package_talk_data(int talk_tick, int length, byte[] data) {
		// Fixed size: 24 header bytes plus room for encoded samples up to byte 183.
		byte[] temp_data = new byte[164 + 20];
		// Counts the bytes from offset 20 to the end: 184 minus 20 is 164.
		int part_length = 164;
		// Byte 0 is always 1.
		temp_data[0] = 1;
		// The sequence wraps to 0 once it passes SEQ_MAX_VALUE, so SEQ_MAX_VALUE itself is still
		// used before the wrap.
		this.talk_seq++;
		if (this.talk_seq > CameraContants.SEQ_MAX_VALUE) {
			this.talk_seq = 0;
		}
		// Current time in ten-millisecond units, cut to an int and written at offset 9.
		int t = (int) LibcMisc.get_cur_time_tenmillis();
		LibcMisc.memcpy(temp_data, 1, talk_seq, Integer.SIZE / Byte.SIZE);
		LibcMisc.memcpy(temp_data, 5, talk_tick, Integer.SIZE / Byte.SIZE);
		LibcMisc.memcpy(temp_data, 9, t, Integer.SIZE / Byte.SIZE);
		// The encoder state is read before encoding, so the header carries the state at the start
		// of this chunk.
		int sample = this.adpcm_encode_sample.getValue();
		int index = this.adpcm_encode_index.getValue();

		// Bytes 13 and 14 hold the sample, byte 15 the index.
		LibcMisc.memcpy(temp_data, 13, sample, Short.SIZE / Byte.SIZE);
		LibcMisc.memcpy(temp_data, 15, index, Byte.SIZE / Byte.SIZE);

		// Bytes 16 to 19 hold the length 164, then the sample and index are written again at 20
		// and 22 with two bytes each.
		LibcMisc.memcpy(temp_data, 16, part_length, Integer.SIZE / Byte.SIZE);
		LibcMisc.memcpy(temp_data, 20, sample, Short.SIZE / Byte.SIZE);
		LibcMisc.memcpy(temp_data, 22, index, Short.SIZE / Byte.SIZE);

		// Encoded samples start at byte 24; the RefInteger state is passed along with the samples
		// to the encoder.
		LibcMisc.adpcm_encode(data, length, temp_data, 24, adpcm_encode_sample, adpcm_encode_index);

		return temp_data;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////
	private void parse_login1_resp(byte[] data, int data_length) {
		// VERIFYING is reported before the challenge is checked, so listeners see it even if
		// identity verification fails.
		this.camera_status = CAMERA_STATUS.VERIFYING;
		camera_status_changed_notify(camera_status, CAMERA_ERROR.OK);
		// /////encipher///////////////////////////////////////////////////////////////
		String key = "BLOWFISH_KEY_PLACEHOLDER";
		// Body layout: byte 0 is the cipher length passed to the decipher call, the rest is
		// ciphertext.
		byte[] ctx_data = new byte[data_length - 1];
		System.arraycopy(data, 1, ctx_data, 0, data_length - 1);
		// data[0] is a signed byte, so lengths above 127 arrive here as negative values.
		int ctx_len = data[0];
		// The same fixed key is used to decipher the camera's identity and to encipher the
		// credentials below.
		byte[] ptx_data = BlowFish.decipher(ctx_data, ctx_len, key);
		String ptx = null;
		try {
			ptx = new String(ptx_data, "ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// A known identity must match the camera's exactly or the session goes to DISCONNECTED
		// with DEVICE_BAD_AUTH; an empty identity is replaced by whatever the camera sent.
		if (!this.identity.equals("")) {
			if (!ptx.equals(this.identity)) {
				this.camera_status = CAMERA_STATUS.DISCONNECTED;
				CAMERA_ERROR err = CAMERA_ERROR.DEVICE_BAD_AUTH;
				camera_status_changed_notify(camera_status, err);
				Log.e("IPCamera parse_login1_resp", "IPCamera identity error");
				return;
			}
		} else {
			this.identity = ptx;
		}
		// Each length counts one byte beyond the string; for example user "admin" gives 6.
		int user_ptx_len = user.length() + 1;
		int pwd_ptx_len = pwd.length() + 1;

		byte[] user_ctx = BlowFish.encipher(user, key);

		byte[] pwd_ctx = BlowFish.encipher(this.pwd, key);

		// Reply layout: user length byte, user ciphertext, password length byte, password
		// ciphertext.
		byte[] data1 = new byte[user_ctx.length + 1 + 1 + pwd_ctx.length];
		// Cast to byte, so a length above 255 keeps only its low 8 bits.
		data1[0] = (byte) user_ptx_len;
		System.arraycopy(user_ctx, 0, data1, 1, user_ctx.length);
		data1[user_ctx.length + 1] = (byte) pwd_ptx_len;
		System.arraycopy(pwd_ctx, 0, data1, user_ctx.length + 2, pwd_ctx.length);

		// The camera's answer to this goes to parse_login2_resp.
		compose_send_package(CameraContants.OP_LOGIN2_REQ, data1, data1.length);
	}

	/**
	 * Finishes the handshake: a zero result byte means the camera accepted the credentials.
	 */
	private void parse_login2_resp(byte[] data, int data_length) {
		int result = data[0];
		if (result != 0) {
			Log.e("IPCamera parse_login2_resp", "IPCamera UserorPwd error");

			this.camera_status = CAMERA_STATUS.DISCONNECTED;
			// The camera's nonzero result is converted by LibcMisc into the CAMERA_ERROR that is
			// reported.
			CAMERA_ERROR err = LibcMisc.request_result_invert(result);
			camera_status_changed_notify(camera_status, err);

		} else {
			// CONNECTED must be set before the requests below, since monitor_status and get_params
			// return BAD_STATUS otherwise.
			this.camera_status = CAMERA_STATUS.CONNECTED;
			CAMERA_ERROR err = CAMERA_ERROR.OK;
			camera_status_changed_notify(camera_status, err);

			// Subscribes to the "alarm" value so alarm changes arrive through
			// parse_monitor_status_changed_notify.
			List alarm_list = new ArrayList();
			alarm_list.add("alarm");
			monitor_status(alarm_list);

			// Marks the next get-params response as the reply to useful_info_req.
			this.get_all_stream_info_flag = true;
			useful_info_req();
		}

	}

	/**
	 * Asks for the camera identity and the settings of all four streams, then separately for the
	 * maximum stream count.
	 */
	private void useful_info_req() {
		// 29 names: "id" plus 7 settings for each of 4 streams; parse_get_params_resp checks for
		// exactly 29 values.
		List video_params = new ArrayList();
		video_params.add("id");
		video_params.add("stream1_resolution");
		video_params.add("stream2_resolution");
		video_params.add("stream3_resolution");
		video_params.add("stream4_resolution");
		video_params.add("stream1_codec");
		video_params.add("stream2_codec");
		video_params.add("stream3_codec");
		video_params.add("stream4_codec");
		video_params.add("stream1_bitrate");
		video_params.add("stream2_bitrate");
		video_params.add("stream3_bitrate");
		video_params.add("stream4_bitrate");
		video_params.add("stream1_fps");
		video_params.add("stream2_fps");
		video_params.add("stream3_fps");
		video_params.add("stream4_fps");
		video_params.add("stream1_gop");
		video_params.add("stream2_gop");
		video_params.add("stream3_gop");
		video_params.add("stream4_gop");
		video_params.add("stream1_rate_ctrl");
		video_params.add("stream2_rate_ctrl");
		video_params.add("stream3_rate_ctrl");
		video_params.add("stream4_rate_ctrl");
		video_params.add("stream1_quality");
		video_params.add("stream2_quality");
		video_params.add("stream3_quality");
		video_params.add("stream4_quality");
		// The reply is parsed by parse_init_useful_info_resp because get_all_stream_info_flag was
		// just set.
		get_params(video_params);

		// Answered through the ordinary properties notification, not through the stream-info path.
		List streams_number = new ArrayList();
		streams_number.add("max_streams_number");
		get_property(streams_number);

	}

	/**
	 * Builds per-stream lists and summary strings from the 29 values and then posts the
	 * streams-info notification with null params.
	 */
	private void parse_init_useful_info_resp(List value_list) {

		// Values are read from the end of the list: identity from index 28, stream 1 resolution
		// from 27 down to stream 4's from 24, and so on down to the quality values at 3 to 0.
		this.identity = (String) (value_list.get(28));

		// Each list holds streams 1 to 4 in that order.
		this.stream_resolution_list = new ArrayList();
		this.stream_resolution_list.add((String) value_list.get(27));
		this.stream_resolution_list.add((String) value_list.get(26));
		this.stream_resolution_list.add((String) value_list.get(25));
		this.stream_resolution_list.add((String) value_list.get(24));

		this.stream_codec_list = new ArrayList();
		this.stream_codec_list.add((String) value_list.get(23));
		this.stream_codec_list.add((String) value_list.get(22));
		this.stream_codec_list.add((String) value_list.get(21));
		this.stream_codec_list.add((String) value_list.get(20));

		this.stream_bitrate_list = new ArrayList();
		this.stream_bitrate_list.add((String) value_list.get(19));
		this.stream_bitrate_list.add((String) value_list.get(18));
		this.stream_bitrate_list.add((String) value_list.get(17));
		this.stream_bitrate_list.add((String) value_list.get(16));

		this.stream_fps_list = new ArrayList();
		this.stream_fps_list.add((String) value_list.get(15));
		this.stream_fps_list.add((String) value_list.get(14));
		this.stream_fps_list.add((String) value_list.get(13));
		this.stream_fps_list.add((String) value_list.get(12));

		this.stream_gop_list = new ArrayList();
		this.stream_gop_list.add((String) value_list.get(11));
		this.stream_gop_list.add((String) value_list.get(10));
		this.stream_gop_list.add((String) value_list.get(9));
		this.stream_gop_list.add((String) value_list.get(8));

		this.stream_ratectrl_list = new ArrayList();
		this.stream_ratectrl_list.add((String) value_list.get(7));
		this.stream_ratectrl_list.add((String) value_list.get(6));
		this.stream_ratectrl_list.add((String) value_list.get(5));
		this.stream_ratectrl_list.add((String) value_list.get(4));

		this.stream_quality_list = new ArrayList();
		this.stream_quality_list.add((String) value_list.get(3));
		this.stream_quality_list.add((String) value_list.get(2));
		this.stream_quality_list.add((String) value_list.get(1));
		this.stream_quality_list.add((String) value_list.get(0));

		// Summary format is stream number, size, codec, frame rate and bitrate; a resolution code
		// mapping to 1280 by 720 with 25 fps and 2048 kbs gives "1/1280*720/" followed by the
		// codec, then "/25fps/2048kbs".
		StringBuilder sb1 = new StringBuilder("1/");
		// Values are strings and parseInt throws NumberFormatException on non-numeric text; the
		// code indexes width_height_table directly.
		init_resolution_size(Integer.parseInt((String) value_list.get(27)));
		// video_code_type is overwritten for each stream and ends holding stream 4's codec.
		this.video_code_type = LibcMisc.init_video_codec(Integer.parseInt((String) value_list.get(23)));
		// The codec is appended through its string form.
		sb1.append(width).append("*").append(height).append("/").append(this.video_code_type).append("/")
				.append((String) value_list.get(15)).append("fps/").append((String) value_list.get(19))
				.append("kbs");
		this.stream_one_info = sb1.toString();

		StringBuilder sb2 = new StringBuilder("2/");
		init_resolution_size(Integer.parseInt((String) value_list.get(26)));
		this.video_code_type = LibcMisc.init_video_codec(Integer.parseInt((String) value_list.get(22)));
		sb2.append(width).append("*").append(height).append("/").append(this.video_code_type).append("/")
				.append((String) value_list.get(14)).append("fps/").append((String) value_list.get(18))
				.append("kbs");
		this.stream_two_info = sb2.toString();

		StringBuilder sb3 = new StringBuilder("3/");
		init_resolution_size(Integer.parseInt((String) value_list.get(25)));
		video_code_type = LibcMisc.init_video_codec(Integer.parseInt((String) value_list.get(21)));
		sb3.append(width).append("*").append(height).append("/").append(this.video_code_type).append("/")
				.append((String) value_list.get(13)).append("fps/").append((String) value_list.get(17))
				.append("kbs");
		this.stream_three_info = sb3.toString();

		StringBuilder sb4 = new StringBuilder("4/");
		init_resolution_size(Integer.parseInt((String) value_list.get(24)));
		this.video_code_type = LibcMisc.init_video_codec(Integer.parseInt((String) value_list.get(20)));
		sb4.append(width).append("*").append(height).append("/").append(video_code_type).append("/")
				.append((String) value_list.get(12)).append("fps/").append((String) value_list.get(16))
				.append("kbs");
		stream_four_info = sb4.toString();

		// Sent with null params; listeners read stream_one_info to stream_four_info from the
		// camera itself.
		NSNotificationCenter.defaultCenter().postNotification(IPCamera_Camera_Streams_Info_Notification, this, null);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	private void parse_set_params_resp(byte[] data, int data_length) {
		// Only the first byte, the result code, is read and forwarded as an int.
		int result = data[0];
		NSDictionary params = new NSDictionary();
		params.put("result", result);
		NSNotificationCenter.defaultCenter().postNotification(IPCamera_Set_Params_Result_Notification, this, params);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	private void parse_get_params_resp(byte[] data, int data_length) {
		// Layout: byte 0 result, bytes 1 to 4 body length, name/value data from offset 5.
		int result = data[0];
		int body_len = LibcMisc.get_int(data, 1);
		Map name_value_list = LibcMisc.get_name_value_list(data, 5, body_len);

		// The flag is cleared before parsing, so only one response is consumed as stream info.
		if (this.get_all_stream_info_flag) {
			this.get_all_stream_info_flag = false;
			List value_list = (List) name_value_list.get("value_list");
			// Any count other than 29 still posts the streams-info notification, with the stream
			// fields left unset.
			if (value_list.size() == 29) {
				parse_init_useful_info_resp(value_list);
			} else {
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_Camera_Streams_Info_Notification, this,
						null);
			}

		} else {
			// Ordinary replies forward the parsed names, values and result to listeners.
			List name_list = (List) name_value_list.get("name_list");
			List value_list = (List) name_value_list.get("value_list");

			NSDictionary params = new NSDictionary();
			params.put("result", result);
			params.put("name_list", name_list);
			params.put("value_list", value_list);
			NSNotificationCenter.defaultCenter().postNotification(IPCamera_Get_Params_Result_Notification, this, params);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	private void parse_get_properties_resp(byte[] data, int data_length) {
		// Same layout as the get-params response: result byte, 4-byte length, then name/value data
		// at offset 5.
		int result = data[0];
		int body_len = LibcMisc.get_int(data, 1);
		Map name_value_list = LibcMisc.get_name_value_list(data, 5, body_len);
		List name_list = (List) name_value_list.get("name_list");
		List value_list = (List) name_value_list.get("value_list");

		NSDictionary params = new NSDictionary();
		params.put("result", result);
		params.put("name_list", name_list);
		params.put("value_list", value_list);
		NSNotificationCenter.defaultCenter().postNotification(IPCamera_Get_Properties_Result_Notification, this, params);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void parse_monitor_status_resp(byte[] data, int data_length) {
		// Only the result byte of the subscription reply is forwarded.
		int result = data[0];
		NSDictionary params = new NSDictionary();
		params.put("result", result);
		NSNotificationCenter.defaultCenter().postNotification(IPCamera_Monitor_Status_Result_Notification, this, params);

	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void parse_monitor_status_changed_notify(byte[] data, int data_length) {
		// The whole array is parsed from offset 0, with data.length rather than data_length as the
		// size.
		Map name_value_list = LibcMisc.get_name_value_list(data, 0, data.length);
		// Only the first name/value pair is read and posted.
		String name = (String) ((List) name_value_list.get("name_list")).get(0);
		String value = (String) ((List) name_value_list.get("value_list")).get(0);
		NSDictionary params = new NSDictionary();
		params.put("name", name);
		params.put("value", value);
		// For "alarm", "0" clears the alarm and any other number triggers it; a non-numeric value
		// makes Integer.valueOf throw.
		if (name.equals("alarm")) {
			int monitor_value = Integer.valueOf(value);

			if (monitor_value == 0) {
				alarm_status = CAMERA_ALARM.ALARM_NONE;
			} else {
				alarm_status = CAMERA_ALARM.ALARM_TRIGGER;
			}
		}
		NSNotificationCenter.defaultCenter().postNotification(IPCamera_Monitored_Status_Changed_Notification, this, params);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	private void parse_ptz_control_resp(byte[] data, int data_length) {
		// Forwards the camera's result byte for the PTZ command.
		int result = data[0];
		NSDictionary params = new NSDictionary();
		params.put("result", result);
		NSNotificationCenter.defaultCenter().postNotification(IPCamera_PTZ_Control_Result_Notification, this, params);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	public CAMERA_ERROR start_record(File fileName) {
		// Recording needs a connected camera and is not started twice.
		if ((camera_status != CAMERA_STATUS.CONNECTED) || (record_status == PLAY_STATUS.PLAYING)) {
			return CAMERA_ERROR.BAD_STATUS;
		}
		// Only the state is set here; the timer starts the VideoRecord about two seconds later, so
		// the file is not created yet.
		this.record_status = PLAY_STATUS.PLAYING;
		send_play_status_change_notify(IPCamera_Record_Status_Changed_Notification, "record_status", record_status,
				CAMERA_ERROR.OK);
		// Starting point for the two-second delay checked in check_camera_status_change.
		this.pre_record_time = LibcMisc.get_cur_time_second();
		this.videoFile = fileName;
		return CAMERA_ERROR.OK;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized CAMERA_ERROR stop_record() {
		// Returns BAD_STATUS when not connected, so close_tcp_connector relies on running
		// set_stop_status before changing camera_status.
		if ((camera_status != CAMERA_STATUS.CONNECTED) || (record_status == PLAY_STATUS.STOPPED)) {
			return CAMERA_ERROR.BAD_STATUS;
		}

		// videoRecord is null if the stop comes before the delayed start, in which case only the
		// state is reset.
		if (videoRecord != null) {
			if (videoPlayer != null) {
				// Players stop feeding the recorder before the recorder is stopped.
				videoPlayer.need_record = false;
			}
			if (audioPlayer != null) {
				audioPlayer.need_record = false;
			}
			videoRecord.stop();
			videoRecord = null;
		}
		this.record_status = PLAY_STATUS.STOPPED;
		send_play_status_change_notify(IPCamera_Record_Status_Changed_Notification, "record_status", record_status,
				CAMERA_ERROR.OK);
		return CAMERA_ERROR.OK;

	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////
	private void init_resolution_size(int resolution_code) {
		// The code is used directly as a table row: column 0 is width, column 1 height.
		width = CameraContants.width_height_table[resolution_code][0];
		height = CameraContants.width_height_table[resolution_code][1];
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void parse_video_resp(byte[] data, int data_length) {
		int result = data[0];
		// A nonzero result returns video to STOPPED and reports the converted error.
		if (result != 0) {
			this.video_status = PLAY_STATUS.STOPPED;
			CAMERA_ERROR err = LibcMisc.request_result_invert(result);

			send_play_status_change_notify(IPCamera_Video_Status_Changed_Notification, "video_status", video_status, err);
		} else {
			// stop_video may have run while the request was pending; a late success is then
			// ignored.
			if (this.video_status == PLAY_STATUS.STOPPED) {
				return;
			}
			if (videoPlayer == null) {
				// The first successful play creates the shared static player and starts it.
				videoPlayer = new VideoPlayer(this);
				Log.e("IPCamera", "data comming..");
				videoPlayer.startVideo();
			} else {
				// An existing player is taken over by this camera and unpaused instead of being
				// recreated.
				videoPlayer.camera = this;
				videoPlayer.pauseStatus = false;
			}

			if (!this.video_status.equals(PLAY_STATUS.STOPPED)) {
				this.video_status = PLAY_STATUS.PLAYING;
				send_play_status_change_notify(IPCamera_Video_Status_Changed_Notification, "video_status", video_status,
						CAMERA_ERROR.OK);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	private void parse_talk_resp(byte[] data, int data_length) {
		int result = data[0];
		if (result != 0) {

			this.talk_status = PLAY_STATUS.STOPPED;
			CAMERA_ERROR err = LibcMisc.request_result_invert(result);
			send_play_status_change_notify(IPCamera_Talk_Status_Changed_Notification, "talk_status", talk_status, err);
		} else {

			// A success that arrives after stop_talk only logs and leaves talk STOPPED.
			if (!this.talk_status.equals(PLAY_STATUS.STOPPED)) {
				this.talk_status = PLAY_STATUS.PLAYING;
				send_play_status_change_notify(IPCamera_Talk_Status_Changed_Notification, "talk_status", talk_status,
						CAMERA_ERROR.OK);
			} else {
				System.out.println("talk_status change but not send notificatation");
			}
			// Capture runs only for microphone talk that actually reached PLAYING.
			if (from_mic && this.talk_status == PLAY_STATUS.PLAYING) {

				// The TalkPlayer is created once and reused across talk sessions until release
				// drops it.
				if (talkPlayer == null) {

					talkPlayer = new TalkPlayer(this);
				}
				// Reset so the first packet of this session carries sequence 1.
				this.talk_seq = 0;
				talkPlayer.iscapturing = true;

				// Each successful talk start runs the player on a new thread.
				Thread recordThread = new Thread(this.talkPlayer);

				recordThread.start();

			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void parse_audio_resp(byte[] data, int data_length) {
		int result = data[0];
		if (result != 0) {
			this.audio_status = PLAY_STATUS.STOPPED;
			CAMERA_ERROR err = LibcMisc.request_result_invert(result);
			send_play_status_change_notify(IPCamera_Audio_Status_Changed_Notification, "audio_status", audio_status, err);
		} else {

			// As with talk, a success arriving after stop_audio leaves audio STOPPED and sends no
			// notification.
			if (!this.audio_status.equals(PLAY_STATUS.STOPPED)) {
				this.audio_status = PLAY_STATUS.PLAYING;
				send_play_status_change_notify(IPCamera_Audio_Status_Changed_Notification, "audio_status", audio_status,
						CAMERA_ERROR.OK);
			}
			// Nothing more is done unless audio is now PLAYING.
			if (this.audio_status != PLAY_STATUS.PLAYING) {
				return;
			}
			// The player is built once with the options from play_audio and reused while it
			// exists.
			if (audioPlayer == null) {
				audioPlayer = new AudioPlayer(this, need_audio_rawdata, to_speaker);
				// If init fails the player is dropped so the next successful response tries to
				// build it again.
				if (!audioPlayer.init()) {
					audioPlayer = null;
					return;
				}

			}
			// Started on every successful response, including when the player already existed.
			audioPlayer.start();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void refresh_receive_time() {
		// Sets the time the 90-second silence check in check_camera_status_change measures from.
		pre_receive_time = LibcMisc.get_cur_time_second();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	protected void refresh_send_time() {
		// Called for every packet sent; drives the 30-second keep-alive.
		pre_send_time = LibcMisc.get_cur_time_second();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	protected void refresh_status_changed_time() {
		// Called on every camera status notification; drives the handshake timeout and the
		// reconnect delay.
		pre_status_changed_time = LibcMisc.get_cur_time_second();
	}
}
