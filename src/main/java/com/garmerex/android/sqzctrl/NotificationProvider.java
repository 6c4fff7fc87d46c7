/*
 * Builds and maintains an ongoing notification that shows the current track and player controls,
 * and keeps the service in the foreground while the notification is shown. Show, update and hide
 * requests are posted to a Handler as Runnables, so they run one after another in order, and
 * isDashShowing makes updates do nothing while hidden. Each update rebuilds the RemoteViews from
 * the shared RemoteInfo. The backdrop is either a built-in drawable, posted at once, or a custom
 * image that the loader decodes, scales through process and hands to onLoadingComplete or
 * onLoadingFailed, which post it. The notification object is the lock shared by updates and loader
 * callbacks because they replace or change its contentView.
 */
package com.garmerex.android.sqzctrl;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garmerex.android.sqzctrl.server.SqueezeCmd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Encapsulates the dashboard UI (and the need to interact with the underlying notification API
 */

class NotificationProvider implements ImageLoadingListener, BitmapProcessor {
	private static final String TAG = "NotificationProvider";
	/**
	 * The background height is 256 dp in pixels, rounded, for example 512 at a density of 2.0; it
	 * is computed once at class load, so pixelDensity must already be set by then.
	 */
	private static final int BG_HEIGHT = (int)(256.0f * SqueezeControl.pixelDensity + 0.5f);
	
	ServerManager service;
	private RemoteInfo info;
	private SharedPreferences appPrefs;
	private Notification notification;
	private Handler mHandler = new Handler();
	boolean isDashShowing = false;
	private ImageSize bgSize = new ImageSize(SqueezeControl.maxBgSize, SqueezeControl.maxBgSize);
	/**
	 * An empty URI or a failed load shows default_bg_notif, decoded images are cached in memory,
	 * and each one passes through this object's process method after decoding.
	 */
	private DisplayImageOptions bgOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_bg_notif).showImageOnFail(R.drawable.default_bg_notif).cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).postProcessor(this).build();

	public NotificationProvider(ServerManager service, RemoteInfo info, SharedPreferences appPrefs) {
		this.service = service;
		this.info = info;
		this.appPrefs = appPrefs;
		// Built once from the current info; updateDashboardView replaces its contentView on every
		// later update.
		notification = makeNotification(service, makeRemoteViews(service, info, appPrefs.getBoolean("notificationProgressBar", true)));
	}

	@TargetApi(16)
	private static Notification makeNotification(Context c, RemoteViews content) {
		// PendingIntent for launching app
		Intent notificationIntent = new Intent(c, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT makes the existing PendingIntent for this request code and intent
		// take the new extras instead of keeping the old ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
		        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// broadcast intent for when the notification is dismissed
		PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(c, 0,
				new Intent("com.garmerex.android.sqzctrl.REMOTE_CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification.Builder builder = new Notification.Builder(c);
		// Ongoing keeps the user from swiping it away, and setOnlyAlertOnce stops the frequent
		// updates from alerting again each time.
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		builder.setContent(content);
		builder.setContentIntent(pendingIntent);
		builder.setDeleteIntent(pendingDeleteIntent);
		builder.setSmallIcon(R.drawable.notif_icon);
		// build() was added in jellybean
		return (Build.VERSION.SDK_INT < 16) ? builder.getNotification() : builder.build();
	}
	
	private static RemoteViews makeRemoteViews(Context c, RemoteInfo info, boolean notifProgressBar) {
		RemoteViews remoteViews;
		// PendingIntent for dash close button
		PendingIntent pendingCloseDashIntent = PendingIntent.getBroadcast(c, 0,
				new Intent("com.garmerex.android.sqzctrl.REMOTE_CLOSE"), 0);
		// NOPLAYER and RECONNECT get status layouts wired only to the close button, and any other
		// state gets the full player layout.
		switch (info.state) {
		case NOPLAYER:
			remoteViews = new RemoteViews(c.getPackageName(), R.layout.dashboard_event);
			remoteViews.setOnClickPendingIntent(R.id.dashboardCloseButton, pendingCloseDashIntent);
			break;
		case RECONNECT:
			remoteViews = new RemoteViews(c.getPackageName(), R.layout.dashboard_disconnected);
			remoteViews.setOnClickPendingIntent(R.id.dashboardCloseButton, pendingCloseDashIntent);
			break;
		default:
			// All broadcasts use request code 0 but different actions, so each button gets its own
			// PendingIntent instead of overwriting the others.
			remoteViews = new RemoteViews(c.getPackageName(), R.layout.dashboard);
			// PendingIntents for the 5 control buttons
			remoteViews.setOnClickPendingIntent(R.id.dashboardLeftButton, PendingIntent.getBroadcast(c, 0,
					new Intent("com.garmerex.android.sqzctrl.REMOTE_VOLDN"), 0));
			remoteViews.setOnClickPendingIntent(R.id.dashboardRightButton, PendingIntent.getBroadcast(c, 0,
					new Intent("com.garmerex.android.sqzctrl.REMOTE_VOLUP"), 0));
			remoteViews.setOnClickPendingIntent(R.id.dashboardFfwdButton, PendingIntent.getBroadcast(c, 0,
					new Intent("com.garmerex.android.sqzctrl.REMOTE_FWD"), 0));
			remoteViews.setOnClickPendingIntent(R.id.dashboardPlayButton, PendingIntent.getBroadcast(c, 0,
					new Intent("com.garmerex.android.sqzctrl.REMOTE_PLAY"), 0));
			remoteViews.setOnClickPendingIntent(R.id.dashboardRwndButton, PendingIntent.getBroadcast(c, 0,
					new Intent("com.garmerex.android.sqzctrl.REMOTE_REW"), 0));
			remoteViews.setOnClickPendingIntent(R.id.dashboardCloseButton, pendingCloseDashIntent);
			// set texts
			remoteViews.setTextViewText(R.id.dashboardSongName, info.title);
			remoteViews.setTextViewText(R.id.dashboardArtistName, info.artist);
			if (notifProgressBar) {
				// Both values are rounded to int, for example a duration of 215.6 and a progress
				// of 30.4 become max 216 and progress 30.
				remoteViews.setProgressBar(R.id.dashboardProgress, (int)Math.round(info.duration), (int)Math.round(info.progress), false);
			} else {
				// With the progress bar preference off, the bar shows as empty, with max 100 and
				// progress 0.
				remoteViews.setProgressBar(R.id.dashboardProgress, 100, 0, false);
			}
			// change play button to match state
		    if (info.isPlaying) {
		    	// setInt calls the named View method by reflection inside the notification's
		    	// process, since RemoteViews cannot hold a view reference.
		    	remoteViews.setInt(R.id.dashboardPlayButton, "setBackgroundResource", R.drawable.dash_pause_button);
		    } else {
		    	remoteViews.setInt(R.id.dashboardPlayButton, "setBackgroundResource", R.drawable.dash_play_button);
		    }
			break;
		}
		return remoteViews;
	}

	final void updateDashboardView() {
		synchronized (notification) {
			// A full rebuild drops any bitmap set earlier, so a custom backdrop is loaded again on
			// each update; cacheInMemory lets repeat loads of the same path be served from memory.
			notification.contentView = makeRemoteViews(service, info, appPrefs.getBoolean("notificationProgressBar", true));
			if (info.bg == 0) {
				// custom image background is shown in the second backdrop view
				notification.contentView.setViewVisibility(R.id.dashboardBackdrop, View.GONE);
				notification.contentView.setViewVisibility(R.id.dashboardBackdrop2, View.VISIBLE);
				// ImageView.setAlpha(int) is used below API 16 and setImageAlpha from 16 on; both
				// take an alpha from 0 to 255 here.
				if (Build.VERSION.SDK_INT < 16) {
					notification.contentView.setInt(R.id.dashboardBackdrop2, "setAlpha", info.bgDarkness);
				} else {
					notification.contentView.setInt(R.id.dashboardBackdrop2, "setImageAlpha", info.bgDarkness);
				}
				// In this branch nothing is posted yet; the notification is shown or refreshed
				// only by the loader callback that follows.
				SqueezeControl.imageLoader.loadImage(info.bgPath, bgSize, bgOptions, this);
			} else {
				notification.contentView.setViewVisibility(R.id.dashboardBackdrop, View.VISIBLE);
				notification.contentView.setViewVisibility(R.id.dashboardBackdrop2, View.GONE);
				if (Build.VERSION.SDK_INT < 16) {
					notification.contentView.setInt(R.id.dashboardBackdrop, "setAlpha", info.bgDarkness);
				} else {
					notification.contentView.setInt(R.id.dashboardBackdrop, "setImageAlpha", info.bgDarkness);
				}
				notification.contentView.setImageViewResource(R.id.dashboardBackdrop, info.bg);
				// Id 1 is used everywhere, so each call replaces the same notification instead of
				// adding a new one.
				service.startForeground(1, notification);
			}
		}
	}

	void hideNotification() {
		// Cancels queued shows and updates so that one of them cannot bring the dashboard back
		// after the close runs.
		mHandler.removeCallbacks(_showDashboard);
		mHandler.removeCallbacks(_updateDashboard);
		mHandler.post(_closeDashboard);
	}

	void notifyChanged() {
		// Goes through the same queue as show and hide, so it runs after any of them posted
		// earlier.
		mHandler.post(_updateDashboard);
	}

	private Runnable _showDashboard = new Runnable() {
		@Override
		public void run() {
			updateDashboardView();
			isDashShowing = true;
		}
	};

	private Runnable _closeDashboard = new Runnable() {
		@Override
		public void run() {
			// Passing true also removes the notification.
			service.stopForeground(true);
			isDashShowing = false;
		}
	};

	private Runnable _updateDashboard = new Runnable() {
		@Override
		public void run() {
			if (isDashShowing) {
				updateDashboardView();
			}
		}
	};

	/**
	 * Removing a queued close first means a hide followed right away by a show leaves the
	 * dashboard shown.
	 */
	void showNotification() {
		// ensure close widget not cued
		mHandler.removeCallbacks(_closeDashboard);
		// finally show it
		mHandler.post(_showDashboard);
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		// no-op
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		Log.w(TAG, "dash bg load failed" + failReason.toString());
		synchronized (notification) {
			// Falls back to the built-in backdrop at full opacity with default_bg, and posts only
			// if the dashboard is showing.
			notification.contentView.setViewVisibility(R.id.dashboardBackdrop2, View.GONE);
			notification.contentView.setViewVisibility(R.id.dashboardBackdrop, View.VISIBLE);
			if (Build.VERSION.SDK_INT < 16) {
				notification.contentView.setInt(R.id.dashboardBackdrop, "setAlpha", 255);
			} else {
				notification.contentView.setInt(R.id.dashboardBackdrop, "setImageAlpha", 255);
			}
			notification.contentView.setImageViewResource(R.id.dashboardBackdrop, R.drawable.default_bg);
			if (isDashShowing) {
				service.startForeground(1, notification);
			}
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		PlayerBgInfo pbi = null;
		synchronized (notification) {
			SqueezeCmd cmdConn = service.getCurrentConnection();
			String playerId = cmdConn != null ? cmdConn.getCurrentPlayerId() : null;
			if (playerId != null) {
				pbi = SqueezeControl.playerBgSettings.get(playerId);
			}
			
			// The per-player setting wins unless it is missing or -1, otherwise the "defaultBg"
			// preference is used, with 1 if unset; the value indexes BG_CHOICES, so it must be
			// within that array's range.
			int bgInt = (pbi != null && pbi.bg != -1) ? pbi.bg : appPrefs.getInt("defaultBg", 1);

			// check if background image preference has changed
			if (SqueezeControl.BG_CHOICES[bgInt] == 0) {
				// A recycled bitmap is skipped, but the notification is still posted if showing.
				if (!loadedImage.isRecycled()) {
			        notification.contentView.setImageViewBitmap(R.id.dashboardBackdrop2, loadedImage);
				}
				// only post update if dash is showing
				if (isDashShowing) {
					service.startForeground(1, notification);
				}
			}
		}
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		// no-op
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		// Any Throwable, OutOfMemoryError included, is logged and null is returned instead of the
		// error reaching the loader.
		Bitmap out = null;
		try {
			// scale and crop to the dashboard background size
			out = Utils.scaleAndCropBitmap(bitmap, BG_HEIGHT, SqueezeControl.maxBgSize);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return out;
	}
}
