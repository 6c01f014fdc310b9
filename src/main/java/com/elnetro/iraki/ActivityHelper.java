/*
 * Static helpers shared by the activities. One reads the theme that the manifest gives the calling
 * activity. Others show the up arrow and set the action bar title to the app name string. The last
 * answers the about menu item by opening dialog 0. None keeps state; each works only on the
 * arguments it is passed.
 */
package com.elnetro.iraki;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and options-menu work shared by both activities.
 */
class ActivityHelper {
	/**
	 * The theme the manifest gives the activity (or the application's, when the activity has none).
	 */
	static int getThemeId(Context context) {
		try {
			// The caller's own class names the component, so the lookup finds the manifest entry
			// of whichever activity calls; flags 0 asks for no extra data.
			return context.getPackageManager().getActivityInfo(new ComponentName(context, context.getClass()), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for no theme, so callers get a value they can test instead of an exception.
			return 0;
		}
	}

	// The code is silent on what the style is for, so it is not used.
	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int style) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		actionBar.setTitle(getAppTitle(activity, themeId));
	}

	static void updateActionBar(ActionBar actionBar, int themeId) {
		// The string is looked up through the action bar's themed context, so no Activity is
		// needed here.
		actionBar.setTitle(getAppTitle(actionBar.getThemedContext(), themeId));
	}

	static String getAppTitle(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Handles the about item by showing dialog 0, which both activities build with DialogFactory.
	 */
	static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		// false leaves every other item to the calling activity's own handling.
		return false;
	}
}
