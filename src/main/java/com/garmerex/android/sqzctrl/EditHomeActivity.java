/*
 * Hosts one or both of the home-menu editing fragments and feeds them data from the bound
 * ServerManager service. The layout chosen in onCreate sets the mode: sortMode when the sort
 * fragment is present, editMode when the item-picker fragment is present. onStart binds the
 * service, and onResume starts SetListTask, which waits on mConnection until onServiceConnected
 * notifies it, builds the lists, and hands them to the fragments on the UI thread. After that,
 * local broadcasts keep the fragments in step, while fragment callbacks write changes back to the
 * service and to the "autoLoad" shared preference.
 */
package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garmerex.android.sqzctrl.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditHomeActivity  extends Activity
implements EditHomeFragment.Callbacks, EditHomeItemsFragment.Callbacks
{
	protected static final String TAG = "EditHomeActivity";
// Constants
	private static final String _callbackId="com.garmerex.android.sqzctrl.EditHomeActivity_CALLBACK";

// Members
    FragmentManager _fragMngr;

    /**
     * Both are set in onCreate from the fragments present in the inflated layout; a layout may
     * enable either or both.
     */
    boolean editMode = false, sortMode = false;

	// Shared preferences
	private SharedPreferences _appPrefs;
	/**
	 * Set in onPause and cleared in onResume and onStart; the list setters and the drop callback
	 * do nothing while it is true, so fragments are not fed once the activity leaves the
	 * foreground.
	 */
	private boolean _isPaused;
	
    private LocalBroadcastManager _lbm;
    private IntentFilter _intentFilter;

    // Service Connection
	ServerManager _mService;
	/**
	 * Set to true in onServiceConnected under the mConnection lock; SetListTask reads it under the
	 * same lock to decide whether to wait.
	 */
	boolean _mBound = false;
	
    /**
     * A new task is started in each onResume; onPause cancels it under the activity lock.
     */
    private SetListTask _setListTask;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so an EXIT event finishes the activity
	 * even while it is paused.
	 */
	private BroadcastReceiver exitReceiver = new ExitReceiver(this);

	/**
	 * Returns the ids to show as checked: the service's saved home list if it has one, otherwise
	 * the id of every top-level item in "orig_home", so all of them start checked. Returns null
	 * when the service has no "orig_home" menu. Needs _mService to be non-null.
	 */
	final ArrayList buildCheckedList () {		
		ArrayList checkedList = null;

		// Build an array of checked items
		ArrayList<Map<String, Object>> mainList = _mService.getMenuList("orig_home");

		if (mainList != null) {
			checkedList = new ArrayList();

			List<String> homeItems = _mService.getHomeMenuList();

			if (homeItems == null) {
				// Add all item id's
				for (Map< String, Object> item : mainList) {
					checkedList.add((String)item.get("id"));
				}
			} else {
				checkedList.addAll(homeItems);
			}
		}

		return checkedList;
	}

	/**
	 * Adds one child list for the current group and fills it with the leaf items of list. Each
	 * nested node becomes a further group in groupList, and the recursive call adds that group's
	 * own child list. This keeps groupList and childList the same length and index-aligned, and it
	 * flattens nested folders into the top level.
	 */
	private void buildChildList (final ArrayList <Map<String, Object>> list, final ArrayList groupList, final ArrayList childList  ) {

		ArrayList<Map<String, Object>> childItems = new ArrayList<Map<String, Object>>();

		// Add the children for this group
		childList.add(childItems);
		
		for (Map<String,Object> item : list) {
			
			if (Utils.getBoolean(item.get("isANode"), false)) {

				// Add to group list
				groupList.add(item);
    	    	
				// Recursively process any children
				final ArrayList <Map<String, Object>> mainList = _mService.getMenuList((String) item.get("id"));
				buildChildList(mainList, groupList, childList);

			} else {
				// do not include items that might also be folders
				childItems.add(item);				
			}				
		}
	}

	/**
	 * Synchronized on the activity, as is the block in onStop that clears _mService, so the
	 * service check and the hand-off cannot interleave with that clearing.
	 */
	final synchronized void setItemsList(final ArrayList groupList, final ArrayList childList, final ArrayList checkedList) {
		
		if (_mService != null && !_isPaused) {
			
			final EditHomeItemsFragment fr = (EditHomeItemsFragment)_fragMngr.findFragmentById(R.id.EditHomeItemsFragment);
			
			if (fr != null) {
		    	fr.setList(groupList, childList, checkedList);
			}
				
		}
	}

	final synchronized void setSortList () {
		if (_mService != null && !_isPaused) {
			EditHomeFragment fr = (EditHomeFragment)_fragMngr.findFragmentById(R.id.EditHomeFragment);

			if (fr != null) {
				fr.setList(_mService);
			}				
		}
	}

	/**
	 * Fills groupList and childList in parallel from the "orig_home" menu and returns the checked
	 * ids, or null when that menu is missing. Every top-level item becomes a group: a leaf gets an
	 * empty child list, and a node gets its children through buildChildList. Example: orig_home =
	 * [A(node: x, B(node: y)), C] gives groups A, B, C with children [x], [y], [].
	 */
	public ArrayList buildGroupList(final ArrayList groupList, final ArrayList childList) {

		// Build an array of checked items
    	final ArrayList<Map<String, Object>> mainList = _mService.getMenuList("orig_home");

        if (mainList != null){
		
        	ArrayList checkedList = new ArrayList();
        	final List<String> homeItems = _mService.getHomeMenuList();
            // A null saved home list means every top-level id is added as checked in the loop
            // below.
            boolean buildList = homeItems == null;
        	if (!buildList)
				checkedList.addAll(homeItems);
        	
        	for (Map<String,Object> item : mainList) {

        		// Add the top level parents                        		
        		groupList.add(item);
        		
        		if (buildList) {
        			checkedList.add((String)item.get("id"));
        		}
        		
				if (Utils.getBoolean(item.get("isANode"), false)) {

					// Recursively process any children
		    		final ArrayList <Map<String, Object>> list = _mService.getMenuList((String) item.get("id"));
		    		buildChildList(list, groupList, childList);
		    		
		    	} else {
		    		childList.add(new ArrayList<String>());
		    	}				
			}
		
        	return checkedList;
        	
        } else {
        	return null;
        }
	}
	
	/**
	 * Reopens this activity with the "layout" extra set to the items layout; onCreate then derives
	 * the modes from the fragments that layout holds.
	 */
	public void chooseItems(View target) {

		Intent intent = new Intent(this, EditHomeActivity.class).putExtra("layout", R.layout.content_edit_home_items);
		startActivity(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        _fragMngr = getFragmentManager();
        
    	// The "layout" extra decides which fragments exist and defaults to content_edit_home; the
    	// two mode checks below depend on it, so this call must come first.
    	setContentView(getIntent().getIntExtra("layout", R.layout.content_edit_home));
        sortMode = _fragMngr.findFragmentById(R.id.EditHomeFragment) != null;
        editMode = _fragMngr.findFragmentById(R.id.EditHomeItemsFragment) != null;

        if (editMode && !sortMode)
        	setTitle(R.string.edit_home_title2);

    	_lbm = LocalBroadcastManager.getInstance(this);

		// LocalBroadcastManager delivers an intent to EventReceiver only if its action is one of
		// those listed and every category it carries is in this set.
		_intentFilter = new IntentFilter();
		_intentFilter.addCategory("home");
		_intentFilter.addCategory("opmlmyapps");
		_intentFilter.addCategory(_callbackId);
		_intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_MENU_MANAGER");

		_intentFilter.addAction("com.garmerex.android.sqzctrl.CLEAR_MENU");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.UPDATE_MENU");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.RELOAD_MENU");
		_intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN");

		// Get shared preferences
		_appPrefs  = PreferenceManager.getDefaultSharedPreferences(this);

		/* Add the exit receiver */
		IntentFilter exitFilter = new IntentFilter();
		exitFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_SERVER_MANAGER");
		exitFilter.addAction("com.garmerex.android.sqzctrl.EXIT");
		
		_lbm.registerReceiver(exitReceiver, exitFilter);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Only the sort screen offers the save-defaults and reset actions; returning false shows
		// no menu at all.
		if (sortMode) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.options, menu);
			return true;
			
		}  else {
			return false;
		}

	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		_lbm.unregisterReceiver(exitReceiver);
		super.onDestroy();
	}


	/* The click listener for EditHomeitemsFragment */
	@Override
	public ArrayList onItemChecked(Map item, boolean checked) {
		// Toggle the item in list

		if (checked)
			return _mService.addItemToHome(item);
		else
			return _mService.removeItemFromHome(item);
	}
	
	
	/* The drop listener for EditHomeFragment */
	@Override
	public void onItemDropped(int from, int to) {
		// Ignored while paused or unbound; EditHomeFragment has already shifted both positions
		// down by one for the list header.
		if (!_isPaused && _mService != null)
			_mService.reorderHomeMenu(from, to);
	}


	/* The click listener for EditHomeFragment */
	@Override
	public void onItemSelected(String id) {
		// Update the autoLoad option
		if (id != null)
			_appPrefs.edit().putString("autoLoad", id).apply();
		else
			_appPrefs.edit().remove("autoLoad").apply();
	}

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 * Handle user actions.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigate to parent
			NavUtils.navigateUpFromSameTask(this);
			return true;

		// The 0 here and the 1 used for resetHome are the values EventReceiver reads back from the
		// "type" extra of POSITIVE_RETURN to choose between save and delete.
		case R.id.saveDefaults:
			// Save defaults
			ConfirmDialog.newInstance(R.string.dialp_defaults_save_title,
					getString(R.string.dialp_defaults_save_message), _callbackId, 0, null)
					.show(_fragMngr, "save_defaul_confirm");

			return true;

		case R.id.resetHome:
			// Reset player settings
			ConfirmDialog.newInstance(R.string.dialp_default_reset_title,
					getString(R.string.dialp_default_reset_message), _callbackId, 1, null)
					.show(_fragMngr, "reset_confirm");

			return true;

					
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Set first, so any callback or list setter that runs from this point on is ignored.
		_isPaused = true;
    	
    	synchronized (this) {
			if (_setListTask != null) {
				// cancel(true) interrupts the task's thread, so a pending wait on mConnection ends
				// through the path that returns null.
				_setListTask.cancel(true);
			}
		}		
		
		// Balanced with the registration in onResume.
		_lbm.unregisterReceiver(EventReceiver);

		// Clears the sort fragment's adapter while paused; the task started in onResume fills it
		// again.
		if (sortMode) {			
			final EditHomeFragment fr = (EditHomeFragment) _fragMngr.findFragmentById(R.id.EditHomeFragment);
			if(fr != null)
				fr.setList(null);
		}
		
		super.onPause();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		_isPaused = false;

		// A fresh task is created each time because an AsyncTask instance can execute only once.
		_setListTask = new SetListTask ();
		_setListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		_lbm.registerReceiver(EventReceiver, _intentFilter);
		
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		_isPaused = false;

        // Binding is asynchronous; SetListTask waits until onServiceConnected reports the
        // connection.
        if(!_mBound)
        	bindService(new Intent(this, ServerManager.class), mConnection, Context.BIND_AUTO_CREATE);

        // Set back FLAG_KEEP_SCREEN_ON if required
        Utils.setChargeWake(this, _appPrefs);  
  
	}

	
	public void onStop() {
        super.onStop();
        // Cleared before unbinding, so the next onStart binds again and the next SetListTask waits
        // for the new connection.
        _mBound = false;
        synchronized (this) {
            try {
                // unbindService throws when nothing is bound; any exception here is ignored.
                unbindService(mConnection);
            } catch (Exception e) {
            }
            // Set to null under the activity lock that setItemsList and setSortList also take.
            _mService = null;
        }
    }


	private class ExitReceiver extends BroadcastReceiver {

		final EditHomeActivity activity;

		ExitReceiver(EditHomeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finish();
		}
	}

	
	/** Defines callbacks for service binding, passed to bindService() */
    ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            // The service is stored before _mBound is set, so a task woken by notifyAll finds it.
            _mService = binder.getService();
            
            // Inside this anonymous class, this refers to mConnection, the monitor that
            // SetListTask waits on.
            synchronized (this) {
            	_mBound = true;
            	this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	Log.e(TAG, "onServiceDisconnected");
        	_mBound = false;
        }
    };
	
    /**
     * Builds the picker's lists on a pool thread once the service is bound, then passes the
     * results to the fragments on the UI thread.
     */
    private class SetListTask extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Void... ignore) {

			Object[] result = null;
			
			synchronized (mConnection) {
				// Waits only when the service is not yet bound; notifyAll in onServiceConnected
				// wakes it.
				if (!_mBound)
					try {
						mConnection.wait();
					} catch (InterruptedException e) {
						Log.w(TAG, "UpdateListTask Interrupted");
						return null;
					}
			}

			if (editMode) { 
				// Build the groups list in background so that the UI
				// is not overloaded
				final ArrayList groupList = new ArrayList ();
				final ArrayList childList = new ArrayList ();
				
				// EditHomeItemsFragment
				final ArrayList checkedList = buildGroupList(groupList, childList);
				// A missing "orig_home" menu leaves result null, so onPostExecute sets nothing.
				if (checkedList != null)
					result = new Object[] {groupList, childList, checkedList};

			} else {
				// Just the on click listener is required
				result = new Object[0];

			}
			
			return result;
			
		}

		@Override
		protected void onPostExecute(Object[] result) {
			// Null means the task was interrupted or there was no menu; in that case the fragments
			// keep their current state.
			if(result == null)
				// Something went wrong..
				return;

			if (sortMode)
		    	// EditHomeFragment
				setSortList();
			
			if (editMode) {
		    	// EditHomeItemsFragment
				setItemsList((ArrayList)result[0], (ArrayList)result[1], (ArrayList)result[2]);
			}
				
		}
		
	};
	
	private BroadcastReceiver EventReceiver= new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String intentAction = intent.getAction();

			// Refreshes the sort adapter in place and re-reads only the checked ids, without
			// rebuilding the groups.
			if ("com.garmerex.android.sqzctrl.UPDATE_MENU".equals(intentAction)){

				EditHomeFragment fr = (EditHomeFragment) _fragMngr.findFragmentById(R.id.EditHomeFragment);
				
				
				if(fr != null)					
					fr.updateList();

				if(editMode && _mService != null) {
					
					final EditHomeItemsFragment fr1 = (EditHomeItemsFragment)_fragMngr.findFragmentById(R.id.EditHomeItemsFragment);
					
					if(fr1 != null) {
						fr1.setCheckedList(buildCheckedList());
					}					
				}

			} else if ("com.garmerex.android.sqzctrl.RELOAD_MENU".equals(intentAction)){

				final Set<String> categories = intent.getCategories();
				// A RELOAD_MENU that carries the "opmlmyapps" category skips rebuilding the sort
				// list; the item lists are rebuilt in either case.
				if (categories == null || !categories.contains("opmlmyapps")) {
					// EditHomeFragment
					setSortList();
				}

				if (editMode && _mService != null) {
					// EditHomeItemsFragment
					final ArrayList groupList = new ArrayList();
					final ArrayList childList = new ArrayList();
					
					// Rebuilt here on the UI thread, unlike the first load, which runs in
					// SetListTask.
					final ArrayList checkedList = buildGroupList(groupList, childList);
					if (checkedList != null)
						setItemsList(groupList, childList, checkedList);
					else
						// Blank the list when there is no menu
						setItemsList(null, null, new ArrayList());

				}
			} else if ("com.garmerex.android.sqzctrl.CLEAR_MENU".equals(intentAction)) {
				final EditHomeFragment fr = (EditHomeFragment) _fragMngr.findFragmentById(R.id.EditHomeFragment);
				if(fr != null)
					fr.setList(null);
			} else if ("com.garmerex.android.sqzctrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN".equals(intentAction)) {
				
				// The value is -1 when the extra is absent, which matches neither case.
				switch(intent.getIntExtra("type", -1)) {
				case 0:
					// Save Home menu list
					if (_mService != null)
						_mService.saveDefaulHomeMenuList();
					break;
					
				case 1:
					// Delete player saved Home menu list
					if (_mService != null)
						_mService.deletePlayerHomeMenuList();
					break;

				}
				
			}
		}
		
	};
}
