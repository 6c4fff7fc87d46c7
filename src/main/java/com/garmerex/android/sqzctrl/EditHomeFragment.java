package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

public class EditHomeFragment extends ListFragment implements ReorderListView.DropListener {

	protected static final String TAG = "EditHomeFragment";
	
	/**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {       
        public void onItemSelected(String id);
        public void onItemDropped(int from, int to);
    }
 
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new DummyCallbacks ();

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private ArrayList list;
    /**
     * Scroll position saved at drop time and restored by updateList once the reordered list is
     * shown. An index of 0 means nothing to restore.
     */
    private int _firstIndex=0, _firstOffset=0;
    
	/* (non-Javadoc)
	 * @see android.widget.ReorderListView.DropListener#drop(int, int)
	 */
	@Override
	public void drop(final int from, final int to) {
		final ListView lv = getListView();
		_firstIndex = lv.getFirstVisiblePosition();
        // Offset of the first visible row from the list top, or 0 when no rows are laid out.
        final View dropView = lv.getChildAt(0); 
        _firstOffset = (dropView == null) ? 0 : dropView.getTop();
        
        int adjFrom;
        // If the dragged row sat above the first visible row, removing it moves the visible rows
        // up by one, so the saved index moves with them.
        if (from < _firstIndex) {
        	// subtract 1 for the header
        	adjFrom = from - 1;
        	_firstIndex--;
        } else {
        	adjFrom = from -1;
        }

        // subtract 1 for the header
        mCallbacks.onItemDropped(adjFrom, to -1);
	
	}

    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
	}

	/* (non-Javadoc)
	 * @see android.app.ListFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

	}


	/* (non-Javadoc)
	 * @see android.app.ListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.content_edit_home_sort, container);

		final ReorderListView lv = (ReorderListView)view.findViewById(android.R.id.list);
		lv.setDropListener(this);		
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// Add a header
		lv.addHeaderView(inflater.inflate(R.layout.edit_home_hint, lv, false), null, false);

		return view;
	}

	/* (non-Javadoc)
	 * @see android.app.ListFragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
	}


	/* (non-Javadoc)
	 * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		if (v instanceof Checkable) {

			EditHomeAdapter adapter = (EditHomeAdapter)((HeaderViewListAdapter)l.getAdapter()).getWrappedAdapter();

			// Clicking the row that is already checked unchecks it and clears the autoLoad choice.
			if (position == adapter.checkedPosition) {

				adapter.checkedPosition = ListView.INVALID_POSITION;
				l.setItemChecked(position, false);

				// minus 1 for header
				final Map<String,Object> item = (Map<String,Object>) list.get(position - 1);
				item.remove("autoLoad");
				
				// Update
				mCallbacks.onItemSelected(null);
				
			} else if (((Checkable)v).isChecked()) {

				adapter.checkedPosition = position;

				// Clear all other autoLoad options
				if(list != null) {
					// Clears the flag from every item so at most one item carries "autoLoad".
					for (Map<String, Object> item : (ArrayList<Map<String, Object>>)list) {
						
						item.remove("autoLoad");
						
					}
				}
				
				// minus 1 for header
				final Map<String,Object> item = (Map<String,Object>) list.get(position - 1 );
				item.put("autoLoad", true);
				mCallbacks.onItemSelected((String)item.get("id"));
			}				
		}
	}


	/**
	 * Reads the "home" menu from the service. A null service, or no menu, removes the adapter
	 * instead.
	 */
	public void setList(final ServerManager _service) {
		if (_service != null) {
    		list = _service.getMenuList("home"); 
    	} else {
    		list = null;
    	}
		final Activity activity = getActivity();
		
		if (list != null && activity != null) {

			// create the grid item mapping
			final String[] from = new String[] {"text"};
			final int[] to = new int[] { R.id.text1 };

			setListAdapter(new EditHomeAdapter(activity, list, R.layout.content_grid_item, from, to));
		
		} else {
			// Just in case..
	    	final ListAdapter adapter = getListAdapter();
	    	// Invalidated before removal so the old adapter's views stop showing stale data.
	    	if (adapter != null) {
	    		((BaseAdapter)adapter).notifyDataSetInvalidated();
	    	}
	    	setListAdapter(null);
		}
	}
    

	public void updateList() {
		ListAdapter adapter = getListAdapter();
		if (adapter != null) {
			((BaseAdapter)adapter).notifyDataSetChanged();
	
	        // Restores the scroll position saved in drop, then resets it so only the first update
	        // after a drop restores it.
	        if (_firstIndex != 0) {
	        	getListView().setSelectionFromTop(_firstIndex, _firstOffset);
	        	_firstIndex=0;
	        	_firstOffset=0;
	        }
		}
	}

	private static class DummyCallbacks implements Callbacks {

		@Override
		public void onItemSelected(String id) {
			// Dummy
		}

		@Override
		public void onItemDropped(int from, int to) {
			// Dummy
			
		}

	}
	

}
