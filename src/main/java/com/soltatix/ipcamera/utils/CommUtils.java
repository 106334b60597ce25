/*
 * Gathers shared static helpers: string checks, splitting of &/@ lists, blocking HTTP GET of a
 * text reply, device facts such as core count, local IPv4 and storage path, and timestamp
 * formatting. getNowTimeString writes the same 14-digit stamp that generateDisplayFileName reads
 * back.
 */
package com.soltatix.ipcamera.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Environment;
import android.text.format.Time;

import com.soltatix.ipcamera.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class CommUtils {
	
	/**
	 * The name must contain a dot, since the extension is cut at the last one. Example:
	 * "front_YYYYMMDDhhmmss.jpg" becomes "front", a line break, then "YYYY-MM-DD hh:mm:ss"; with
	 * an 18-character suffix only its first 14 characters are used.
	 */
	public static String generateDisplayFileName(File file) {
		String fileName = file.getName();		
		fileName = fileName.substring(0, fileName.lastIndexOf("."));		
		
		if(fileName.indexOf("_") != -1) {
			String[] temp = fileName.split("_");
			
			if(temp.length == 2 && (temp[1].length() == 14 || temp[1].length() == 18)) {
				fileName = temp[0] + "\n" + temp[1].substring(0, 4) + "-"
						+ temp[1].substring(4, 6) + "-"
						+ temp[1].substring(6, 8) + " "
						+ temp[1].substring(8, 10) + ":"
						+ temp[1].substring(10, 12) + ":"
						+ temp[1].substring(12, 14);
			}
		}
		
		return fileName;
	}
	
	/**
	 * Joins all non-empty lines with no separator and returns null on any failure; the timeouts
	 * are two seconds each.
	 */
	public static String invokeHttpUrl(String invokeUrl) {
		String result = "";
		HttpURLConnection urlConn = null;

		try {
			URL url = new URL(invokeUrl);
			urlConn = (HttpURLConnection) url.openConnection();

			urlConn.setConnectTimeout(2000);
			urlConn.setReadTimeout(2000);
			urlConn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(
					urlConn.getOutputStream(), "ISO8859-1");
			wr.flush();
			urlConn.connect();

			InputStream inputStream = urlConn.getInputStream();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream));

			String line;		

			while ((line = reader.readLine()) != null) {
				if(isValidStr(line)) {
					result += line;
				}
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
			result = null;
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}

		return result;
	}
	
	/**
	 * Counts entries named cpu followed by digits; any exception, including a null listing, gives
	 * 1.
	 */
	public static int getCPUCoresCount() {
		try {
			File dir = new File("/sys/devices/system/cpu/");

			File[] files = dir.listFiles(new CpuFilter());
			return files.length;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	private static class CpuFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Looks up the drawable by field name through reflection and returns -1 if the name does not
	 * exist.
	 */
	public static int getDrawableId(String iconRefName){
		int id = -1;
		try {
			Field field = R.drawable.class.getField(iconRefName);
			id = field.getInt(null);
		} catch (Exception e) {
		}

		return id;
	}
	
	 public static boolean isIPCameraAppRuning(Context mContext)
	   {
	       boolean isAppRunning = false;
	       ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
	       // Checks at most 100 running tasks and matches the package on either the top or the
	       // base activity.
	       List<RunningTaskInfo> list = am.getRunningTasks(100);
	       String MY_PKG_NAME = "com.soltatix.ipcamera";
	       for (RunningTaskInfo info : list) {

	           if (info.topActivity.getPackageName().equals(MY_PKG_NAME) || info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
	               isAppRunning = true;
	               // find it, break
	               break;
	           }
	       }
	       return isAppRunning;
	   }
	
	/**
	 * Splits records on "&" and fields on "@", trimming each record and skipping empty ones.
	 * Example: "a@2@x@1&b@0@y@0" gives [a,2,x,1] and [b,0,y,0]. Never returns null.
	 */
	public static List<String[]> getP2PListArray(String str) {
		List<String[]> listArray = new ArrayList<String[]>();
		if (isValidStr(str)) {
			String[] strArray = str.split("&");
			if (strArray != null && strArray.length > 0) {
				for (String data : strArray) {
					if (isValidStr(data)) {
						String[] dataArray = data.trim().split("@");
						listArray.add(dataArray);
					}
				}
			}
		}

		return listArray;
	}
	
	/**
	 * Whitespace-only strings count as valid.
	 */
	public static boolean isValidStr(String cs) {
		return cs != null && !"".equals(cs);
	}
	
	public static boolean isCorrectNumber(String str) {
		boolean flag = false;
		if (isValidStr(str)) {
			try {
				// Accepts anything Double.parseDouble accepts, such as "1e3" or "NaN".
				Double.parseDouble(str);
				flag = true;
			} catch (NumberFormatException e) {

			}
		}

		return flag;
	}
	
	public static boolean isCorrectInt(String str) {
		boolean flag = false;
		if (isValidStr(str)) {
			try {
				Integer.parseInt(str);
				flag = true;
			} catch (NumberFormatException e) {

			}
		}

		return flag;
	}
	
	public static String deleteLastChar(String str) {
		if (isValidStr(str)) {
			return str.substring(0, str.length() - 1);
		}
		return str;
	}
	
	public static String ensureNotNullString(Object obj) {
		return obj != null ? obj.toString() : "";
	}
	
	
	/**
	 * Returns the first non-loopback IPv4 address in interface order, or "" if none is found or
	 * listing fails.
	 */
	public static String getLocalIp(){  
	    try {  
	        List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());  
	        for (NetworkInterface ni : nilist){  
	            List<InetAddress> ialist = Collections.list(ni.getInetAddresses());  
	            for (InetAddress address : ialist){  
	                if (!address.isLoopbackAddress()){  
                        String ipv4=address.getHostAddress();
                        if(InetAddressUtils.isIPv4Address(ipv4)){
                            return ipv4;
                        }
	                }  
	            }  
	        }  
	    } catch (SocketException ex){  
	       ex.printStackTrace();
	    }       
	    return "";  
	}
	
	 public static String getSDPath() {
	        boolean sdCardExist = Environment.getExternalStorageState()
	                .equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
	        return sdCardExist ? Environment.getExternalStorageDirectory()
	                .toString() : null;
	    }
	 
	 public static String getNowTimeString(){
		 Time t = new Time();
		 t.setToNow();
		 // Time.month counts from 0, so 1 is added; the result is the 14-digit yyyyMMddHHmmss
		 // form.
		 return String.format("%04d%02d%02d%02d%02d%02d",
                    t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second);
	 }
	 
	 
	public static void main(String[] args) {
		System.out.println(System.currentTimeMillis());
	}
	
	
}
