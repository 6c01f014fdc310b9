/*
 * Finds a style resource by its name at run time through Resources.getIdentifier, within this
 * app's own package.
 */
package com.elnetro.iraki;

import android.content.Context;

class ThemeHelper {
	/**
	 * Returns the id of the style of that name in the app's styles.xml, or 0 when there is none.
	 */
	int getStyle(Context context, String name) {
		return context.getResources().getIdentifier(name, "style", context.getPackageName());
	}
}
