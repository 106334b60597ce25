/*
 * Static helpers that read and write three boolean flags in Android SharedPreferences, each in its
 * own preference file named by a Const field and opened in private mode (0). Setters write with
 * commit, which is synchronous, so a getter called right after sees the new value.
 */
package com.soltatix.ipcamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigUtils {
	public static boolean getShouldReflashSnapshotPhoto(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Const.PHOTO_PREFS_NAME, 0);
		// Defaults to true, so snapshots refresh until false is stored.
		return settings.getBoolean("reflashSnapshot", true);
	}
    public static void setShouldReflashSnapshotPhoto(Context context, boolean bl){
    	SharedPreferences settings = context.getSharedPreferences(Const.PHOTO_PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("reflashSnapshot", bl);
        editor.commit();
    }
    
	public static boolean getPushStartUp(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Const.PUSH_STARTUP_PREFS_NAME, 0);
		// Defaults to false, so push start-up stays off until setPushStartUp stores true.
		return settings.getBoolean("push", false);
	}
    public static void setPushStartUp(Context context, boolean bl){
    	SharedPreferences settings = context.getSharedPreferences(Const.PUSH_STARTUP_PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("push", bl);
        editor.commit();
    }
    
	public static boolean getUpdatePrompt(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Const.UPDATE_PROMPT, 0);
		// Defaults to true, so the update prompt shows until setUpdatePrompt(context, false) is
		// saved.
		return settings.getBoolean("prompt", true);
	}
    public static void setUpdatePrompt(Context context, boolean bl){
    	SharedPreferences settings = context.getSharedPreferences(Const.UPDATE_PROMPT, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("prompt", bl);
        editor.commit();
    }
}
