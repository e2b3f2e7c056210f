/*
 * Robolectric tests for BokehRainbowWallpaper, each starting from a reset store and a fresh
 * service whose engine has a 360 by 640 surface. They drive the engine directly through iteration,
 * onOffsetsChanged, onSurfaceChanged and onCommand, and render frames with TestHost.frame. They
 * check pixel colours, recorded bitmap positions and drawn text, and change preferences in the
 * shared "settings" file between frames.
 */
package com.meldenor.thanksgiving.turkeys;

import static com.meldenor.thanksgiving.turkeys.TestHost.buyPro;
import static com.meldenor.thanksgiving.turkeys.TestHost.frame;
import static com.meldenor.thanksgiving.turkeys.TestHost.prefs;
import static com.meldenor.thanksgiving.turkeys.TestHost.startEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.robotmedia.billing.StoreForTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WallpaperTest {
	/**
	 * Expected opaque pixel colours of the portrait back and front layers for backgrounds 1 and 3,
	 * sampled high and low in the frame.
	 */
	static final int BACK1 = 0xFFF4B860, FRONT1 = 0xFF7A4A1E, BACK3 = 0xFFF6E7A1, FRONT3 = 0xFFB5541A;
	/**
	 * Expected sprite colours, sampled at points inside each sprite.
	 */
	static final int BLACK_TURKEY = 0xFF1E1E1E, BROWN_TURKEY = 0xFF8B4513, PILGRIM = 0xFF1F3F8F, INDIAN = 0xFFC0392B;

	BokehRainbowWallpaper.BokehEngine engine;
	BokehRainbowWallpaper service;

	@Before
	public void start() {
		StoreForTests.reset();
		service = Robolectric.setupService(BokehRainbowWallpaper.class);
		engine = startEngine(service, 360, 640);
	}

	/**
	 * Reads the service's private soundPool by reflection, adds up the recorded plays of the five
	 * gobble sounds, then clears the record. Each call therefore counts only the plays since the
	 * previous call.
	 */
	int gobbles() {
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(service, "soundPool"));
		int played = 0;
		for (int id : new int[] { R.raw.gobble1, R.raw.gobble2, R.raw.gobble3, R.raw.gobble4, R.raw.gobble5 }) {
			played += pool.getResourcePlaybacks(id).size();
		}
		pool.clearPlayed();
		return played;
	}

	@Test
	public void startLoadsFramesSoundsFontAndTarget() {
		assertEquals(4, service.leftBlkTurkeyList.size());
		assertEquals(4, service.rightBrnTurkeyList.size());
		assertEquals(4, service.leftPilgrimList.size());
		assertEquals(4, service.rightIndianList.size());
		assertEquals(5, service.soundList.size());
		// Start-up has already played one gobble.
		assertEquals(1, gobbles());
		assertNotNull(engine.countdownPaint.getTypeface());
		assertEquals(Calendar.NOVEMBER, service.target.get(Calendar.MONTH));
		assertEquals(Calendar.THURSDAY, service.target.get(Calendar.DAY_OF_WEEK));
		// Fourth Thursday of November.
		assertEquals(4, service.target.get(Calendar.DAY_OF_WEEK_IN_MONTH));
	}

	@Test
	public void framesRunWhileVisibleAtThePreferredPaceAndStopWhenHidden() {
		engine.onVisibilityChanged(true);
		// One second at the default 25 frames a second. The 24..27 range allows for the first
		// frame running at once and for rounding of the 40 ms delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int atDefaultPace = engine.iterationCount;
		assertTrue(atDefaultPace >= 24 && atDefaultPace <= 27);
		assertEquals(1, engine.activeBlkTurkeys);

		engine.onVisibilityChanged(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// While hidden, no frame is queued, so the count stays put.
		assertEquals(atDefaultPace, engine.iterationCount);

		// At 50 the delay is 1000 / 50 = 20 ms, so one second adds about 50 frames; the test
		// accepts 49 or more.
		prefs().edit().putInt("iterationSpeed", 50).commit();
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(engine.iterationCount - atDefaultPace >= 49);

		// onDestroy removes the pending frame, so no frame runs afterwards.
		engine.onDestroy();
		int atDestroy = engine.iterationCount;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(atDestroy, engine.iterationCount);
	}

	@Test
	public void iterationMovesRemovesAndSpawnsAtMostThreeOfAKind() {
		// One iteration on empty lists spawns one sprite of each kind.
		engine.iteration();
		assertEquals(1, engine.pilgrims.size());
		assertEquals(1, engine.indians.size());
		assertEquals(1, engine.blkTurkeys.size());
		assertEquals(1, engine.brnTurkeys.size());

		Turkey turkey = engine.blkTurkeys.iterator().next();
		float x = turkey.x;
		engine.iteration();
		// An iteration moves a turkey by exactly its speed, in whichever direction it faces.
		assertEquals(turkey.speed, Math.abs(turkey.x - x), 0.001f);

		// x 2000 lies far past the 360-wide screen, so the next iteration removes the turkey and
		// its active count drops to 0.
		turkey.x = 2000;
		engine.iteration();
		assertTrue(engine.blkTurkeys.isEmpty());
		assertEquals(0, engine.activeBlkTurkeys);

		engine.createRandomPilgrim();
		engine.createRandomPilgrim();
		// With two pilgrims already present, this count makes the iteration add a third, and the
		// test expects exactly three.
		engine.iterationCount = 90;
		engine.iteration();
		assertEquals(3, engine.pilgrims.size());
		assertEquals(3, engine.activePilgrims);
	}

	@Test
	public void frameDrawsBackTurkeysAndFrontEachTurkeyKindHideable() {
		engine.createRandomBlkTurkey();
		engine.createRandomBrnTurkey();
		engine.blkTurkeys.iterator().next().x = 0;
		engine.brnTurkeys.iterator().next().x = 200;

		TestHost.Frame frame = frame(engine, 360, 640);
		// Sample points: (180,50) is high on the back layer, (60,468) and (260,468) fall inside
		// the turkeys placed at x 0 and x 200, and (180,630) is on the front layer.
		assertEquals(BACK1, frame.pixel(180, 50));
		assertEquals(BLACK_TURKEY, frame.pixel(60, 468));
		assertEquals(BROWN_TURKEY, frame.pixel(260, 468));
		assertEquals(FRONT1, frame.pixel(180, 630));
		// Without pro, no text is drawn.
		assertTrue(frame.texts.isEmpty());

		prefs().edit().putBoolean("mTurkey", false).putBoolean("mBrownTurkey", false).commit();
		frame = frame(engine, 360, 640);
		assertEquals(BACK1, frame.pixel(60, 468));
		assertEquals(BACK1, frame.pixel(260, 468));
	}

	@Test
	public void scrollShiftsBackAndSpritesByTheOffsetAndFrontByTwice() {
		engine.createRandomBlkTurkey();
		Turkey turkey = engine.blkTurkeys.iterator().next();
		turkey.x = 50;
		// An xPixelOffset of -120 moves the back and the sprites by -120 and the front by -240.
		// The turkey at x 50 is drawn at 50 - 120 = -70.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -120, 0);

		TestHost.Frame frame = frame(engine, 360, 640);
		assertEquals(-120f, frame.leftOf(service.theBack), 0f);
		assertEquals(-240f, frame.leftOf(service.theFront), 0f);
		// The frame comes from the left list when direction is 0, otherwise from the right list,
		// indexed by currentStep.
		assertEquals(-70f, frame.leftOf(turkey.direction == 0 ? service.leftBlkTurkeyList.get(turkey.currentStep)
				: service.rightBlkTurkeyList.get(turkey.currentStep)), 0f);
	}

	@Test
	public void rotationClearsSpritesAndSwitchesToTheWideLayers() {
		engine.iteration();
		frame(engine, 360, 640);
		// The qualifiers switch to landscape before the surface change, so resources resolve for
		// the wide layout.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp");
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 640, 360);
		// A size change empties every sprite set and resets their active counts.
		assertTrue(engine.blkTurkeys.isEmpty() && engine.pilgrims.isEmpty() && engine.indians.isEmpty() && engine.brnTurkeys.isEmpty());
		assertEquals(0, engine.activeBrnTurkeys);

		TestHost.Frame frame = frame(engine, 640, 360);
		// The wide back is the first bitmap drawn and the wide front the last, so every sprite
		// lies between them.
		assertSame(service.landBack, frame.bitmaps.get(0));
		assertSame(service.landFront, frame.bitmaps.get(frame.bitmaps.size() - 1));
		assertEquals(360, service.landBack.getHeight());
		// The wide back matches the 360 px height and is wider than the screen, which leaves room
		// to scroll.
		assertTrue(service.landBack.getWidth() > 640);
	}

	@Test
	public void chosenBackgroundShowsOnTheNextFrame() {
		// A frame is drawn first, so the new background must be picked up by a later frame and not
		// only at start-up.
		frame(engine, 360, 640);
		prefs().edit().putString("mBackground", "3").commit();
		TestHost.Frame frame = frame(engine, 360, 640);
		assertEquals(BACK3, frame.pixel(180, 50));
		assertEquals(FRONT3, frame.pixel(180, 630));
	}

	@Test
	public void proAddsPilgrimsAndIndiansEachHideable() {
		engine.createRandomPilgrim();
		engine.createRandomIndian();
		engine.pilgrims.iterator().next().x = 0;
		engine.indians.iterator().next().x = 200;
		// Before pro, created pilgrims and Indians are not drawn, so the background shows through.
		assertEquals(BACK1, frame(engine, 360, 640).pixel(60, 449));

		// buyPro opens Settings, which records the purchase; the running engine sees it on the
		// next frame.
		buyPro();
		TestHost.Frame frame = frame(engine, 360, 640);
		assertEquals(PILGRIM, frame.pixel(60, 449));
		assertEquals(INDIAN, frame.pixel(260, 449));

		prefs().edit().putBoolean("mPilgrim", false).putBoolean("mIndian", false).commit();
		frame = frame(engine, 360, 640);
		assertEquals(BACK1, frame.pixel(60, 449));
		assertEquals(BACK1, frame.pixel(260, 449));
	}

	@Test
	public void proCountdownToTheFourthThursdayOfNovemberInTheChosenLook() {
		frame(engine, 360, 640);
		buyPro();
		LocalDate today = LocalDate.now();
		// The same rule in java.time: the fourth Thursday of November this year, or next year's
		// once this year's has passed.
		LocalDate thanksgiving = today.withMonth(11).with(TemporalAdjusters.dayOfWeekInMonth(4, DayOfWeek.THURSDAY));
		if (thanksgiving.isBefore(today)) {
			thanksgiving = today.plusYears(1).withMonth(11).with(TemporalAdjusters.dayOfWeekInMonth(4, DayOfWeek.THURSDAY));
		}
		long days = ChronoUnit.DAYS.between(today, thanksgiving);

		TestHost.Frame frame = frame(engine, 360, 640);
		String expected = days == 0 ? "Happy Thanksgiving!" : days == 1 ? "1 day until Thanksgiving!" : days + " days until Thanksgiving!";
		// The countdown is the fifth string the frame draws; the earlier ones are not checked.
		assertEquals(expected, frame.texts.get(4));
		// Defaults: countdownY 12 puts the baseline at 12% of the height (640 * 0.12 = 76.8), with
		// size 30 and colour 0xFFFF5B00.
		assertEquals(640 * 0.12f, frame.textY, 0.01f);
		assertEquals(30f, frame.textSize, 0f);
		assertEquals(0xFFFF5B00, frame.textColor);

		prefs().edit().putInt("countdownFontSize", 60).putInt("countdownY", 50).putInt("countColor", 0xFF00FF00).commit();
		frame = frame(engine, 360, 640);
		// countdownY 50 gives 640 * 0.5 = 320.
		assertEquals(320f, frame.textY, 0.01f);
		assertEquals(60f, frame.textSize, 0f);
		// Searches rows 270..329, just above the 320 baseline, where 60-pixel text is drawn.
		boolean green = false;
		for (int x = 0; x < 360 && !green; x++) {
			for (int y = 270; y < 330 && !green; y++) green = frame.pixel(x, y) == 0xFF00FF00;
		}
		assertTrue(green);

		prefs().edit().putBoolean("showCountdown", false).commit();
		assertTrue(frame(engine, 360, 640).texts.isEmpty());
	}

	@Test
	public void countdownWordingAndWholeDaysAcrossAClockChange() {
		buyPro();
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		service.target = (Calendar) midnight.clone();
		// A target at today's midnight counts as the day itself.
		assertEquals("Happy Thanksgiving!", frame(engine, 360, 640).texts.get(4));
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		service.target = midnight;
		assertEquals("1 day until Thanksgiving!", frame(engine, 360, 640).texts.get(4));

		// Clocks go forward an hour tomorrow, so five midnights ahead are an hour short of five days.
		Calendar end = (Calendar) midnight.clone();
		// Ten days after tomorrow, well past the target, is where the made-up zone's daylight time
		// ends.
		end.add(Calendar.DAY_OF_MONTH, 10);
		TimeZone zone = TimeZone.getDefault();
		// Its standard offset is the machine zone's offset now, so both agree on today's date.
		TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(Calendar.getInstance().getTimeInMillis()), "Forward tomorrow", midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0,
				7200000, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 7200000));
		try {
			Calendar target = Calendar.getInstance();
			// Day of month plus 4 can pass the month's end; the lenient Calendar rolls it into the
			// next month.
			target.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH) + 4, 0, 0, 0);
			target.set(Calendar.MILLISECOND, 0);
			service.target = target;
			// Expecting 5 rather than 4 means the count must not simply divide elapsed
			// milliseconds by a day and truncate.
			assertEquals("5 days until Thanksgiving!", frame(engine, 360, 640).texts.get(4));
		} finally {
			// Restores the machine zone, even when the assertion fails, so later tests are
			// unaffected.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void proTapAndDropGobbleUnlessSwitchedOffOrSilent() {
		gobbles();
		engine.onCommand("android.wallpaper.tap", 10, 10, 0, null, false);
		// Before pro, a tap plays nothing.
		assertEquals(0, gobbles());

		buyPro();
		engine.onCommand("android.wallpaper.tap", 10, 10, 0, null, false);
		engine.onCommand("android.home.drop", 10, 10, 0, null, false);
		// With pro, the tap and the drop each gobble once.
		assertEquals(2, gobbles());

		prefs().edit().putBoolean("mTap", false).commit();
		engine.onCommand("android.wallpaper.tap", 10, 10, 0, null, false);
		engine.onCommand("android.home.drop", 10, 10, 0, null, false);
		// Turning off mTap silences only the tap; the drop still gobbles.
		assertEquals(1, gobbles());

		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Vibrate ringer mode silences the drop as well.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		engine.onCommand("android.home.drop", 10, 10, 0, null, false);
		assertEquals(0, gobbles());
	}
}
