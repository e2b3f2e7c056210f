package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this class, which android-all 15 lacks;
 * without it WallpaperManager.getInstance throws NoClassDefFoundError under test.
 */
public final class WallpaperDescription {
}
