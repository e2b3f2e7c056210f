/*
 * Robolectric tests that open the Settings activity against a billing store reset before each
 * test. They check the preference list, the purchase flow, the colour picker, the sliders, and how
 * the wallpaper reads the same "settings" file. open() drains the main looper so that posted work,
 * such as billing callbacks and dialogs, has run before any assertion. The Listener registered in
 * reset() counts restores and keeps the last purchase response.
 */
package com.meldenor.thanksgiving.turkeys;

import static com.meldenor.thanksgiving.turkeys.TestHost.PRO;
import static com.meldenor.thanksgiving.turkeys.TestHost.buyPro;
import static com.meldenor.thanksgiving.turkeys.TestHost.click;
import static com.meldenor.thanksgiving.turkeys.TestHost.position;
import static com.meldenor.thanksgiving.turkeys.TestHost.prefs;
import static com.meldenor.thanksgiving.turkeys.TestHost.startEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.StoreForTests;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction.PurchaseState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {
	/**
	 * Keys expected to be disabled before the purchase and enabled after it; "goPro" and
	 * "mBackground" are checked separately.
	 */
	static final String[] PRO_KEYS = { "mIndian", "mPilgrim", "mTap", "mDrop", "showCountdown", "countdownFontSize", "countdownY", "iterationSpeed", "countColor" };

	/** Hears what the billing stand-in tells every observer. */
	static class Listener extends AbstractBillingObserver {
		int restores;
		/**
		 * The latest purchase response; null until a purchase request has been answered.
		 */
		ResponseCode response;

		Listener() {
			super(null);
		}

		@Override
		public void onTransactionsRestored() {
			restores++;
		}

		public void onBillingChecked(boolean supported) {
		}

		public void onPurchaseStateChanged(String itemId, PurchaseState state) {
		}

		public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
			this.response = response;
		}
	}

	Listener listener = new Listener();

	@Before
	public void reset() {
		StoreForTests.reset();
		// Registered after the store reset, so each test starts with a fresh store and this test's
		// own listener attached.
		BillingController.registerObserver(listener);
	}

	Settings open() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Runs work posted during setup, such as the restore request or the warning dialog, before
		// the caller inspects anything.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	@Test
	public void unpaidShowsEveryPreferenceWithTheProOnesDisabledAndRestoresOnce() {
		Settings settings = open();
		// The exact row count, so adding or removing a preference makes this fail.
		assertEquals(13, settings.getPreferenceScreen().getPreferenceCount());
		assertTrue(settings.findPreference("goPro").isEnabled());
		for (String key : PRO_KEYS) assertFalse(key, settings.findPreference(key).isEnabled());
		assertTrue(settings.findPreference("mBackground").isEnabled());
		// Exactly one restore per opening; a repeated request would show as 2.
		assertEquals(1, listener.restores);
		assertNull(ShadowDialog.getLatestDialog());

		// Before pro, the colour row is disabled, so tapping it opens no dialog.
		click(settings, "countColor");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void billingNotSupportedShowsTheWarning() {
		StoreForTests.setBillingSupported(false);
		Settings settings = open();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(settings.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle().toString());
		assertEquals(settings.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage().toString());
		// With billing unsupported, no restore is attempted.
		assertEquals(0, listener.restores);
	}

	@Test
	public void goProBuysTheItemThenSettingsAndTheWallpaperUnlock() {
		BokehRainbowWallpaper service = Robolectric.setupService(BokehRainbowWallpaper.class);
		startEngine(service, 360, 640);
		Settings settings = open();
		click(settings, "goPro");
		// Before the store sells the item, the request answers item unavailable, Settings stays
		// open and the service is still not pro.
		assertEquals(ResponseCode.RESULT_ITEM_UNAVAILABLE, listener.response);
		assertFalse(settings.isFinishing());
		assertFalse(service.mPro);

		StoreForTests.buy(PRO);
		assertEquals("sauna", prefs().getString("kemopetrol", ""));
		// Once the item is bought, Settings finishes and starts itself again, and the already
		// running service sees pro without a restart.
		assertTrue(settings.isFinishing());
		assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(service.mPro);

		Settings reopened = open();
		// The reopened screen shows goPro as bought and disabled, with every pro key now enabled.
		assertEquals("Full version purchased!", reopened.findPreference("goPro").getTitle());
		assertFalse(reopened.findPreference("goPro").isEnabled());
		for (String key : PRO_KEYS) assertTrue(key, reopened.findPreference(key).isEnabled());
	}

	@Test
	public void colourPickerStoresThePickOnOkAndKeepsTheOldColourOnCancel() {
		buyPro();
		// Written before Settings opens, so the colour row starts from red.
		prefs().edit().putInt("countColor", Color.RED).commit();
		Settings settings = open();
		click(settings, "countColor");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Lets the dialog lay out; the touches below use the picker's measured width and height.
		shadowOf(Looper.getMainLooper()).idle();
		ColorPickerView picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);
		View newPanel = dialog.findViewById(R.id.new_color_panel);
		assertEquals(Color.RED, ((ColorDrawable) dialog.findViewById(R.id.old_color_panel).getBackground()).getColor());
		assertEquals(Color.RED, ((ColorPickerDialog) dialog).getColor());

		// A touch near the right edge at mid-height lands in the hue bar and changes the hue from
		// red's 0. The next touch, a quarter across near the top, lands in the saturation/value
		// square.
		touch(picker, picker.getWidth() - 2, picker.getHeight() / 2);
		touch(picker, picker.getWidth() / 4, 5);
		int picked = ((ColorPickerDialog) dialog).getColor();
		assertNotEquals(Color.RED, picked);
		assertEquals(picked, ((ColorDrawable) newPanel.getBackground()).getColor());
		// A touch near the bottom in the middle lands in the alpha bar, so Settings must show that
		// bar. Halfway across gives an alpha of about round(255 * 0.5) = 128.
		touch(picker, picker.getWidth() / 2, picker.getHeight() - 2);
		assertNotEquals(0xFF, Color.alpha(((ColorPickerDialog) dialog).getColor()));
		picked = ((ColorPickerDialog) dialog).getColor();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK stores the dialog's current colour, translucent alpha included.
		assertEquals(picked, prefs().getInt("countColor", 0));

		click(settings, "countColor");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		picker = (ColorPickerView) dialog.findViewById(R.id.color_picker_view);
		// A touch near the left edge changes the pick, then Cancel must leave the stored colour as
		// it was.
		touch(picker, 5, picker.getHeight() / 3);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picked, prefs().getInt("countColor", 0));
	}

	/**
	 * Down and up at the same point; ColorPickerView applies the point on each of the two events.
	 */
	static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void slidersStoreIntsWithTheirDefaults() {
		buyPro();
		Settings settings = open();
		// Each slider's default is persisted as soon as Settings opens, without any touch.
		assertEquals(30, prefs().getInt("countdownFontSize", 0));
		assertEquals(12, prefs().getInt("countdownY", 0));
		assertEquals(25, prefs().getInt("iterationSpeed", 0));

		// Builds the row straight from the list adapter, which binds the preference to the new
		// view.
		View row = settings.getListView().getAdapter().getView(position(settings, "countdownY"), null, settings.getListView());
		assertEquals("12", ((TextView) row.findViewById(R.id.seekBarPrefValue)).getText().toString());
		SeekBar bar = (SeekBar) row.findViewById(R.id.seekBarPrefBar);
		// Progress is the value minus min, so adding 28 raises the value from 12 to 40, whatever
		// min is.
		bar.setProgress(bar.getProgress() + 28);
		assertEquals("40", ((TextView) row.findViewById(R.id.seekBarPrefValue)).getText().toString());
		assertEquals(40, prefs().getInt("countdownY", 0));
	}

	@Test
	public void choicesAreReadByTheWallpaperUnderTheSameKeys() {
		BokehRainbowWallpaper service = Robolectric.setupService(BokehRainbowWallpaper.class);
		BokehRainbowWallpaper.BokehEngine engine = startEngine(service, 360, 640);
		Settings settings = open();
		click(settings, "mBackground");
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		// The third item (position 2) is stored as the string "3", and the running service reads
		// it as the int 3.
		choices.getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", prefs().getString("mBackground", ""));
		assertEquals(3, service.mBackground);

		// Tapping the checkbox flips mTurkey from its default of true to false, and the engine's
		// own config shows the change.
		click(settings, "mTurkey");
		assertFalse(engine.config.getBoolean("mTurkey", true));
	}
}
