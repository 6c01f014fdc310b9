/*
 * Only AUTOMATIC exists, so any non-null ExpandMode is that constant.
 */
package com.elnetro.iraki;

// How a playlist's expandable entries are expanded
enum ExpandMode {
	AUTOMATIC
}
