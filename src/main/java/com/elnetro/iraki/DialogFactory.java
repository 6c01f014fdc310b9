/*
 * Builds a new AlertDialog on each call, with the app name as title, a message formatted with the
 * manifest version name, and an OK button that only dismisses it.
 */
package com.elnetro.iraki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

class DialogFactory {
	/**
	 * The about dialog: the app's name and its version name from the manifest.
	 */
	static Dialog create(Activity activity) {
		String version;
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty version still yields a message, so the dialog always opens.
			version = "";
		}
		return new AlertDialog.Builder(activity)
		.setTitle(R.string.app_name)
		.setMessage(activity.getString(R.string.about_version, version))
		.setPositiveButton(android.R.string.ok, null)
		.create();
	}
}
