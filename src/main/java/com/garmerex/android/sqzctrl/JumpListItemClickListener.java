package com.garmerex.android.sqzctrl;

import android.view.View;
import android.widget.AdapterView;

class JumpListItemClickListener implements AdapterView.OnItemClickListener {
	final ContentListFragment listFragment;
	
	JumpListItemClickListener(ContentListFragment fragment) {
		listFragment = fragment;
	}
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Positions past the end of the section array are ignored.
		if(listFragment._jumpListArray != null && listFragment._jumpListArray.length > position) {
			listFragment.sendEvent("Features", "Jump List", null, 0);
			//Determine where we need to jump to, based on 
			//number of items in each section of the list
			int jumpToIndex = 0;
			// Sums the counts of preceding sections: counts 5, 3, 7 with position 2 give index 8.
			// A count Utils.getInt cannot read adds its default of 0.
			for (int i=0;i<position;i++) {
				Object section = listFragment._jumpListArray[i];
				Object num = ((Object[])section)[1];
				jumpToIndex += Utils.getInt(num, 0);
			}
			//Tell LookAheadConnector to jump to section
			listFragment._lookAheadConnector.jumpToIndex(jumpToIndex);
			listFragment._contentList.setSelection(jumpToIndex);	
		}
	}

}
