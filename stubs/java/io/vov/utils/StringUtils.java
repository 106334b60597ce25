/*
 * Stand-in for Vitamio's StringUtils (Vitamio is not served by any registry).
 */
package io.vov.utils;

public class StringUtils {
	// mm:ss, or h:mm:ss from an hour
	public static String generateTime(long time) {
		long totalSeconds = time / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
				: String.format("%02d:%02d", minutes, seconds);
	}
}
