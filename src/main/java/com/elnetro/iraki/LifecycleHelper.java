/*
 * Gives both activities one shared set of static hooks named after the Activity lifecycle
 * callbacks, each taking the calling activity except onRestart, which takes nothing. With no
 * fields, the class keeps no state from one hook to the next, so the order in which the hooks are
 * called makes no difference to it.
 */
package com.elnetro.iraki;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks both activities call.
 */
class LifecycleHelper {
	/**
	 * onCreate alone also receives the LinearLayout that holds the activity's content.
	 */
	static void onCreate(Activity activity, LinearLayout contentLayout) {
		// Nothing in the app says what this hook does.
	}

	static void onStart(Activity activity) {
		// Nothing in the app says what this hook does.
	}

	static void onRestart() {
		// Nothing in the app says what this hook does.
	}

	static void onResume(Activity activity) {
		// Nothing in the app says what this hook does.
	}

	static void onPause(Activity activity) {
		// Nothing in the app says what this hook does.
	}

	static void onStop(Activity activity) {
		// Nothing in the app says what this hook does.
	}

	static void onDestroy(Activity activity) {
		// Nothing in the app says what this hook does.
	}

	static void onBackPressed(Activity activity) {
		// Nothing in the app says what this hook does.
	}
}
