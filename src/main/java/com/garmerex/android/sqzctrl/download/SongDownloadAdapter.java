/*
 * Shows download rows from a cursor, each with a title, a progress bar and a start/pause button
 * whose look depends on the row's status. newView inflates and wires one row and caches its
 * children in a ViewHolder, and bindView fills that holder from the cursor's "title", "progress",
 * "_id", "ticket" and "status" columns. The button carries the row's ids and a command as tags for
 * the listener given through setStartStopListener, which must be set before rows are created.
 */
package com.garmerex.android.sqzctrl.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmerex.android.sqzctrl.R;
import com.garmerex.android.sqzctrl.SqueezeControl;

public class SongDownloadAdapter extends CursorAdapter {
	private LayoutInflater _mInflater;
	private View.OnClickListener _startStopListener;

	public SongDownloadAdapter(Context ctx) {
		// No cursor yet and flags 0, so rows appear only once a cursor is supplied later and no
		// auto-requery observer is registered.
		super(ctx, null, 0);
		_mInflater = LayoutInflater.from(ctx);
	}

	public View newView(Context context, Cursor cursor,
			ViewGroup group) {
		// Make an ItemView for the list
		ViewHolder v = new ViewHolder();
		ViewGroup.LayoutParams layoutParams;
		v.itemHolder = (ViewGroup) _mInflater.inflate(R.layout.row_download_song, group, false);
		layoutParams = v.itemHolder.getLayoutParams();
		// Adds 10 density-scaled pixels, rounded; at density 2.0 that is (int)(20.5) = 20 extra
		// pixels.
		layoutParams.height += (int) (10*SqueezeControl.pixelDensity+0.5f);
		v.itemHolder.setLayoutParams(layoutParams);
		_mInflater.inflate(R.layout.ll2textvert, v.itemHolder, true);
		_mInflater.inflate(R.layout.progress, v.itemHolder, true);
		v.title=(TextView)v.itemHolder.findViewById(R.id.line_a);
		v.progress=(ProgressBar)v.itemHolder.findViewById(R.id.progress);
		
		v.button=(Button)v.itemHolder.findViewById(R.id.button);
		v.button.setFocusable(true);
		// The listener is read once here, so rows made before setStartStopListener keep a null
		// listener.
		v.button.setOnClickListener(_startStopListener);
		v.itemHolder.setTag(v);
		return v.itemHolder;
	}

	@Override
	public void bindView(View view, Context context,
			Cursor cursor) {
		ViewHolder v = (ViewHolder) view.getTag();
		
		v.title.setText(cursor.getString(cursor.getColumnIndex("title")));
		// The stored fraction becomes a 0–100 value, e.g. 0.456 gives 46.
		v.progress.setProgress(Math.round(cursor.getFloat(cursor.getColumnIndex("progress"))*100));
		
		// These tags let the shared click listener tell which download, ticket and list row was
		// pressed.
		v.button.setTag(R.id.DownloadId, cursor.getLong(cursor.getColumnIndex("_id")));
		v.button.setTag(R.id.Ticket, cursor.getLong(cursor.getColumnIndex("ticket")));
		v.button.setTag(R.id.position, cursor.getPosition());
		
		switch (cursor.getInt(cursor.getColumnIndex("status"))) {
		case DownloadManager.STATUS_SUCCESSFUL:
			v.button.setVisibility(Button.INVISIBLE);
			break;
		// Status -1 offers an orange start button tagged with the start command.
		case -1:
			v.button.setText(R.string.download_start);
			v.button.setBackgroundResource(R.drawable.round_button_orange);
			v.button.setTag(R.id.cmd, R.id.download_start);
			v.button.setVisibility(Button.VISIBLE);
			break;
		// Every other status shows a green pause button tagged with the stop command.
		default:
			v.button.setText(R.string.pause);
			v.button.setBackgroundResource(R.drawable.round_button_green);
			v.button.setTag(R.id.cmd, R.id.download_stop);
			v.button.setVisibility(Button.VISIBLE);
			break;
		}
	}

	/**
	 * One row layout only, so every recycled view has a ViewHolder tag for bindView.
	 */
	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public void setStartStopListener(View.OnClickListener listener) {
		this._startStopListener = listener;
	}	

	/**
	 * Caches child views so bindView avoids repeated findViewById lookups.
	 */
	public static class ViewHolder {
		ViewGroup itemHolder;
		TextView title;
		ProgressBar progress;
		Button button = null;
	}

}
