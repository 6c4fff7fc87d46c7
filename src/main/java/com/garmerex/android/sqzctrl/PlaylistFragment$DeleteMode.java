package com.garmerex.android.sqzctrl;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class PlaylistFragment$DeleteMode implements ActionMode.Callback, AdapterView.OnItemClickListener {
    /**
     * Shared by reference with the adapter while the mode is active. It is emptied when the mode
     * ends.
     */
    private ArrayList _selectedPositions;
	final PlaylistFragment fragment;

    PlaylistFragment$DeleteMode(final PlaylistFragment fragment) {
        this.fragment = fragment;
        _selectedPositions = new ArrayList();
    }

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.done:
			// All selected positions are deleted in one call, and only when at least one is
			// selected.
			if(_selectedPositions.size() > 0 )			
				PlaylistManager.deleteTracks(Utils.convertIntegers(_selectedPositions));
			mode.finish(); // Action picked, so close the CAB
			return true;
		default:
			return true;
		}
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = fragment.getActivity().getMenuInflater();
		inflater.inflate(R.menu.delete_mode, menu);
		mode.setTitle(R.string.remove);
		fragment.playlist.setOnItemClickListener(this); // clicks now toggle selection
		fragment.playlist.setLongClickable(false);
		fragment.playlist.setDeleteable(false);
		fragment._adapter.setSelectedPositions(_selectedPositions);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		fragment._mActionMode = null;
		_selectedPositions.clear();
		// Restores normal click, long-click and delete behaviour.
		fragment.playlist.setOnItemClickListener(fragment);
		fragment.playlist.setLongClickable(true);
		fragment.playlist.setDeleteable(true);
		fragment._adapter.setSelectedPositions(null);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    // Nothing in the menu changes after creation.
	    return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Integer objects make remove drop the matching value, not the element at that index.
		if( _selectedPositions.indexOf(new Integer(position)) == -1 )
			_selectedPositions.add(new Integer(position));
		else _selectedPositions.remove(new Integer(position));
		fragment._adapter.notifyDataSetChanged();
	}
}
