/*
 * Provides a static per-activity hook whose body does nothing when called.
 */
package com.elnetro.iraki;

import android.app.Activity;

class WindowHelper {
	static void setup(Activity activity) {
		// Nothing in the app says what this hook does.
	}
}
