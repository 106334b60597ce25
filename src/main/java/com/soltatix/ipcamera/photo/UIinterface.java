/*
 * Defines a single screen-refresh callback and a message constant named UPDATELIST.
 */
package com.soltatix.ipcamera.photo;

public interface UIinterface {
	
	public final static int UPDATELIST = 0;
	public void updateUI();
}
