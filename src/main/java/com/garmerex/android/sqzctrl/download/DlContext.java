/*
 * Pairs a download's kind with optional data; art downloads carry their song file.
 */
package com.garmerex.android.sqzctrl.download;

class DlContext
{
	DlContextType type;
	Object data;
	
	DlContext(DlContextType type, Object data)
	{
		this.type = type;
		this.data = data;
	}
}
