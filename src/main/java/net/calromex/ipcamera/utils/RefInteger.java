/*
 * Mutable int box that lets methods such as the ADPCM routines hand back updated state.
 */
package net.calromex.ipcamera.utils;

public class RefInteger {
	private int value;

	public RefInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
