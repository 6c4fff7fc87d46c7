/*
 * Shows the "item_loop" children of one item taken from a parent content list, using arguments set
 * up by newInstance. The fragment binds to ServerManager in onStart and attaches the list adapter
 * only once connected. Row clicks and spinner changes are passed to
 * ContentListFragment.contentClick with the connection's SqueezeCmd. Between onResume and onPause,
 * a local receiver rebuilds the list when a reload completes, using the parent's refreshed items
 * at _baseIndex. The same receiver runs the commands chosen in input and selection dialogs through
 * ContentListFragment.handleCmds. The scroll position is saved on pause and in the instance state,
 * and restored once the service is bound.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.garmerex.android.sqzctrl.MainActivity.ItemTypes;
import com.garmerex.android.sqzctrl.ServerManager.LocalBinder;
import com.garmerex.android.sqzctrl.dialog.InputDialog;
import com.garmerex.android.sqzctrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class SubMenuFragment extends ContentFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = "SubMenuFragment";
    
    ListView _contentList;
	ContentListAdapter _adapter;
	/**
	 * Shared with _adapter; buildList only appends, so a rebuild must clear it first.
	 */
	final ArrayList _list = new ArrayList();
	ServerManager _mService;
	SqueezeCmd _sqzCmd;
	/**
	 * Set only in onServiceConnected, while _bindRequested marks the bindService call. Together
	 * they let onStop unbind even before the connection arrives.
	 */
	protected boolean _mBound;
	private boolean _bindRequested;
	private IntentFilter _intentFilter;
	/**
	 * The parent's entry at _baseIndex, replaced when a reload completes.
	 */
	HashMap _baseItem;
	int _baseIndex;
	private HashMap _action;
	private String _title;
	private boolean _hasArt;
	private ListTypes _listType;
	private String _iconUrl;
	private LocalBroadcastManager _lbm;
    /**
     * The first visible row and its pixel top, used to restore the scroll position.
     */
    int _firstIndex = 0;
    int _firstOffset = 0;

	public SubMenuFragment() {
		// Required empty public constructor
	}

	final void buildList() {
		// Each child map is formatted in place with its position i, then appended.
		Object[] tItems = (Object[]) _baseItem.get("item_loop");
		int iLen = tItems.length;
		for (int i = 0; i < iLen; i++) {
			Map tMap = (Map) tItems[i];
			ContentHelper.formatItem(getActivity(), tMap, _iconUrl, i, _hasArt, null, false, false);
			_list.add(tMap);
		}
	}
	
	private static View getViewAtIndex(int index, ListView items)
	{
		// Only visible rows have child views. For example, with first visible position 10 and 6
		// children, index 12 maps to child 2, and index 20 gives null.
		int position = (index - items.getFirstVisiblePosition());
		if ((position >= 0) && (position < items.getChildCount()))
		{
			return items.getChildAt(position);
		}
		else
		{
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}
	}
	
	public static SubMenuFragment newInstance(Bundle args) {
		// Builds a per-instance callback id from the class name and creation time, and a context
		// group from that time cast to int. Both are written into the caller's bundle.
		args.putString("callbackId", SubMenuFragment.class.getName() + "." + System.currentTimeMillis());
		args.putInt("contextGroup", (int) System.currentTimeMillis());
		SubMenuFragment fragment = new SubMenuFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	final void setTitle(String title) {
		// For example, "Artist\nAlbum" becomes "Artist - Album". During onCreate, _lbm is still
		// null here, so the title is first broadcast in onResume.
		_title = title.replaceAll("\n", " - ");
		if (_lbm != null) {
			_lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TITLE_CHANGE").putExtra("title", _title));
		}
	}

	@Override
	public HashMap getAction() {
		return _action;
	}

	/**
	 * This fragment has no base actions, previous actions or query of its own.
	 */
	@Override
	public HashMap getBaseActions() {
		return null;
	}

	@Override
	public int getBaseIndex() {
		return _baseIndex;
	}

	@Override
	public HashMap getBaseItem() {
		return _baseItem;
	}

	@Override
	public ArrayList getItems() {
		return _list;
	}

	@Override
	public ListTypes getListType() {
		return _listType;
	}

	@Override
	public HashMap getPrevActions() {
		return null;
	}

	@Override
	public Object[] getQuery() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
        _intentFilter = new IntentFilter();
        _intentFilter.addCategory("com.garmerex.android.sqzctrl.EVENT_CONTENT_FRAGMENT");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.RELOAD_COMPLETE");
        // An intent's categories must all appear in the filter, so broadcasts carrying this
        // instance's callback id as a category can match.
        _intentFilter.addCategory(_callbackId);
        _intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN");
        _intentFilter.addAction("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT");
        _baseItem = (HashMap) bundle.getSerializable("baseItem");
		_baseIndex = bundle.getInt("baseIndex");
		_hasArt = bundle.getBoolean("hasArt");
		_action = (HashMap) bundle.getSerializable("action");
		_listType = (ListTypes) bundle.getSerializable("listType");
		_iconUrl = bundle.getString("iconUrl");
		setTitle((String) _baseItem.get("text"));
		_adapter = new ContentListAdapter(this, _list);
        float f = SqueezeControl.pixelDensity;
        // Converts density-independent sizes to pixels, rounding to nearest. At density 2.0 this
        // gives 20.5 → 20 and 4.5 → 4.
        _adapter.setPadding((int) ((10 * f) + 0.5f), (int) ((2 * f) + 0.5f));
        _adapter.setOnItemSelectedListener(this);
        _lbm = LocalBroadcastManager.getInstance(getActivity());
        // Fills _list before any view exists; the saved scroll position is used later, when the
        // adapter is attached.
        buildList();
        if (null != savedInstanceState) {
            _firstIndex = savedInstanceState.getInt("firstIndex");
            _firstOffset = savedInstanceState.getInt("firstOffset");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No adapter is set here; onServiceConnected attaches it once _sqzCmd is available.
		View rootView = inflater.inflate(R.layout.content_list, container, false);
		_contentList = (ListView) rootView.findViewById(R.id.content_list);
		_contentList.setTextFilterEnabled(false);
		_contentList.setClickable(true);
		_contentList.setOnItemClickListener(this);
		_contentList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Radio rows keep the DEFAULT type, and contentClick runs for every click, including a
		// repeat click on the selected radio.
		ItemTypes type = ItemTypes.DEFAULT;
		HashMap item = (HashMap) parent.getItemAtPosition(position);
		if (item.containsKey("viewType")) {
			int selectedIndex;
			switch (((Number) item.get("viewType")).intValue()) {
			case ContentListAdapter.CHECKBOX_ROW:
				type = ItemTypes.CHECKBOX;
				CheckedTextView checkbox = ((CheckedTextView) view.findViewById(R.id.text_title));
				checkbox.toggle();
				boolean checked = checkbox.isChecked();
				// Stores the toggled state in the item as 1 or 0 for contentClick to read.
				item.put("checkbox", checked ? 1 : 0);
				break;
			case ContentListAdapter.RADIO_ROW:
				selectedIndex = _adapter.getSelectedIndex();
				if (position != selectedIndex) {
					// An index of -1 means no radio row was selected. The old row's view is
					// unchecked only if it is on screen, but its item is reset in every case.
					if (selectedIndex > -1) {
						View selectedView = getViewAtIndex(selectedIndex, _contentList);
						if (selectedView != null) {
							CheckedTextView selectedBox = (CheckedTextView) selectedView.findViewById(R.id.text_title);
							if (selectedBox != null) selectedBox.setChecked(false);
						}
						Map selectedItem = (Map) parent.getItemAtPosition(selectedIndex);
						selectedItem.put("radio", 0);
					}
					_adapter.setSelectedIndex(position);
					item.put("radio", 1);
					((CheckedTextView) view.findViewById(R.id.text_title)).setChecked(true);
				}			
				break;
			}
		}
		ContentListFragment.contentClick(_sqzCmd, this, _callbackId, position, item, null, type, false);
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// The spinner's item travels as the parent's tag, and "selectedIndex" is stored 1-based.
		// For example, a stored 3 matches position 2 and is ignored, while picking position 4
		// stores 5 and runs contentClick. A missing value gives -2, so any pick runs it.
		HashMap item = (HashMap) parent.getTag();
		if (!(Utils.getInt(item.get("selectedIndex"), -1) -1 == position)) {
			item.put("selectedIndex", position + 1);
			ContentListFragment.contentClick(_sqzCmd, this, _callbackId, position, item, null, ItemTypes.SPINNER, false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	@Override
	public void onPause() {
		if (null != _contentList) {
            // The first child's top can be negative when that row is partly scrolled off.
            _firstIndex = _contentList.getFirstVisiblePosition();
            View v = _contentList.getChildAt(0);
            _firstOffset = (v == null) ? 0 : v.getTop();
        }
        // Matches the registration in onResume, so events arrive only while the fragment is
        // resumed.
        _lbm.unregisterReceiver(EventReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
        super.onResume();
        // If not yet bound, onServiceConnected restores the position after setting the adapter
        // instead.
        if (_mBound) _contentList.setSelectionFromTop(_firstIndex, _firstOffset);
        // Re-announces the title, because another fragment may have changed it in the meantime.
        _lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.TITLE_CHANGE").putExtra("title", _title));
        _lbm.registerReceiver(EventReceiver, _intentFilter);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("firstIndex", _firstIndex);
        outState.putInt("firstOffset", _firstOffset);
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onStart() {
		super.onStart();
		if (!_mBound) {
			Intent intent = new Intent(getActivity(), ServerManager.class);
			getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			_bindRequested = true;
		}
		_adapter.setShowArt(ServerManager.showCoverArtInList());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Both flags are cleared so the next onStart binds again.
		if (_mBound || _bindRequested) {
			_mBound = false;
			_bindRequested = false;
			getActivity().unbindService(mConnection);	
		}
	}

	@Override
	public void reload(Stack stack) {
        // The stack sent to the parent holds only this fragment's callback id, not the passed
        // stack. The _parentCallbackId category addresses the parent, and this fragment rebuilds
        // when a matching RELOAD_COMPLETE arrives.
        Stack reloadStack = new Stack();
        reloadStack.push(_callbackId);
        _lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.RELOAD")
        	.addCategory("com.garmerex.android.sqzctrl.EVENT_CONTENT_FRAGMENT")
        	.addCategory(_parentCallbackId)
        	.putExtra("reloadStack", reloadStack));
	}
	
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            _mService = binder.getService();
            // Takes whichever connection is current at bind time; _mBound is set last, after the
            // adapter and scroll position are in place.
            _sqzCmd = _mService.getCurrentConnection();
            _contentList.setAdapter(_adapter);
            _contentList.setSelectionFromTop(_firstIndex, _firstOffset);
            _mBound = true;
        }
       
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// Only the flag is cleared; _mService and _sqzCmd keep their last values.
        	_mBound = false;
        }
    };
	
    private BroadcastReceiver EventReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.garmerex.android.sqzctrl.RELOAD_COMPLETE")) {
            	Bundle args = intent.getExtras();
            	// The refreshed parent fragment is looked up from the extras, and this fragment's
            	// item is taken again at the same _baseIndex.
            	ArrayList items = ((ContentFragment) getFragmentManager().getFragment(args, "fragment")).getItems();
            	if (items != null) {
            		_baseItem = (HashMap) items.get(_baseIndex);
                	setTitle((String) _baseItem.get("text"));
            		_list.clear();
            		buildList();
            		_adapter.notifyDataSetChanged();
            	}
            } else if (action.equals("com.garmerex.android.sqzctrl.dialog.SliderDialog.POSITIVE_RETURN") ||
                    action.equals("com.garmerex.android.sqzctrl.dialog.TextInputDialog.POSITIVE_RETURN") ||
                    action.equals("com.garmerex.android.sqzctrl.dialog.TimeInputDialog.POSITIVE_RETURN")) {
                // The input result is processed before the action is read; the chosen command then
                // runs with the item's own nextWindow.
                Bundle args = intent.getExtras();
                InputDialog.processInputResult(args);
                HashMap runAction = (HashMap) args.get("action");
                if (null != runAction) {
                    HashMap item = (HashMap) args.getSerializable("item");
                    ArrayList actionParams = (ArrayList) args.getSerializable("actionParams");
                    HashMap baseActions = (HashMap) args.getSerializable("baseActions");
                    ContentListFragment.handleCmds(SubMenuFragment.this, _sqzCmd, _callbackId, baseActions,
                        ContentFragment.ListTypes.NONE, runAction, item, (String) item.get("nextWindow"),
                        actionParams.toArray(), -1, -1);
                }
            } else if (action.equals("com.garmerex.android.sqzctrl.dialog.SelectionDialog.ITEM_SELECT")) {
                int selectedIndex = intent.getIntExtra("value", -1);
                // A value of -1 means nothing was chosen. For example, "grandParent" becomes
                // "parent", "parent" is removed, and other values are left unchanged.
                if (selectedIndex > -1) {
                    ArrayList values = (ArrayList) intent.getSerializableExtra("items");
                    HashMap action2Run = (HashMap) values.get(selectedIndex);
                    HashMap action1Run = (HashMap) intent.getSerializableExtra("action");
                    HashMap baseActions = (HashMap) intent.getSerializableExtra("baseActions");
                    // Move the target window one level up
                    String nxtWin = (String) action2Run.get("nextWindow");
                    if (nxtWin != null) {
                        if (nxtWin.equals("parent")) {
                            action2Run.remove("nextWindow");
                        } else if (nxtWin.equals("grandParent")) {
                            action2Run.put("nextWindow", "parent");
                        }
                    }
                    // For a context menu, the chosen item's "go" action runs with nextWindow
                    // forced to "refresh"; otherwise it runs with the adjusted nextWindow.
                    if (action1Run != null && action1Run.containsKey("params") &&
                            Utils.getBoolean(((Map) action1Run.get("params")).get("isContextMenu"), false)) {
                        ContentListFragment.handleCmds(SubMenuFragment.this, _sqzCmd, _callbackId, baseActions,
                            ContentFragment.ListTypes.NONE, (HashMap) ((Map) action2Run.get("actions")).get("go"),
                            action2Run, "refresh", null, -1, -1);
                    } else {
                        ContentListFragment.handleCmds(SubMenuFragment.this, _sqzCmd, _callbackId, baseActions,
                                ContentFragment.ListTypes.NONE, (HashMap) ((Map) action2Run.get("actions")).get("go"),
                                action2Run, (String) action2Run.get("nextWindow"), null, -1, -1);
                    }
                }
            }
        }
    };	
}
