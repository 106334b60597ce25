/*
 * Builds HTTP request URLs for an IP camera's CGI endpoints and sends them. getCameraInvokeUrl
 * turns a camera map (domain, port, user, pwd and optional audio, stream, alarm) plus an action
 * code into a URL. invokeCamera only checks for HTTP 200, while invokeCamera4Param reads the reply
 * as name=value lines. Both send the URL through dealStringFormat again first.
 */
package com.soltatix.ipcamera.utils;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CameraUtils {

	/**
	 * Action codes used only inside this class; they differ from the camera's own command numbers,
	 * for example CAMERA_PTZ_UP sends command=1 and CAMERA_PTZ_STOP sends command=6.
	 */
	public static final int CAMERA_DETECT = 1;
	public static final int CAMERA_PLAY = 2;

	public static final int CAMERA_PTZ_UP = 6;
	public static final int CAMERA_PTZ_LEFT = 4;
	public static final int CAMERA_PTZ_RIGHT = 5;
	public static final int CAMERA_PTZ_DOWN = 3;
	
	public static final int CAMERA_PTZ_RESET = 7;
	public static final int CAMERA_SNAPSHOT = 8;
	
	public static final int CAMERA_PTZ_STOP = 9;
	
	public static final int CAMERA_GET_PARAM = 10;
	public static final int CAMERA_SET_ALARM = 11;
	
	public static final int CAMERA_POSITION = 12;
	
	public static String getCameraInvokeUrl(Map<String, Object> paramMap, Integer... params) {
		Integer action = params[0];
		String invokeUrl = "";
		// user and pwd go into the query encoded
		paramMap = new HashMap<String, Object>(paramMap);
		paramMap.put("user", Uri.encode(String.valueOf(paramMap.get("user"))));
		paramMap.put("pwd", Uri.encode(String.valueOf(paramMap.get("pwd"))));
		
		switch (action) {
		case CameraUtils.CAMERA_DETECT:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
					+ "/get_status.cgi?user=" + paramMap.get("user") + "&pwd="
					+ paramMap.get("pwd");
			break;
		case CameraUtils.CAMERA_PLAY:
			String audioStr = "0";
			// Audio is turned on for any value other than null or "0".
			if (paramMap.get("audio") != null && !"0".equals(paramMap.get("audio").toString())) {
				audioStr = "1";
			}			
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
					+ "/av.asf?user=" + paramMap.get("user") + "&pwd="
					+ paramMap.get("pwd") + "&video=1&audio=" + audioStr
					+ "&stream=" + paramMap.get("stream");	
			break;
		case CameraUtils.CAMERA_PTZ_UP:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/ptz_control.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd") + "&command=1&param=0";
			break;
		case CameraUtils.CAMERA_PTZ_LEFT:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/ptz_control.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd") + "&command=4&param=0";	
			break;
		case CameraUtils.CAMERA_PTZ_RIGHT:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/ptz_control.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd") + "&command=5&param=0";
			break;
		case CameraUtils.CAMERA_PTZ_DOWN:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/ptz_control.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd") + "&command=2&param=0";	
			break;
		case CameraUtils.CAMERA_PTZ_RESET:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/ptz_control.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd") + "&command=11&param=0";	
			break;
		case CameraUtils.CAMERA_SNAPSHOT:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/snapshot.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd");	
			break;
		case CameraUtils.CAMERA_PTZ_STOP:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/ptz_control.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd") + "&command=6";	
			break;
		case CameraUtils.CAMERA_GET_PARAM:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/get_params.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd");	
			break;
		case CameraUtils.CAMERA_SET_ALARM:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/set_params.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd") + "&save=1&reinit_alarm=1";	
			
			// Sends the opposite of the stored alarm flag, so "1" disarms motion detection
			// (md_armed=0) and any other value arms it; the alarm entry must not be null.
			invokeUrl += "&md_armed=" + ("1".equals(paramMap.get("alarm").toString()) ? "0" : "1");
			break;
		case CameraUtils.CAMERA_POSITION:
			invokeUrl = paramMap.get("domain") + ":" + paramMap.get("port")
			+ "/ptz_control.cgi?user=" + paramMap.get("user") + "&pwd="
			+ paramMap.get("pwd") + "&command=17&param=" + params[1];	
			break;
		}
		
		return dealStringFormat(invokeUrl);
	}
	
	/**
	 * Uses one-second connect and read timeouts. Returns true only on HTTP 200; any exception,
	 * including a timeout, returns false.
	 */
	public static boolean invokeCamera(String invokeUrl) {
		boolean isOK = false;
		HttpURLConnection urlConn = null;

		try {
			// Running dealStringFormat a second time changes nothing, because no spaces, + or #
			// remain and "http" is already present.
			URL url = new URL(dealStringFormat(invokeUrl));
			urlConn = (HttpURLConnection) url.openConnection();

			urlConn.setConnectTimeout(1000);
			urlConn.setReadTimeout(1000);
			urlConn.setDoOutput(true);
			urlConn.connect();
			
			if (urlConn != null) {
				if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					isOK = true;
				}
				urlConn.disconnect();
			}
			
		} catch (Exception e) {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}

		return isOK;
	}
	
	/**
	 * Returns a map of names to values, an empty map when no line matches, or null on any
	 * exception. Example: "var alarm=1;" gives alarm -> "1"; a value in quotes keeps its quotes
	 * unless it is empty.
	 */
	public static Map<String, Object> invokeCamera4Param(String invokeUrl) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		HttpURLConnection urlConn = null;

		try {
			URL url = new URL(dealStringFormat(invokeUrl));
			urlConn = (HttpURLConnection) url.openConnection();

			urlConn.setConnectTimeout(1000);
			urlConn.setReadTimeout(1000);
			urlConn.setDoOutput(true);
			// The writer is flushed with nothing written, so no body content is sent.
			OutputStreamWriter wr = new OutputStreamWriter(
					urlConn.getOutputStream(), "ISO8859-1");
			wr.flush();
			urlConn.connect();

			InputStream inputStream = urlConn.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));

			String line;	
			String item;
			String itemv;
			while ((line = reader.readLine()) != null) {
				// Lines need both "=" and ";"; everything else is skipped.
				if(!CommUtils.isValidStr(line) || line.indexOf("=") == -1 || line.indexOf(";") == -1) {
					continue;
				}
				
				// Removes every "var " and every ";" in the line, not just the leading and
				// trailing ones.
				line = line.replace("var ", "").replace(";", "");

				item = line.substring(0, line.indexOf("="));
				itemv = line.substring(line.indexOf("=") + 1);
				if ("''".equals(itemv) || "\"\"".equals(itemv)) {
					itemv = "";
				}

				paramMap.put(item, itemv);
			}

			if (reader != null) {
				reader.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}

			if (wr != null) {
				wr.close();
			}

			if (urlConn != null) {
				urlConn.disconnect();
			}

		} catch (Exception e) {
			paramMap = null;
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}

		return paramMap;
	}
	
	public static String dealStringFormat(String str) {
		if (CommUtils.isValidStr(str)) {
			str = str.replaceAll(" ", "%20").replaceAll("\\+", "%2B").replaceAll("\\#", "%23");
			
			if (str.indexOf("http") == -1) {
				str = "http://" + str;
			}
		}

		return str;
	}
}
