/*
 * Shows a help screen as an expandable list: a non-selectable header of legal text, then one group
 * per title string, each with a single web-view child loaded from an app asset. While the screen
 * is visible it starts and binds the server manager service, and from creation to destruction it
 * listens on the local broadcast manager for the exit action so it closes along with the rest of
 * the app. The options menu opens a changelog page in an external viewer when one can handle it.
 */
package com.garmerex.android.sqzctrl;

import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class HelpActivity extends ExpandableListActivity {
	private HelpListAdapter _mAdapter;
	LayoutInflater _mLayoutInflater;
	/**
	 * True from a successful bindService call until onStop or a service disconnect clears it.
	 */
	protected boolean _mBound;
	private LocalBroadcastManager _lbManager;

    /**
     * The callbacks only track the bound flag; the binder argument is not kept.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
		public void onServiceConnected(ComponentName className,
                IBinder service) {
            _mBound = true;
        }

        @Override
		public void onServiceDisconnected(ComponentName name) {
            _mBound = false;
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Applies the saved orientation preference, using -1 when none is stored.
    	setRequestedOrientation(sPrefs.getInt("orientation", -1));
		_mLayoutInflater = getLayoutInflater();
		ExpandableListView lv = getExpandableListView();
		// add the header view
		View header = _mLayoutInflater.inflate(R.layout.help_header, null);
        ((TextView) header.findViewById(R.id.help_legal_restrictions)).setMovementMethod(CustomMovementMethod.getInstance(this));
        ((TextView) header.findViewById(R.id.help_legal_slimdevices)).setMovementMethod(CustomMovementMethod.getInstance(this));
        ((TextView) header.findViewById(R.id.help_legal_apache)).setMovementMethod(CustomMovementMethod.getInstance(this));
		// Passing false makes the header non-selectable, so taps on it are not treated as list
		// item clicks.
		lv.addHeaderView(header, null, false);
		// disable grouping divider
		lv.setDivider(null);
		Resources res = getResources();
		// Both arrays are indexed by group position; a group has a child only if helpData has an
		// entry at that index.
		_mAdapter = new HelpListAdapter(this, res.getStringArray(R.array.helpGroups),
				res.getStringArray(R.array.helpData));
		setListAdapter(_mAdapter);
		IntentFilter filter = new IntentFilter();
		filter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		filter.addAction("com.garmerex.android.sqzctrl.EXIT");
		_lbManager = LocalBroadcastManager.getInstance(this);
		// Registered in onCreate and removed in onDestroy, so the exit broadcast closes this
		// screen even while it is stopped.
		_lbManager.registerReceiver(serverReceiver, filter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help, menu);
        return true;
	}
	private BroadcastReceiver serverReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.garmerex.android.sqzctrl.EXIT".equals(intent.getAction())) {
				finish();
			}
		}
    };

	@Override
	protected void onDestroy() {
		_lbManager.unregisterReceiver(serverReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/changelogs/" + getPackageName() + ".html"));
        // Starts the viewer only if some activity can handle the intent, which avoids an
        // ActivityNotFoundException on devices without one.
        if (getPackageManager().queryIntentActivities(i, 0).size() > 0)
        {
	        startActivity(i);
        }
        return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the service explicitly with the setting action and the extra set to false, then
		// binds to it below.
		startService(new Intent("com.garmerex.android.sqzctrl.SETTING", null, this, ServerManager.class)
				.putExtra("SETTING_EXT_ACTIVITY", false));
        // The flag is set as soon as the bind is made, so a start before it connects does not bind again.
        if (!_mBound) {
	        _mBound = bindService(new Intent(this, ServerManager.class),
	                mConnection, Context.BIND_AUTO_CREATE);
        }
        Utils.setChargeWake(this, PreferenceManager.getDefaultSharedPreferences(this));
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
        // Clearing the flag before unbinding lets the next onStart bind again.
        if (_mBound) {
        	_mBound = false;
	        // Detach existing connection.
	        unbindService(mConnection);
        }
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Feeds the list with at most one child per group; child web views are cached per group, so
	 * each page loads only once.
	 */
	static class HelpListAdapter extends BaseExpandableListAdapter {
		private String[] _groups;
		private String[] _data;
		private WebView[] _dataViews;
		final HelpActivity activity;
		public HelpListAdapter(HelpActivity context, String[] groups, String[] data) {
			activity = context;
			_groups = groups;
			_data = data;
			// One cache slot per data entry; a slot stays null until its group is first expanded.
			_dataViews = new WebView[_data.length];
		}

		public Object getChild(int groupPosition, int childPosition) {
			// childPosition is ignored because each group has at most one child.
			return _data[groupPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			return groupPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			WebView view;
			// create the view only once per group
			if (_dataViews[groupPosition] == null) {
				// only 1 child per group, so we can use
				// groupposition as a shorthand for getting the
				// data resource id
				view = new WebView(activity);
				view.setBackgroundColor(activity.getResources().getColor(R.color.CWHITE));
				view.loadUrl("file:///android_asset/" + _data[groupPosition]);
				_dataViews[groupPosition] = view;
			}
			// convertView is ignored; the cached web view for the group is returned each time, so
			// its loaded page is kept.
			return _dataViews[groupPosition];
		}

		public int getChildrenCount(int groupPosition) {
			// A group beyond the end of the data array gets no child, so it cannot be expanded to
			// a missing page.
			return (groupPosition < _data.length) ? 1 : 0;
		}

		public Object getGroup(int groupPosition) {
			return _groups[groupPosition];
		}

		public int getGroupCount() {
			return _groups.length;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row and its holder when one is given, and inflates a new row only
			// when convertView is null.
			if (convertView == null) {
				holder = new ViewHolder();
				// create view
				convertView = activity._mLayoutInflater.inflate(R.layout.help_list_item, parent, false);
				holder.textView = ((TextView) convertView.findViewById(R.id.help_item_text));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView.setText(_groups[groupPosition]);
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

	/**
	 * Holds the group row's text view so recycled rows can skip findViewById.
	 */
	static class ViewHolder {
		 TextView textView;
	}
}
