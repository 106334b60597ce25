package org.videolan.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.soltatix.ipcamera.Host;
import com.soltatix.ipcamera.R;

import io.vov.vitamio.MediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DVRVideoPlayerTest {

	@Test
	public void playsTheChannelsRtspStreamOncePrepared() throws Exception {
		HashMap<String, Object> channel = new HashMap<String, Object>();
		channel.put("name", "Shop DVR");
		channel.put("domain", "127.0.0.1");
		channel.put("port", "554");
		channel.put("user", "admin");
		channel.put("pwd", "secret");
		channel.put("channel", "3");
		channel.put("sn", "DVR01_3");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DVRVideoPlayerActivity.class);
		intent.putExtra("cameraMap", channel);
		DVRVideoPlayerActivity player = Robolectric.buildActivity(DVRVideoPlayerActivity.class, intent).setup().get();

		SurfaceView surface = (SurfaceView) player.findViewById(R.id.player_surface);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		Host.idle();
		MediaPlayer mediaPlayer = (MediaPlayer) field(player, DVRVideoPlayerActivity.class, "mediaPlayer");
		assertEquals("rtsp://admin:secret@127.0.0.1:554/ch3", field(mediaPlayer, MediaPlayer.class, "path"));
		assertTrue(mediaPlayer.isPlaying());

		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(surface.getHolder());
			callback.surfaceCreated(surface.getHolder());
		}
		Host.idle();
		assertTrue(!mediaPlayer.isPlaying());
		assertTrue(((MediaPlayer) field(player, DVRVideoPlayerActivity.class, "mediaPlayer")).isPlaying());
	}

	static Object field(Object target, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
