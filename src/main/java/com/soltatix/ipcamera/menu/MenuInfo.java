/*
 * Plain holder for one options-menu entry: item id, title, icon resource and the ishide flag.
 */
package com.soltatix.ipcamera.menu;

public class MenuInfo {
	public int id;
	public String title;
	public int imgsrc;
	public boolean ishide;

	public MenuInfo(int id, String title, int imgsrc, boolean ishide) {
		this.id = id;
		this.title = title;
		this.imgsrc = imgsrc;
		this.ishide = ishide;
	}
}
