package net.calromex.ipcamera.utils;

public class NSNotification {
	private String name;
	private Object object;
	private NSDictionary userInfo;

	public NSNotification(String name, Object object, NSDictionary userInfo) {
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String name() {
		return name;
	}

	public Object object() {
		return object;
	}

	public NSDictionary userInfo() {
		return userInfo;
	}
}
