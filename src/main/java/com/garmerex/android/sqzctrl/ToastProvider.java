/*
 * Shows short messages either as a custom toast or, when ensureServer is set, as a local broadcast
 * of the message strings under the server-manager category. Both message overloads first turn each
 * literal backslash-n sequence into a space. They then either build the intent or inflate the
 * custom_toast layout and fill its text and art views. The private overload posts the finished
 * toast to the given handler, so it is shown on that handler's thread. The broadcast manager is
 * created on first use and kept in a static field shared by every call.
 */
package com.garmerex.android.sqzctrl;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

class ToastProvider {
	
	/**
	 * Created from the context of the first call that broadcasts and reused afterwards.
	 */
	private static android.support.v4.content.LocalBroadcastManager localBroadcastManager = null;
	
	/**
	 * A Number icon is taken as a drawable resource id, and any other icon is cast to String and
	 * loaded as a URL. The art view is made visible only when both icon and view are non-null, so
	 * passing nulls leaves it as the caller set it.
	 */
	private static void showCustomToast(final Context context, final android.os.Handler handler, final View toastView, final Object icon, final ImageView artView) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// set logo if present
				if (icon!=null && artView!=null) {
					artView.setVisibility(View.VISIBLE);
					// number is local resource id
					if (icon instanceof Number)
						artView.setImageResource(((Number)icon).intValue());
					// string is url
					else
						SqueezeControl.imageLoader.displayImage((String)icon, artView, SqueezeControl.artworkIconOptions);
				}
				// set gravity and show toast
				Toast toast = new Toast(context);
				// The offset is 60 density-independent pixels below the top, so a density of 2.0
				// gives 120 px.
				toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, (int)(60 * SqueezeControl.pixelDensity));
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(toastView);
				toast.show();
			}
		});
	}
	
	static void showCustomToast(Context context, android.os.Handler handler, boolean ensureServer,
			String value1, Object icon, String value2) {
		// forward messages to the server manager
		if (ensureServer) {
			ArrayList<String> value = new ArrayList<String>();
			// The regex "\\\\n" matches a backslash followed by n, not a real newline character.
			if (value1!=null)
				value.add(value1.replaceAll("\\\\n", " "));
			if (value2!=null)
				value.add(value2.replaceAll("\\\\n", " "));
			Intent intent = new Intent("com.garmerex.android.sqzctrl.SERVER_MESSAGE")
				.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER")
				.putExtra("messages", value.toArray(new String[value.size()]));
			// The coverArt extra is an int for a resource id and a String otherwise, so a receiver
			// has to handle both types.
			if (icon!=null) {
				if (icon instanceof Number)
					intent.putExtra("coverArt", ((Number)icon).intValue());
				else
					intent.putExtra("coverArt", (String)icon);
			}
			if (localBroadcastManager==null)
				localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
			localBroadcastManager.sendBroadcast(intent);
		} else {
			// init toast
			final View toastView = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
			TextView artist = (TextView)toastView.findViewById(R.id.artist_name);
			TextView album = (TextView)toastView.findViewById(R.id.album_name);
			ImageView artView = (ImageView)toastView.findViewById(R.id.toast_art);
			// A text view stays at its layout visibility when its value is null.
			if (value1!=null) {
				artist.setVisibility(View.VISIBLE);
				artist.setText(value1.replaceAll("\\\\n", " "));
			}
			if (value2!=null) {
				album.setVisibility(View.VISIBLE);
				album.setText(value2.replaceAll("\\\\n", " "));
			}
			showCustomToast(context, handler, toastView, icon, artView);
		}
	}
	
	/**
	 * Every item is cast to String, so passing a non-String argument throws ClassCastException.
	 */
	static void showCustomToast(final Context context, final android.os.Handler handler, boolean ensureServer, Object... value) {
		// forward messages to the server manager
		if (ensureServer) {
			ArrayList<String> message = new ArrayList<String>();
			for (Object item:value) {
				String v = (String)item;
				if (v!=null)
					message.add(v.replaceAll("\\\\n", " "));
			}
			if (localBroadcastManager==null)
				localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
			localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SERVER_MESSAGE")
				.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER")
				.putExtra("messages", message.toArray(new String[message.size()])));
		} else {
			// Cast to LinearLayout so that rows beyond the second can be appended.
			LinearLayout toastView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
			TextView artist = (TextView)toastView.findViewById(R.id.artist_name);
			TextView album = (TextView)toastView.findViewById(R.id.album_name);
			ImageView artView = (ImageView)toastView.findViewById(R.id.toast_art);
			// hide art
			artView.setVisibility(View.GONE);
			int lines = 0;
			for (Object item:value) {
				String v = (String)item;
				if (v!=null) {
					String newText = v.replaceAll("\\\\n", " ");
					// The lines counter only counts non-null items, so nulls leave no gaps. For
					// example, (null, "A", "B", "C") puts A in artist, B in album and C in an
					// added row.
					switch (lines) {
					case 0:
						artist.setVisibility(View.VISIBLE);
						artist.setText(newText);
						break;
					case 1:
						album.setVisibility(View.VISIBLE);
						album.setText(newText);
						break;
					default:
						TextView extra = new TextView(context);
						// Adding 0.5f rounds to the nearest pixel; at density 1.5, 120 dp becomes
						// 180.5 and then 180 px.
						extra.setLayoutParams(new ViewGroup.LayoutParams((int)(120 * SqueezeControl.pixelDensity + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT));
						extra.setGravity(Gravity.CENTER_HORIZONTAL);
						extra.setTextAppearance(context, android.R.style.TextAppearance_Small);
						extra.setText(newText);
						toastView.addView(extra);
					}
					lines++;
				}
			}
			// No toast is shown when every value is null or none are given.
			if (lines>0) {
				showCustomToast(context, handler, toastView, null, null);
			}
		}
	}
	
	/**
	 * Posts a plain short text toast to the handler's thread.
	 */
	static void showToast(final Context context, final android.os.Handler handler, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
