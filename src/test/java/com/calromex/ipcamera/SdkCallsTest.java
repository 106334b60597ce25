package com.calromex.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.soltatix.ipcamera.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import net.calromex.ipcamera.core.CameraContants.CAMERA_ALARM;
import net.calromex.ipcamera.core.CameraContants.CAMERA_ERROR;
import net.calromex.ipcamera.core.CameraContants.CAMERA_STATUS;
import net.calromex.ipcamera.core.CameraContants.PLAY_STATUS;
import net.calromex.ipcamera.core.ConfigContentHandler;
import net.calromex.ipcamera.core.Configuration;
import net.calromex.ipcamera.utils.NSDictionary;
import net.calromex.ipcamera.utils.NSNotification;
import net.calromex.ipcamera.utils.NSNotificationCenter;
import net.calromex.ipcamera.utils.NSSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

// The camera SDK's public calls, against the camera stand-in.
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
	CameraStandIn stand;
	IPCamera camera;
	HttpServer pages;
	Map<String, Notes> notes = new HashMap<String, Notes>();

	// What was posted under one name
	public static class Notes {
		public List<NSDictionary> seen = new ArrayList<NSDictionary>();

		public synchronized void note(NSNotification notification) {
			seen.add(notification.userInfo() == null ? new NSDictionary() : notification.userInfo());
		}
	}

	NSDictionary last(String name) {
		List<NSDictionary> all = all(name);
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	List<NSDictionary> all(String name) {
		Notes named = notes.get(name);
		synchronized (named) {
			return new ArrayList<NSDictionary>(named.seen);
		}
	}

	@Before
	public void start() throws Exception {
		stand = new CameraStandIn(0, "admin", "123", "CAM001", "Door").start();
		for (String name : new String[] { IPCamera.IPCamera_Camera_Searched_Notification,
				IPCamera.IPCamera_Search_Ended_Notification, IPCamera.IPCamera_Camera_Status_Changed_Notification,
				IPCamera.IPCamera_Get_Params_Result_Notification, IPCamera.IPCamera_Set_Params_Result_Notification,
				IPCamera.IPCamera_Get_Properties_Result_Notification, IPCamera.IPCamera_Monitor_Status_Result_Notification,
				IPCamera.IPCamera_Monitored_Status_Changed_Notification, IPCamera.IPCamera_Camera_Streams_Info_Notification,
				IPCamera.IPCamera_Image_Notification }) {
			notes.put(name, new Notes());
			NSNotificationCenter.defaultCenter().addObserver(notes.get(name), new NSSelector("note"), name, null);
		}
	}

	@After
	public void stop() throws Exception {
		for (Notes named : notes.values())
			NSNotificationCenter.defaultCenter().removeObserver(named);
		if (camera != null && camera.camera_status != CAMERA_STATUS.IDLE)
			camera.stop_connect();
		stand.close();
		if (pages != null)
			pages.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	IPCamera connect(String host, int port, int hostType) throws Exception {
		camera = new IPCamera("", "Door", host, port, "admin", "123", 0, 1000);
		camera.host_type = hostType;
		assertEquals(CAMERA_ERROR.OK, camera.start_connect(false, 1));
		return camera;
	}

	void connected() throws Exception {
		assertTrue(Host.waitFor(5000, () -> last(IPCamera.IPCamera_Camera_Streams_Info_Notification) != null));
		assertEquals(CAMERA_STATUS.CONNECTED, camera.camera_status);
	}

	@Test
	public void searchPostsEachCameraOnceThenTheEnd() throws Exception {
		assertEquals(CAMERA_ERROR.BAD_PARAMS, IPCamera.search(499));
		assertEquals(CAMERA_ERROR.OK, IPCamera.search(500));
		assertTrue(Host.waitFor(3000, () -> last(IPCamera.IPCamera_Search_Ended_Notification) != null));
		assertEquals(CAMERA_ERROR.OK, last(IPCamera.IPCamera_Search_Ended_Notification).get("error"));
		List<NSDictionary> found = all(IPCamera.IPCamera_Camera_Searched_Notification);
		assertEquals(1, found.size());
		assertEquals("CAM001", found.get(0).get("id"));
		assertEquals("Door", found.get(0).get("alias"));
		assertEquals("1.0.0", found.get(0).get("firmware_ver"));
		assertEquals("127.0.0.1", found.get(0).get("cur_ip"));
		assertEquals("255.0.0.0", found.get(0).get("mask"));
		assertEquals("" + stand.port(), found.get(0).get("port"));
		assertEquals(0, found.get(0).get("model"));
	}

	void servePages(String redirect, String ddns) throws Exception {
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/camera", exchange -> answer(exchange, redirect));
		pages.createContext("/api/getdevinfo.asp", exchange -> answer(exchange,
				exchange.getRequestURI().getQuery().equals("id=door") ? ddns : ""));
		pages.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + pages.getAddress().getPort());
	}

	static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	@Test
	public void connectsThroughARedirectPage() throws Exception {
		servePages("<script>location='tcp://127.0.0.1:" + stand.port() + "';</script>", "");
		connect("127.0.0.1:" + pages.getAddress().getPort() + "/camera", 80, 2);
		connected();
		assertEquals(1, stand.open.size());
	}

	@Test
	public void connectsThroughTheDdnsLookup() throws Exception {
		servePages("", "0\u0005ok\u0005door\u0005127.0.0.1\u0005x\u0005" + stand.port() + "\u0005");
		connect("http://door.myipcam.example", 80, 1);
		connected();
		assertEquals(1, stand.open.size());
	}

	@Test
	public void aPageThatDoesNotAnswerLeavesTheCameraUnconnected() throws Exception {
		servePages("", "0\u0005ok\u0005door\u0005127.0.0.1\u0005");
		connect("127.0.0.1:" + pages.getAddress().getPort() + "/nothing", 80, 2);
		Host.waitFor(1500, () -> false);
		assertNotEquals(CAMERA_STATUS.CONNECTED, camera.camera_status);
		camera.stop_connect();
		connect("http://door.myipcam.example", 80, 1);
		Host.waitFor(1500, () -> false);
		assertNotEquals(CAMERA_STATUS.CONNECTED, camera.camera_status);
		assertEquals(0, stand.sessions);
	}

	@Test
	public void aTalkStoppedBeforeTheCameraAnswersLeavesTheMicrophoneOff() throws Exception {
		connect("127.0.0.1", stand.port(), 0);
		connected();
		assertEquals(CAMERA_ERROR.OK, camera.start_talk(true));
		assertEquals(CAMERA_ERROR.OK, camera.stop_talk());
		assertTrue(Host.waitFor(3000, () -> !stand.talkOn));
		Thread.sleep(500);
		java.lang.reflect.Field talkPlayer = IPCamera.class.getDeclaredField("talkPlayer");
		talkPlayer.setAccessible(true);
		assertEquals(null, talkPlayer.get(camera));
		assertEquals(PLAY_STATUS.STOPPED, camera.talk_status);
	}

	@Test
	public void paramsPropertiesAndMonitorStatusAnswerWithTheCamerasValues() throws Exception {
		assertEquals(CAMERA_ERROR.BAD_STATUS, new IPCamera().get_params(Arrays.asList("id")));
		connect("127.0.0.1", stand.port(), 0);
		connected();
		assertEquals("1/640*480/MJPEG/25fps/1024kbs", camera.stream_one_info);
		assertEquals("4/160*120/MJPEG/5fps/128kbs", camera.stream_four_info);
		assertEquals("CAM001", camera.identity);

		assertEquals(CAMERA_ERROR.OK, camera.get_params(Arrays.asList("stream2_fps", "stream2_bitrate")));
		assertTrue(Host.waitFor(3000, () -> last(IPCamera.IPCamera_Get_Params_Result_Notification) != null));
		NSDictionary params = last(IPCamera.IPCamera_Get_Params_Result_Notification);
		List names = (List) params.get("name_list"), values = (List) params.get("value_list");
		assertEquals("15", values.get(names.indexOf("stream2_fps")));
		assertEquals("512", values.get(names.indexOf("stream2_bitrate")));

		assertEquals(CAMERA_ERROR.BAD_PARAMS, camera.set_params(new ArrayList(), new ArrayList()));
		assertEquals(CAMERA_ERROR.BAD_PARAMS, camera.set_params(Arrays.asList("a", "b"), Arrays.asList("1")));
		assertEquals(CAMERA_ERROR.OK, camera.set_params(Arrays.asList("stream2_fps"), Arrays.asList("12")));
		assertTrue(Host.waitFor(3000, () -> last(IPCamera.IPCamera_Set_Params_Result_Notification) != null));
		assertEquals(0, last(IPCamera.IPCamera_Set_Params_Result_Notification).get("result"));
		assertEquals("12", stand.params.get("stream2_fps"));

		assertEquals(CAMERA_ERROR.OK, camera.get_property(Arrays.asList("max_streams_number")));
		assertTrue(Host.waitFor(3000, () -> last(IPCamera.IPCamera_Get_Properties_Result_Notification) != null));
		assertEquals(Arrays.asList("4"), last(IPCamera.IPCamera_Get_Properties_Result_Notification).get("value_list"));
		assertEquals(CAMERA_ERROR.OK, camera.monitor_status(Arrays.asList("alarm")));
		assertTrue(Host.waitFor(3000, () -> all(IPCamera.IPCamera_Monitor_Status_Result_Notification).size() == 2));
	}

	@Test
	public void alarmChangesAreFollowedAndStopEndsTheSession() throws Exception {
		connect("127.0.0.1", stand.port(), 0);
		connected();
		stand.alarm(1);
		assertTrue(Host.waitFor(3000, () -> camera.alarm_status == CAMERA_ALARM.ALARM_TRIGGER));
		assertEquals("1", last(IPCamera.IPCamera_Monitored_Status_Changed_Notification).get("value"));
		stand.alarm(0);
		assertTrue(Host.waitFor(3000, () -> camera.alarm_status == CAMERA_ALARM.ALARM_NONE));

		assertEquals(CAMERA_ERROR.OK, camera.play_video(1, false, true));
		assertTrue(Host.waitFor(5000, () -> last(IPCamera.IPCamera_Image_Notification) != null));
		assertEquals(CAMERA_ERROR.OK, camera.stop_connect());
		assertEquals(CAMERA_STATUS.IDLE, camera.camera_status);
		assertEquals(PLAY_STATUS.STOPPED, camera.video_status);
		assertEquals(CAMERA_STATUS.IDLE, last(IPCamera.IPCamera_Camera_Status_Changed_Notification).get("camera_status"));
		assertTrue(Host.waitFor(3000, () -> stand.open.isEmpty() && !stand.videoOn));
	}

	@Test
	public void anXmlCameraListGivesCamerasWithEveryAttribute() throws Exception {
		String xml = "<cameras xmlns='urn:ipcamera'><camera id='CAM001' name='Door' host='10.0.0.2' port='81' "
				+ "user='admin' password='123' model='1' audio_play_time='500' host_type='2'/></cameras>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		ConfigContentHandler handler = new ConfigContentHandler();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), handler);
		IPCamera parsed = (IPCamera) handler.getCamera_list().get(0);
		assertEquals(1, handler.getCamera_list().size());
		assertEquals(Arrays.asList("CAM001", "Door", "10.0.0.2", 81, "admin", "123", 1, 500, 2),
				Arrays.asList(parsed.get_identity(), parsed.get_name(), parsed.get_host(), parsed.get_port(),
						parsed.get_user(), parsed.get_pwd(), parsed.get_model(), parsed.get_audio_buf_time(),
						parsed.host_type));
	}

	@Test
	public void systemConfReadsWritesAndSaves() throws Exception {
		Thread.currentThread().setContextClassLoader(Configuration.class.getClassLoader());
		File file = new File(Configuration.class.getClassLoader().getResource("system.conf").getFile());
		byte[] shipped = Files.readAllBytes(file.toPath());
		try {
			Configuration configuration = new Configuration();
			int handles = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 200; i++)
				configuration.getValue("audio_buffer_time");
			assertTrue(new File("/proc/self/fd").list().length < handles + 50);
			assertEquals("1000", configuration.getValue("audio_buffer_time"));
			assertEquals("fallback", configuration.getValue("missing", "fallback"));
			configuration.setValue("search_timeout", "800");
			configuration.saveFile();
			assertEquals("800", new Configuration().getValue("search_timeout"));
			assertEquals("1000", new Configuration().getValue("audio_buffer_time", "0"));
		} finally {
			Files.write(file.toPath(), shipped);
		}
	}
}
