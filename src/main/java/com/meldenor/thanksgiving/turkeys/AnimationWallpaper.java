package com.meldenor.thanksgiving.turkeys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines animate by themselves: while an engine is visible,
 * iteration() and drawFrame() repeat on a handler, iterationSpeed times a second.
 */
public abstract class AnimationWallpaper extends WallpaperService {

	protected abstract class AnimationEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * The "settings" preferences that the Settings screen writes.
		 */
		protected SharedPreferences config = getSharedPreferences("settings", Context.MODE_PRIVATE);

		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private boolean mVisible;

		private final Runnable mIteration = new Runnable() {
			public void run() {
				iteration();
				drawFrame();
			}
		};

		@Override
		public void onDestroy() {
			super.onDestroy();
			mVisible = false;
			mHandler.removeCallbacks(mIteration);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				mIteration.run();
			} else {
				mHandler.removeCallbacks(mIteration);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mIteration);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			drawFrame();
		}

		protected abstract void drawFrame();

		/**
		 * Queues the next frame while visible; the pace is the iterationSpeed preference in frames
		 * a second, 25 when unset.
		 */
		protected void iteration() {
			mHandler.removeCallbacks(mIteration);
			if (mVisible) {
				mHandler.postDelayed(mIteration, 1000 / config.getInt("iterationSpeed", 25));
			}
		}
	}
}
