package com.elnetro.iraki;

import android.graphics.Color;

/**
 * Parses colour strings such as "#bebebe"; an unknown colour throws IllegalArgumentException.
 */
class ColorParser {
	static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
