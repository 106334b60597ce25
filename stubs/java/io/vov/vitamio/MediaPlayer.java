/*
 * Stand-in for Vitamio's MediaPlayer (Vitamio is not served by any registry).
 * It decodes nothing: it reads a local AVI file's header (frame size, frame count,
 * frame rate) and keeps the play clock, reporting as Android's MediaPlayer does.
 * A network URL prepares with its size unknown and no duration.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class MediaPlayer {
	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	private String path;
	private int width;
	private int height;
	private long duration;
	private long played;
	private long startedAt;
	private boolean playing;
	private OnPreparedListener onPreparedListener;
	private OnVideoSizeChangedListener onVideoSizeChangedListener;

	public MediaPlayer(Context context) {
	}

	public void setDataSource(String path) {
		this.path = path;
	}

	public void setDisplay(SurfaceHolder holder) {
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		onVideoSizeChangedListener = listener;
	}

	public void prepare() throws IOException {
		if (!path.contains("://")) {
			readAviHeader();
		}
		new Handler(Looper.myLooper()).post(new Runnable() {
			public void run() {
				if (onPreparedListener != null)
					onPreparedListener.onPrepared(MediaPlayer.this);
				if (width > 0 && onVideoSizeChangedListener != null)
					onVideoSizeChangedListener.onVideoSizeChanged(MediaPlayer.this, width, height);
			}
		});
	}

	// RIFF 'AVI ' LIST 'hdrl' 'avih': microseconds per frame, ..., total frames, ..., width, height
	private void readAviHeader() throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		try {
			byte[] header = new byte[72];
			in.readFully(header);
			if (!new String(header, 0, 4, "ASCII").equals("RIFF") || !new String(header, 24, 4, "ASCII").equals("avih"))
				throw new IOException("not an AVI file: " + path);
			long microSecPerFrame = le(header, 32);
			long totalFrames = le(header, 48);
			width = (int) le(header, 64);
			height = (int) le(header, 68);
			duration = totalFrames * microSecPerFrame / 1000;
		} finally {
			in.close();
		}
	}

	private static long le(byte[] b, int pos) {
		return (b[pos] & 0xFFL) | (b[pos + 1] & 0xFFL) << 8 | (b[pos + 2] & 0xFFL) << 16 | (b[pos + 3] & 0xFFL) << 24;
	}

	public void start() {
		if (!playing) {
			playing = true;
			startedAt = System.currentTimeMillis();
		}
	}

	public void pause() {
		if (playing) {
			played += System.currentTimeMillis() - startedAt;
			playing = false;
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public long getDuration() {
		return duration;
	}

	public long getCurrentPosition() {
		long position = played + (playing ? System.currentTimeMillis() - startedAt : 0);
		return duration > 0 ? Math.min(position, duration) : position;
	}

	public void release() {
		pause();
	}
}
