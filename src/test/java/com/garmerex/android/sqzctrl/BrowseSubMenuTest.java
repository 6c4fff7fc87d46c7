package com.garmerex.android.sqzctrl;

import android.app.FragmentManager;

import org.junit.Test;

import java.util.concurrent.Callable;

/** A list item with rows of its own opens them as a submenu; each row sets the player and refreshes the list. */
public class BrowseSubMenuTest extends AppTestBase {

	@Test
	public void submenuRowsSetThePlayerAndReloadTheList() throws Exception {
		awaitHomeMenu();
		pid = activity._mService.getCurrentConnection().getCurrentPlayerId();
		clickText("Settings");
		clickText("Audio");
		awaitList("Line In 0");
		clickText("Line In 0");
		final SubMenuFragment submenu = (SubMenuFragment) await(new Callable<Object>() {
			public Object call() {
				Object f = activity._lHelper.getCurrentFragment();
				return f instanceof SubMenuFragment && ((SubMenuFragment) f)._mBound ? f : null;
			}
		});
		BrowseListTest.awaitRow(submenu._contentList, "Line In Medium");
		// the user ticks "Mute", then picks "Line In High"
		clickText("Mute");
		awaitServer("_muting", 1, "mixer", "muting", "?");
		clickText("Line In High");
		awaitServer("_linein", 100, "mixer", "linein", "?");
		// the list behind the submenu was reloaded and shows the new state
		await(new Callable<Object>() {
			public Object call() {
				return "Audio\nLine In 100, muted".equals(submenu._baseItem.get("text")) ? Boolean.TRUE : null;
			}
		});
		activity.getFragmentManager().popBackStackImmediate();
		awaitList("Line In 100, muted");
		activity.getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
}
