/*
 * Sets an ImageView's picture from a drawable resource, loading it through Resources.getDrawable
 * with no theme applied.
 */
package com.elnetro.iraki;

import android.content.res.Resources;
import android.widget.ImageView;

class ImageLoader {
	static void loadImage(ImageView imageView, Resources resources, int drawableId) {
		imageView.setImageDrawable(resources.getDrawable(drawableId, null));
	}
}
