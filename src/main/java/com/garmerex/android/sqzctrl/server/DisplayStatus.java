/*
 * Holds a player's display state read from a JSON-decoded map. fromJSON copies the top-level type
 * and, when a nested display map is present, its known fields into a new DisplayItem. clone copies
 * each field into fresh objects except the raw map, which both copies share. toJSON writes
 * nothing.
 */
package com.garmerex.android.sqzctrl.server;

import org.eclipse.jetty.util.ajax.JSON.Convertible;
import org.eclipse.jetty.util.ajax.JSON.Output;

import com.garmerex.android.sqzctrl.Utils;

import java.util.HashMap;
import java.util.Map;

/** An object holder for a player display.
 *
 */
public class DisplayStatus implements Convertible {
	
	public DisplayStatus() {
	}
	
	public DisplayStatus(Map r) {
		this();
		fromJSON(r);
	}

	public DisplayItem display = null;
	public String type = null;

	@SuppressWarnings("unchecked")
	public void fromJSON(Map r) {
		Object o;
		o = r.get("type");
		// A missing or non-string type falls back to "none".
		type = o instanceof String ? (String) o : "none";
		o = r.get("display");
		if (o instanceof Map) {
			display = new DisplayItem();
			// Keeps the raw map so keys not copied into fields below stay reachable.
			display.map = (HashMap) o;
			Map m = (Map) o;
			// Text is stored as whatever object the map holds, with no type check, so callers must
			// test its type before use.
			display.text = m.get("text");
			o = m.get("duration");
			display.duration = Utils.getLong(o,0);
			o = m.get("icon-id");
			display.iconId = o instanceof String ? (String) o : "";
			o = m.get("is-remote");
			display.isRemote = Utils.getBoolean(o,false);
			o = m.get("play-mode");
			display.playMode = o instanceof String ? (String) o : null;
			o = m.get("style");
			display.style = o instanceof String ? (String) o : "";
			o = m.get("type");
			display.type = o instanceof String ? (String) o : "";
		} else {
			// A missing or non-map display clears any item left by an earlier call.
			display = null;
		}
		return;
	}
	
	public DisplayStatus clone() {
		DisplayStatus out = new DisplayStatus();
		out.type = type;
		if (display != null) {
			out.display = new DisplayItem();
			out.display.text = display.text;
			out.display.type = display.type;
			out.display.duration = display.duration;
			out.display.iconId = display.iconId;
			out.display.isRemote = display.isRemote;
			out.display.playMode = display.playMode;
			out.display.style = display.style;
			// The raw map is shared by reference, so changes to it show in both copies.
			out.display.map = display.map;
		}
		return out;
	}

	public void toJSON(Output w) {
		return;
	}

	/** The display content of a player display status.
	 */
	public class DisplayItem {
		public DisplayItem() {
		}
		public Object text;
		public String type;
		public long duration;
		public String iconId;
		public boolean isRemote;
		public String playMode;
		public String style;
		public HashMap map;
	}

}
