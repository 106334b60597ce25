/*
 * Carries the NSDictionary payload that postNotification hands to each matching observer method.
 */
package net.calromex.ipcamera.utils;

public class NSNotification {
	private NSDictionary userInfo;

	public NSNotification(NSDictionary userInfo) {
		this.userInfo = userInfo;
	}

	public NSDictionary userInfo() {
		return userInfo;
	}
}
