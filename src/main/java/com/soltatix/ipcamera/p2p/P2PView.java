/*
 * Hosts a camera's live view and drives its P2P helpers. init creates the video player and sizes
 * reads by the camera's stream number. The first time any view runs init, it also creates a shared
 * MINA acceptor and handler bound to a fixed port. The start methods create the audio, talk and
 * record helpers lazily and reuse them afterwards; release tears all of them down. setCameraMap
 * must come before init, since stream, domain and port are read from that map.
 */
package com.soltatix.ipcamera.p2p;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soltatix.ipcamera.utils.CameraUtils;
import com.soltatix.ipcamera.utils.Const;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class P2PView extends ImageView {

	/**
	 * Static, so every P2PView shares one handler and acceptor. Later views only resize the
	 * acceptor's buffers and restart parsing.
	 */
	private static P2PDataHandler handler;
	private static NioSocketAcceptor acceptor;

	public boolean recordFlag = false;
	public boolean audioOn = false;
	public boolean talkOn = false;
	private Map<String, Object> cameraMap;
	public File recordFile;
	private P2PVideoPlayer p2pVideoPlayer = null;
	private P2PAudioPlayer p2pAudioPlayer = null;
	private P2PTalkPlayer p2pTalkPlayer = null;
	private P2PVideoRecoder p2pVideoRecoder = null;

	public P2PView(Context context) {
		super(context);
	}

	public P2PView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init() {

		p2pVideoPlayer = new P2PVideoPlayer();
		int readBufferSize = 5000;
		// Stream 0 gives 32000 bytes and stream 3 gives 3000; values outside 0 to 3 keep 5000.
		int stream = Integer.parseInt(cameraMap.get("stream").toString());
		if (stream == 0) {
			readBufferSize = 32000;
		} else if (stream == 1) {
			readBufferSize = 18000;
		} else if (stream == 2) {
			readBufferSize = 6000;
		} else if (stream == 3) {
			readBufferSize = 3000;
		}

		if (acceptor == null) {
			handler = new P2PDataHandler();
			acceptor = new NioSocketAcceptor();
			acceptor.setHandler(handler);
			try {
				System.out.println("===mina acceptor bind port:8123");
				// If binding fails, the error is only printed, and init still goes on to configure
				// the acceptor.
				acceptor.bind(new InetSocketAddress(Const.ZA_TCP_PORT));
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		// These settings are on the shared acceptor, so the most recent init decides the read size
		// for every view.
		acceptor.getSessionConfig().setReadBufferSize(readBufferSize);
		acceptor.getSessionConfig().setMaxReadBufferSize(readBufferSize);
		handler.startParseData();

	}

	/**
	 * init must have run first. The video player is always released, while the other helpers are
	 * released only if they were created.
	 */
	public void release() {

		p2pVideoPlayer.release();
		p2pVideoPlayer = null;

		if (p2pAudioPlayer != null) {
			p2pAudioPlayer.release();
			p2pAudioPlayer = null;
		}
		if (p2pTalkPlayer != null) {
			p2pTalkPlayer.release();
			p2pTalkPlayer = null;
		}
		if (p2pVideoRecoder != null) {
			p2pVideoRecoder.release();
			p2pVideoRecoder = null;
		}
	}

	public boolean startRecord(File file) {
		System.out.println("===start record");
		recordFile = file;
		if (p2pVideoRecoder == null) {
			p2pVideoRecoder = new P2PVideoRecoder();
		}
		// Inside start, any earlier recording is stopped and joined before this file is written.
		p2pVideoRecoder.start(recordFile,
				Integer.parseInt(cameraMap.get("stream").toString()));

		recordFlag = true;
		// The handler is told to record only after the writer thread has been started.
		handler.setNeedRecord(recordFlag);
		return true;

	}

	/**
	 * Expects an earlier startRecord, which creates the recorder; the recorder is kept for reuse
	 * afterwards.
	 */
	public void stopRecord() {
		System.out.println("===stop record");
		recordFlag = false;
		handler.setNeedRecord(recordFlag);
		p2pVideoRecoder.stop();
	}

	public void startAudio() {
		System.out.println("===start audio");
		audioOn = true;
		if (p2pAudioPlayer == null) {
			p2pAudioPlayer = new P2PAudioPlayer();
		}
		p2pAudioPlayer.start();
	}

	public void stopAudio() {
		System.out.println("===stop audio");
		audioOn = false;
		p2pAudioPlayer.stop();
	}

	public void startTalk() {
		System.out.println("===start talk");
		talkOn = true;
		// The talk-back request is sent before the talk player starts.
		P2PUtil.getInstance().requestTalkBack();
		if (p2pTalkPlayer == null) {
			p2pTalkPlayer = new P2PTalkPlayer();
		}
		p2pTalkPlayer.start();
	}

	public void stopTalk() {
		System.out.println("===stop\ttalk");
		talkOn = false;
		P2PUtil.getInstance().endTalkBack();
		p2pTalkPlayer.stop();
	}

	public void requestPtz(Integer... commands) {

		int command = commands[0];
		int param = 0;

		// CameraUtils constants are mapped to numeric PTZ codes. A command that matches none of
		// them is sent unchanged, with param 0.
		switch (command) {
		case CameraUtils.CAMERA_PTZ_DOWN:
			command = 2;
			break;
		case CameraUtils.CAMERA_PTZ_LEFT:
			command = 4;
			break;
		case CameraUtils.CAMERA_PTZ_STOP:
			command = 6;
			break;
		case CameraUtils.CAMERA_PTZ_UP:
			command = 1;
			break;
		case CameraUtils.CAMERA_PTZ_RIGHT:
			command = 5;
			break;
		case CameraUtils.CAMERA_PTZ_RESET:
			command = 11;
			break;
		case CameraUtils.CAMERA_POSITION:
			command = 17;
			// For CAMERA_POSITION, the param comes from the third value, so at least three values
			// must be passed.
			param = commands[2];
			break;
		}

		// Domain and port are read from the camera map and sent as strings, together with the
		// command and param.
		P2PUtil.getInstance().requestPtz(cameraMap.get("domain").toString(),
				cameraMap.get("port").toString(),
				String.valueOf(command),
				String.valueOf(param));
	}

	public void setCameraMap(Map<String, Object> cameraMap) {
		this.cameraMap = cameraMap;
	}

	public Map<String, Object> getCameraMap() {
		return cameraMap;
	}
}
