/*
 * One Robolectric run that starts the wallpaper engine and lets it animate for 4.4 seconds of
 * looper time. It then saves one frame as target/wallpaper.png, opens Settings, and saves a
 * drawing of its window as target/settings.png. Each step is printed to standard output.
 */
package com.meldenor.thanksgiving.turkeys;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, run by the README's start command rather than by the tests: does what Android does
 * when a user picks this live wallpaper and then taps its settings button, under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WallpaperStart {

	@Test
	public void start() throws IOException {
		BokehRainbowWallpaper service = Robolectric.setupService(BokehRainbowWallpaper.class);
		BokehRainbowWallpaper.BokehEngine engine = TestHost.startEngine(service, 360, 640);
		engine.onVisibilityChanged(true);
		// Advances the main looper's clock, so the engine's reposted frames run in simulated time.
		// At the default 40 ms delay, about 4400 / 40 = 110 runs fit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4400));
		System.out.println("Started the wallpaper service BokehRainbowWallpaper: its engine ran " + engine.iterationCount + " frames in 4.4 s");
		Bitmap frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		engine.draw(new Canvas(frame));
		save(frame, "target/wallpaper.png");

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Lets the window lay out, so the decor view has the size used for the screenshot bitmap.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = settings.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		System.out.println("Opened the activity Settings");
		save(shot, "target/settings.png");
	}

	private static void save(Bitmap bitmap, String path) throws IOException {
		// The stream is closed even if compress throws. FileOutputStream throws if the target
		// directory is missing.
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}
