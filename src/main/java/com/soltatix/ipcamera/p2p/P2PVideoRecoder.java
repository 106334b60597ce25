/*
 * Appends the raw bytes of record notifications to a file on a background thread. Each
 * receive_p2p_record_data note queues its video_data, or its audio_data when there is no video,
 * and wakes the writer. start replaces any earlier writer, and stop lets the writer drain the
 * queue and close the file. release also unregisters the observer.
 */
package com.soltatix.ipcamera.p2p;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

public class P2PVideoRecoder {

	private Thread recordThread;

	/**
	 * Volatile because start and stop change it on the caller's thread while the writer loops on
	 * it.
	 */
	private volatile boolean isRun = true;

	private ConcurrentLinkedQueue queue_data = new ConcurrentLinkedQueue();

	public P2PVideoRecoder() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("receive_p2p_record_data"),
				"receive_p2p_record_data", null);
	}

	public void receive_p2p_record_data(NSNotification note) {
		byte[] data = (byte[]) note.userInfo().get("video_data");
		if (data == null) {
			data = (byte[]) note.userInfo().get("audio_data");
		}
		if (data != null) {
			queue_data.add(data);
		}
		if (data != null && recordThread != null) {
			synchronized (recordThread) {
				recordThread.notify();
			}
		}
	}

	public void start(final File file, final int stream) {
		// Stopping and joining the previous writer first means its file is flushed and closed
		// before the queue is cleared for the new one.
		stop();
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
			}
		}
		queue_data.clear();
		isRun = true;
		recordThread = new Thread() {
			@Override
			public void run() {
				try {
					// Buffer size follows the stream number: 0 gives 4 MB, 1 gives 1 MB, 2 gives
					// 200 KB, and any other value 50 KB.
					int bufferSize = 50 * 1024;
					if (stream == 0) {
						bufferSize = 4096 * 1024;
					} else if (stream == 1) {
						bufferSize = 1024 * 1024;
					} else if (stream == 2) {
						bufferSize = 200 * 1024;
					}

					// The file is opened in append mode, so starting again on the same file adds
					// to it.
					DataOutputStream raf = new DataOutputStream(
							new BufferedOutputStream(new FileOutputStream(file,
									true), bufferSize));
					System.out.println("===raf create:"
							+ System.currentTimeMillis());
					while (isRun) {
						if (isRun && !queue_data.isEmpty()) {
							byte[] data = (byte[]) queue_data.poll();
							System.out.println("===raf.write:"
									+ System.currentTimeMillis());
							raf.write(data);
							continue;
						}
						// Inside run, this is the thread object itself, which is the same monitor
						// that stop and receive_p2p_record_data notify. Checking under it keeps a
						// wake-up from slipping past.
						synchronized (this) {
							if (isRun && queue_data.isEmpty())
								wait();
						}
					}
					// Chunks queued before stop are still written out before the file is closed.
					while (!queue_data.isEmpty())
						raf.write((byte[]) queue_data.poll());
					System.out.println("===raf close:"
							+ System.currentTimeMillis());
					raf.close();
				} catch (Exception e) {
					System.out
							.println("====recode video error:" + e.getMessage());
				}
			}
		};
		recordThread.start();
	}

	public void stop() {
		isRun = false;
		// wake the record thread so it can leave its loop and close the file
		if (recordThread != null) {
			synchronized (recordThread) {
				recordThread.notify();
			}
		}
	}

	public void release() {
		stop();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(this);
	}

}
