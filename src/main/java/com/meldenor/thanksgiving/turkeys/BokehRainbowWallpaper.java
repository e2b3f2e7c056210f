/*
 * Runs an animated live wallpaper: the service loads the scenery streams, the mirrored sprite
 * frame lists and the gobble sounds once, and each BokehEngine draws them on its surface. On each
 * tick, iteration advances the four sprite sets, removes finished sprites and spawns new ones at
 * fixed counter intervals. draw then paints a black fill, a back layer, the sprites, a front layer
 * that scrolls faster and, with mPro, a countdown. Shared preferences under "settings" pick the
 * background, which sprite kinds show and how the countdown looks; a new mBackground reopens the
 * streams, and the next draw rescales them. Orientation comes from comparing display width and
 * height, and sizes, ground lines and text positions all follow from it.
 */
package com.meldenor.thanksgiving.turkeys;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The UseSparseArrays lint warning is silenced for the Integer-keyed HashMap that holds sound IDs.
 */
@SuppressLint("UseSparseArrays")
public class BokehRainbowWallpaper extends AnimationWallpaper {
	
	Display display;
	
	int portWidth;
	int portHeight;
	/**
	 * Desired minimum wallpaper width from WallpaperManager; when above zero, back layers are
	 * scaled to exactly this width and front layers to 1.5 times it.
	 */
	int totalWidth; 
	/**
	 * Height in pixels of the layer frame decoded most recently, used as the divisor for
	 * theScaler.
	 */
	float totalHeight;
	int circleMode;
	/**
	 * Set in onCreate from the density bucket: 19, 25 or 38.
	 */
	int statusBarHeight;
	
	/**
	 * Display width and height, refreshed by checkOrientation; sprite frame sizes, spawn points
	 * and countdown positions are all fractions of these.
	 */
	int newWidth;
	int newHeight;
	int height;
	float scaleWidth;
	float scaleHeight;

	InputStream is;
	InputStream frontIs;
	/**
	 * Streams opened by loadScene for the chosen background number; draw decodes each one when the
	 * matching current* field differs from mBackground.
	 */
	InputStream backIs;
	InputStream landFrontIs;
	InputStream landBackIs;
	/**
	 * Scratch bitmap reused for every decode before the result is scaled.
	 */
	Bitmap tmpFrame;
	Bitmap theBack;
	Bitmap theFront;
	Bitmap landBack;
	Bitmap landFront;
    GradientDrawable gradient;
	float rearParallax = 0.5f;
	boolean prefsLoaded = false;
	
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	
	/**
	 * Animation frames, one per numbered drawable; a sprite's currentStep indexes these lists, and
	 * each right list holds the horizontally mirrored copy of the left frame at the same index.
	 */
	List<Bitmap> leftPilgrimList = new ArrayList<Bitmap>();
	List<Bitmap> rightPilgrimList = new ArrayList<Bitmap>();
	List<Bitmap> leftIndianList = new ArrayList<Bitmap>();
	List<Bitmap> rightIndianList = new ArrayList<Bitmap>();
	List<Bitmap> leftBlkTurkeyList = new ArrayList<Bitmap>();
	List<Bitmap> rightBlkTurkeyList = new ArrayList<Bitmap>();
	List<Bitmap> leftBrnTurkeyList = new ArrayList<Bitmap>();
	List<Bitmap> rightBrnTurkeyList = new ArrayList<Bitmap>();
	/**
	 * Raw resource IDs of the gobble sounds; a position in this list is also its key in
	 * soundPoolMap.
	 */
	List<Integer> soundList = new ArrayList<Integer>();
	
	int mDensity;
	/**
	 * Orientation seen at the previous surface change, compared against mOrientation to detect
	 * rotation.
	 */
	int lastOrientation;
	
    /**
     * 0 when the display is at least as tall as it is wide, 1 when it is wider than tall.
     */
    int mOrientation;
    
	/**
	 * Gates the indian and pilgrim sprites, the tap and drop sounds and the countdown.
	 */
	boolean mPro = false;
    
    MediaPlayer mp0;
    private SoundPool soundPool;
    /**
     * Maps a position in soundList to the sample ID returned by SoundPool.load.
     */
    private HashMap<Integer, Integer> soundPoolMap;
    /**
     * List index of a sound whose play came before its sample had loaded; -1 when none waits.
     */
    private int pendingSound = -1;
    
    
    /**
     * target is the next countdown day at midnight; rightNow is today at midnight and is rebuilt
     * on every draw.
     */
    Calendar target;
    Calendar rightNow;
    
    /**
     * Background number each cached layer was last built from; these start at 0, which differs
     * from the default mBackground of 1, so the first draw decodes the layers for the current
     * orientation.
     */
    int currentPortraitBack;
    int currentPortraitFront;
    int currentLandscapeBack;
    int currentLandscapeFront;
    /**
     * Display height and its ratio to the decoded layer height; the ratio sizes a layer when
     * totalWidth is not positive.
     */
    int screenSized;
    float theScaler;
    
    int mBackground;
    
    public boolean mTap;
    public boolean mDrop;

	@Override
    public void onCreate() {
		// mPro turns on only when the string stored under "kemopetrol" equals the fixed value
		// compared here; otherwise it stays false.
		SharedPreferences config = getSharedPreferences("settings", Context.MODE_PRIVATE);
		if (config.getString("kemopetrol", "").equals("sauna")) mPro = true;
		
		// Orientation and display size must be known before loadResources, because sprite frame
		// sizes are fractions of newWidth and newHeight.
		checkOrientation();
		loadResources();
		prefsLoaded = true;
		
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		int soundnum=1;
		int soundID = 0;
		
		// Collects gobble1, gobble2 and so on in order; getIdentifier returns 0 for the first
		// missing name, which ends the loop, so the numbering must have no gaps. With gobble1 to
		// gobble3 present, soundList gets three IDs and the loop stops at gobble4.
		do {
			soundID = (this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:raw/gobble" + soundnum, null, null));
			if (soundID != 0) soundList.add(soundID);
			soundnum++;
		} while (soundID != 0); 
		
		// initSounds must run after soundList is filled, since it loads one sample for each entry.
		initSounds();
		

	    //figure out density
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
	            .getDefaultDisplay().getMetrics(displayMetrics);

	    // Maps the density bucket to a status bar height in pixels and to mDensity 1, 2 or 3; any
	    // other bucket, including higher ones, falls back to the medium values 25 and 2.
	    switch (displayMetrics.densityDpi) {
	        case DisplayMetrics.DENSITY_LOW:
	            statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
	            mDensity = 1;
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	            statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
	            mDensity = 2;
	            break;
	        case DisplayMetrics.DENSITY_HIGH:
	            statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
	            mDensity = 3;
	            break;
	        default:
	            statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
	            mDensity = 2;
	    }    		
    }
	
	 /**
	  * Releases soundPool and replaces it and soundPoolMap, loading every soundList entry at
	  * priority 1 and keying each sample by its list index, so playSound(i) plays the sound at
	  * soundList.get(i). Loading is asynchronous; a sound played too early plays once it has loaded.
	  */
	 public void initSounds() {
		 soundPool.release();
		 soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		 soundPoolMap = new HashMap<Integer, Integer>(); 
		 soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			 public void onLoadComplete(SoundPool pool, int sampleId, int status) {
				 if (pendingSound >= 0 && soundPoolMap.get(pendingSound) == sampleId) playSound(pendingSound);
			 }
		 });
		 for (int i=0;i<soundList.size();i++)
			 soundPoolMap.put(i, soundPool.load(this, soundList.get(i), 1));
	  }
	 
	   /**
	    * Looks up the sample for list index sound and plays it once (loop 0) at normal rate,
	    * passing the current music stream volume for both channels; the index must be below
	    * soundList.size(). A play that fails because the sample has not loaded yet is kept in
	    * pendingSound, and the load listener repeats it.
	    */
	   public void playSound(int sound) {
	    	AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    	int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	    	pendingSound = soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1.0f) == 0 ? sound : -1;
	  	}

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Every wallpaper instance gets its own engine, and all engines share this service's
        // bitmaps, sounds and orientation fields.
        return new BokehEngine();
    }
    
    
 // Returns the height of the default display
    int initFrameParams() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        // Only the height is returned; draw divides it by a layer's height to get theScaler.
        return display.getHeight();
    }
    
    /**
     * Opens the scene streams, then decodes each sprite family and stores scaled left frames and
     * mirrored right frames. Portrait frames are a third of the width and 0.225 of the height, so
     * 480x800 gives 159x180; landscape frames are a fifth and 0.375, so 800x480 gives 160x180.
     */
    private void loadResources()
    {
    	int imgnum = 1;
    	int resID = 0;
    	
    	checkOrientation();
    	loadScene();
    	
    	//load pilgrims
    	Matrix matrix = new Matrix();
    	// An x scale of -1 flips frames horizontally for the right-facing lists.
    	matrix.setScale(-1, 1);
    	
    	// Reads pilgrim1, pilgrim2 and so on until getIdentifier returns 0; the number of frames
    	// found sets how many animation steps pilgrims have.
    	do {
    		resID = this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:drawable/pilgrim" + imgnum, null, null);
    		if (resID != 0) {
    			InputStream is = getResources().openRawResource(resID);
    			tmpFrame = BitmapFactory.decodeStream(is);
    			closeStream(is);
    			int adjustedWidth;
    			int adjustedHeight;
				if (mOrientation==0){
					adjustedWidth = (int) (newWidth * 0.3333);
					adjustedHeight = (int) (newHeight * 0.225);
				} else {
					adjustedWidth = (int) (newWidth * 0.2);
					adjustedHeight = (int) (newHeight * 0.375);
				}
    			leftPilgrimList.add(Bitmap.createScaledBitmap(tmpFrame, adjustedWidth, adjustedHeight, true));
    			// The mirror is made at full resolution and then scaled to the same target, so
    			// left and right lists hold frames of identical size.
    			rightPilgrimList.add(Bitmap.createScaledBitmap(Bitmap.createBitmap(tmpFrame, 0, 0, tmpFrame.getWidth(), tmpFrame.getHeight(), matrix, true), adjustedWidth, adjustedHeight, true));
    		}
    		imgnum++;
    	} while (resID != 0);
    	
    	tmpFrame.recycle();
    	
    	//load indians
    	
    	imgnum = 1;
    	
    	do {
    		resID = this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:drawable/indian" + imgnum, null, null);
    		if (resID != 0) {
    			InputStream is = getResources().openRawResource(resID);
    			tmpFrame = BitmapFactory.decodeStream(is);
    			closeStream(is);
    			int adjustedWidth;
    			int adjustedHeight;
				if (mOrientation==0){
					adjustedWidth = (int) (newWidth * 0.3333);
					adjustedHeight = (int) (newHeight * 0.225);
				} else {
					adjustedWidth = (int) (newWidth * 0.2);
					adjustedHeight = (int) (newHeight * 0.375);
				}
    			leftIndianList.add(Bitmap.createScaledBitmap(tmpFrame, adjustedWidth, adjustedHeight, true));
    			rightIndianList.add(Bitmap.createScaledBitmap(Bitmap.createBitmap(tmpFrame, 0, 0, tmpFrame.getWidth(), tmpFrame.getHeight(), matrix, true), adjustedWidth, adjustedHeight, true));
    		}
    		imgnum++;
    	} while (resID != 0);
    	
    	tmpFrame.recycle();
    	
    	//load black turkeys
    	
    	imgnum = 1;
    	
    	do {
    		// Names are turkey1 followed by the frame number, so the frames are turkey11, turkey12
    		// and so on; brown turkeys below use the turkey2 prefix the same way.
    		resID = this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:drawable/turkey1" + imgnum, null, null);
    		if (resID != 0) {
    			InputStream is = getResources().openRawResource(resID);
    			tmpFrame = BitmapFactory.decodeStream(is);
    			closeStream(is);
    			int adjustedWidth;
    			int adjustedHeight;
				if (mOrientation==0){
					adjustedWidth = (int) (newWidth * 0.3333);
					adjustedHeight = (int) (newHeight * 0.225);
				} else {
					adjustedWidth = (int) (newWidth * 0.2);
					adjustedHeight = (int) (newHeight * 0.375);
				}
    			leftBlkTurkeyList.add(Bitmap.createScaledBitmap(tmpFrame, adjustedWidth, adjustedHeight, true));
    			rightBlkTurkeyList.add(Bitmap.createScaledBitmap(Bitmap.createBitmap(tmpFrame, 0, 0, tmpFrame.getWidth(), tmpFrame.getHeight(), matrix, true), adjustedWidth, adjustedHeight, true));
    		}
    		imgnum++;
    	} while (resID != 0);
    	
    	tmpFrame.recycle();
    	
    	//load brown turkeys
    	
    	imgnum = 1;
    	
    	do {
    		resID = this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:drawable/turkey2" + imgnum, null, null);
    		if (resID != 0) {
    			InputStream is = getResources().openRawResource(resID);
    			tmpFrame = BitmapFactory.decodeStream(is);
    			closeStream(is);
    			int adjustedWidth;
    			int adjustedHeight;
				if (mOrientation==0){
					adjustedWidth = (int) (newWidth * 0.3333);
					adjustedHeight = (int) (newHeight * 0.225);
				} else {
					adjustedWidth = (int) (newWidth * 0.2);
					adjustedHeight = (int) (newHeight * 0.375);
				}
    			leftBrnTurkeyList.add(Bitmap.createScaledBitmap(tmpFrame, adjustedWidth, adjustedHeight, true));
    			rightBrnTurkeyList.add(Bitmap.createScaledBitmap(Bitmap.createBitmap(tmpFrame, 0, 0, tmpFrame.getWidth(), tmpFrame.getHeight(), matrix, true), adjustedWidth, adjustedHeight, true));
    		}
    		imgnum++;
    	} while (resID != 0);
    	
    	tmpFrame.recycle();    	

    }
    
    /**
     * Re-reads the default display on every call, so newWidth, newHeight and mOrientation follow
     * rotation; equal width and height count as portrait.
     */
    private void checkOrientation() {
    	
    	//check for orientation
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        newWidth = display.getWidth();
        newHeight = display.getHeight();
        
        if (newWidth > newHeight) 
        	mOrientation = 1;
        else 
        	mOrientation = 0;
        
        // draw uses this value as the back layer width whenever it is above zero.
        WallpaperManager mWM = WallpaperManager.getInstance(getApplicationContext());
		totalWidth = mWM.getDesiredMinimumWidth();
    }
    
    /**
     * Sets day of week to Thursday, month to November and the weekday occurrence to 4, all at
     * midnight, so Calendar resolves to the fourth Thursday of November. The year stays the
     * current one, which may already be past; draw then moves it on with addYear.
     */
    private void getTarget() {
		target = Calendar.getInstance();
    	target.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
    	target.set(Calendar.MONTH, Calendar.NOVEMBER);
    	target.set(Calendar.DAY_OF_WEEK_IN_MONTH, 4);
    	target.set(Calendar.HOUR_OF_DAY, 0);
    	target.set(Calendar.MINUTE, 0);
    	target.set(Calendar.SECOND, 0);
    	target.set(Calendar.MILLISECOND, 0);
	}
    
    /**
     * Clearing first drops every field left from getTarget, so the next year from rightNow
     * combines only with the fields set here. rightNow must already be set, which draw does before
     * calling this.
     */
    private void addYear() {
		target.clear();
		target.set(Calendar.YEAR, rightNow.get(Calendar.YEAR) + 1);
    	target.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
    	target.set(Calendar.MONTH, Calendar.NOVEMBER);
    	target.set(Calendar.DAY_OF_WEEK_IN_MONTH, 4);
    	target.set(Calendar.HOUR_OF_DAY, 0);
    	target.set(Calendar.MINUTE, 0);
    	target.set(Calendar.SECOND, 0);
    	target.set(Calendar.MILLISECOND, 0);
	}
    
    /**
     * Closes a stream once it is no longer read; null, for a stream not yet opened, is skipped.
     */
    private void closeStream(InputStream stream) {
    	if (stream == null) return;
    	try {
    		stream.close();
    	} catch (IOException e) {
    	}
    }
    
    /**
     * Parses the background choice, stored as a string with "1" as the default, closes the four
     * streams opened before and opens the four matching ones: wideback and widefront for
     * landscape, back and front for portrait.
     * parseInt throws on a non-numeric value, and a number without all four drawables gives ID 0,
     * whose opening throws.
     */
    private void loadScene() {
    	SharedPreferences config = getSharedPreferences("settings", Context.MODE_PRIVATE); 
    	mBackground = Integer.parseInt(config.getString("mBackground", "1"));
    	closeStream(landBackIs);
    	closeStream(backIs);
    	closeStream(landFrontIs);
    	closeStream(frontIs);
    	landBackIs = this.getResources().openRawResource( this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:drawable/wideback" + mBackground, null, null));
    	backIs = this.getResources().openRawResource( this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:drawable/back" + mBackground, null, null));
    	landFrontIs = this.getResources().openRawResource( this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:drawable/widefront" + mBackground, null, null));
    	frontIs =  this.getResources().openRawResource( this.getResources().getIdentifier("com.meldenor.thanksgiving.turkeys:drawable/front" + mBackground, null, null));
    }

    /**
     * Owns the live sprite sets, the counters that cap each kind at three, and the scroll offsets
     * used to shift every layer.
     */
    class BokehEngine extends AnimationEngine {
    	
        Random randomizer;
        /**
         * Pixel scroll offsets from onOffsetsChanged; the back layer and sprites shift by offsetX,
         * the front layer by twice that.
         */
        int offsetX;
        int offsetY;
        
        int width;
        int height;
        int visibleWidth;
        
        /**
         * Number of each kind currently in its set; iteration spawns a kind only while its count
         * is below three.
         */
        int activePilgrims = 0;
        int activeIndians = 0;
        int activeBlkTurkeys = 0;
        int activeBrnTurkeys = 0;

        /**
         * Each set serves as its own lock; iteration, draw and the create methods hold it while
         * touching the set.
         */
        Set<Pilgrim> pilgrims = new HashSet<Pilgrim>();
        Set<Indian> indians = new HashSet<Indian>();
        Set<Turkey> blkTurkeys = new HashSet<Turkey>();
        Set<Turkey> brnTurkeys = new HashSet<Turkey>();
        
    	/**
    	 * Frame counter that drives spawn intervals; it resets to 0 above two billion, before an
    	 * int would overflow.
    	 */
    	int iterationCount = 0;
    	
    	Paint mainPaint = new Paint();
    	Paint countdownPaint = new Paint();
    	Paint pilgrimPaint = new Paint();
    	Paint turkeyPaint = new Paint();
    	
    	@Override
        public void onCreate(SurfaceHolder surfaceHolder) {
    		super.onCreate(surfaceHolder);
    	        	
    		// Refreshes orientation in case the display rotated after the service loaded its
    		// frames.
    		checkOrientation();

            // By default we don't get touch events, so enable them.
            setTouchEventsEnabled(true);
            randomizer = new Random(System.currentTimeMillis());

            SharedPreferences config = getSharedPreferences("settings", Context.MODE_PRIVATE);
    		// Registers this engine for preference changes, then calls the handler once with a
    		// null key, which the handler ignores.
    		config.registerOnSharedPreferenceChangeListener(this);
    		onSharedPreferenceChanged(config, null);
    		
    		countdownPaint.setAntiAlias(true);
    		countdownPaint.setStrokeWidth(1);
    		countdownPaint.setTextAlign(Paint.Align.CENTER);
    		// The countdown font is loaded from fonts/thanks.ttf in the assets, which must exist.
    		Typeface face=Typeface.createFromAsset(getAssets(),"fonts/thanks.ttf");
    		countdownPaint.setTypeface(face);
    		
    		// Plays a random gobble when the engine starts; soundList must not be empty, or
    		// nextInt throws.
    		playSound(randomizer.nextInt(soundList.size()));
    		// target must be set before the first draw, since the countdown compares against it.
    		getTarget();

        } 
    	
        @Override
    	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    		checkOrientation();
    		
    		// A rotation clears every sprite, because their ground lines and spawn points were
    		// chosen for the old orientation.
    		if (lastOrientation != mOrientation)
    			killall();
    		
    		lastOrientation = mOrientation;
    		
            this.width = width;
            this.height = height;
            visibleWidth = width;
    		super.onSurfaceChanged(holder, format, width, height);	
    	}
    	
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            // draw adds offsetX to each sprite's x and uses it directly as the back layer's x.
            offsetX = xPixelOffset;
            offsetY = yPixelOffset;
        	super.onOffsetsChanged(xOffset, yOffset, xOffsetStep,
                    yOffsetStep, xPixelOffset, yPixelOffset);            
        }
        
        @Override
        public Bundle onCommand(String action, int x, int y, int z,
        		Bundle extras, boolean resultRequested) {
        	
            // A tap or drop sound needs mPro, the matching preference (default true) and the
            // ringer in normal mode, so silent and vibrate modes skip it. Every command is still
            // passed on to the superclass.
            if (mPro) {
        		if ("android.wallpaper.tap".equals(action)) {
        			if (config.getBoolean("mTap", true)) {
	            		AudioManager audioMode = (AudioManager)getSystemService(AUDIO_SERVICE); 
	            		if (audioMode.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) playSound(randomizer.nextInt(soundList.size()));
        			}
            	} 	
            	if ("android.home.drop".equals(action)) {
        			if (config.getBoolean("mDrop", true)) {
	            		AudioManager audioMode = (AudioManager)getSystemService(AUDIO_SERVICE); 
	            		if (audioMode.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) playSound(randomizer.nextInt(soundList.size()));
        			}
            	}
            }
        	return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        @Override
        protected void drawFrame() {
            // lockCanvas can return null, and the frame is then skipped; unlocking in finally
            // posts the canvas even if draw throws, so the surface is never left locked.
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                	draw(c);
                }
            } finally {
                if (c != null) holder.unlockCanvasAndPost(c);
            }
        }
        
        void draw(Canvas c) 
        { 	 
        	
        	// Paints a black fill, the back layer, indians and pilgrims (mPro only), black then
        	// brown turkeys, the front layer and the countdown, in that order, so later layers
        	// cover earlier ones.
        	c.save();
        
        	c.drawColor(Color.BLACK);
        	
        	//draw background & foreground
        	if (mOrientation==0) {
           		// A layer is rebuilt only when the background number has changed since it was last
           		// built for this orientation; otherwise the cached bitmap is reused.
           		if (currentPortraitBack != mBackground) {
           			currentPortraitBack = mBackground;
        		
           			tmpFrame = BitmapFactory.decodeStream(backIs);
        			
        			totalHeight = tmpFrame.getHeight();
        			screenSized = initFrameParams();
		 		
					// theScaler fits the layer height to the display: a 1600-pixel frame on an
					// 800-pixel display gives 0.5, which halves both sides.
					theScaler = screenSized / totalHeight;
	 		
        			// With a desired width, the back layer becomes exactly totalWidth by
        			// newHeight, whatever the frame's aspect ratio.
        			if (totalWidth > 0)
        				theBack = Bitmap.createScaledBitmap(tmpFrame, totalWidth, newHeight, true);
        			else
        				theBack = Bitmap.createScaledBitmap(tmpFrame, (int) (theScaler * tmpFrame.getWidth()), (int) (theScaler * tmpFrame.getHeight()), true);
           		}

	        	c.drawBitmap(theBack, offsetX, 0, mainPaint);
        	} else {
        		if (currentLandscapeBack != mBackground) {
           			currentLandscapeBack = mBackground;
	        		
           			tmpFrame = BitmapFactory.decodeStream(landBackIs);
					
					totalHeight = tmpFrame.getHeight();
					screenSized = initFrameParams();
				 	
					theScaler = screenSized / totalHeight;
				 	
					if (totalWidth > 0)	        	
						landBack = Bitmap.createScaledBitmap(tmpFrame, totalWidth, newHeight, true);
					else
						landBack = Bitmap.createScaledBitmap(tmpFrame, (int) (theScaler * tmpFrame.getWidth()), (int) (theScaler * tmpFrame.getHeight()), true);
           		}

	        	c.drawBitmap(landBack, offsetX, 0, mainPaint);
        	}
        	
        	// Indians are drawn before pilgrims, so pilgrims overlap them; each visibility
        	// preference is read per sprite, and hidden sprites still move in iteration.
        	if (mPro) {
        	
	        	//draw indians
	    		synchronized (indians) {
	    			for (Indian indian : indians) {
	    				if (config.getBoolean("mIndian", true)) {
		    				if (indian.direction==0)
		    					c.drawBitmap(leftIndianList.get(indian.currentStep), indian.x + offsetX, indian.y , pilgrimPaint);
		    				else
		    					c.drawBitmap(rightIndianList.get(indian.currentStep), indian.x + offsetX, indian.y , pilgrimPaint);
	    				}
	        		}
	    		}
	
	        	//draw pilgrims
	    		synchronized (pilgrims) {
	    			for (Pilgrim pilgrim : pilgrims) {	    			
		    			if (config.getBoolean("mPilgrim", true)) {
		    				if (pilgrim.direction==0)
		    					c.drawBitmap(leftPilgrimList.get(pilgrim.currentStep), pilgrim.x + offsetX, pilgrim.y , pilgrimPaint);
		    				else
		    					c.drawBitmap(rightPilgrimList.get(pilgrim.currentStep), pilgrim.x + offsetX, pilgrim.y , pilgrimPaint);
		    			}
	        		}
	    		}
        	}
    		
        	//draw black turkeys
    		synchronized (blkTurkeys) {
    			// direction 0 picks the frame from the left list; any other value picks the
    			// mirrored right frame, both at the sprite's currentStep.
    			for (Turkey turkey : blkTurkeys) {
    				if (config.getBoolean("mTurkey", true)) {
	    				if (turkey.direction==0)
	    					c.drawBitmap(leftBlkTurkeyList.get(turkey.currentStep), turkey.x + offsetX, turkey.y , turkeyPaint);
	    				else
	    					c.drawBitmap(rightBlkTurkeyList.get(turkey.currentStep), turkey.x + offsetX, turkey.y , turkeyPaint);
    				}
        		}
    		}
    		

			//draw brown turkeys
    		synchronized (brnTurkeys) {
    			for (Turkey turkey : brnTurkeys) {
    				if (config.getBoolean("mBrownTurkey", true)) {
	    				if (turkey.direction==0)
	    					c.drawBitmap(leftBrnTurkeyList.get(turkey.currentStep), turkey.x + offsetX, turkey.y , turkeyPaint);
	    				else
	    					c.drawBitmap(rightBrnTurkeyList.get(turkey.currentStep), turkey.x + offsetX, turkey.y , turkeyPaint);
    				}
        		}
    		}
    		
    		if (mOrientation==0) {
           		if (currentPortraitFront != mBackground) {
           			currentPortraitFront = mBackground;
           			tmpFrame = BitmapFactory.decodeStream(frontIs);
		 		
					totalHeight = tmpFrame.getHeight();
					screenSized = initFrameParams();
				 	
					theScaler = screenSized / totalHeight;
				 	
					if (totalWidth > 0)
						theFront = Bitmap.createScaledBitmap(tmpFrame, (int) (totalWidth * 1.5), newHeight, true);
					else
						theFront = Bitmap.createScaledBitmap(tmpFrame, (int) (theScaler * tmpFrame.getWidth()), (int) (theScaler * tmpFrame.getHeight()), true);
           		}

				c.drawBitmap(theFront, offsetX * 2, 0, mainPaint);
        	} else {
        		if (currentLandscapeFront != mBackground) {
           			currentLandscapeFront = mBackground;
           			tmpFrame = BitmapFactory.decodeStream(landFrontIs);
		 		
					totalHeight = tmpFrame.getHeight();
					screenSized = initFrameParams();
				 	
					theScaler = screenSized / totalHeight;
				 	
					if (totalWidth > 0)
						landFront = Bitmap.createScaledBitmap(tmpFrame, (int) (totalWidth * 1.5), newHeight, true);
					else
						landFront = Bitmap.createScaledBitmap(tmpFrame, (int) (theScaler * tmpFrame.getWidth()), (int) (theScaler * tmpFrame.getHeight()), true);
           		}

	        	c.drawBitmap(landFront, offsetX * 2, 0, mainPaint);
        	}
    		
    		// The countdown needs both mPro and the showCountdown preference.
    		if ((mPro) && (config.getBoolean("showCountdown", true))) {
	        	rightNow = Calendar.getInstance();
	    		
	        	// Zeroing the time of day makes rightNow and target both midnights, so their
	        	// difference is a whole number of days.
	        	rightNow.set(Calendar.HOUR_OF_DAY, 0);
	        	rightNow.set(Calendar.MINUTE, 0);
	        	rightNow.set(Calendar.SECOND, 0);
	        	rightNow.set(Calendar.MILLISECOND, 0);
	        	
	            // Once the day has passed, target moves to next year; on the day itself both are
	            // equal and days comes out 0.
	            if (target.getTimeInMillis() < rightNow.getTimeInMillis()) 
	            	addYear();
	            
	            // A day is 86,400,000 ms, so a target three midnights ahead gives 3; rounding keeps
	            // the count whole when a daylight-saving change lies between the two midnights.
	            long days = Math.round((target.getTimeInMillis() - rightNow.getTimeInMillis()) / (1000 * 60 * 60 * 24.0));
	            // Counts above 365 are reduced by 365, so 370 would show as 5.
	            if (days > 365) days -= 365;
	            
	            String countdownText;
	            // 1 and 0 have their own wording; every other value uses the plural form.
	            if (days == 1)
	            	countdownText = "1 day until Thanksgiving!";
	            else if (days == 0)
	            	countdownText = "Happy Thanksgiving!";
	            else
	            	countdownText = days + " days until Thanksgiving!";
	             
	            // The size defaults to 30 and is read on every frame, so a preference change shows
	            // on the next draw.
	            countdownPaint.setTextSize(config.getInt("countdownFontSize", 30));
	            countdownPaint.setColor(Color.BLACK);
	            // Four black copies offset one pixel diagonally form an outline, and the coloured
	            // text is drawn on top. In portrait, y is countdownY percent of the height: 12 on
	            // an 800-pixel display gives 96.
	            if (mOrientation==0) {
		            c.drawText(countdownText, newWidth / 2 + 1, (newHeight * (config.getInt("countdownY", 12) * 0.01f)) + 1, countdownPaint);
		            c.drawText(countdownText, newWidth / 2 + 1, (newHeight * (config.getInt("countdownY", 12) * 0.01f)) - 1, countdownPaint);
		            c.drawText(countdownText, newWidth / 2 - 1, (newHeight * (config.getInt("countdownY", 12) * 0.01f)) + 1, countdownPaint);
		            c.drawText(countdownText, newWidth / 2 - 1, (newHeight * (config.getInt("countdownY", 12) * 0.01f)) - 1, countdownPaint);
		            // countColor is read as an ARGB colour int.
		            countdownPaint.setColor(config.getInt("countColor", 0xFFFF5B00));
		            c.drawText(countdownText, newWidth / 2, newHeight * (config.getInt("countdownY", 12) * 0.01f) , countdownPaint);
	            } else {
		            int tmpY;
		            // Landscape caps countdownY at 70 and scales by 0.014 per unit, so 70 gives
		            // 0.98 of the height and 12 on a 480-pixel display gives about 81.
		            if (config.getInt("countdownY", 12) > 70) tmpY = 70;
		            else tmpY = config.getInt("countdownY", 12);
		            c.drawText(countdownText, newWidth / 2 + 1, (newHeight * (tmpY * 0.014f)) + 1, countdownPaint);
		            c.drawText(countdownText, newWidth / 2 + 1, (newHeight * (tmpY * 0.014f)) - 1, countdownPaint);
		            c.drawText(countdownText, newWidth / 2 - 1, (newHeight * (tmpY * 0.014f)) + 1, countdownPaint);
		            c.drawText(countdownText, newWidth / 2 - 1, (newHeight * (tmpY * 0.014f)) - 1, countdownPaint);
		            countdownPaint.setColor(config.getInt("countColor", 0xFFFF5B00));
		            c.drawText(countdownText, newWidth / 2, newHeight * (tmpY * 0.014f) , countdownPaint);
	            }
    		}
    		
    		c.restore();
	
        }
        
        @Override
        protected void iteration() {
        	// Each set is ticked with circleMode, finished sprites are removed through the
        	// iterator so the loop stays valid, and the active count drops with each one.
        	synchronized (pilgrims) {
	            for (Iterator<Pilgrim> i = pilgrims.iterator(); i.hasNext();) {
	            	Pilgrim pilgrim = i.next();
	            	pilgrim.tick(circleMode);
	                if (pilgrim.isDone()) {
	                    i.remove();
	                    activePilgrims--;
	                }
	            }
            
	            // A new pilgrim may appear only on multiples of 90 and while fewer than three are
	            // active; the other kinds use 100, 80 and 110. Because the counter starts at 0,
	            // the first tick spawns one of each kind. When the pilgrim branch does not spawn,
	            // every 200th frame requests garbage collection.
	            if (activePilgrims < 3 && (iterationCount % 90) == 0) {
	            	createRandomPilgrim();
	            } else if ((iterationCount % 200) == 0) {
	            	System.gc();
	            }
        	}

        	synchronized (indians) {
	            for (Iterator<Indian> i = indians.iterator(); i.hasNext();) {
	            	Indian indian = i.next();
	            	indian.tick(circleMode);
	                if (indian.isDone()) {
	                    i.remove();
	                    activeIndians--;
	                }
	        	}
	            
	            if (activeIndians < 3 && (iterationCount % 100) == 0) {
	            	createRandomIndian();
	            }
        	}
            
        	synchronized (blkTurkeys) {
	            for (Iterator<Turkey> i = blkTurkeys.iterator(); i.hasNext();) {
	            	Turkey turkey = i.next();
	            	turkey.tick(circleMode);
	                if (turkey.isDone()) {
	                    i.remove();
	                    activeBlkTurkeys--;
	                }
	            }
            
	            if (activeBlkTurkeys < 3 && (iterationCount % 80) == 0) {
	            	createRandomBlkTurkey();
	            }
        	}
        	
        	synchronized (brnTurkeys) {
	            for (Iterator<Turkey> i = brnTurkeys.iterator(); i.hasNext();) {
	            	Turkey turkey = i.next();
	            	turkey.tick(circleMode);
	                if (turkey.isDone()) {
	                    i.remove();
	                    activeBrnTurkeys--;
	                }
	            }
            
	            if (activeBrnTurkeys < 3 && (iterationCount % 110) == 0) {
	            	createRandomBrnTurkey();
	            }
        	}
            
            if (iterationCount > 2000000000) {
            	iterationCount = 0;
            }
            
            iterationCount++;
            super.iteration();
        }
        
        /**
         * Empties all four sets and zeroes their counters, so spawning restarts from none;
         * onSurfaceChanged calls it when the orientation changes.
         */
        protected void killall()
        {
        	pilgrims.removeAll(pilgrims);
        	indians.removeAll(indians);
        	blkTurkeys.removeAll(blkTurkeys);
        	brnTurkeys.removeAll(brnTurkeys);
        	activePilgrims = 0;
        	activeIndians =0;
        	activeBlkTurkeys = 0;
        	activeBrnTurkeys = 0;
        	System.gc();
        }
        

        /**
         * Speed is 12 minus 0 to 3, so 9 to 12, and the starting frame is random. nextInt(100)
         * above 50 holds for 49 of the 100 values, so direction 0 is slightly less likely than
         * direction 1. Direction 0 starts at x -162 with width + 162 as the far value; direction 1
         * starts 162 past the right edge plus the scroll distance, with -162 as the far value.
         */
        void  createRandomPilgrim() {
        	int speed = 12 - randomizer.nextInt(4);
        	int currentStep = randomizer.nextInt(leftPilgrimList.size());
        	float y;
        	// The ground line is 0.59 of the height in portrait and 0.54 in landscape; turkeys use
        	// 0.62 and 0.56.
        	if (mOrientation==0)
        		y = (newHeight * 0.59f);
        	else
        		y = (newHeight * 0.54f);
        	float x;
        	float end;
        	int direction;
        	Bitmap bitmap;
        	if (randomizer.nextInt(100) > 50) {
        		x = -162;
        		end = width + 162;
        		direction = 0;
        		bitmap = leftPilgrimList.get(0);
        	} else {
        		x = newWidth + Math.abs(offsetX) + 162;
        		end = -162;
        		direction = 1;
        		bitmap = rightPilgrimList.get(0);
        	}
        	
        	// The bounds passed are the display size grown by the absolute scroll offsets.
        	Pilgrim pilgrim = new Pilgrim(x, end, y, speed, bitmap,
        			newWidth + Math.abs(offsetX),
        			newHeight + Math.abs( offsetY), direction, currentStep);
        	synchronized (pilgrims) {
        		pilgrims.add(pilgrim);
        	}
            activePilgrims++;
        }
        
        void  createRandomIndian() {
        	int speed = 12 - randomizer.nextInt(4);
        	int currentStep = randomizer.nextInt(leftIndianList.size());
        	float y;
        	if (mOrientation==0)
        		y = (newHeight * 0.59f);
        	else
        		y = (newHeight * 0.54f);
        	float x;
        	float end;
        	int direction;
        	Bitmap bitmap;
        	if (randomizer.nextInt(100) > 50) {
        		x = -162;
        		end = width + 162;
        		direction = 0;
        		bitmap = leftIndianList.get(0);
        	} else {
        		x = newWidth + Math.abs(offsetX) + 162;
        		end = -162;
        		direction = 1;
        		bitmap = rightIndianList.get(0);
        	}
        	
        	Indian indian = new Indian(x, end, y, speed, bitmap,
        			newWidth + Math.abs(offsetX),
        			newHeight + Math.abs( offsetY), direction, currentStep);
        	synchronized (indians) {
        		indians.add(indian);
        	}
            activeIndians++;
        }
        
        void  createRandomBlkTurkey() {
        	// Turkeys are faster, 12 to 15, and use a 226-pixel margin instead of 162.
        	int speed = 15 - randomizer.nextInt(4);
        	int currentStep = randomizer.nextInt(leftBlkTurkeyList.size());
        	float y;
        	if (mOrientation==0)
        		y = (newHeight * 0.62f);
        	else
        		y = (newHeight * 0.56f);
        	float x;
        	float end;
        	int direction;
        	Bitmap bitmap;
        	if (randomizer.nextInt(100) > 50) {
        		x = -226;
        		end = width + 226;
        		direction = 0;
        		bitmap = leftBlkTurkeyList.get(0);
        	} else {
        		x = newWidth + Math.abs(offsetX) + 226;
        		end = -226;
        		direction = 1;
        		bitmap = rightBlkTurkeyList.get(0);
        	}
        	
        	Turkey turkey = new Turkey(x, end, y, speed, bitmap,
        			newWidth + Math.abs(offsetX),
        			newHeight + Math.abs( offsetY), direction, currentStep);
        	synchronized (blkTurkeys) {
        		blkTurkeys.add(turkey);
        	}
            activeBlkTurkeys++;
        }
        
       void  createRandomBrnTurkey() {
        	int speed = 15 - randomizer.nextInt(4);
        	int currentStep = randomizer.nextInt(leftBrnTurkeyList.size());
        	float y;
        	if (mOrientation==0)
        		y = (newHeight * 0.62f);
        	else
        		y = (newHeight * 0.56f);
        	float x;
        	float end;
        	int direction;
        	Bitmap bitmap;
        	if (randomizer.nextInt(100) > 50) {
        		x = -226;
        		end = width + 226;
        		direction = 0;
        		bitmap = leftBrnTurkeyList.get(0);
        	} else {
        		x = newWidth + Math.abs(offsetX) + 226;
        		end = -226;
        		direction = 1;
        		bitmap = rightBrnTurkeyList.get(0);
        	}
        	
        	Turkey turkey = new Turkey(x, end, y, speed, bitmap,
        			newWidth + Math.abs(offsetX),
        			newHeight + Math.abs( offsetY), direction, currentStep);
        	synchronized (brnTurkeys) {
        		brnTurkeys.add(turkey);
        	}
            activeBrnTurkeys++;
        }
        
        
        /**
         * A null key, as in the call from onCreate, changes nothing. A new mBackground reopens the
         * scene streams, and draw then sees that the number differs from the cached one and
         * rebuilds the layers. This handler can only turn mPro on, never off.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        	if (key != null) {
	        	if (key.equals("mBackground")) 
	        		loadScene();
	        	else if (key.equals("kemopetrol"))
	                if (config.getString("kemopetrol", "").equals("sauna")) 
	                	mPro = true;
        	}
       }
    }
}
