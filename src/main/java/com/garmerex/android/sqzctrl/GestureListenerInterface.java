/*
 * Lets an implementer report whether it is currently enabled.
 */
package com.garmerex.android.sqzctrl;

public interface GestureListenerInterface {
	public boolean isEnabled();
}
