/*
 * Runs one screen for a person to look at rather than to check. It starts the screen named by the
 * screen property in a ScreenHost, taps a row and lets 2.5 seconds of playback pass. It then
 * prints the title, the rows and the controls, and saves a picture of the window. It asserts
 * nothing, so it fails only when a step throws.
 */
package com.elnetro.iraki;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen, taps a row (the first unless -Drow=N), prints what it shows and draws it to a PNG:
 * mvn -B -q test -Dtest=StartScreen -Dscreen=Audio65141 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartScreen {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio65141");
		ScreenHost host = new ScreenHost();
		// Screens are looked up by simple name in the app's package, as in ScreenTest.
		Activity activity = host.start(Class.forName("com.elnetro.iraki." + screen).asSubclass(Activity.class)).get();
		ListView list = activity.findViewById(android.R.id.list);
		// Integer.getInteger reads the row system property, falling back to 0 when it is unset or
		// not a number.
		int row = Integer.getInteger("row", 0);
		list.performItemClick(list.getChildAt(row), row, row);
		host.run();
		host.idleFor(Duration.ofMillis(2500));

		System.out.println(screen + ": " + activity.getActionBar().getTitle());
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i)).getText());
		System.out.println("  title: " + text(activity, R.id.track_title) + "  time: " + text(activity, R.id.time_current)
				+ " / " + text(activity, R.id.time_total) + "  shows: "
				+ (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which the qualifiers set at 360 by 640
		// dp on an hdpi screen.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels into the bitmap.
		decor.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target", screen + ".png");
		// Creates target when it does not exist yet; the picture is overwritten on every run.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + png.getAbsolutePath());
	}

	private static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
