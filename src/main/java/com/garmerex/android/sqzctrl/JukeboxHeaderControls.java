/*
 * Drives the album grid's header buttons while the jukebox view is shown. A click opens a popup
 * menu with the stored preference checked, and a menu choice becomes a local broadcast to the
 * album grid. The grid's change broadcasts come back to onReceive, which refreshes each button's
 * image level from the same preference keys. All shared state comes from the LayoutHelper that
 * creates this object, sets it as the buttons' click listener and registers it for the four change
 * actions.
 */
package com.garmerex.android.sqzctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

/**
 * Header controls broadcast receiver and click listener class, instantiated by LayoutHelper
 * and only used while the JukeboxView is visible.
 */
class JukeboxHeaderControls extends BroadcastReceiver implements
		View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	/**
	 * Gives every handler the activity, app preferences, local broadcast manager and view lookup;
	 * set once by the constructor.
	 */
	final LayoutHelper layoutHelper;
	
	/**
	 * Constructor. Saves passed in LayoutHelper reference.
	 * 
	 * @param  lhelper LayoutHelper to utilize.
	 */
	JukeboxHeaderControls(LayoutHelper lhelper) {
		layoutHelper = lhelper;
	}
	
	@Override
	public void onClick(View v) {
		PopupMenu	pum;
		switch (v.getId()) {
		case R.id.albumgrid_size:
			pum = new PopupMenu(layoutHelper._actv, v);
			pum.setOnMenuItemClickListener(this);
			pum.inflate(R.menu.album_tile_size_menu);
			// The stored preference is used directly as the menu item index, so it must be a valid
			// position in the inflated menu and follow the same order as the values sent from
			// onMenuItemClick.
			pum.getMenu().getItem(layoutHelper._appPrefs.getInt("jukeboxAlbumTileSize", 0)).setChecked(true);
			pum.show();
			break;
		case R.id.albumgrid_jump:
			pum = new PopupMenu(layoutHelper._actv, v);
			pum.setOnMenuItemClickListener(this);
			pum.inflate(R.menu.album_orientation_menu);
			pum.getMenu().getItem(layoutHelper._appPrefs.getInt("jukeboxGridOrientation", 0)).setChecked(true);
			pum.show();
			break;
		case R.id.albumgrid_info:
			pum = new PopupMenu(layoutHelper._actv, v);
			pum.setOnMenuItemClickListener(this);
			pum.inflate(R.menu.album_info_menu);
			pum.getMenu().getItem(layoutHelper._appPrefs.getInt("jukeboxAlbumInfoType", 0)).setChecked(true);
			pum.show();
			break;
		case R.id.albumgrid_sort:
			pum = new PopupMenu(layoutHelper._actv, v);
			pum.setOnMenuItemClickListener(this);
			pum.inflate(R.menu.album_sort_menu);
			pum.getMenu().getItem(layoutHelper._appPrefs.getInt("jukeboxAlbumSort", 0)).setChecked(true);
			pum.show();
			break;
		case R.id.albumgrid_menu_toggle:
			View	v2 = layoutHelper.findViewById(R.id.album_grid_menu);
			
			// Toggles by exact float match against the two rest positions. With pixelDensity 2.0,
			// a shade at 640px animates to 2px, and one at 2px goes back to 640px. Any other
			// translation, such as mid-animation, makes the click do nothing.
			if (v2.getTranslationX() == (320.0f * SqueezeControl.pixelDensity)) {
				v2.animate().translationX(SqueezeControl.pixelDensity);
			}
			else if (v2.getTranslationX() == SqueezeControl.pixelDensity) {
				v2.animate().translationX(320.0f * SqueezeControl.pixelDensity);
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Stays true for every handled item; unknown ids return false so the popup's other
		// handling can run.
		boolean		result = true;
		
		switch (item.getItemId()) {
		case R.id.menu_size_small:
			// Tile size travels as AlbumGridFragment constants, while the other menus send plain
			// integers.
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_TILE_SIZE").putExtra("size", AlbumGridFragment.TILE_SMALL));
			break;
		case R.id.menu_size_medium:
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_TILE_SIZE").putExtra("size", AlbumGridFragment.TILE_MEDIUM));
			break;
		case R.id.menu_size_large:
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_TILE_SIZE").putExtra("size", AlbumGridFragment.TILE_LARGE));
			break;
		case R.id.menu_info_none:
			// Values 0, 1 and 2 for none, title/artist and both line up with the item index
			// checked from "jukeboxAlbumInfoType" in onClick.
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE").putExtra("type", 0));
			break;
		case R.id.menu_info_title_artist:
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE").putExtra("type", 1));
			break;
		case R.id.menu_info_both:
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE").putExtra("type", 2));
			break;
		case R.id.menu_orientation_vertical:
			// Orientation 0 is vertical and 1 is horizontal, matching the "jukeboxGridOrientation"
			// index used for the jump button.
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_GRID_ORIENTATION").putExtra("orientation", 0));
			break;
		case R.id.menu_orientation_horizontal:
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_GRID_ORIENTATION").putExtra("orientation", 1));
			break;
		case R.id.menu_sort_random:
			// Sort type 0 is random and 1 is date added, matching the "jukeboxAlbumSort" index.
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_SORT").putExtra("type", 0));
			break;
		case R.id.menu_sort_date_added:
			layoutHelper._lbm.sendBroadcast(new Intent("com.garmerex.android.sqzctrl.AlbumGridFragment.CHANGE_SORT").putExtra("type", 1));
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onReceive(Context ctx, Intent i) {
		// The new value is read back from preferences, not from the intent, so preferences must
		// already hold it when the broadcast arrives. Unknown actions fall through with no effect.
		String		action = i.getAction();
		ImageButton	button;
		
		if ("com.garmerex.android.sqzctrl.AlbumGridFragment.SORT_CHANGED".equals(action)) {
			button = (ImageButton)layoutHelper.findViewById(R.id.albumgrid_sort);
			// findViewById may return null when the jukebox header is not in the current layout,
			// so each branch checks before setting the level.
			if (button != null) {
				button.setImageLevel(layoutHelper._appPrefs.getInt("jukeboxAlbumSort", 0));
			}
		}
		else
		if ("com.garmerex.android.sqzctrl.AlbumGridFragment.GRID_ORIENTATION_CHANGED".equals(action)) {
			button = (ImageButton)layoutHelper.findViewById(R.id.albumgrid_jump);
			if (button != null) {
				button.setImageLevel(layoutHelper._appPrefs.getInt("jukeboxGridOrientation", 0));
			}
		}
		else
		if ("com.garmerex.android.sqzctrl.AlbumGridFragment.TILE_SIZE_CHANGED".equals(action)) {
			button = (ImageButton)layoutHelper.findViewById(R.id.albumgrid_size);
			if (button != null) {
				// This default is TILE_SMALL, while onClick reads the same key with a default of
				// 0.
				button.setImageLevel(layoutHelper._appPrefs.getInt("jukeboxAlbumTileSize", AlbumGridFragment.TILE_SMALL));
			}
		}
		else
		if ("com.garmerex.android.sqzctrl.AlbumGridFragment.ALBUM_INFO_TYPE_CHANGED".equals(action)) {
			button = (ImageButton)layoutHelper.findViewById(R.id.albumgrid_info);
			if (button != null) {
				button.setImageLevel(layoutHelper._appPrefs.getInt("jukeboxAlbumInfoType", 0));
			}
		}
	}
}
