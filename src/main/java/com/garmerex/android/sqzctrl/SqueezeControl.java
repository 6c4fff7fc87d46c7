package com.garmerex.android.sqzctrl;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.Map;
import java.util.Random;

/**
 * Application state shared by all screens: sizes from the display density, the image loaders with
 * their display options, the per-player backgrounds and the ids this client reports to servers.
 */
public class SqueezeControl extends Application {
	/**
	 * Background choices by index: 0 is a custom image file, the others are drawables.
	 */
	public static final int[] BG_CHOICES = { 0, R.drawable.bg_azure, R.drawable.bg_black, R.drawable.bg_blue,
		R.drawable.bg_cyan, R.drawable.bg_gray, R.drawable.bg_green, R.drawable.bg_indigo, R.drawable.bg_magenta,
		R.drawable.bg_orange, R.drawable.bg_red, R.drawable.bg_rose, R.drawable.bg_violet, R.drawable.bg_yellow };

	public static float pixelDensity;
	public static int iconSize, bigIconSize, mediumArtSize, largeArtSize, maxBgSize;
	public static ImageSize iconImageSize, bigIconImageSize, mediumArtImageSize, largeArtImageSize;
	public static ImageLoader imageLoader, seqImageLoader;
	public static DisplayImageOptions artworkIconOptions, artworkMediumOptions, artworkLargeOptions, menuIconOptions, bgOptions;
	public static Map<String, PlayerBgInfo> playerBgSettings;
	public static boolean autoConnect, firstInstall, newVersion, isSBPlayerRunning;
	public static String MAC, UUID;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		pixelDensity = dm.density;
		iconSize = (int)(48 * pixelDensity + 0.5f);
		bigIconSize = (int)(96 * pixelDensity + 0.5f);
		mediumArtSize = (int)(160 * pixelDensity + 0.5f);
		largeArtSize = (int)(320 * pixelDensity + 0.5f);
		// The background covers the whole screen in either orientation.
		maxBgSize = Math.max(dm.widthPixels, dm.heightPixels);
		iconImageSize = new ImageSize(iconSize, iconSize);
		bigIconImageSize = new ImageSize(bigIconSize, bigIconSize);
		mediumArtImageSize = new ImageSize(mediumArtSize, mediumArtSize);
		largeArtImageSize = new ImageSize(largeArtSize, largeArtSize);

		imageLoader = new ImageLoader() {};
		imageLoader.init(new ImageLoaderConfiguration.Builder(this).build());
		// Backgrounds are loaded one at a time, so the last one asked for is the last one shown.
		seqImageLoader = new ImageLoader() {};
		seqImageLoader.init(new ImageLoaderConfiguration.Builder(this).threadPoolSize(1).build());
		artworkIconOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_cover_small)
				.showImageOnFail(R.drawable.no_cover_small).cacheInMemory(true).cacheOnDisc(true).build();
		artworkMediumOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_cover_medium)
				.showImageOnFail(R.drawable.no_cover_medium).cacheInMemory(true).cacheOnDisc(true).build();
		artworkLargeOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.no_cover)
				.showImageOnFail(R.drawable.no_cover).cacheInMemory(true).cacheOnDisc(true).build();
		menuIconOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		// Not kept in the memory cache: BackgroundHelper recycles the bitmap it replaces.
		bgOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences privData = getSharedPreferences("private_data", MODE_PRIVATE);
		// Written by BackgroundHelper as a JSON map of player id to PlayerBgInfo.
		playerBgSettings = (Map<String, PlayerBgInfo>)JSON.parse(appPrefs.getString("playerBg", "{}"));
		autoConnect = appPrefs.getBoolean("autoConnect", true);

		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		int storedVersion = privData.getInt("versionCode", -1);
		firstInstall = storedVersion == -1;
		newVersion = !firstInstall && storedVersion < versionCode;
		privData.edit().putInt("versionCode", versionCode).apply();

		// Both ids are made once and kept, so servers see the same client on every start.
		MAC = appPrefs.getString("mac", "");
		UUID = appPrefs.getString("uuid", "");
		if (MAC.length() == 0) {
			Random rnd = new Random();
			// 02: a locally administered address
			MAC = String.format("02:%02x:%02x:%02x:%02x:%02x", rnd.nextInt(256), rnd.nextInt(256),
					rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
			appPrefs.edit().putString("mac", MAC).apply();
		}
		if (UUID.length() == 0) {
			UUID = java.util.UUID.randomUUID().toString().replace("-", "");
			appPrefs.edit().putString("uuid", UUID).apply();
		}
	}
}
