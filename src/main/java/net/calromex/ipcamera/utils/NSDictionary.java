/*
 * String-keyed HashMap used as the payload that an NSNotification carries.
 */
package net.calromex.ipcamera.utils;

import java.util.HashMap;

public class NSDictionary extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
