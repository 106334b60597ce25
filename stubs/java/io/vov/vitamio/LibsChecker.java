/*
 * Stand-in for Vitamio's LibsChecker (Vitamio is not served by any registry).
 * There are no native Vitamio libraries to unpack here: the check passes.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
