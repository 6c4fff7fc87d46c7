/*
 * Base for list fragments that are identified by a callback id and linked to their parent's id.
 * reload(level, stack) either reloads the fragment itself at level 0 or sends a RELOAD broadcast
 * one step up the parent chain. Subclasses supply the items, actions, query and list type.
 */
package com.garmerex.android.sqzctrl;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

abstract public class ContentFragment extends Fragment {
	public static enum ParentType {
		MENU, CONTENT, PLAYLIST, NOW_PLAYING
	}

	public static enum ListTypes {
		GENRE, ARTIST, ALBUM, YEAR, TRACK, PLAYLIST, PLAYLIST_TRACK, FOLDER, FAVORITES, APP_GALLERY, NONE
	}

	protected String			_callbackId;
	public static final String	EVENT_CONTENT_FRAGMENT	= "com.garmerex.android.sqzctrl.EVENT_CONTENT_FRAGMENT";
	protected int				_contextGroup;
	protected String			_parentCallbackId;
	protected ParentType		_parentType				= ParentType.CONTENT;

	public abstract HashMap getAction();

	public abstract HashMap getBaseActions();

	public abstract int getBaseIndex();

	public abstract HashMap getBaseItem();

	public abstract ArrayList getItems();

	abstract public ListTypes getListType();

	public String getParentCallbackId() {
		return _parentCallbackId;
	}

	public ParentType getParentType() {
		return _parentType;
	}

	abstract public HashMap getPrevActions();

	abstract public Object[] getQuery();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// build callbackId
		_callbackId = args.getString("title") + args.getString("callbackId");
		_parentCallbackId = args.getString("parentCallbackId");
		// A missing parentType falls back to CONTENT.
		_parentType = (ParentType) args.getSerializable("parentType");
		if (_parentType == null) {
			_parentType = ParentType.CONTENT;
		}
		_contextGroup = args.getInt("contextGroup");
	}

	abstract public void reload(Stack stack);

	/**
	 * Example: level 2 sends level 1 to the parent, which sends level 0 to its parent, which then
	 * reloads with a stack holding both child ids. A fragment with no parent id and a level above
	 * 0 does nothing.
	 */
	public void reload(int reloadLevel, Stack reloadStack) {
		if (reloadLevel == 0) {
			// reload this stack
			if (reloadStack == null) {
				reload(null);
			} else {
				reload(reloadStack);
			}
		} else if (_parentCallbackId != null) {
			if (reloadStack != null) {
				// The stack records each fragment the request passed through, nearest to the
				// target last.
				reloadStack.push(_callbackId);
			}
			// A receiver matches only if its filter lists both categories, so only the parent with
			// that callback id takes the request.
			LocalBroadcastManager
					.getInstance(getActivity())
					.sendBroadcast(
							new Intent(RELOAD)
									.addCategory(EVENT_CONTENT_FRAGMENT)
									.addCategory(_parentCallbackId)
									.putExtra("reloadLevel", reloadLevel - 1)
									.putExtra("reloadStack", reloadStack));
		}
	}

	public static final String	RELOAD_COMPLETE	= "com.garmerex.android.sqzctrl.RELOAD_COMPLETE";
	public static final String	RELOAD			= "com.garmerex.android.sqzctrl.RELOAD";
}
