/*
 * Builds one RemoteViews for a set of widgets from a RemoteInfo and pushes it through
 * AppWidgetManager. The system's onUpdate passes the service's shared _dashInfo together with its
 * own widget ids. notifyChange passes a given info with null ids, so performUpdate looks up every
 * widget of this provider. performUpdate picks a layout by state and wires that layout's buttons.
 * It then adds, for every state, the tap that opens MainActivity and the background settings from
 * the default preferences.
 */
package com.garmerex.android.sqzctrl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Home-screen widget showing the shared now-playing state (ServerManager._dashInfo), one layout
 * per RemoteInfo.States. Player buttons send the REMOTE_* broadcasts the service listens to;
 * connect and disconnect start the service.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		performUpdate(context, ServerManager._dashInfo, appWidgetIds);
	}

	static void notifyChange(Context context, RemoteInfo info) {
		performUpdate(context, info, null);
	}

	/**
	 * Null ids update every widget of this provider. Status listeners call it from their own
	 * threads, so one update runs at a time and each reads the info as it is then.
	 */
	static synchronized void performUpdate(Context context, RemoteInfo info, int[] appWidgetIds) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (appWidgetIds == null)
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A local copy, so the substitution below leaves info.state itself unchanged.
		RemoteInfo.States state = info.state;
		// Without the background connection the service stops with the app, so a disconnected
		// widget says so instead of offering to connect.
		if (state == RemoteInfo.States.CONNECT && !prefs.getBoolean("bgConnected", true))
			state = RemoteInfo.States.NO_BGCONNECT;
		RemoteViews views;
		switch (state) {
		case NORMAL:
			views = new RemoteViews(context.getPackageName(), R.layout.widget_normal);
			views.setTextViewText(R.id.title, info.title);
			views.setTextViewText(R.id.artist, info.artist);
			// trackIndex counts from zero, so the first of 12 tracks reads "1/12".
			views.setTextViewText(R.id.song_num, (info.trackIndex + 1) + "/" + info.trackCount);
			views.setViewVisibility(R.id.song_num,
					prefs.getBoolean("widgetShowSongNum", true) ? View.VISIBLE : View.GONE);
			// Both values are rounded to ints for the bar, e.g. 215.6 and 30.4 give a maximum of
			// 216 and a position of 30.
			views.setProgressBar(R.id.progress, (int) Math.round(info.duration),
					(int) Math.round(info.progress), false);
			views.setImageViewResource(R.id.play, info.isPlaying ? R.drawable.dash_pause : R.drawable.dash_play);
			// Only a resource id is applied; any other art value leaves the image from the freshly
			// inflated layout.
			if (info.albumArt instanceof Number)
				views.setImageViewResource(R.id.album_art, ((Number) info.albumArt).intValue());
			// Player buttons only reach receivers that are already listening, while close goes
			// through setService.
			setBroadcast(context, views, R.id.voldn, ServerManager.REMOTE_VOLDN);
			setBroadcast(context, views, R.id.volup, ServerManager.REMOTE_VOLUP);
			setBroadcast(context, views, R.id.rew, ServerManager.REMOTE_REW);
			setBroadcast(context, views, R.id.play, ServerManager.REMOTE_PLAY);
			setBroadcast(context, views, R.id.fwd, ServerManager.REMOTE_FWD);
			setService(context, views, R.id.close, ServerManager.REMOTE_DISCONNECT);
			break;
		case NOPLAYER:
			views = new RemoteViews(context.getPackageName(), R.layout.widget_noplayer);
			setService(context, views, R.id.close, ServerManager.REMOTE_DISCONNECT);
			break;
		case RECONNECT:
			views = new RemoteViews(context.getPackageName(), R.layout.widget_reconnect);
			setService(context, views, R.id.retry, ServerManager.REMOTE_CONNECT);
			break;
		case CONNECTING:
			views = new RemoteViews(context.getPackageName(), R.layout.widget_cancel_connect);
			setService(context, views, R.id.cancel_button, ServerManager.REMOTE_DISCONNECT);
			break;
		case NO_BGCONNECT:
			views = new RemoteViews(context.getPackageName(), R.layout.widget_no_bgconnect);
			// No button is wired here; the only tap is the content tap set below.
			break;
		case NOSERVER:
			views = new RemoteViews(context.getPackageName(), R.layout.widget_noserver);
			setService(context, views, R.id.retry, ServerManager.REMOTE_CONNECT);
			break;
		// CONNECT and any state without a case of its own get the connect layout.
		default:
			views = new RemoteViews(context.getPackageName(), R.layout.widget_connect);
			setService(context, views, R.id.connect, ServerManager.REMOTE_CONNECT);
		}
		// This is set for whichever layout was chosen, so each of them needs a content_view.
		views.setOnClickPendingIntent(R.id.content_view, PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		// Background: a colour layer (hidden when transparent) and the player's backdrop image.
		views.setViewVisibility(R.id.bg_color,
				prefs.getBoolean("widgetBgTransparent", false) ? View.GONE : View.VISIBLE);
		// The opacity setting, from 0 to 1, becomes an alpha from 0 to 255; the default 0.5 gives
		// (int) 127.5 = 127.
		views.setInt(R.id.bg_color, "setImageAlpha", (int) (prefs.getFloat("widgetBgOpacity", 0.5f) * 255));
		// A bg of 0 means there is no backdrop resource; bgDarkness is used directly as the image
		// alpha.
		if (prefs.getBoolean("widgetUseBgImage", false) && info.bg != 0) {
			views.setViewVisibility(R.id.bg_image, View.VISIBLE);
			views.setImageViewResource(R.id.bg_image, info.bg);
			views.setInt(R.id.bg_image, "setImageAlpha", info.bgDarkness);
		} else {
			views.setViewVisibility(R.id.bg_image, View.GONE);
		}
		// When the ids were null, they were replaced above by all of this provider's widget ids.
		manager.updateAppWidget(appWidgetIds, views);
	}

	private static void setBroadcast(Context context, RemoteViews views, int viewId, String action) {
		// Intents that differ only in action still count as distinct, so each button keeps its own
		// PendingIntent despite the shared request code 0.
		views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, 0, new Intent(action), 0));
	}

	private static void setService(Context context, RemoteViews views, int viewId, String action) {
		// The intent names ServerManager explicitly, so the click delivers the action to the
		// service and starts it if needed.
		views.setOnClickPendingIntent(viewId, PendingIntent.getService(context, 0,
				new Intent(action, null, context, ServerManager.class), 0));
	}
}
