package org.videolan.vlc;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltatix.ipcamera.R;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.util.Map;

/**
 * @ClassName: DVRVideoPlayerActivity
 * @Description: DVR 通道播放界面，播放 rtsp://user:pwd@domain:port/ch通道号
 */
public class DVRVideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
	private Map<String, Object> cameraMap;
	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!LibsChecker.checkVitamioLibs(this))
			return;

		setContentView(R.layout.player_vlc);
		cameraMap = (Map<String, Object>) getIntent().getSerializableExtra("cameraMap");
		((TextView) findViewById(R.id.info_textview)).setText(cameraMap.get("name") + " " + cameraMap.get("channel"));

		surfaceHolder = ((SurfaceView) findViewById(R.id.player_surface)).getHolder();
		surfaceHolder.addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mediaPlayer = new MediaPlayer(this);
			mediaPlayer.setDataSource("rtsp://" + Uri.encode(String.valueOf(cameraMap.get("user"))) + ":"
					+ Uri.encode(String.valueOf(cameraMap.get("pwd"))) + "@"
					+ cameraMap.get("domain") + ":" + cameraMap.get("port") + "/ch" + cameraMap.get("channel"));
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(this);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.video_load_failure, Toast.LENGTH_SHORT).show();
		}
	}

	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
