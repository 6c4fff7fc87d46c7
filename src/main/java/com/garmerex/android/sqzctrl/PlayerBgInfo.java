/*
 * Holds a player background setting (bg, darken, path) that Jetty's JSON converter writes and
 * reads back.
 */
package com.garmerex.android.sqzctrl;

import org.eclipse.jetty.util.ajax.JSON.Convertible;
import org.eclipse.jetty.util.ajax.JSON.Output;

import java.util.Map;

public class PlayerBgInfo implements Convertible {
	public int bg;
	public int darken;
	public String path;
	
	public PlayerBgInfo() {
		bg = - 1;
		darken = 0;
		path = null;
	}
	
	public PlayerBgInfo(int bg, int darken, String path) {
		this.bg = bg;
		this.darken = darken;
		this.path = path;	
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void fromJSON(Map map) {
		// JSON numbers arrive as Number, hence intValue; a missing bg or darken key throws
		// NullPointerException.
		this.bg = ((Number)map.get("bg")).intValue();
		this.darken = ((Number)map.get("darken")).intValue();
		this.path = (String)map.get("path");
	}
	
	@Override
	public void toJSON(Output writer)
	{
		writer.add("bg", bg);
		writer.add("darken", darken);
		writer.add("path", path);
		// Writing the class name lets Jetty's JSON recreate a PlayerBgInfo and call fromJSON on
		// it.
		writer.addClass(PlayerBgInfo.class);
	}

}
