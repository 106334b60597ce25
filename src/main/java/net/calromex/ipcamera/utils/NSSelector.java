/*
 * Holds a method name that NSNotificationCenter resolves by reflection.
 */
package net.calromex.ipcamera.utils;

public class NSSelector {
	private String name;

	public NSSelector(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}
}
