/*
 * Plays one recorded video file, received as the "videoFile" intent extra, on a SurfaceView with
 * Vitamio's MediaPlayer. Setup waits for the surface: surfaceCreated builds and prepares the
 * player and starts a one-second timer that refreshes the seek bar and time labels, and
 * surfaceDestroyed and onDestroy release the player and cancel that timer. Two flags,
 * ready-to-play and size-known, gate startVideoPlayback, so whichever of onPrepared and
 * onVideoSizeChanged completes the pair starts playback, and doCleanUp resets both. A double tap
 * flips the screen orientation, hiding the file-name label in landscape.
 */
package com.soltatix.ipcamera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltatix.ipcamera.utils.CommUtils;

import io.vov.utils.StringUtils;
import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	private SurfaceView surfaceView;
	private TextView info;
	private File videoFile;
	private SurfaceHolder surfaceHolder;
 	private int videoWidth;
	private int videoHeight;
	private MediaPlayer mediaPlayer;
	/**
	 * Both flags must be true before startVideoPlayback runs; doCleanUp clears them before each
	 * new player is built.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	/**
	 * Only widthPixels is read; the video surface is stretched to this width.
	 */
	DisplayMetrics dm = null;   

	private GestureDetector gestureDetector;
	private ImageButton pauseButton;
	private SeekBar progressBar;
	private TextView currentTime;
	private TextView totalTime;
	private Timer timer;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// When the library check fails, onCreate returns before any layout or surface callback
		// exists, so none of the player setup below happens.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		
	    setContentView(R.layout.record_player);
	
	    surfaceView = (SurfaceView) findViewById(R.id.surface);
	    surfaceHolder = surfaceView.getHolder();
	    surfaceHolder.addCallback(this);
	    
	    // The list screen puts the File under this same key.
	    videoFile = (File) getIntent().getSerializableExtra("videoFile");
	    	    
	    info = (TextView) findViewById(R.id.info_textview);
	    info.setText(CommUtils.generateDisplayFileName(videoFile));
		
		dm = getResources().getDisplayMetrics();
		// Fed from onTouchEvent, so only touches that reach the activity are seen.
		gestureDetector = new GestureDetector(this, new MyGestureListener());
	  }

	
	 private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if(mediaPlayer !=null){
					// Landscape goes to portrait with the label shown, and portrait goes to
					// landscape with the label hidden; any other orientation value leaves things
					// as they are.
					if (RecordPlayerActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { 
						info.setVisibility(View.VISIBLE);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
					}else if(RecordPlayerActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						info.setVisibility(View.GONE);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
					}
				}
				// Returns true even with no player, so the double tap is consumed either way.
				return true;
			}

	  }
	
	 private void initControls(){
			pauseButton = (ImageButton) findViewById(R.id.mediacontroller_play_pause);
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(mPauseListener);

			progressBar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
			// The seek bar only displays progress: it is neither focusable nor enabled, so the
			// user cannot seek with it.
			progressBar.setFocusable(false);
			progressBar.setEnabled(false);

			totalTime = (TextView) findViewById(R.id.mediacontroller_time_total);
			currentTime = (TextView) findViewById(R.id.mediacontroller_time_current);
			
			//显示进度条
			timer = new Timer();
			// Ticks on the Timer's own thread, first after 1000 ms and then every 1000 ms, and
			// only posts UI work while the player is playing.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if(mediaPlayer != null && mediaPlayer.isPlaying()){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again because the player may be released between posting
								// and running on the UI thread.
								if (mediaPlayer == null)
									return;
								int cPosition = (int) mediaPlayer.getCurrentPosition();
								int dTotal = (int) mediaPlayer.getDuration();
								if (progressBar != null) {
									// Progress and max are both in milliseconds from the player.
									progressBar.setProgress(cPosition);
					    			progressBar.setMax(dTotal);
								}
								if (totalTime != null)
									totalTime.setText(StringUtils.generateTime(dTotal));
								if (currentTime != null) {
									// Within a second of the end the total is shown instead, e.g.
									// total 60000 and position 59500 gives 60500 > 60000, so 60000
									// is shown.
									cPosition = dTotal < cPosition+1000 ? dTotal : cPosition;
					    			String time = StringUtils.generateTime(cPosition);
					    			currentTime.setText(time);
								}
							}
						});
					}
				}
			}, 1000L, 1000L);
		}

		private View.OnClickListener mPauseListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored until onPrepared has set the ready flag.
				if (!mIsVideoReadyToBePlayed)
					return;
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					pauseButton.setImageResource(R.drawable.mediacontroller_play_button);
				} else {
					mediaPlayer.start();
					pauseButton.setImageResource(R.drawable.mediacontroller_pause_button);
				}
			}
		};

	private void playVideo(File videoFile) {
		// Clears the flags from any earlier player so stale size or ready state cannot start
		// playback early.
		doCleanUp();
	    try {
	      // Create a new media player and set the listener
	      mediaPlayer = new MediaPlayer(this);
	      mediaPlayer.setDataSource(videoFile.getAbsolutePath());
	      mediaPlayer.setDisplay(surfaceHolder);
	      mediaPlayer.prepare();
	      mediaPlayer.setOnPreparedListener(this);
	      mediaPlayer.setOnVideoSizeChangedListener(this);
	      // Makes the volume keys adjust the music stream while this screen is shown.
	      setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    } catch (Exception e) {
	    	// Any failure in setup, such as an unreadable file, only logs and shows a toast.
	    	e.printStackTrace();
	    	Toast.makeText(this, R.string.video_load_failure, Toast.LENGTH_SHORT).show();
	    }
	  }
	
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Zero sizes are skipped, so the scaling in startVideoPlayback never divides by a zero
		// video width.
		if (width == 0 || height == 0) return;
	    mIsVideoSizeKnown = true;
	    videoWidth = width;
	    videoHeight = height;
	    if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
	      startVideoPlayback();
	    }
	  }

	public void onPrepared(MediaPlayer mediaplayer) {
	    mIsVideoReadyToBePlayed = true;
	    if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
	      startVideoPlayback();
	    }
	  }

	  public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
	  }

	  /**
	   * Player is released before the flags are cleared, and the timer is stopped so it no longer
	   * posts updates.
	   */
	  public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		releaseMediaPlayer();
		doCleanUp();
		if (timer != null)
			timer.cancel();
	  }

	  /**
	   * The player needs the holder for setDisplay, so it is built here rather than in onCreate;
	   * each new surface also creates a new Timer.
	   */
	  public void surfaceCreated(SurfaceHolder surfaceholder) {
		playVideo(videoFile);
		initControls();
	  }

	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
	    releaseMediaPlayer();
	    if (timer != null)
	    	timer.cancel();
	    doCleanUp();
	  }

	  private void releaseMediaPlayer() {
	    if (mediaPlayer != null) {
	      mediaPlayer.release();
	      mediaPlayer = null;
	    }
	  }

	  private void doCleanUp() {
	    videoWidth = 0;
	    videoHeight = 0;
	    mIsVideoReadyToBePlayed = false;
	    mIsVideoSizeKnown = false;
	  }

	  /**
	   * Every branch yields videoHeight scaled by screenWidth/videoWidth: a 1080-pixel screen with
	   * 640x480 video gives 810, and a 720-pixel screen with 1280x720 video gives 405.
	   */
	  private void startVideoPlayback() {
	    surfaceHolder.setFixedSize(videoWidth, videoHeight);
	    Float theHeight;
	    if(dm.widthPixels > videoWidth)
			theHeight = dm.widthPixels*1.0f/videoWidth*videoHeight;
		else if(dm.widthPixels < videoWidth)
			theHeight =videoHeight*1.0f *dm.widthPixels/videoWidth;
		else
			theHeight = videoHeight*1.0f;
	    ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
	    lp.width = dm.widthPixels;
	    lp.height = theHeight.intValue();
	    surfaceView.setLayoutParams(lp);
	    // Called again from onConfigurationChanged, so start also runs after each layout change.
	    mediaPlayer.start();
	  }

	  @Override
	  public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees each touch first; unhandled touches fall back to the default
		// handling.
		if (gestureDetector.onTouchEvent(event))
			return true;
		
		return super.onTouchEvent(event);
	  }

	  @Override
	  public void onConfigurationChanged(Configuration newConfig) { 
	    // Re-scales the surface to the screen width before passing the change to the superclass.
	    startVideoPlayback();
	    super.onConfigurationChanged(newConfig);
	  }

}
