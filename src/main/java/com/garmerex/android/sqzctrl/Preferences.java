/*
 * Hosts the app's settings screens as headers that open preference fragments, and ties each
 * setting to a side effect: binding the ServerManager service, sending local broadcasts, or
 * writing JSON into shared preferences. The activity and the server fragment each bind to
 * ServerManager on their own; the binding state is shared with background tasks through the
 * connection object's monitor. Destructive actions go through PrefsConfirmDialogFragment, whose
 * Yes button sends a local broadcast with the caller's category and action, which the calling
 * fragment's receiver handles. Changes that need the server connection rebuilt are reported back
 * to MainActivity through the static result code RECONNECT.
 */
package com.garmerex.android.sqzctrl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.eclipse.jetty.util.ajax.JSON;

import com.garmerex.android.preference.MacAddressPreference;
import com.garmerex.android.sqzctrl.dialog.ConfirmDialog;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * PreferenceActivity shell that loads the header list and keeps the ServerManager binding,
 * orientation and exit handling for every panel it opens.
 */
public class Preferences extends PreferenceActivity {
	private static final String TAG = "Preferences";
	private static final String MAIN_ACTIVITY = "com.garmerex.android.sqzctrl.MainActivity";
    /**
     * Result code the fragments pass to setResult, and store in _resultCode, when they have
     * dropped the server connection so that the calling activity can reconnect.
     */
    public static final int RECONNECT = 12345;

	SharedPreferences _appPrefs = null;

	/**
	 * Set by ManagerConnection once bound and cleared in onStop; UIFragment reads it directly, so
	 * it may be null between onStop and the next bind.
	 */
	protected ServerManager _mService;
	/**
	 * Read and written under the monitor of connection, so that RegisterMediaTask can wait until
	 * the binding completes.
	 */
	protected boolean bound = false;
	protected ServiceConnection connection = new ManagerConnection();
	
	private LocalBroadcastManager _lbManager;

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// PreferenceActivity only instantiates fragment class names accepted here, so any new
		// panel class must be added to this list or its header will fail to open.
		return GeneralFragment.NAME.equals(fragmentName) || UIFragment.NAME.equals(fragmentName) || ServerFragment.NAME.equals(fragmentName) || ServerInfoFragment.NAME.equals(fragmentName) || DownloadFragment.NAME.equals(fragmentName) || WidgetFragment.NAME.equals(fragmentName) || DockChargeFragment.NAME.equals(fragmentName) || PrefsConfirmDialogFragment.NAME.equals(fragmentName);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.fragment_preference_headers, target);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Held for onStart, which reads the saved "orientation" value each time the activity
		// starts.
		_appPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        IntentFilter intentFilter = new IntentFilter();
        // Only intents carrying this category are delivered, so any EXIT broadcast must include it
        // or ExitReceiver never sees it.
        intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
        intentFilter.addAction("com.garmerex.android.sqzctrl.EXIT");
		
		_lbManager = LocalBroadcastManager.getInstance(this);
		_lbManager.registerReceiver(serverReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		// Guards against onDestroy running after onCreate failed before the manager was obtained.
		if (_lbManager != null) {
			_lbManager.unregisterReceiver(serverReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Static, so a RECONNECT recorded by a fragment outlives this activity instance and is
	 * reapplied on each resume; it is never reset to 0 in this class.
	 */
	static int _resultCode = 0;
	@Override
	protected void onResume() {
		super.onResume();

		ComponentName calling = this.getCallingActivity() ;
		// The result is set only when MainActivity started this screen for a result; other callers
		// get no result code.
		if (calling != null && MAIN_ACTIVITY.equals(calling.getClassName())){
			setResult(_resultCode);
		}
	}

	@Override
	public void onStart() {
		// Applies the saved lock before super.onStart; the default -1 equals
		// SCREEN_ORIENTATION_UNSPECIFIED, which leaves rotation free.
		setRequestedOrientation(_appPrefs.getInt("orientation", -1));
		super.onStart();
        // Bind to the ServerManager service
        if (!bound) {
    		Intent mcIntent = new Intent(this, ServerManager.class);
            bindService(mcIntent, connection, Context.BIND_AUTO_CREATE);
        }
        
        Utils.setChargeWake(this, _appPrefs);
        
        EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared before unbinding; unbindService throws when nothing is bound, which the empty
		// catch absorbs.
		bound = false;
		try {
			unbindService(connection);
		} catch (Exception e) { }
        _mService = null;
        
        EasyTracker.getInstance().activityStop(this);
	}
	
	private BroadcastReceiver serverReceiver = new ExitReceiver();
		
    /** Defines callbacks for service binding, passed to bindService() */
    private class ManagerConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to ServerManager, cast the IBinder and get the service instance
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            _mService = binder.getService();
            // Wake up tasks waiting for the binding
            synchronized(this) {
            	// Setting the flag and notifying under the same lock means a waiter that checked
            	// bound=false and called wait() cannot miss the wake-up.
            	bound = true;
            	notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; _mService keeps the old reference until onStop sets it to
            // null.
            bound = false;
        }
    }
    
    
	/**
	 * Shared listener for list preferences whose summary is the "%s" pattern, so the summary is
	 * redrawn with the newly chosen entry.
	 */
	private static class SummaryUpdateListener implements
	OnPreferenceChangeListener {
		// Bit of a hack to update the summary text in all the pref panels.
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Preference.setSummary does nothing when given a value equal to the current one, so a
			// different value is set first; the second call then really changes the summary and
			// redraws it with the selected entry.
			preference.setSummary("dummy");
			preference.setSummary("%s");
			// Returning true lets the framework store the new value as usual.
			return true;
		}
	}
	/**
	 * Static and stateless, so one instance can be attached to preferences in several fragments.
	 */
	protected static OnPreferenceChangeListener prefSummaryUpdate = new SummaryUpdateListener();

	/**
	 * Closes the settings screen when any part of the app broadcasts the EXIT action, filtered in
	 * onCreate by the server-manager category.
	 */
	private class ExitReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if("com.garmerex.android.sqzctrl.EXIT".equals(action)) {
	        	finish();
	        }
		}
	}
	
	/**
	 * Settings for behaviour while docked or charging: stay-awake timeout, saved view mode in
	 * tablet mode, and treating wireless charging as docked.
	 */
	public static class DockChargeFragment extends PreferenceFragment implements OnPreferenceChangeListener {
		protected static final String NAME = "com.garmerex.android.sqzctrl.Preferences$DockChargeFragment";
		private static final String STAY_WAKE = "stayAwake";
		private static final String SAVE_VIEW_MODE = "saveViewMode";
		private static final String WIRELESS_CHARGE_DOCK_MODE  = "wirelessChargeAsDock";
		private SharedPreferences prefs;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The "tabletMode" flag is read from a separate private file, not from the default
			// preferences that the panel edits.
			SharedPreferences privatePrefs = getActivity().getSharedPreferences("private_data", Context.MODE_PRIVATE);
			
			addPreferencesFromResource(R.xml.dock_charge_preference);


			findPreference(STAY_WAKE).setOnPreferenceChangeListener(this);
			
			// The wireless-charge option is turned on only on API levels above 16, so it stays
			// disabled on older devices.
			if (Build.VERSION.SDK_INT > 16) {
				findPreference(WIRELESS_CHARGE_DOCK_MODE).setEnabled(true);
			}
			
			// The view-mode option and its listener are enabled only in tablet mode; otherwise
			// changes to it never reach onPreferenceChange.
			if (privatePrefs.getBoolean("tabletMode", false)) {
				Preference p = findPreference(SAVE_VIEW_MODE);
				p.setEnabled(true);
				p.setOnPreferenceChangeListener(this);
			}
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			if (STAY_WAKE.equals(key)) {
				// The list value arrives as a decimal string, e.g. "30" becomes 30, and is applied
				// immediately so that it takes effect without restarting.
				int timeout = Integer.parseInt((String) newValue, 10);
				Utils.setChargeWake(getActivity(), prefs, timeout);
			} else if (SAVE_VIEW_MODE.equals(key)) {
				int mode = Integer.parseInt((String) newValue, 10);

				// Only on a move from 0 to a positive mode, the current normal tablet view type is
				// copied as the docked one. For example, stored 0 and new "2" copies
				// tabletViewTypeNormal, or FULL_VIEW if unset, into tabletViewTypeDocked. A stored
				// value that is missing counts as 3, so no copy is made.
				if (mode > 0 && prefs.getInt(SAVE_VIEW_MODE, 3) == 0) {
					prefs.edit().putInt("tabletViewTypeDocked", prefs.getInt("tabletViewTypeNormal", LayoutHelper.FULL_VIEW)).apply();
				}
			}

			// Always returns true, so the framework persists the value after these side effects.
			return true;
		}
	}

	public static class DownloadFragment extends PreferenceFragment implements OnPreferenceChangeListener {
		protected static final String NAME = "com.garmerex.android.sqzctrl.Preferences$DownloadFragment";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.download_preferences);
			
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The folder-depth option only applies to the "source" folder structure, so it is
			// greyed out for any other stored value, including the default "none".
			findPreference("downloadFolderDepth").setEnabled("source".equals(appPrefs.getString("downloadFolderStructure", "none")));
			findPreference("downloadFolderStructure").setOnPreferenceChangeListener(this);
			findPreference("downloadBitrate").setOnPreferenceChangeListener(prefSummaryUpdate);
			findPreference("downloadQuality").setOnPreferenceChangeListener(prefSummaryUpdate);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Only downloadFolderStructure uses this listener, so newValue is the new structure
			// choice; the check repeats the one in onCreate for the new value.
			findPreference("downloadFolderDepth").setEnabled("source".equals(newValue));
			return true;
		}

	}
	
	/**
	 * General settings; two of them have effects outside the preference store, handled by
	 * PrefChangeListener.
	 */
	public static class GeneralFragment extends PreferenceFragment {
		protected static final String NAME = "com.garmerex.android.sqzctrl.Preferences$GeneralFragment";
		private Preference.OnPreferenceChangeListener prefChangeListener = new PrefChangeListener();
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.general_preferences);
			
			findPreference("bgConnected").setOnPreferenceChangeListener(prefChangeListener);
			findPreference("pauseOnPhoneCall").setOnPreferenceChangeListener(prefChangeListener);
			
			// The player-category option is turned on only for API levels above 15.
			if (Build.VERSION.SDK_INT > 15) {
				findPreference("sbPlayerCat").setEnabled(true);
			}
		}
		
		private class PrefChangeListener implements OnPreferenceChangeListener {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String key = preference.getKey();
				if ("bgConnected".equals(key)) {
					// Asks ServerManager to refresh its widget through the UPDATE_WIDGET action
					// when background-connection behaviour changes.
					getActivity().startService(new Intent("com.garmerex.android.sqzctrl.UPDATE_WIDGET", null, getActivity(), ServerManager.class));
				} else if ("pauseOnPhoneCall".equals(key)) {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
					if (lbm != null) {
						// Sends a SEND_STATUS request for the player status to the server-manager
						// event category, so listeners can react to the new pause-on-call setting.
						lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.SEND_STATUS").addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER").putExtra("type", "com.garmerex.android.sqzctrl.PLAYER_STATUS"));						
					}
				}
				return true;
			}
		}

	}
	
	/**
	 * Yes/No confirmation whose result is sent back as a local broadcast instead of a callback, so
	 * it keeps working after the fragment that opened it is recreated.
	 */
	public static class PrefsConfirmDialogFragment extends DialogFragment {
		protected static final String NAME = "com.garmerex.android.sqzctrl.Preferences$PrefsConfirmDialogFragment";
		
		/**
		 * message is a string resource id, with -1 meaning no body text; category and type become
		 * the result broadcast's category and action.
		 */
		public static PrefsConfirmDialogFragment newInstance(String title, int message, String category, String type, Object... okParams) {
			PrefsConfirmDialogFragment frag = new PrefsConfirmDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putInt("message", message);
			args.putString("returnCategory", category);
			args.putString("returnType", type);
			// With no trailing arguments Java passes an empty array, so params is then an empty
			// list and not absent; it is copied into an ArrayList so it can go into the Bundle as
			// Serializable.
			if (okParams != null) {
				args.putSerializable("params", new ArrayList<Object>(Arrays.asList(okParams)));
			}
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
	        String title = getArguments().getString("title");
	        int message = getArguments().getInt("message");
	        String category = getArguments().getString("returnCategory");
	        String type = getArguments().getString("returnType");
	        ArrayList params = (ArrayList) getArguments().getSerializable("params");

	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(title);
	        if (message != -1) {
	        	builder.setMessage(message);
	        }
	        // Not cancelable, so the dialog can only close through Yes or No; No has no listener
	        // and sends nothing.
	        builder.setCancelable(false);
	        builder.setPositiveButton("Yes", new ConfirmClickListener(type, category, params));
	        builder.setNegativeButton("No", null);
	        return builder.create();
		}
		
		/**
		 * Sends the confirmation result as an intent whose action is the return type and whose
		 * category is the return category, carrying the original parameters.
		 */
		private class ConfirmClickListener implements DialogInterface.OnClickListener {
			private final String type;
			private final String category;
			private final ArrayList params;
			
			ConfirmClickListener(String type, String category, ArrayList params) {
				this.type = type;
				this.category = category;
				this.params = params;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A receiver only gets this if its filter lists both this action and this
				// category, as the filters of ServerFragment and UIFragment do.
				Intent resultIntent = new Intent(type).addCategory(category);
				if (params != null) {
					resultIntent.putExtra("params", params);
				}
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resultIntent);
			}
		}
	}
	
	/**
	 * Server list screen: shows saved and discovered servers as ServerItem rows, keeps the
	 * selected server, and drops the live connection when the selected server changes. It keeps
	 * its own binding to ServerManager, separate from the activity's.
	 */
	public static class ServerFragment extends PreferenceFragment
	implements OnPreferenceChangeListener, OnPreferenceClickListener {
		private static final String SERVERFRAGMENT_EVENT = "ServerFragment.SERVERFRAGMENT_EVENT";
		private static final String SERVER_DELETE_CONFIRM = "ServerFragment.SERVER_DELETE_CONFIRM";
		private static final String CLEAR_LOGINS_CONFIRM = "ServerFragment.CLEAR_LOGINS_CONFIRM";

		private static final String TAG = "ServerFragment";
		protected static final String NAME = "com.garmerex.android.sqzctrl.Preferences$ServerFragment";
		/**
		 * Parallel to _serverList: index i in both lists is the same saved server, and
		 * deleteServer and saveServer keep the two in step.
		 */
		private ArrayList _serverItemList;
		private PreferenceCategory _savedServers = null;
		private PreferenceCategory _foundServers = null;

		ArrayList _serverList;
		/**
		 * Row whose radio is checked; it may be a saved or a found server, and ServerItem rows
		 * compare against it when they are bound.
		 */
		ServerItem _mSelectedServer = null;
		ServerManager _mService; 
		boolean _mBound = false;
		/**
		 * Marks a selection or timeout change made while the service was not bound;
		 * onServiceConnected acts on it once binding completes.
		 */
		boolean _changed = false;
		private SharedPreferences _appPrefs = null;
		SharedPreferences.Editor _editor = null;
		/**
		 * Index of the saved server being edited in ServerInfoFragment, or -1; kept in instance
		 * state so onResume can refresh that row after returning.
		 */
		int _editIndex = -1;
		private LocalBroadcastManager _lbm;
		private IntentFilter _intentFilter;

		private ServiceConnection mConnection = new ServerServiceConnection();
		private BroadcastReceiver eventReceiver = new ServerEventReceiver();
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        _appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        _editor = _appPrefs.edit();
	        addPreferencesFromResource(R.xml.server_preferences);
	        Preference macPref = findPreference("mac");
	        macPref.setOnPreferenceChangeListener(this);
	        // The title shows the stored MAC, with an empty string if none is stored yet.
	        macPref.setTitle("MAC Address: " + _appPrefs.getString("mac", ""));
	        findPreference("add_server").setOnPreferenceClickListener(this);
	        findPreference("rereg").setOnPreferenceClickListener(this);
	        findPreference("clearLogins").setOnPreferenceClickListener(this);
	        findPreference("defaultMaxNetworkDelay").setOnPreferenceChangeListener(this);
	        
	        PreferenceScreen screen = this.getPreferenceScreen();

	        _serverList = new ArrayList();
	        _serverItemList = new ArrayList();
	        _foundServers = (PreferenceCategory) screen.findPreference("found_servers");
	        _savedServers = (PreferenceCategory) screen.findPreference("saved_servers");

	        if (ServerManager.foundServerList.size() > 0) {
	        	fillFoundServers();
	        }

	        // Rebuilds the saved-servers category from the ServerManager array, skipping null
	        // slots, so list positions match _serverList and not the raw array index when nulls
	        // are present.
	        if (ServerManager.serverList.length > 0) {
	        	_savedServers.removeAll();
	    		ServerItem item;
	    		ServerInfo info;
	    		for (int count = 0; count < ServerManager.serverList.length; count++) {
	    			info = ServerManager.serverList[count];
	    			if (info != null) {
		    			item = new ServerItem(getActivity(), info);
		    			// Selects the saved row that matches the current local server;
		    			// fillFoundServers above may already have set a found row, which this then
		    			// overrides.
		    			if (ServerManager.isEqualCurrentLocalServer(info)) {
		    				_mSelectedServer = item;
		    			}
		    			_savedServers.addPreference(item);
		    			_serverList.add(info);
		    			_serverItemList.add(item);
	    			}
	    		}
	        }
	        _lbm = LocalBroadcastManager.getInstance(getActivity());
	        _intentFilter = new IntentFilter();
	        _intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
	        // The filter has both the service category and this fragment's own category, so it
	        // receives DISCOVERY_SUCCESS as well as the confirmation results from
	        // PrefsConfirmDialogFragment.
	        _intentFilter.addCategory(SERVERFRAGMENT_EVENT);
	        _intentFilter.addAction("com.garmerex.android.sqzctrl.DISCOVERY_SUCCESS");
	        _intentFilter.addAction(SERVER_DELETE_CONFIRM);
	        _intentFilter.addAction(CLEAR_LOGINS_CONFIRM);
	        Intent mcIntent = new Intent(getActivity(), ServerManager.class);
	        // Bound here and not in onStart, so the binding lasts for the fragment's whole life
	        // and is released in onDestroy.
	        getActivity().bindService(mcIntent, mConnection, Context.BIND_AUTO_CREATE);
	        if (savedInstanceState != null) {
	        	_editIndex = savedInstanceState.getInt("editIndex", -1);
	        }
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
        	// If the selected server's settings were edited, drops the connection without starting
        	// discovery again, since the screen is going away, and reports RECONNECT to the
        	// caller.
        	if (_mBound && _mSelectedServer != null && _mSelectedServer._serverInfo.changed) {
        		if (_mService.isConnected()) {
        			disconnectServer(false);
		      		getActivity().setResult(RECONNECT);
		      		_resultCode = RECONNECT;
        		}
        	}
        	_mBound = false;
			try {
				getActivity().unbindService(mConnection);
			} catch (Exception e) { }

        	if (_savedServers != null) {
            	_savedServers.removeAll();
        	}
        	_savedServers = null;
        	// After these are set to null the fragment cannot be used again; onCreate must run
        	// first.
        	_serverList.clear();
        	_serverItemList.clear();
        	_serverList = null;
        	_serverItemList = null;
        	_mSelectedServer = null;
        	_mService = null;
        	_changed = false;
		}
		
		@Override
		public void onPause() {
      		// Saves the current local server before leaving, then stops listening for
      		// confirmations and discovery results.
      		ServerManager.updateCurrentLocalServer(getActivity());
	        _lbm.unregisterReceiver(eventReceiver);

	        // Discovery is stopped only while no server is connected, and only if the service is
	        // bound, which avoids a call on a null _mService.
	        if (_mBound && !_mService.isConnected()) {
	        	_mService.stopDiscovery();
	        }
			super.onPause();
		}
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			if ("defaultMaxNetworkDelay".equals(key)) {
	        	// A new default delay only affects the selected server when that server was found
	        	// by discovery; user-defined servers keep their own value, so nothing is done for
	        	// them.
	        	if (_mSelectedServer != null && !_mSelectedServer._serverInfo.userDefined) {
	        		if (_mBound) {
	        			_changed = false;
	        			if (_mService.isConnected()) {
	        				// disconnectServer(true) restarts discovery so a fresh connection can
	        				// be made with the new value.
	        				disconnectServer(true);
		        			getActivity().setResult(RECONNECT);
				    		_resultCode = RECONNECT;
	        			}
	        		} else {
	        			// Deferred: onServiceConnected sees the flag and disconnects once the
	        			// service is bound.
	        			_changed = true;
	        		}
	        	}
			} else if ("mac".equals(key)) {
				preference.setTitle("MAC Address: " + newValue.toString());
				// Also updates the app-wide static MAC value so the new address is used without
				// reading preferences again.
				SqueezeControl.MAC = newValue.toString();
			}
    		return true;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			if ("add_server".equals(key)) {
				// Adds a blank user-defined server named "New Server"; its details are filled in
				// later through ServerInfoFragment.
				saveServer("New Server", null, null, null);
			} else if ("rereg".equals(key)) {
				// Clears the registration flag so that registration is done again.
				_editor.putBoolean("isMySBRegistered", false);
				_editor.apply();
			} else if ("clearLogins".equals(key)) {					
				// Only opens the confirmation; the logins are cleared in ServerEventReceiver when
				// Yes sends CLEAR_LOGINS_CONFIRM.
				PrefsConfirmDialogFragment.newInstance(getResources().getText(R.string.confirm_server_clearlogins).toString(), R.string.dialog_confirm_action, Preferences.ServerFragment.SERVERFRAGMENT_EVENT, Preferences.ServerFragment.CLEAR_LOGINS_CONFIRM).show(getFragmentManager(), "dialog");
			}
			return true;
		}
		
		@Override
		public void onResume() {
			super.onResume();

			// Registered from resume to pause, so confirmations answered while the fragment is
			// paused are not received.
			_lbm.registerReceiver(eventReceiver, _intentFilter);

			// When not yet bound, discovery is started by onServiceConnected instead.
			if (_mBound) {
				_mService.startDiscovery();
			}
			
			// Coming back from ServerInfoFragment: redraw the edited row's name, make it current
			// again if it is the selected one, and reconnect if the selected server's settings
			// changed.
			if (_editIndex > -1) {
				ServerItem changedServerItem = (ServerItem) _serverItemList.get(_editIndex);
				changedServerItem.refresh();
				if (_mSelectedServer == changedServerItem) {
					ServerManager.setCurrentLocalServer(getActivity(), changedServerItem._serverInfo);
				}
	        	if (_mSelectedServer != null && _mSelectedServer._serverInfo.changed) {
	        		if (!_mBound) {
	        			_changed = true;
	        		} else if (_mService.isConnected()) {
	        			disconnectServer(true);
		        		getActivity().setResult(RECONNECT);
			    		_resultCode = RECONNECT;
	        		}
	        	}
	        	// Cleared after the check so that the same edit does not trigger another reconnect
	        	// in onStart or onDestroy.
	        	changedServerItem._serverInfo.changed = false;
				_editIndex = -1;
			}
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
	        // Saved so that an edit in progress survives recreation and onResume can still find
	        // the row.
	        savedInstanceState.putInt("editIndex", _editIndex);
			super.onSaveInstanceState(savedInstanceState);
		}

		@Override
		public void onStart() {
			super.onStart();
	        // Handles edits made while the fragment was stopped; onDestroy and onResume use the
	        // same check.
	        if (_mBound && _mSelectedServer != null && _mSelectedServer._serverInfo.changed) {
	        	if (_mService.isConnected()) {
	        		disconnectServer(true);
		    		getActivity().setResult(RECONNECT);
		    		_resultCode = RECONNECT;
	        	}
	        }

		}

		/**
		 * Handles the confirmation broadcasts from PrefsConfirmDialogFragment and discovery
		 * results from the service.
		 */
		private class ServerEventReceiver extends BroadcastReceiver {
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (SERVER_DELETE_CONFIRM.equals(action)) {
					ArrayList dialogResult = (ArrayList) intent.getSerializableExtra("params");
					// The first parameter is the list index that ServerItem.onClick passed when
					// opening the delete dialog; it is read as a Number and not cast straight to
					// Integer.
					int index = ((Number)dialogResult.get(0)).intValue();
					deleteServer(index);
				} else if (CLEAR_LOGINS_CONFIRM.equals(action)) {
					ServerManager.clearCurrentLocalServerLogins();
					_editor.remove("savedLogins");
					_editor.apply();
				} else if ("com.garmerex.android.sqzctrl.DISCOVERY_SUCCESS".equals(action)) {
	    			fillFoundServers();
				}
			}
		}
		
		/**
		 * Removes a saved server from both lists, rewrites the stored JSON array, and moves the
		 * selection if needed. For example, with three servers and index 2 selected, deleting it
		 * selects the new last one (index 1); deleting a selected index 0 selects the server that
		 * moved into index 0; deleting the only server leaves no selection.
		 */
		final void deleteServer(int index) {
			_serverList.remove(index);
			ServerItem item = (ServerItem)_serverItemList.remove(index);
			// ServerManager's static array is replaced with a new array built from the list, then
			// saved as JSON in "serverList".
			ServerManager.serverList = (ServerInfo[]) _serverList.toArray(new ServerInfo[_serverList.size()]);
			_editor.putString("serverList", JSON.toString(ServerManager.serverList));
			if (_mSelectedServer == item) {
				if (index >= _serverItemList.size()){
					if (_serverItemList.isEmpty()) {
						_mSelectedServer = null;
					} else {
						_mSelectedServer = (ServerItem) _serverItemList.get(_serverItemList.size() - 1);
					}
				} else {
					_mSelectedServer=  (ServerItem) _serverItemList.get(index);
				}
			}
			
			// With no server left, the stored selection becomes -1 and the current local server is
			// cleared; the connection is dropped now or, if not bound, after binding.
			if (_mSelectedServer == null) {
				_editor.putInt("selectedServer", -1);
				ServerManager.setCurrentLocalServer(getActivity(), null);
				
	        	if (_mBound) {
	        		_changed  = false;
	        		if (_mService.isConnected()) {
	        			disconnectServer(true);
	        		}
	        	} else {
	        		_changed = true;
	        	}
			}
			// One apply writes the list and selection edits queued above together.
			_editor.apply();
			_savedServers.removePreference(item);

        	// The category is never left empty: a placeholder row keyed "no_saved_servers" is
        	// added, which saveServer later looks for and removes.
        	if (_savedServers.getPreferenceCount() == 0) {
            	Preference noItemsPref = new Preference(getActivity());
        		noItemsPref.setKey("no_saved_servers");
        		noItemsPref.setLayoutResource(R.layout.no_items);
        		_savedServers.addPreference(noItemsPref);
        	}
		}

		/**
		 * Creates a user-defined server with the app's default delay and cover-art settings,
		 * appends it, saves the list, and makes it the selection if none exists. Found rows call
		 * this with their own fields to save a copy.
		 */
		protected void saveServer(String name, String address, String port, String macAddr) {
			ServerInfo info = new ServerInfo(name, address, port);
			info.macAddr = macAddr;
			info.userDefined = true;
			info.maxNetworkDelay =  _appPrefs.getInt("defaultMaxNetworkDelay", 20000);
			info.showCoverArtInList = _appPrefs.getBoolean("defaultShowArtInList", true);
			ServerItem serverItem = new ServerItem(getActivity(), info);
			_serverList.add(info);
			_serverItemList.add(serverItem);
			
			ServerManager.serverList = (ServerInfo[]) _serverList.toArray(new ServerInfo[_serverList.size()]);
			_editor.putString("serverList", JSON.toString(ServerManager.serverList));
			_editor.apply();

			if (_mSelectedServer == null) {
				ServerManager.setCurrentLocalServer(getActivity(), info);
				_mSelectedServer = serverItem;
				// The new server is last in the list, so its stored index is size - 1; for example
				// the first saved server gets 0.
				_editor.putInt("selectedServer", _serverList.size() - 1);
				_editor.putString("lastServerInfo", JSON.toString(info));
				_editor.apply();
			}

			// Removes the "no saved servers" placeholder before the first real row is added.
			if (_savedServers.findPreference("no_saved_servers") != null) {
				_savedServers.removeAll();
			}
			_savedServers.addPreference(serverItem);
			
        	final ListView list = (ListView) getView().findViewById(android.R.id.list);
        	// Scrolling is posted so that it runs after the list has laid out the new row.
        	list.post(new ScrollToBottom(list));
		}

        /**
         * Disconnect errors are logged and swallowed so that discovery can still start;
         * connectNext decides whether to search for a server at once.
         */
        final void disconnectServer(boolean connectNext) {
        	try {
        		_mService.disconnect();
        	} catch (Exception e) {
        		Log.e(TAG, "ServiceConnection disconnect error");
        		e.printStackTrace();
        	}
        	if (connectNext) {
        		_mService.startDiscovery();
        	}
        }
        
        /**
         * Rebuilds the found-servers category from a copy of ServerManager's found list, adding a
         * placeholder keyed "no_found_servers" when it is empty. A found row that matches the
         * current local server becomes the selection.
         */
        final void fillFoundServers() {
        	_foundServers.removeAll();
			ServerItem item;
			Iterator<ServerInfo> iter = ServerManager.copyFoundServers().iterator();
			ServerInfo info;
			while (iter.hasNext()) {
				info = iter.next();
				item = new ServerItem(getActivity(), info);
				if (ServerManager.isEqualCurrentLocalServer(info)) {
					_mSelectedServer = item;
				}
				_foundServers.addPreference(item);
			}
        	if (_foundServers.getPreferenceCount() == 0) {
            	Preference noItemsPref = new Preference(getActivity());
        		noItemsPref.setKey("no_found_servers");
        		noItemsPref.setLayoutResource(R.layout.no_items);
        		_foundServers.addPreference(noItemsPref);
 
        	}

		}

        private class ScrollToBottom implements Runnable {
        	private final ListView list;
        	
        	ScrollToBottom(ListView list) {
        		this.list = list;
        	}
        	public void run() {
        		// Scrolls to the adapter's item count, which is one past the last row and
        		// therefore shows the bottom of the list.
        		list.smoothScrollToPosition(list.getAdapter().getCount());
        	}
        }

        /**
         * Completes this fragment's binding and applies any change deferred through _changed, then
         * always starts discovery.
         */
        private class ServerServiceConnection implements ServiceConnection {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
 		        ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
 		        _mService = binder.getService();
 		        _mBound = true;
 		        
 	        	// The flag is cleared before acting so that the deferred reconnect happens only
 	        	// once.
 	        	if (_changed) {
 	        		_changed = false;
 	        		if (_mService.isConnected()) {
 	        			disconnectServer(false);
 	        			getActivity().setResult(RECONNECT);
						_resultCode = RECONNECT;
 	        		}
 	        	}
 	        	_mService.startDiscovery();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.e("Server Fragment", "onServiceDisconnected");
 		        _mBound = false;
			}
        	
        }
        
        /**
         * One server row: user-defined rows use the layout with an edit (delete) button, found
         * rows the one with an add button. Its radio button joins the single selection, which is
         * kept by hand through _mSelectedServer.
         */
        public class ServerItem extends Preference implements OnClickListener, OnCheckedChangeListener {
        	public View _view;
        	public ServerInfo _serverInfo;
        	public RadioButton _radio;
        	
        	public ServerItem(Context context, ServerInfo serverInfo) {
        		super(context, null);
        		
				if (serverInfo.userDefined) {
					this.setLayoutResource(R.layout.server_list_item);
				} else {
					this.setLayoutResource(R.layout.found_server_list_item);
				}
				_serverInfo = serverInfo;				
        	}
			
			@Override
			protected boolean shouldPersist() {
				return false;
			}
			
			@Override
			protected void onBindView(View view) {
				super.onBindView(view);
				_view = view;
				TextView serverName = (TextView) view.findViewById(R.id.server_text);
				serverName.setText(_serverInfo.name);
				serverName.setClickable(true);
				serverName.setOnClickListener(this);
				
				View editButton = view.findViewById(_serverInfo.userDefined ? R.id.server_edit : R.id.server_add);
				editButton.setClickable(true);
				editButton.setOnClickListener(this);

				_radio = (RadioButton) view.findViewById(R.id.server_radio);
				_radio.setOnCheckedChangeListener(this);
				
				// Rows are rebound as the list redraws, so the radio is set for the selected
				// server each time and _view tracks the latest bound view.
				_radio.setChecked(_mSelectedServer == this);
			}
			
			/**
			 * Updates only the name text of the row's last bound view; does nothing if the row has
			 * never been shown.
			 */
			public void refresh() {
				if (_view != null) {
					TextView serverText = (TextView) _view.findViewById(R.id.server_text);
					serverText.setText(_serverInfo.name);
				}
			}
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The radios sit in separate rows with no group, so the previous selection is
					// unchecked here by hand.
					if (_mSelectedServer != null && _mSelectedServer != this) {
						_mSelectedServer.select(false);
					}
					_mSelectedServer = this;
					// For a found server indexOf gives -1, so the stored selection is -1 while
					// lastServerInfo still holds the server's details.
					_editor.putInt("selectedServer", _serverList.indexOf(_serverInfo));
					_editor.putString("lastServerInfo", JSON.toString(_serverInfo));
					_editor.apply();
					
					// Reconnects only when the choice differs from the current server, so
					// rebinding a row and checking its radio again does nothing.
					if (!ServerManager.isEqualCurrentLocalServer(_serverInfo)) {
						ServerManager.setCurrentLocalServer(getActivity(), _serverInfo);
		        		if (_mBound) {
		        			_changed = false;
		        			if (_mService.isConnected()) {
		        				disconnectServer(true);
			        			getActivity().setResult(RECONNECT);
					    		_resultCode = RECONNECT;
		        			}
		        		} else {
		        			_changed = true;
		        		}
					}
				}
			}
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.server_edit) {
					// The edit button deletes after confirmation; the row's list index goes into
					// the dialog's parameters and comes back in SERVER_DELETE_CONFIRM.
					PrefsConfirmDialogFragment.newInstance(getResources().getText(R.string.confirm_server_delete) + " - " + _serverInfo.name, R.string.dialog_confirm_action, Preferences.ServerFragment.SERVERFRAGMENT_EVENT, Preferences.ServerFragment.SERVER_DELETE_CONFIRM, _serverList.indexOf(_serverInfo)).show(getFragmentManager(), "dialog");
				} else if (v.getId() == R.id.server_add) {
					saveServer(_serverInfo.name, _serverInfo.address, _serverInfo.port, _serverInfo.macAddr);
				} else if (v.getId() == R.id.server_text && _serverInfo.userDefined) {
					// Records which row is being edited before the info panel opens, so onResume
					// can refresh it on return.
					_editIndex = _serverList.indexOf(_serverInfo);
					Bundle args = new Bundle();
					args.putInt("serverIndex", _editIndex);						
					((PreferenceActivity) getActivity()).startPreferencePanel(ServerInfoFragment.NAME, args, R.string.server_info, null, null, 0);
				}
			}

			/**
			 * No effect if the row's view has not been bound yet.
			 */
			public void select(boolean isSelected) {
				if (_radio != null) {
					_radio.setChecked(isSelected);
				}
			}
		}
	}
	
	/**
	 * Edits one saved server in place, chosen by the "serverIndex" argument. Every change writes
	 * the whole server list back to preferences and marks the server as changed, which
	 * ServerFragment uses to decide on a reconnect.
	 */
	public static class ServerInfoFragment extends PreferenceFragment
	implements OnPreferenceChangeListener {
		protected static final String NAME = "com.garmerex.android.sqzctrl.Preferences$ServerInfoFragment";

		private ServerInfo _serverInfo;
		private int _index;
		private SharedPreferences.Editor _editor = null;
		/**
		 * The position in this list is the case number in onPreferenceChange, so keys must stay in
		 * this order.
		 */
		private List _fieldList = Arrays.asList("serverName", "serverAddr", "serverPort", "isSSL", 
				"useLogin", "username", "password", "showArtInList", "networkTimeout", "wakeOnLan", "macAddr");

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Preference aPref;
			aPref = findPreference("serverName");
			aPref.setOnPreferenceChangeListener(this);
			((EditText)((EditTextPreference)aPref).getEditText()).setSingleLine();
			aPref.setTitle("Name: " + _serverInfo.name);
			((EditTextPreference)aPref).setText(_serverInfo.name);
			
			aPref = findPreference("serverAddr");
			aPref.setOnPreferenceChangeListener(this);
			((EditText)((EditTextPreference)aPref).getEditText()).setSingleLine();
			aPref.setTitle("Address: " + _serverInfo.address);
			((EditTextPreference)aPref).setText(_serverInfo.address);
			
			aPref = findPreference("serverPort");
			aPref.setOnPreferenceChangeListener(this);
			EditText port = ((EditText)((EditTextPreference)aPref).getEditText());
			port.setSingleLine();
			// Only digits can be typed for the port.
			port.setKeyListener(DigitsKeyListener.getInstance());
			aPref.setTitle("Port: " + _serverInfo.port);
			((EditTextPreference)aPref).setText(_serverInfo.port);
			
			aPref = findPreference("isSSL");
			aPref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference)aPref).setChecked(_serverInfo.isSSL);
			
			aPref = findPreference("useLogin");
			aPref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference)aPref).setChecked(_serverInfo.saveLogin);
			
			aPref = findPreference("username");
			aPref.setOnPreferenceChangeListener(this);
			((EditText)((EditTextPreference)aPref).getEditText()).setSingleLine();
			aPref.setTitle("Username: " + _serverInfo.username);
			((EditTextPreference)aPref).setText(_serverInfo.username);
			
			aPref = findPreference("password");
			aPref.setOnPreferenceChangeListener(this);
			((EditText)((EditTextPreference)aPref).getEditText()).setSingleLine();
			((EditText)((EditTextPreference)aPref).getEditText()).setTransformationMethod(PasswordTransformationMethod.getInstance());
			// The title masks every character, so "abc" shows as "***"; the field itself uses a
			// password transformation.
			aPref.setTitle("Password: " + _serverInfo.password.replaceAll(".", "*"));
			((EditTextPreference)aPref).setText(_serverInfo.password);
			
			aPref = findPreference("showArtInList");
			aPref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference)aPref).setChecked(_serverInfo.showCoverArtInList);
			
			aPref = findPreference("networkTimeout");
			aPref.setOnPreferenceChangeListener(this);
			((ListPreference)aPref).setValue(String.valueOf(_serverInfo.maxNetworkDelay));
			
			aPref = findPreference("wakeOnLan");
			aPref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference)aPref).setChecked(_serverInfo.wakeOnLan);

			aPref = findPreference("macAddr");
			aPref.setOnPreferenceChangeListener(this);
			aPref.setTitle("MAC Address: " + _serverInfo.macAddr);
			((MacAddressPreference)aPref).setText(_serverInfo.macAddr);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        _editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			// The index is taken straight from the arguments and used to read ServerManager's
			// static array, so it must match the saved list at the time the panel opens.
			_index = getArguments().getInt("serverIndex");
			_serverInfo = ServerManager.serverList[_index];
	        addPreferencesFromResource(R.xml.server_info);
		}
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			// A key that is not in _fieldList gives -1 and matches no case, but the list is still
			// saved and the server still marked changed below.
			switch (_fieldList.indexOf(key)) {
			case 0:
				_serverInfo.name = (String) newValue;
				preference.setTitle("Name: " + _serverInfo.name);
				((EditTextPreference)preference).setText(_serverInfo.name);
				break;
			case 1:
				_serverInfo.address = (String) newValue;
				preference.setTitle("Address: " + _serverInfo.address);
				((EditTextPreference)preference).setText(_serverInfo.address);
				break;
			case 2:
				_serverInfo.port = (String) newValue;
				preference.setTitle("Port: " + _serverInfo.port);
				((EditTextPreference)preference).setText(_serverInfo.port);
				break;
			case 3:
				_serverInfo.isSSL = (Boolean) newValue;
				((CheckBoxPreference)preference).setChecked(_serverInfo.isSSL);
				break;
			case 4:
				_serverInfo.saveLogin = (Boolean) newValue;
				((CheckBoxPreference)preference).setChecked(_serverInfo.saveLogin);
				// Turning off saved login clears both credentials in the ServerInfo and in their
				// fields.
				if (!_serverInfo.saveLogin) {
					_serverInfo.username = "";
					_serverInfo.password = "";
					Preference pref;
					pref = findPreference("username");
					pref.setTitle("Username:");
					((EditTextPreference)pref).setText("");
					pref = findPreference("password");
					pref.setTitle("Password:");
					((EditTextPreference)pref).setText("");
					
				}
				break;
			case 5:
				_serverInfo.username = (String) newValue;
				preference.setTitle("Username: " + _serverInfo.username);
				((EditTextPreference)preference).setText(_serverInfo.username);
				break;
			case 6:
				_serverInfo.password = (String) newValue;
				preference.setTitle("Password: " + _serverInfo.password.replaceAll(".", "*"));
				((EditTextPreference)preference).setText(_serverInfo.password);
				break;
			case 7:
				_serverInfo.showCoverArtInList = (Boolean) newValue;
				((CheckBoxPreference)preference).setChecked(_serverInfo.showCoverArtInList);
				break;
			case 8:
				// The list value is parsed as base 10, e.g. "20000" becomes 20000.
				_serverInfo.maxNetworkDelay = Integer.parseInt(newValue.toString(), 10);
				((ListPreference)preference).setValue(String.valueOf(_serverInfo.maxNetworkDelay));
				break;
			case 9:
				_serverInfo.wakeOnLan = (Boolean) newValue;
				((CheckBoxPreference)preference).setChecked(_serverInfo.wakeOnLan);
				if (_serverInfo.wakeOnLan) {
					// Enabling wake-on-LAN shows an information dialog; disabling it shows
					// nothing.
					ConfirmDialog.newInstance(R.string.dialog_wol_enabled_title, getActivity().getString(R.string.dialog_wol_enabled_msg), "", 0, false, null).show(getFragmentManager(), "wakeonlan");								
				}
				break;
			case 10:
				_serverInfo.macAddr = (String) newValue;
				preference.setTitle("MAC Address: " + _serverInfo.macAddr);
				((EditTextPreference)preference).setText(_serverInfo.macAddr);
				break;
			}
			_editor.putString("serverList", JSON.toString(ServerManager.serverList));
			_editor.apply();
    		_serverInfo.changed = true;
			// Returning false stops the framework from saving the value under its own key; the
			// widget is updated by hand above, and the data lives in the ServerInfo and the
			// "serverList" JSON.
			return false;
		}

	}

	/**
	 * Display settings: orientation lock, image orientation lock, media button and lock-screen
	 * controls, and two resets confirmed through PrefsConfirmDialogFragment.
	 */
	public static class UIFragment extends PreferenceFragment
	implements OnPreferenceChangeListener, OnPreferenceClickListener {
		protected static final String NAME = "com.garmerex.android.sqzctrl.Preferences$UIFragment";
		private static final String UIFRAGMENT_EVENT = "UIFragment.UIFRAGMENT_EVENT";
		private static final String RESET_PLAYER_BG_CONFIRM = "UIFragment.RESET_PLAYER_BG_CONFIRM";
		private static final String RESET_HOME_MENU_CONFIRM = "UIFragment.RESET_HOME_MENU_CONFIRM";
		private static final String JUKEBOX_TRACK_INFO = "jukeboxTrackInfo";
		
		private SharedPreferences _appPrefs = null;
		SharedPreferences.Editor _editor = null;
		private LocalBroadcastManager _lbm;
		private IntentFilter _intentFilter;

		/**
		 * Rotations 0 and 90 count as normal and any other as reversed; for example landscape at
		 * 270 is then locked as reverse landscape.
		 */
		private boolean isReverse() {
	        WindowManager winManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
	        switch (winManager.getDefaultDisplay().getRotation()) {
	        case Surface.ROTATION_0:
	        case Surface.ROTATION_90:
	        	return false;
	        default:
	        	return true;
	        }
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        _appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        _editor = _appPrefs.edit();
	        SharedPreferences privatePrefs = getActivity().getSharedPreferences("private_data", Context.MODE_PRIVATE);
			addPreferencesFromResource(R.xml.ui_preferences);
			findPreference("reset_player_bg").setOnPreferenceClickListener(this);
			findPreference("reset_default_home").setOnPreferenceClickListener(this);

			Preference anotherPref = findPreference("orientation_pref");
			anotherPref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference)anotherPref).setChecked(_appPrefs.getInt("orientation",-1) != -1);

			findPreference("lockImageOrientation").setOnPreferenceChangeListener(this);			
			findPreference("useMediaButtons").setOnPreferenceChangeListener(this);			
			findPreference("useLockscreenControls").setOnPreferenceChangeListener(this);
			
			if (privatePrefs.getBoolean("tabletMode", false)) {
				findPreference(JUKEBOX_TRACK_INFO).setEnabled(true);
			}
			
			_intentFilter = new IntentFilter();
	        _intentFilter.addCategory(UIFRAGMENT_EVENT);
	        _intentFilter.addAction(RESET_PLAYER_BG_CONFIRM);
	        _intentFilter.addAction(RESET_HOME_MENU_CONFIRM);
	        _lbm = LocalBroadcastManager.getInstance(getActivity());			
		}
		
		@Override
		public void onPause() {
			super.onPause();
			_lbm.unregisterReceiver(eventReceiver);
		}
		
	    @Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
	    	String key = preference.getKey();
	    	if ("orientation_pref".equals(key)) {
	    		int defaultOrientation;
	    		// Locks to the orientation in use now, using the rotation to pick the reverse
	    		// variant; an orientation that is neither landscape nor portrait leaves rotation
	    		// free.
	    		if ((Boolean)newValue) {
	    			switch (getActivity().getResources().getConfiguration().orientation) {
	        		case Configuration.ORIENTATION_LANDSCAPE:
	        			defaultOrientation = isReverse() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;;
	        			break;
	        		case Configuration.ORIENTATION_PORTRAIT:
	        			defaultOrientation = isReverse() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        			break;
	    			default:
	        			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	    			}
	    		} else {
	    			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	    		}

	    		getActivity().setRequestedOrientation(defaultOrientation);
	    		_editor.putInt("orientation", defaultOrientation).apply();
	    		// Tells other screens that the stored orientation changed so they can apply it.
	    		_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.ORIENTATION_CHANGE"));
	    	} else if ("lockImageOrientation".equals(key)) {
				_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.IMAGE_ORIENTATION_LOCK_CHANGE"));
	    	} else if ("useMediaButtons".equals(key) || "useLockscreenControls".equals(key)) {
				// Registering media buttons needs the activity's bound service, so it is done in a
				// task that waits for the binding.
				new RegisterMediaTask().execute();
	    	}
	    	return true;
	    }

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			
			if ("reset_player_bg".equals(key)) {
				// Only asks for confirmation; the reset runs in UiEventReceiver when
				// RESET_PLAYER_BG_CONFIRM arrives.
				PrefsConfirmDialogFragment.newInstance(getString(R.string.confirm_reset_player_bg), R.string.dialog_confirm_action, UIFRAGMENT_EVENT, RESET_PLAYER_BG_CONFIRM).show(getFragmentManager(), "reset_bg_confirm");
			} else if ("reset_default_home".equals(key)) {
				PrefsConfirmDialogFragment.newInstance(getString(R.string.confirm_reset_home_menu), R.string.dialog_confirm_action, UIFRAGMENT_EVENT, RESET_HOME_MENU_CONFIRM).show(getFragmentManager(), "reset_home_menu_confirm");
			}
			
			return true;
		}
	    private class RegisterMediaTask extends AsyncTask<Void, Void, Boolean> {
	    	
			@Override
			protected Boolean doInBackground(Void... params) {
				// Blocks on the activity's connection monitor until ManagerConnection sets bound
				// and calls notifyAll.
				Preferences activity = (Preferences) getActivity();
				synchronized (activity.connection) {
					if (activity.bound) {
						return true;
					} else {
						try {
							activity.connection.wait();
							return true;
						} catch (InterruptedException e) {
							Log.w(TAG, "InitTask interrupted");
						}
					}
				}
				// Reached only when the wait was interrupted; onPostExecute then does nothing.
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) { 
				// The activity's service can be null again if onStop ran before this point.
				if (result) {
					((Preferences) getActivity())._mService.registerMediaButtons();
				}
			}
	    }
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
			// Registered from resume to pause, matching onPause.
			_lbm.registerReceiver(eventReceiver, _intentFilter);
	    }
	    
        /**
         * Carries out the resets after the user confirms them in PrefsConfirmDialogFragment.
         */
        private class UiEventReceiver extends BroadcastReceiver {
   		
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (RESET_PLAYER_BG_CONFIRM.equals(action)) {
	        		// Clears the in-memory background settings as well as the stored "playerBg"
	        		// key, so the reset shows without a restart.
	        		SqueezeControl.playerBgSettings.clear();
	        		_editor.remove("playerBg").apply();
				} else if (RESET_HOME_MENU_CONFIRM.equals(action)) {
					// The home-menu reset is dropped if the activity is not bound to the service
					// at that moment.
					if (((Preferences) getActivity())._mService != null) {
						((Preferences) getActivity())._mService.deleteDefaultHomeMenuList();
					}
				} 
			}
        }

        private BroadcastReceiver eventReceiver = new UiEventReceiver();
	}

		/**
		 * Widget look settings; any change to the four listed options asks ServerManager to redraw
		 * the widget.
		 */
		public static class WidgetFragment extends PreferenceFragment implements OnPreferenceChangeListener {
			protected static final String NAME = "com.garmerex.android.sqzctrl.Preferences$WidgetFragment";

			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				addPreferencesFromResource(R.xml.widget_preferences);

				findPreference("widgetBgTransparent").setOnPreferenceChangeListener(this);
				findPreference("widgetUseBgImage").setOnPreferenceChangeListener(this);
				findPreference("widgetBgOpacity").setOnPreferenceChangeListener(this);
				findPreference("widgetShowSongNum").setOnPreferenceChangeListener(this);
			}

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	getActivity().startService(new Intent("com.garmerex.android.sqzctrl.UPDATE_WIDGET", null, getActivity(), ServerManager.class));
				// Returns true, so the framework saves the new value after the update request is
				// sent.
				return true;
			}

		}
		

    
}
