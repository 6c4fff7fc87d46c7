package com.garmerex.android.sqzctrl;

import a.d.a.d.a.d;
import a.d.a.d.a.g;

import java.util.Map;

public class PlayerBgInfo implements d {
	public int bg;
	public int darken;
	public String path;
	
	public PlayerBgInfo() {
		// bg -1 is the default with no darkening and no path.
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
		// bg and darken must be present as numbers, otherwise unboxing fails. A missing path gives
		// null.
		this.bg = ((Number)map.get("bg")).intValue();
		this.darken = ((Number)map.get("darken")).intValue();
		this.path = (String)map.get("path");
	}
	
	@Override
	public void toJSON(g writer)
	{
		writer.a("bg", bg);
		writer.a("darken", darken);
		writer.a("path", path);
		writer.a(PlayerBgInfo.class);
	}

}
