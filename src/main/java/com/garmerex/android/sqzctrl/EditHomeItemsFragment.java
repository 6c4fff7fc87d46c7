package com.garmerex.android.sqzctrl;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows categories with their menu entries beneath them in an expandable list. Each check toggle
 * goes to the host activity, and the list the host returns becomes the adapter's new checked list.
 */
public class EditHomeItemsFragment extends ListFragment {

    protected static final String TAG = "EditHomeItemsFragment";

    EditHomeItemsAdapter _adapter = null;
    ArrayList _checkedList = null;

    /**
     * A callback interface that the host activity must implement.
     */
    public interface Callbacks {
        ArrayList onItemChecked(Map info, boolean checked);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public ArrayList onItemChecked(Map info, boolean checked) {
            return new ArrayList();
        }
    };

    /**
     * Expects setList to have installed an EditHomeItemsAdapter on the list view first.
     */
    final void showMenuItem(Map info, boolean checked) {
        EditHomeItemsAdapter a = (EditHomeItemsAdapter)
                ((ExpandableListView)getListView()).getExpandableListAdapter();

        a.setCheckedList(mCallbacks.onItemChecked(info, checked));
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.expandable_list_fragment, container);

        ExpandableListView l = (ExpandableListView) v.findViewById(android.R.id.list);
        l.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CheckedTextView cTV = (CheckedTextView) v.findViewById((android.R.id.text1));
                // Toggled before isChecked is read, so the new state is the one reported.
                cTV.toggle();
                showMenuItem((Map)parent.getExpandableListAdapter().getChild(groupPosition, childPosition),
                        cTV.isChecked());

                return false;
            }
        });
        l.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                CheckedTextView cTV = (CheckedTextView) v.findViewById((android.R.id.text1));
                // The adapter tags group rows with a Boolean; a missing tag counts as false. True means the category
                // itself is checkable, and returning true consumes the click so the group does not
                // expand or collapse. False lets the list expand or collapse it as usual.
                if(Boolean.TRUE.equals(v.getTag()))
                {
                    cTV.toggle();
                    showMenuItem((Map)parent.getExpandableListAdapter().getGroup(groupPosition),
                            cTV.isChecked());
                    return true;
                }
                return false;
            }
        } );

        return v;
    }
	
	@Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     * */
    private Callbacks mCallbacks;
	
	/**
	 * Sets the list of checked menu entries used by the adapter.
	 * 
	 * @param checkedList List of menu ids resulting from the user changing the CheckBox state.
	 * 
	 * @post The list of checked entries is updated and the adapter re-loaded.
	 */
	public void setCheckedList(ArrayList checkedList) {
		// Kept even when no adapter exists yet.
		_checkedList = checkedList;
		
		if (_adapter != null) {
			_adapter.setCheckedList(checkedList);
			// Forces visible rows to redraw with the new check states.
			_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sets the system/user menu items to display beneath their respective
	 * categories.
	 * 
	 * @param checkedList List of initial menu ids that should display with a CheckBox checked.
	 * 
	 * @param cats List of system menu entries.
	 * 
	 * @param userMenu List of user menu entries to display beneath their
	 *   respective system (category) entries.
	 * 
	 * @post The adapter has been created and populated, and the ListView
	 *   view is now visible.
	 */
	public void setList(ArrayList cats, ArrayList userMenu, ArrayList checkedList) {
		Activity a = getActivity();
		
		_checkedList = checkedList;
		// The list is cleared, but _adapter still holds any earlier adapter, so setCheckedList
		// keeps updating it.
		if (a == null || cats == null || userMenu == null) {
			if (getView() != null) {
				((ExpandableListView)getListView()).setAdapter((ExpandableListAdapter) null);
			} else {
				setListAdapter(null);
			}
		} else {	
			_adapter = 
				new EditHomeItemsAdapter(
					a,
					cats, 
					R.layout.edit_home_category_row,
					new String[] {"text"}, 
					new int[] {android.R.id.text1},
			
					userMenu, 
					R.layout.edit_home_entry_row,
					new String[] {"text"}, 
					new int[] {android.R.id.text1}
			);
			// Set before the adapter is attached, so the first draw already shows the checks.
			_adapter.setCheckedList(checkedList);
			((ExpandableListView)getListView()).setAdapter(_adapter);
		}
	}
}
