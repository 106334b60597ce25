/*
 * Holds constants shared across the app: timing and numeric settings, storage folder paths,
 * preference file names, resource ids and base server addresses. DBHelper reads the database name,
 * the version and both table names from here, so changing them changes what it opens and creates.
 */
package com.soltatix.ipcamera.utils;

import com.soltatix.ipcamera.R;

import java.io.File;

public class Const {
	public static final int SECOND_30=30;
	public static final int SECOND_60=60;
	public static final int SECOND_600=600;
	public static final int ALPHA_DISABLED=40;
	public static final int CAMERA_DETECT_TIMEOUT=1000;
	public static final int ZA_TCP_PORT=8123;
	public static final int CURRENT_VERSION=4;
	
	/**
	 * Both folder paths are relative and joined with File.separator, so the separator matches the
	 * platform the app runs on.
	 */
	public static final String SNAPSHOT_FOLDER="ZA_IPCamera"+File.separator+"Snap";
	public static final String RECORD_FOLDER="ZA_IPCamera"+File.separator+"Record";
	
	public static final String USER_PREFS_NAME="ZA_IPCamera_User_PrefsFile";
	public static final String PHOTO_PREFS_NAME="ZA_IPCamera_Photo_PrefsFile";
	public static final String VIDEO_PREFS_NAME="ZA_IPCamera_Record_video_PrefsFile";
	public static final String PUSH_STARTUP_PREFS_NAME="ZA_IPCamera_Push_Startup_PrefsFile";
	public static final String VERSION_PREFS_NAME="ZA_IPCamera_Version_PrefsFile";
	public static final String ALARM_PREFS_NAME="ZA_IPCamera_Alarm_PrefsFile";
	public static final String UPDATE_PROMPT="ZA_IPCamera_Update_Prompt_PrefsFile";

	public static final String LOCAL_CAMERA_TABLE_NAME="tb_local_cameras";
	public static final String REMOTE_CAMERA_TABLE_NAME="tb_remote_cameras";
	public static final String DATABASE_NAME="ipcamera_db";
	/**
	 * When this number changes, SQLiteOpenHelper calls DBHelper.onUpgrade on the next open, and
	 * that drops both camera tables and all their rows.
	 */
	public static final int DATABASE_VERSION=1;
	/**
	 * Resource ids come from the generated R class and are resolved at build time.
	 */
	public static final int LOCAL_CAMERA_DEFAULT_LOGO=R.drawable.g11;
	public static final int libarm=R.raw.libarm;

	/**
	 * Each of the three base addresses ends in a slash.
	 */
	public static final String HTTP_SERVER_DEFAULT="http://www.server-one.example/";
	public static final String HTTP_SERVER_ZAIPC="http://www.server-two.example/";
	public static final String HTTP_SERVER_HNZXBQ="http://www.server-three.example/";
}
