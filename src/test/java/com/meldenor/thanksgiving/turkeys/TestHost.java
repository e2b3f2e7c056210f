package com.meldenor.thanksgiving.turkeys;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.preference.Preference;
import android.view.SurfaceHolder;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.StoreForTests;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the wallpaper and Settings the way Android does, and records what a frame draws.
 */
class TestHost {
	static final String PRO = "com.meldenor.thanksgiving.turkeys.pro";

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Has the service create its engine and give it a surface, as Android does for a picked wallpaper. */
	static BokehRainbowWallpaper.BokehEngine startEngine(BokehRainbowWallpaper service, int width, int height) {
		BokehRainbowWallpaper.BokehEngine engine = (BokehRainbowWallpaper.BokehEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		return engine;
	}

	/** The store sells the pro item, and Settings, opened as the picker does, records it. */
	static void buyPro() {
		StoreForTests.buy(PRO);
		Robolectric.buildActivity(Settings.class).setup();
	}

	/** The preference's position in the Settings list. */
	static int position(Settings settings, String key) {
		Preference preference = settings.findPreference(key);
		ListAdapter adapter = settings.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) return i;
		}
		throw new AssertionError("no row for " + key);
	}

	/** A tap on the preference's row in the Settings list. */
	static void click(Settings settings, String key) {
		ListView list = settings.getListView();
		int i = position(settings, key);
		list.performItemClick(null, i, list.getAdapter().getItemId(i));
	}

	static Frame frame(BokehRainbowWallpaper.BokehEngine engine, int width, int height) {
		Frame frame = new Frame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		engine.draw(frame);
		return frame;
	}

	/** A canvas on a real bitmap that also notes each bitmap's place and each text drawn. */
	static class Frame extends Canvas {
		final Bitmap bitmap;
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		final List<Float> lefts = new ArrayList<Float>();
		final List<String> texts = new ArrayList<String>();
		float textY, textSize;
		int textColor;

		Frame(Bitmap bitmap) {
			super(bitmap);
			this.bitmap = bitmap;
		}

		float leftOf(Bitmap drawn) {
			return lefts.get(bitmaps.indexOf(drawn));
		}

		int pixel(int x, int y) {
			return bitmap.getPixel(x, y);
		}

		@Override
		public void drawBitmap(Bitmap drawn, float left, float top, Paint paint) {
			bitmaps.add(drawn);
			lefts.add(left);
			super.drawBitmap(drawn, left, top, paint);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			textY = y;
			textSize = paint.getTextSize();
			textColor = paint.getColor();
			super.drawText(text, x, y, paint);
		}
	}
}
