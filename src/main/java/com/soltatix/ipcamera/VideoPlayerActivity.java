/*
 * Shows a live camera feed and its control panel, and runs snapshots, recording, audio, talk-back
 * and pan/tilt commands. In onCreate an IPCamera is built from the Serializable map passed by
 * start() and connected on a background thread. The camera then posts notifications that onResume
 * subscribes to: stream info triggers startVideo, status changes update cached state, and each
 * image notification lands in videoShow, which draws the frame and sets isPlaying. Most controls
 * do nothing until isPlaying is set. Worker threads show feedback by sending codes to
 * toastHandler, and pan/tilt moves go out over the network through CameraUtils on short-lived
 * threads.
 */
package com.soltatix.ipcamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltatix.ipcamera.p2p.P2PUtil;
import com.soltatix.ipcamera.p2p.P2PView;
import com.soltatix.ipcamera.utils.CameraUtils;
import com.soltatix.ipcamera.utils.CommUtils;
import com.soltatix.ipcamera.utils.ConfigUtils;
import com.soltatix.ipcamera.utils.Const;
import com.soltatix.ipcamera.utils.EncryptUtil;
import com.calromex.ipcamera.IPCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.calromex.ipcamera.core.CameraContants.CAMERA_ERROR;
import net.calromex.ipcamera.core.CameraContants.CAMERA_STATUS;
import net.calromex.ipcamera.core.CameraContants.PLAY_STATUS;
import net.calromex.ipcamera.core.CameraContants.PTZ_COMMAND;
import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

/**
 * The window is kept on for the whole session, and a 20-second timer reports a load failure if no
 * frame has arrived by then. Several fields are written from background threads (frame and status
 * notifications) and read on the UI thread without locking.
 */
public class VideoPlayerActivity extends Activity {

	/**
	 * Message codes handled by toastHandler; each code is matched to one toast or alert string,
	 * and NO_SDCARD is the only negative value.
	 */
	public static final int SDCARD_NO_SPACE = 0;
	public static final int RECORD_FAIL = 1;
	public static final int SNAPSHOT_SUCCESS = 2;
	public static final int SNAPSHOT_FAIL = 3;
	public static final int LOST_CONNECTION = 4;
	public static final int AUDIO_ON = 5;
	public static final int AUDIO_OFF = 6;
	public static final int TALK_ON = 7;
	public static final int TALK_OFF = 8;
	public static final int RECORD_ON = 9;
	public static final int RECORD_OFF = 10;
	public static final int V_PATROL_ON = 11;
	public static final int V_PATROL_OFF = 12;
	public static final int H_PATROL_ON = 13;
	public static final int H_PATROL_OFF = 14;
	public static final int MIRROR_ON = 15;
	public static final int MIRROR_OFF = 16;
	public static final int FLIP_ON = 17;
	public static final int FLIP_OFF = 18;
	public static final int NO_SDCARD = -1;
	public static final int P2P_DETECT = 19;
	/**
	 * Created only on the non-p2p path in onCreate; methods that dereference it without a null
	 * check rely on that path having run.
	 */
	private IPCamera camera;

	/**
	 * Most recent frame taken from an image notification; it is written on the UI thread and is
	 * the frame used for a pending snapshot.
	 */
	private Bitmap bitmap;
	private P2PView image;
	/**
	 * Set only when a direct-camera recording starts from the record button; while it is true, the
	 * first frame after a restart and every audio toggle open a new recording file.
	 */
	private boolean recordFlag = false;
	/**
	 * Snapshot request. The snapshot button only sets this flag; the next frame in videoShow
	 * clears it and saves that frame.
	 */
	private boolean snapShotFlag = false;
	/**
	 * Cleared when play_video succeeds, so the next frame runs the first-frame handling in
	 * videoShow exactly once per playback start.
	 */
	private boolean isFirstPicture = false;
	/**
	 * Cached copy of camera.camera_status, refreshed by cameraStatusChanged; the snapshot button
	 * reads it to require a connected camera.
	 */
	private CAMERA_STATUS cameraStatus = CAMERA_STATUS.IDLE;
	private Map<String, Object> cameraMap;
	private Display display;
	private GestureDetector gestureDetector;
	/**
	 * Selects the P2PView/P2PUtil path instead of IPCamera; onCreate sets it to false before
	 * either path is chosen.
	 */
	private boolean p2p = false;
	/**
	 * Set by videoStarted once video is showing; the control handlers, the double-tap handler and
	 * the 20-second load check all test it.
	 */
	private boolean isPlaying = false;
	/**
	 * Single-shot timer for the load check; onDestroy cancels it so checkPlayStatus cannot fire
	 * after teardown.
	 */
	private Timer timer;

	private Button ptzSnapshotButton;
	private Button ptzAudioButton;
	private Button ptzTalkButton;
	private Button ptzRecordButton;
	private Button ptzVPatrolButton;
	private Button ptzHPatrolButton;
	private Button ptzMirrorButton;
	private Button ptzFlipButton;
	private Button ptzUpButton;
	private Button ptzDownButton;
	private Button ptzLeftButton;
	private Button ptzRightButton;
	private Button ptzResetButton;
	private TextView titleTextView;
	private ImageView titleImageView;

	/**
	 * False when the map has a category other than "g1" (case ignored); that disables and dims the
	 * direction, reset and preset buttons.
	 */
	private boolean isPTZ = true;
	/**
	 * Time of the last accepted click, shared by every button that calls isClickAvailable, so a
	 * click on one button also blocks the others for the timeout.
	 */
	private long previousTick = 0;
	
	/**
	 * Portrait size of the video view (full width, half the display height), kept so
	 * onConfigurationChanged can restore it after landscape.
	 */
	private ViewGroup.LayoutParams layoutParams;

	/**
	 * The map must be Serializable, because the cast fails otherwise, and it must hold the keys
	 * read here: name, domain, port, user, pwd and stream, with category optional.
	 */
	public static void start(Context context, Map<String, Object> cameraMap) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("cameraMap", (Serializable) cameraMap);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.player);

		cameraMap = (Map<String, Object>) getIntent().getSerializableExtra(
				"cameraMap");

		// A missing category leaves isPTZ true; for example, "G1" keeps PTZ controls and "C2"
		// turns them off.
		if (cameraMap.get("category") != null
				&& !cameraMap.get("category").toString()
						.equalsIgnoreCase("g1"))
			isPTZ = false;

		p2p = false;

		// Fires checkPlayStatus once after 20 000 ms on the timer's own thread, which is why
		// checkPlayStatus moves its UI work onto the UI thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				checkPlayStatus();
			}
		}, 20 * 1000);

		titleTextView = (TextView) findViewById(R.id.ptz_info_textview);
		titleImageView = (ImageView) findViewById(R.id.ptz_info_image);
		// The icon resource name is the lowercased category plus "1", so category "G1" gives
		// "g11", the same icon used when no category is set.
		if (cameraMap.get("category") == null) {
			titleImageView
					.setImageResource(R.drawable.g11);
		} else {
			titleImageView.setImageResource(CommUtils.getDrawableId(cameraMap
					.get("category").toString().toLowerCase() + "1"));
		}

		initPtzControls();
		// Buttons start dimmed; videoStarted restores full alpha once video is playing.
		updatePtzButtonStyle(false);

		gestureDetector = new GestureDetector(this,
				new MyGestureListener());

		display = this.getWindowManager().getDefaultDisplay();

		// On a 1080x1920 display this gives a 1080x960 view, the upper half used in portrait.
		layoutParams = new FrameLayout.LayoutParams(display.getWidth(),
				display.getHeight() / 2);
		image = (P2PView) this.findViewById(R.id.image);
		image.setLayoutParams(layoutParams);
		if (p2p) {
			// init p2p ip and port first
			new Thread() {

				@Override
				public void run() {
					SharedPreferences settings = getSharedPreferences(
							"ZA_IPCamera_User_PrefsFile", MODE_PRIVATE);
					cameraMap.put("sn", "10");
					System.out
							.println("===try to get p2p ip and port, send params ==> id:"
									+ cameraMap.get("sn").toString()
									+ " user:"
									+ settings.getString("username", ""));
					String ipAndPort = P2PUtil
							.getInstance()
							.tcpListenUdpLogin(
									cameraMap.get("sn").toString(),
									settings.getString("username", ""),
									EncryptUtil.toMD5(settings.getString(
											"password", "")));

					Message msg = toastHandler.obtainMessage();
					msg.what = P2P_DETECT;
					msg.obj = ipAndPort;
					toastHandler.sendMessage(msg);
				}

			}.start();
		} else {
			// Port is parsed with Integer.parseInt, so a non-numeric "port" value throws here and
			// the activity fails to start.
			camera = new IPCamera("", cameraMap.get("name").toString(), cameraMap.get("domain").toString(),
					Integer.parseInt(cameraMap.get("port").toString()), cameraMap.get("user").toString(), cameraMap.get(
							"pwd").toString(), 0, 1000);
			// Seeds the cached status before any notification arrives; cameraStatusChanged keeps
			// it current afterwards.
			cameraStatus = camera.camera_status;

			// Connecting runs off the UI thread; progress is reported back only through the
			// notifications registered in addObserver.
			new Thread() {
				@Override
				public void run() {
					camera.start_connect(true, 1);
				}
			}.start();
		}
		// The full control panel is shown at startup in portrait; double-tap hides it when
		// switching to landscape.
		updatePtzButtonVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Observers are attached here rather than in onCreate; if the camera is already connected
		// on resume, playback is restarted directly because no new stream-info notification may
		// come.
		this.addObserver();
		if (camera != null
				&& camera.camera_status == CAMERA_STATUS.CONNECTED) {
			startVideo();
		}
	}

	/**
	 * Only starts when video is STOPPED, so repeated calls from startPlay and onResume do not
	 * restart a running stream; the map's "stream" value is parsed as the stream number.
	 */
	private void startVideo() {
		if (camera != null
				&& camera.video_status == PLAY_STATUS.STOPPED) {
			CAMERA_ERROR error = camera.play_video(Integer.parseInt(cameraMap
					.get("stream").toString()), false, true);
			if (error == CAMERA_ERROR.OK) {
				isFirstPicture = false;
			}
		}
	}

	/**
	 * Builds a path under the SD card record folder and creates the folder if needed. On the
	 * direct path the file is name_time.avi, and the "addNewRecord" notification is posted with
	 * the file only after start_record returns OK; any other error returns false.
	 */
	private boolean startRecordVideo() {
		String savePath = CommUtils.getSDPath() + File.separator
				+ Const.RECORD_FOLDER + File.separator;
		File folder = new File(savePath);
		if (folder == null || !folder.isDirectory()) {
			folder.mkdirs();
		}
		if (p2p) {
			File file = new File(savePath + cameraMap.get("name").toString()
					+ "_" + CommUtils.getNowTimeString());
			return image.startRecord(file);
		} else {
			File file = new File(savePath + cameraMap.get("name").toString()
					+ "_" + CommUtils.getNowTimeString() + ".avi");
			CAMERA_ERROR error = camera.start_record(file);
			if (error != CAMERA_ERROR.OK) {
				return false;
			} else {
				NSDictionary params = new NSDictionary();
				params.put("file", file);
				NSNotificationCenter.defaultCenter().postNotification(
						"addNewRecord", null, params);
				return true;
			}
		}
	}

	/**
	 * Image frames are observed from any sender, while the three camera notifications are filtered
	 * to this activity's camera object; onDestroy removes all of them at once.
	 */
	private void addObserver() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("videoShow"),
				"IPCamera_Image_Notification", null);
		if (!p2p) {
			nc.addObserver(this, new NSSelector("cameraStatusChanged"),
					"IPCamera_Camera_Status_Changed_Notification", camera);
			nc.addObserver(this, new NSSelector("videoStatusChanged"),
					"IPCamera_Video_Status_Changed_Notification", camera);
			nc.addObserver(this, new NSSelector("startPlay"),
					"IPCamera_Camera_Streams_Info_Notification", camera);
		}
	}

	/**
	 * Runs for every image notification, possibly on a non-UI thread. The first-frame block runs
	 * once per playback start, and the bitmap and any pending snapshot are handled on the UI
	 * thread so the view is touched only there.
	 */
	public void videoShow(final NSNotification note) {
		if (!isFirstPicture) {
			isFirstPicture = true;
			// Resumes recording in a fresh file after playback restarts; if that fails, the
			// recorder is stopped and RECORD_FAIL is shown, but recordFlag is left unchanged.
			if (recordFlag && !p2p) {
				boolean result = startRecordVideo();
				if (!result) {
					camera.stop_record();
					toastHandler.sendEmptyMessage(RECORD_FAIL);
				}
			}
			videoStarted(null);
		}
		this.runOnUiThread(new Runnable() {
			public void run() {
				bitmap = (Bitmap) note.userInfo().get("bitmap"); 
				image.setImageBitmap(bitmap);
				// The flag is cleared before saving, so one button press yields at most one file
				// even if frames keep arriving.
				if (snapShotFlag) {
					snapShotFlag = false;
					boolean result = saveSnapshot(bitmap);
					toastHandler
							.sendEmptyMessage(result ? SNAPSHOT_SUCCESS
									: SNAPSHOT_FAIL);
				}
			}
		});
	}

	/**
	 * Returns false for a null bitmap or any exception from folder, stream or compression work. On
	 * success it writes a full-quality JPEG named by the current time string and sets the
	 * preference that tells the snapshot list to reload.
	 */
	private boolean saveSnapshot(Bitmap bitmap) {
		boolean result = false;
		if (bitmap != null) {
			try {
				String savePath = CommUtils.getSDPath() + File.separator
						+ Const.SNAPSHOT_FOLDER + File.separator;
				File folder = new File(savePath);
				if (folder == null || !folder.isDirectory()) {
					folder.mkdirs();
				}
				File file = new File(savePath
						+ CommUtils.getNowTimeString() + ".jpg");
				FileOutputStream out = new FileOutputStream(file);
				// format: compression, quality, stream
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				// Set only after the stream is closed without error, so a failed write never
				// triggers a reload.
				ConfigUtils.setShouldReflashSnapshotPhoto(this, true);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Only refreshes the cached status; playback itself is started by startPlay when stream info
	 * arrives.
	 */
	public void cameraStatusChanged(NSNotification note) {
		cameraStatus = camera.camera_status;
	}

	public void showToast(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Modal dialog with a single confirm button that just dismisses it; used for lost connection
	 * and load failure.
	 */
	public void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.prompt));
		builder.setPositiveButton(getResources().getString(R.string.confirm),
				null);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(msg);
		builder.show();
	}

	/**
	 * Created during construction on the main thread, so messages sent from the connect, frame and
	 * timer threads are handled on the UI thread where toasts and dialogs can be shown.
	 */
	@SuppressLint("HandlerLeak")
	Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NO_SDCARD:
				showToast(getResources().getString(R.string.sdcard_not_exist));
				break;
			case SDCARD_NO_SPACE:
				showToast(getResources().getString(R.string.sdcard_no_space));
				break;
			case RECORD_FAIL:
				showToast(getResources().getString(R.string.record_failed));
				break;
			case RECORD_ON:
				showToast(getResources().getString(R.string.record_on));
				break;
			case RECORD_OFF:
				showToast(getResources().getString(R.string.record_off));
				break;
			case SNAPSHOT_SUCCESS:
				showToast(getResources().getString(R.string.snapshot_success));
				break;
			case SNAPSHOT_FAIL:
				showToast(getResources().getString(R.string.snapshot_failure));
				break;
			case LOST_CONNECTION:
				showAlert(getResources().getString(R.string.lost_connection));
				break;
			case AUDIO_ON:
				showToast(getResources().getString(R.string.audio_on));
				break;
			case AUDIO_OFF:
				showToast(getResources().getString(R.string.audio_off));
				break;
			case TALK_ON:
				showToast(getResources().getString(R.string.talk_on));
				break;
			case TALK_OFF:
				showToast(getResources().getString(R.string.talk_off));
				break;
			case V_PATROL_ON:
				showToast(getResources().getString(R.string.v_patrol_on));
				break;
			case V_PATROL_OFF:
				showToast(getResources().getString(R.string.v_patrol_off));
				break;
			case H_PATROL_ON:
				showToast(getResources().getString(R.string.h_patrol_on));
				break;
			case H_PATROL_OFF:
				showToast(getResources().getString(R.string.h_patrol_off));
				break;
			case MIRROR_ON:
				showToast(getResources().getString(R.string.mirror_on));
				break;
			case MIRROR_OFF:
				showToast(getResources().getString(R.string.mirror_off));
				break;
			case FLIP_ON:
				showToast(getResources().getString(R.string.flip_on));
				break;
			case FLIP_OFF:
				showToast(getResources().getString(R.string.flip_off));
				break;
			case P2P_DETECT:
				String p2pIpAndPort = (String) msg.obj;
				System.out
						.println("===return the p2p params ===>:" + p2pIpAndPort);

				p2pIpAndPort = cameraMap.get("domain").toString() + " "
						+ cameraMap.get("port").toString();

				if (CommUtils.isValidStr(p2pIpAndPort)) {
					String[] temp = p2pIpAndPort.split(" ");
					cameraMap.put("domain", temp[0]);
					cameraMap.put("port", temp[1]);

					image.setCameraMap(cameraMap);
					image.init();
					int code = P2PUtil.getInstance().getVideoData(
							cameraMap.get("domain").toString(),
							cameraMap.get("port").toString(),
							cameraMap.get("stream").toString(), "29");
					System.out.println("====get video data code:" + code);
					if (code == 0) {
						checkPlayStatus();
					}
				} else {
					checkPlayStatus();
				}
				break;
			}
		}
	};

	/**
	 * Stream info has arrived, so the camera can now be asked to play; startVideo is moved to the
	 * UI thread because the notification may come from a camera thread.
	 */
	public void startPlay(NSNotification note) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				startVideo();
			}
		});
	}

	/**
	 * Only the PLAYING transition is acted on; stop or error transitions leave isPlaying
	 * unchanged.
	 */
	public void videoStatusChanged(NSNotification note) {
		if (camera.video_status == PLAY_STATUS.PLAYING) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					videoStarted(null);
				}
			});
		}
	}

	/**
	 * Called both from here and from the first frame in videoShow; running it twice only rewrites
	 * the same title and alpha values.
	 */
	public void videoStarted(NSNotification note) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				titleTextView.setText(getResources().getString(
						R.string.playing)
						+ cameraMap.get("name"));
				updatePtzButtonStyle(true);
				isPlaying = true;
			}
		});
	}

	// 获取sd可用空间
	private long getSDCardFreeSpace() {
		File pathFile = Environment.getExternalStorageDirectory();
		StatFs statfs = new StatFs(pathFile.getPath());
		// 获取SDCard上可用的BLOCK数
		long nAvailaBlock = statfs.getAvailableBlocks();
		// 获取SDCard上每个block的SIZE
		long nBlocSize = statfs.getBlockSize();
		// 计算 SDCard 剩余大小MB
		long nSDFreeSize = nAvailaBlock * nBlocSize / 1024L / 1024L;
		// Whole megabytes rounded down, e.g. 1000 free blocks of 4096 bytes is 4 096 000 bytes,
		// which becomes 4000 KB and then 3 MB; the record button refuses to start below 50.
		return nSDFreeSize;
	}

	// 对PTZ图片进行控制
	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		/**
		 * Does nothing before playback. Landscape returns to portrait with controls shown;
		 * portrait hides the controls and forces landscape. The tap-position check limits the
		 * switch to taps on the video only on the p2p path.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (!isPlaying) {
				return true;
			}
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				updatePtzButtonVisibility(View.VISIBLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Screen position of the video view; y is its top edge, compared with the tap
				// height when p2p is on.
				int[] location = new int[2];
				image.getLocationOnScreen(location);
				int y = location[1];

				if (p2p) {
					int ey = (int) e.getY();
					if (ey < y || ey > (y + image.getHeight())) {
						return true;
					}
				}

				updatePtzButtonVisibility(View.GONE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			return true;
		}

		/**
		 * In landscape only, the first matching test wins: horizontal moves beat vertical, and
		 * each needs more than 100 px of travel and more than 100 px/s of speed. For example, a
		 * drag from (300,200) to (150,260) at vx=-800 sends LEFT, and a downward drag sends UP.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 100) {
					ptzControl(CameraUtils.CAMERA_PTZ_LEFT);
				} else if (e2.getX() - e1.getX() > 100
						&& Math.abs(velocityX) > 100) {
					ptzControl(CameraUtils.CAMERA_PTZ_RIGHT);
				} else if (e2.getY() - e1.getY() > 100
						&& Math.abs(velocityY) > 100) {
					ptzControl(CameraUtils.CAMERA_PTZ_UP);
				} else if (e1.getY() - e2.getY() > 100
						&& Math.abs(velocityY) > 100) {
					ptzControl(CameraUtils.CAMERA_PTZ_DOWN);
				}
				// The stop is queued 500 ms later even when no direction matched, so every
				// landscape fling ends with a STOP command.
				ptzHandler.postDelayed(new Runnable() {
					public void run() {
						ptzControl(CameraUtils.CAMERA_PTZ_STOP);
					}
				}, 500);
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * The two lists are paired by index, so reinit_camera gets initValue and flip gets cmdValue;
	 * set_params receives them in that order.
	 */
	private void sendCgiOrder(int initValue, int cmdValue) {
		List<String> name_list = new ArrayList<String>();
		List<String> value_list = new ArrayList<String>();
		name_list.add("reinit_camera");
		name_list.add("flip");
		value_list.add(String.valueOf(initValue));
		value_list.add(String.valueOf(cmdValue));
		camera.set_params(name_list, value_list);
	}

	/**
	 * Reports failure only if isPlaying is still false; it is called by the 20-second timer and
	 * after p2p setup, so it can run off the UI thread.
	 */
	private void checkPlayStatus() {
		if (!isPlaying) {
			runOnUiThread(new Runnable() {
				public void run() {
					titleTextView.setText(getResources().getString(
							R.string.video_load_failure));
					showAlert(getResources().getString(
							R.string.video_load_failure));
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity is fed to the gesture detector for double-tap and fling, but
		// the return value still comes from the default handling.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Finds all control buttons and wires their listeners. Direction buttons get both listeners so
	 * a press starts movement and the release click stops it. Other buttons need isPlaying and
	 * pass the shared click throttle; preset buttons ptz_position_1 to 8 are found by resource
	 * name.
	 */
	private void initPtzControls() {
		PtzButtonListener ptzButtonListener = this.new PtzButtonListener();
		ptzUpButton = (Button) findViewById(R.id.ptz_up_button);
		ptzDownButton = (Button) findViewById(R.id.ptz_down_button);
		ptzLeftButton = (Button) findViewById(R.id.ptz_left_button);
		ptzRightButton = (Button) findViewById(R.id.ptz_right_button);
		ptzResetButton = (Button) findViewById(R.id.ptz_reset_button);
		ptzSnapshotButton = (Button) findViewById(R.id.ptz_snapshot_button);
		ptzAudioButton = (Button) findViewById(R.id.ptz_audio_button);
		ptzTalkButton = (Button) findViewById(R.id.ptz_talk_button);
		ptzRecordButton = (Button) findViewById(R.id.ptz_record_button);
		ptzVPatrolButton = (Button) findViewById(R.id.ptz_v_patrol_button);
		ptzHPatrolButton = (Button) findViewById(R.id.ptz_h_patrol_button);
		ptzMirrorButton = (Button) findViewById(R.id.ptz_mirror_button);
		ptzFlipButton = (Button) findViewById(R.id.ptz_flip_button);
		this.ptzUpButton.setOnClickListener(ptzButtonListener);
		ptzUpButton.setOnTouchListener(ptzButtonListener);
		this.ptzDownButton.setOnClickListener(ptzButtonListener);
		ptzDownButton.setOnTouchListener(ptzButtonListener);
		this.ptzLeftButton.setOnClickListener(ptzButtonListener);
		ptzLeftButton.setOnTouchListener(ptzButtonListener);
		this.ptzRightButton.setOnClickListener(ptzButtonListener);
		ptzRightButton.setOnTouchListener(ptzButtonListener);

		// Non-PTZ cameras get the direction, reset and all eight preset buttons disabled, matching
		// the dimming in updatePtzButtonStyle.
		if (!isPTZ) {
			ptzUpButton.setEnabled(false);
			ptzDownButton.setEnabled(false);
			ptzLeftButton.setEnabled(false);
			ptzRightButton.setEnabled(false);
			ptzResetButton.setEnabled(false);
			for (int i = 1; i <= 8; i++) {
				findViewById(
						getResources().getIdentifier("ptz_position_" + i, "id",
								getPackageName())).setEnabled(false);
			}
		}

		ptzResetButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (isPlaying && isClickAvailable()) {
					ptzControl(CameraUtils.CAMERA_PTZ_RESET);
				}
			}
		});

		// Requires an SD card path, and on the direct path a cached CONNECTED status; the save
		// itself happens on the next frame in videoShow.
		ptzSnapshotButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (isPlaying && isClickAvailable()) {
					String sdCardPath = CommUtils.getSDPath();
					if (sdCardPath == null) {
						toastHandler.sendEmptyMessage(NO_SDCARD);
					} else {
						if (p2p) {
							if (!snapShotFlag) {
								snapShotFlag = true;
							}
						} else {
							if (cameraStatus == CAMERA_STATUS.CONNECTED) {
								if (!snapShotFlag) {
									snapShotFlag = true;
								}
							}
						}
					}
				}
			}
		});

		// Uses a 1000 ms throttle. On the direct path an active recording is stopped before audio
		// is toggled, and a new recording file is started afterwards; if that restart fails, the
		// record button shows off and RECORD_FAIL is sent.
		ptzAudioButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					if (!isPlaying) {
						ptzAudioButton.setBackgroundResource(R.drawable.audio_off);
						return;
					}
					if (isClickAvailable(1000)) {
						if (p2p) {
							if (!image.audioOn) {
								image.startAudio();
								P2PUtil.getInstance().getAudioData(
										cameraMap.get("domain").toString(),
										cameraMap.get("port").toString(),
										"requestaudio", "1");
								ptzAudioButton
										.setBackgroundResource(R.drawable.audio_on);
								toastHandler.sendEmptyMessage(AUDIO_ON);
							} else {
								image.stopAudio();
								P2PUtil.getInstance().endAudio(
										cameraMap.get("domain").toString(),
										cameraMap.get("port").toString(),
										"stopaudio");
								ptzAudioButton
										.setBackgroundResource(R.drawable.audio_off);
								toastHandler.sendEmptyMessage(AUDIO_OFF);
							}
						} else {
							if (recordFlag) {
								camera.stop_record();
							}
							if (camera.audio_status == PLAY_STATUS.STOPPED) {
								camera.play_audio(false, true);
								ptzAudioButton
										.setBackgroundResource(R.drawable.audio_on);
								toastHandler.sendEmptyMessage(AUDIO_ON);
							} else {
								camera.stop_audio();
								ptzAudioButton
										.setBackgroundResource(R.drawable.audio_off);
								toastHandler.sendEmptyMessage(AUDIO_OFF);
							}
							if (recordFlag) {
								boolean result = startRecordVideo();
								if (!result) {
									camera.stop_record();
									ptzRecordButton
											.setBackgroundResource(R.drawable.record_off);
									toastHandler.sendEmptyMessage(RECORD_FAIL);
								}
							}
						}
						// Restores full alpha, which setBackgroundResource does not carry over
						// from the previous drawable.
						ptzAudioButton.getBackground().setAlpha(255);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Toggles talk-back from the current talk_status on the direct path, or the view's talkOn
		// flag on p2p, with the same 1000 ms throttle as audio.
		ptzTalkButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!isPlaying) {
					ptzTalkButton.setBackgroundResource(R.drawable.talk_off);
					return;
				}
				if (isClickAvailable(1000)) {
					if (p2p) {
						if (!image.talkOn) {
							image.startTalk();
							ptzTalkButton
									.setBackgroundResource(R.drawable.talk_on);
							toastHandler.sendEmptyMessage(TALK_ON);
						} else {
							image.stopTalk();
							ptzTalkButton
									.setBackgroundResource(R.drawable.talk_off);
							toastHandler.sendEmptyMessage(TALK_OFF);
						}
					} else {
						if (camera.talk_status == PLAY_STATUS.STOPPED) {
							camera.start_talk(true);
							ptzTalkButton
									.setBackgroundResource(R.drawable.talk_on);
							toastHandler.sendEmptyMessage(TALK_ON);
						} else {
							camera.stop_talk();
							ptzTalkButton
									.setBackgroundResource(R.drawable.talk_off);
							toastHandler.sendEmptyMessage(TALK_OFF);
						}
					}
					ptzTalkButton.getBackground().setAlpha(255);
				}
			}
		});

		// Requires at least 50 MB free before either starting or stopping. A null record_status
		// counts as stopped, so the first press starts recording; recordFlag is set only after
		// startRecordVideo succeeds.
		ptzRecordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!isPlaying) {
					ptzRecordButton.setBackgroundResource(R.drawable.record_off);
					return;
				}
				if (isClickAvailable(1000)) {
					long sdFree = getSDCardFreeSpace();
					if (sdFree < 50) {
						toastHandler.sendEmptyMessage(SDCARD_NO_SPACE);
					} else {
						if (p2p) {
							if (!image.recordFlag) {
								boolean result = startRecordVideo();
								if (!result) {
									ptzRecordButton
											.setBackgroundResource(R.drawable.record_off);
									toastHandler.sendEmptyMessage(RECORD_FAIL);
									return;
								}
								ptzRecordButton
										.setBackgroundResource(R.drawable.record_on);
								toastHandler.sendEmptyMessage(RECORD_ON);
							} else {
								image.stopRecord();
								ptzRecordButton
										.setBackgroundResource(R.drawable.record_off);
								toastHandler.sendEmptyMessage(RECORD_OFF);
							}
						} else {
							if (camera.record_status == null
									|| camera.record_status == PLAY_STATUS.STOPPED) {
								boolean result = startRecordVideo();
								if (!result) {
									camera.stop_record();
									ptzRecordButton
											.setBackgroundResource(R.drawable.record_off);
									toastHandler.sendEmptyMessage(RECORD_FAIL);
									return;
								}
								recordFlag = true;
								ptzRecordButton
										.setBackgroundResource(R.drawable.record_on);
								toastHandler.sendEmptyMessage(RECORD_ON);
							} else {
								camera.stop_record();
								recordFlag = false;
								ptzRecordButton
										.setBackgroundResource(R.drawable.record_off);
								toastHandler.sendEmptyMessage(RECORD_OFF);
							}

						}
						ptzRecordButton.getBackground().setAlpha(255);
					}
				}
			}
		});

		// The on/off state is kept in vPatrolOn rather than read back from the camera, so it can
		// drift if the camera stops patrolling by itself. It sends T_PATROL or T_STOP by enum
		// ordinal.
		ptzVPatrolButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!isPlaying) {
					ptzVPatrolButton
							.setBackgroundResource(R.drawable.v_patrol_off);
					return;
				}
				if (isClickAvailable()) {
					if (!p2p) {
						if (vPatrolOn) {
							camera.ptz_control(PTZ_COMMAND.T_STOP.ordinal(), 0);
							ptzVPatrolButton
									.setBackgroundResource(R.drawable.v_patrol_off);
							toastHandler.sendEmptyMessage(V_PATROL_OFF);
							vPatrolOn = false;
						} else {
							camera.ptz_control(
									PTZ_COMMAND.T_PATROL.ordinal(), 0);
							ptzVPatrolButton
									.setBackgroundResource(R.drawable.v_patrol_on);
							toastHandler.sendEmptyMessage(V_PATROL_ON);
							vPatrolOn = true;
						}
					}
					ptzVPatrolButton.getBackground().setAlpha(255);
				}
			}
		});

		// Same toggle as the vertical patrol, using P_PATROL and P_STOP and its own hPatrolOn
		// flag.
		ptzHPatrolButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!isPlaying) {
					ptzHPatrolButton
							.setBackgroundResource(R.drawable.h_patrol_off);
					return;
				}
				if (isClickAvailable()) {
					if (!p2p) {
						if (hPatrolOn) {
							camera.ptz_control(PTZ_COMMAND.P_STOP.ordinal(), 0);
							ptzHPatrolButton
									.setBackgroundResource(R.drawable.h_patrol_off);
							toastHandler.sendEmptyMessage(H_PATROL_OFF);
							hPatrolOn = false;
						} else {
							camera.ptz_control(
									PTZ_COMMAND.P_PATROL.ordinal(), 0);
							ptzHPatrolButton
									.setBackgroundResource(R.drawable.h_patrol_on);
							toastHandler.sendEmptyMessage(H_PATROL_ON);
							hPatrolOn = true;
						}
					}
					ptzHPatrolButton.getBackground().setAlpha(255);
				}
			}
		});

		// The flip value sent combines both toggles as mirror plus two times flip: 0 none, 1
		// mirror, 2 flip, 3 both. Turning mirror on while flip is on therefore sends 3.
		ptzMirrorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!isPlaying) {
					ptzMirrorButton
							.setBackgroundResource(R.drawable.mirror_off);
					return;
				}
				if (isClickAvailable()) {
					if (!p2p) {
						if (mirrorOn) {
							sendCgiOrder(2, flipOn ? 2 : 0);
							ptzMirrorButton
									.setBackgroundResource(R.drawable.mirror_off);
							toastHandler.sendEmptyMessage(MIRROR_OFF);
							mirrorOn = false;
						} else {
							sendCgiOrder(2, flipOn ? 3 : 1);
							ptzMirrorButton
									.setBackgroundResource(R.drawable.mirror_on);
							toastHandler.sendEmptyMessage(MIRROR_ON);
							mirrorOn = true;
						}
					}
					ptzMirrorButton.getBackground().setAlpha(255);
				}
			}
		});

		// Uses the same encoding from the flip side: with mirror on, flip on sends 3 and flip off
		// sends 1.
		ptzFlipButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (!isPlaying) {
					ptzFlipButton.setBackgroundResource(R.drawable.flip_off);
					return;
				}
				if (isClickAvailable()) {
					if (!p2p) {
						if (flipOn) {
							sendCgiOrder(2, mirrorOn ? 1 : 0);
							ptzFlipButton
									.setBackgroundResource(R.drawable.flip_off);
							toastHandler.sendEmptyMessage(FLIP_OFF);
							flipOn = false;
						} else {
							sendCgiOrder(2, mirrorOn ? 3 : 2);
							ptzFlipButton
									.setBackgroundResource(R.drawable.flip_on);
							toastHandler.sendEmptyMessage(FLIP_ON);
							flipOn = true;
						}
					}
					ptzFlipButton.getBackground().setAlpha(255);
				}
			}
		});

		// Each preset button captures its own index 1 to 8 and sends it with CAMERA_POSITION as a
		// second command value.
		for (int i = 1; i <= 8; i++) {
			final int index = i;
			findViewById(
					getResources().getIdentifier("ptz_position_" + i, "id",
							getPackageName())).setOnClickListener(
					new OnClickListener() {
						public void onClick(View view) {
							if (isPlaying && isClickAvailable()) {
								ptzControl(CameraUtils.CAMERA_POSITION, index);
							}
						}
					});
		}
	}

	/**
	 * Shared by the four direction buttons. The press sends the move, and returning false lets the
	 * button still handle the touch, so the click on release sends STOP.
	 */
	class PtzButtonListener implements OnClickListener, OnTouchListener {
		@Override
		public void onClick(View v) {
			if (isPlaying) {
				ptzControl(CameraUtils.CAMERA_PTZ_STOP);
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN is acted on; move and up events pass through without sending
			// anything.
			if (isPlaying && event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v.getId() == R.id.ptz_up_button) {
					ptzControl(CameraUtils.CAMERA_PTZ_UP);
				} else if (v.getId() == R.id.ptz_down_button) {
					ptzControl(CameraUtils.CAMERA_PTZ_DOWN);
				} else if (v.getId() == R.id.ptz_left_button) {
					ptzControl(CameraUtils.CAMERA_PTZ_LEFT);
				} else if (v.getId() == R.id.ptz_right_button) {
					ptzControl(CameraUtils.CAMERA_PTZ_RIGHT);
				}
			}
			return false;
		}
	}

	private boolean isClickAvailable() {
		return isClickAvailable(500);
	}

	/**
	 * Accepts the first click ever and then any click more than timeout ms after the last accepted
	 * one. With 500 ms, clicks at 1000 and 1400 give true then false, and 1501 gives true;
	 * rejected clicks do not reset the clock.
	 */
	private boolean isClickAvailable(int timeout) {
		boolean result = false;
		long now = System.currentTimeMillis();
		if (previousTick == 0) {
			result = true;
			previousTick = now;
		} else {
			if (now - previousTick > timeout) {
				result = true;
				previousTick = now;
			}
		}
		return result;
	}

	/**
	 * Dims all controls to Const.ALPHA_DISABLED when isEnable is false. Direction, reset and
	 * preset buttons additionally need isPTZ for full alpha, so on a non-PTZ camera they stay dim
	 * even while playing.
	 */
	private void updatePtzButtonStyle(boolean isEnable) {
		ptzSnapshotButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);
		ptzAudioButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);
		ptzTalkButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);
		ptzRecordButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);
		ptzVPatrolButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);
		ptzHPatrolButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);
		ptzMirrorButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);
		ptzFlipButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);
		ptzUpButton.getBackground().setAlpha(isEnable ? 255 : Const.ALPHA_DISABLED);

		ptzUpButton.getBackground().setAlpha(isEnable && isPTZ ? 255 : Const.ALPHA_DISABLED);
		ptzDownButton.getBackground().setAlpha(isEnable && isPTZ ? 255 : Const.ALPHA_DISABLED);
		ptzLeftButton.getBackground().setAlpha(isEnable && isPTZ ? 255 : Const.ALPHA_DISABLED);
		ptzRightButton.getBackground().setAlpha(isEnable && isPTZ ? 255 : Const.ALPHA_DISABLED);
		ptzResetButton.getBackground().setAlpha(isEnable && isPTZ ? 255 : Const.ALPHA_DISABLED);
		for (int i = 1; i <= 8; i++) {
			findViewById(
					getResources().getIdentifier("ptz_position_" + i, "id",
							getPackageName())).getBackground().setAlpha(
					isEnable && isPTZ ? 255 : Const.ALPHA_DISABLED);
		}
	}

	/**
	 * Bound to the main thread at construction and used to queue the delayed STOP after a fling.
	 */
	private final Handler ptzHandler = new Handler();

	/**
	 * Runs each command set on a new thread because the camera call is a network request. Commands
	 * are passed through unchanged, either as a single direction code or as CAMERA_POSITION plus a
	 * preset index.
	 */
	private void ptzControl(final Integer... commands) {
		new Thread() {
			public void run() {
				if (p2p) {
					image.requestPtz(commands);
				} else {
					String cameraUrl = CameraUtils.getCameraInvokeUrl(cameraMap, commands);
					CameraUtils.invokeCamera(cameraUrl);
				}
			}
		}.start();
	}

	/**
	 * Local toggle states for patrol, mirror and flip; they start false on each launch regardless
	 * of the camera's actual settings.
	 */
	private boolean vPatrolOn = false;
	private boolean hPatrolOn = false;
	private boolean mirrorOn = false;
	private boolean flipOn = false;

	/**
	 * Applies one visibility to the title, icon and every control including the eight presets, so
	 * landscape shows only the video.
	 */
	private void updatePtzButtonVisibility(int visibility) {
		titleTextView.setVisibility(visibility);
		titleImageView.setVisibility(visibility);
		ptzSnapshotButton.setVisibility(visibility);
		ptzAudioButton.setVisibility(visibility);
		ptzTalkButton.setVisibility(visibility);
		ptzRecordButton.setVisibility(visibility);
		ptzVPatrolButton.setVisibility(visibility);
		ptzHPatrolButton.setVisibility(visibility);
		ptzMirrorButton.setVisibility(visibility);
		ptzFlipButton.setVisibility(visibility);
		ptzUpButton.setVisibility(visibility);
		ptzDownButton.setVisibility(visibility);
		ptzLeftButton.setVisibility(visibility);
		ptzRightButton.setVisibility(visibility);
		ptzResetButton.setVisibility(visibility);
		for (int i = 1; i <= 8; i++) {
			findViewById(
					getResources().getIdentifier("ptz_position_" + i, "id",
							getPackageName())).setVisibility(visibility);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelled first so the load-check timer cannot post UI work into a destroyed activity.
		clearTimer(timer);
		if (p2p) {
			if (image.talkOn) {
				P2PUtil.getInstance().endTalkBack();
				System.out.println("===send endTalkBack...");
			}
			if (isPlaying) {
				System.out.println("===send endVA...");
				P2PUtil.getInstance().endVA(cameraMap.get("domain").toString(),
						cameraMap.get("port").toString());
			}
			if (image != null) {
				image.release();
			}
		} else {
			// Video, audio and talk are stopped, and the recording only if the record button
			// started one, before the connection is closed.
			if (camera != null) {
				camera.stop_video();
				camera.stop_audio();
				camera.stop_talk();
				if (recordFlag) {
					camera.stop_record();
				}
				camera.stop_connect();
			}
		}
		// Drops every subscription made in addObserver so camera threads stop calling into this
		// activity.
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(this);
		super.onDestroy();
	}

	/**
	 * Null-safe; a cancelled Timer cannot be rescheduled, so a new one would be needed to check
	 * again.
	 */
	private void clearTimer(Timer timer) {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Swaps the video size with the orientation: full display in landscape, and the stored
	 * half-height params in portrait.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			image.setLayoutParams(new FrameLayout.LayoutParams(display
					.getWidth(), display.getHeight()));
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			image.setLayoutParams(layoutParams);
		}
	}
}
