package com.velletix.goglobal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the program as Android would: GoGlobalActivity from its launcher intent (with -Durl=...
 * as the "URL" extra), past the splash timer, then writes what the window shows to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h800dp")
public class Start {
	@Test
	public void run() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String url = System.getProperty("url");
		if (url != null && url.length() > 0) {
			intent.putExtra("URL", url);
		}
		Activity activity = AppTestSupport.launch(intent).get();
		AppTestSupport.idle(GoGlobalActivity.SPLASH_TIMER);
		// Let the app's own threads (the engine, HTTP requests) work while the main looper runs.
		long end = System.currentTimeMillis() + Long.getLong("wait", 2000);
		while (System.currentTimeMillis() < end) {
			AppTestSupport.idle(50);
			Thread.sleep(50);
		}

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png.getAbsolutePath());
	}
}
