package com.obbetia.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn test -Pstart): runs the app in its host as a phone would, from the launcher
 * intent, for a few seconds, then saves the screen to target/start-screen.png and prints the
 * texts on it. -Dmedia.folder names the folder the media provider shows (empty by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		String folder = System.getProperty("media.folder");
		// Unset or empty gives prepare(null), the empty default folder.
		AppHost.prepare(folder == null || folder.isEmpty() ? null : new File(folder));
		Activity activity = AppHost.launch().get();
		// start.seconds defaults to 5.
		AppHost.idle(Long.getLong("start.seconds", 5) * 1000);

		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// start.screenshot names the PNG file.
		File file = new File(System.getProperty("start.screenshot"));
		try (OutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		printTexts(root);
		AppHost.finish();
	}

	private static void printTexts(View view) {
		// Hidden views and all their children are skipped, and so are empty texts.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
