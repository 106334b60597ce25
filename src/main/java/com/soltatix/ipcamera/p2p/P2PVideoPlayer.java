/*
 * Turns video frames that arrive as notifications into timed Bitmaps. receive_p2p_video_data sizes
 * a shared RGB_565 pixel buffer from the first frame's resolution code. parse_video then stamps
 * each frame with a local display time and queues it. One decode thread drains the two parallel
 * queues, decodes into that buffer, waits until the stamped time, copies the pixels into one
 * reused Bitmap and posts it as IPCamera_Image_Notification. The constructor starts the thread and
 * registers the observer; release stops the thread, waits for it and destroys the decoder.
 */
package com.soltatix.ipcamera.p2p;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.calromex.ipcamera.core.CameraContants;
import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

public class P2PVideoPlayer {
	private Thread decodeThread;

	ByteBuffer buffer = null;
	Bitmap videoBit = null;
	private boolean firstTime = true;
	/**
	 * Volatile because release clears it on another thread while the decode loop keeps reading it.
	 */
	private volatile boolean isRun = true;
	/**
	 * Set when a queue limit is reached. While it is set, non-key frames are discarded, and only a
	 * key frame that fits clears it, so queuing resumes at a key frame.
	 */
	private boolean need_lose_frame;
	// 视频队列
	private ConcurrentLinkedQueue queue_video_data = new ConcurrentLinkedQueue();
	/**
	 * Holds the display tick for each frame in queue_video_data, in the same order. Both queues
	 * are added to and polled together, so each frame stays paired with its tick.
	 */
	private ConcurrentLinkedQueue queue_video_info = new ConcurrentLinkedQueue();

	/**
	 * Local clock reading taken at the first key frame; it is 0 until then, and parse_video
	 * ignores every frame while it is 0.
	 */
	private long video_local_start_time = 0;
	private int video_start_time = 0;

	private int width;
	private int height;
	byte[] mPixel;

	public P2PVideoPlayer() {
		P2PUtil.getInstance().initDecoder();
		startDecodeVideo();

		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("receive_p2p_video_data"),
				"receive_p2p_video_data", null);
	}

	public void receive_p2p_video_data(NSNotification note) {
		P2PMetainfo info = (P2PMetainfo) note.userInfo().get("info");
		byte[] raw_data = (byte[]) note.userInfo().get("video_data");
		// The buffers are sized once, from the first frame's resolution code.
		if (firstTime) {
			firstTime = false;
			parseResolution(info.video_resolution);
			System.out.println("=========video_resolution:"
					+ info.video_resolution);
			// RGB_565 uses 2 bytes per pixel, so code 6 (640x480) gives 614400 bytes. The
			// ByteBuffer wraps this same array, so whatever the decoder writes is what
			// copyPixelsFromBuffer reads.
			mPixel = new byte[width * height * 2];
			for (int i = 0; i < mPixel.length; i++)
				mPixel[i] = 0;
			buffer = ByteBuffer.wrap(mPixel);
			videoBit = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}

		parse_video(raw_data, info);
	}

	private void parse_video(byte[] data, P2PMetainfo info) {
		if (video_local_start_time == 0) {
			// Frames that arrive before the first key frame are dropped, so queuing and timing
			// start at a key frame.
			if (info.video_key == 1)
				video_local_start_time = P2PUtil.get_cur_time_tenmillis();
			else
				return;
			video_start_time = info.video_tick;
		}
		// Maps the camera tick onto the local clock. With a start of 5000 at tick 1000, a frame
		// with tick 1004 is due at 5004.
		long tmpTic = video_local_start_time + info.video_tick
				- video_start_time;

		if (info.video_key == 0) {
			if (need_lose_frame) {
				return;
			}
			// Non-key frames are checked against MAX_NO_KEY_NUM, while key frames use their own
			// limit, MAX_KEY_NUM.
			if (queue_video_data.size() < CameraContants.MAX_NO_KEY_NUM) {
				queue_video_data.add(data);
				queue_video_info.add(tmpTic);
			} else {
				need_lose_frame = true;
			}
		} else {
			if (queue_video_data.size() < CameraContants.MAX_KEY_NUM) {
				need_lose_frame = false;
				queue_video_data.add(data);
				queue_video_info.add(tmpTic);
			} else {
				need_lose_frame = true;
			}
		}

		if (decodeThread != null) {
			// Notifying under the decode thread's monitor pairs with the checked wait in run, so
			// the wake-up is not lost.
			synchronized (decodeThread) {
				decodeThread.notify();
			}
		}
	}

	public void startDecodeVideo() {
		decodeThread = new Thread() {
			@Override
			public void run() {

				while (isRun) {
					try {

						// Re-checks isRun so that a release during a decode or wait ends the loop
						// before another frame is taken.
						if (isRun && !queue_video_data.isEmpty()
								&& !queue_video_info.isEmpty()) {
							byte[] video_data = (byte[]) queue_video_data.poll();
							long tmpTic = ((Long) queue_video_info.poll())
									.longValue();
							P2PUtil.getInstance().decodeFrame(video_data,
									video_data.length, mPixel);
							// spin until the frame's scheduled display time
							while (P2PUtil.get_cur_time_tenmillis() < tmpTic) {
							}

							// The same Bitmap object is posted every time, so the next frame
							// overwrites the pixels that receivers already hold.
							videoBit.copyPixelsFromBuffer(buffer);

							NSDictionary params = new NSDictionary();
							params.put("bitmap", videoBit);
							NSNotificationCenter.defaultCenter().postNotification(
									"IPCamera_Image_Notification", null, params);
							continue;
						}

						// Emptiness is checked again while holding the monitor that parse_video
						// and release notify on, so a frame queued just before the wait still
						// wakes the thread.
						synchronized (decodeThread) {
							if (isRun && queue_video_data.isEmpty())
								decodeThread.wait();
						}
					} catch (InterruptedException e) {
						System.out
								.println("====decode video frame InterruptedException:"
										+ e.getMessage());
					} catch (OutOfMemoryError e) {
						System.out.println("====decodeFrame OutOfMemoryError:"
								+ e.getMessage());
						// After an OutOfMemoryError the loop requests a collection and carries on
						// with the next frame.
						System.gc();
					} catch (Exception e) {
						System.out.println("====decode video frame error:"
								+ e.getMessage());
					}
				}
			}
		};
		decodeThread.start();
	}

	public void release() {
		isRun = false;
		// With the start time reset, any later frame is ignored until a new key frame restarts
		// timing.
		video_local_start_time = 0l;
		video_start_time = 0;
		queue_video_data.clear();
		queue_video_info.clear();
		// wake the decode thread so it can see isRun and exit
		if (decodeThread != null) {
			synchronized (decodeThread) {
				decodeThread.notify();
			}
			// the decoder is destroyed once the decode thread is out of it
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
			}
		}
		P2PUtil.getInstance().destroyDecoder();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(this);
	}

	/**
	 * Maps resolution codes 0 to 18 to a width and height. Any other code leaves both unchanged,
	 * which is 0 for a fresh player.
	 */
	private void parseResolution(int resolution) {

		if (resolution == 0) {

			width = 128;
			height = 96;
		} else if (resolution == 1) {

			width = 160;
			height = 112;
		} else if (resolution == 2) {

			width = 160;
			height = 120;
		} else if (resolution == 3) {

			width = 176;
			height = 144;
		} else if (resolution == 4) {

			width = 320;
			height = 240;
		} else if (resolution == 5) {

			width = 352;
			height = 288;
		} else if (resolution == 6) {

			width = 640;
			height = 480;
		} else if (resolution == 7) {

			width = 704;
			height = 576;
		} else if (resolution == 8) {

			width = 720;
			height = 576;
		} else if (resolution == 9) {

			width = 800;
			height = 600;
		} else if (resolution == 10) {

			width = 1024;
			height = 768;
		} else if (resolution == 11) {

			width = 1280;
			height = 720;
		} else if (resolution == 12) {

			width = 256;
			height = 144;
		} else if (resolution == 13) {

			width = 384;
			height = 216;
		} else if (resolution == 14) {

			width = 512;
			height = 288;
		} else if (resolution == 15) {

			width = 640;
			height = 360;
		} else if (resolution == 16) {

			width = 768;
			height = 432;
		} else if (resolution == 17) {

			width = 896;
			height = 504;
		} else if (resolution == 18) {

			width = 1024;
			height = 576;
		}

	}
}
