/*
 * Carries one DownloadManager query's status code, reason code and fractional progress.
 */
package com.garmerex.android.sqzctrl.download;

class DlStatus
{
	int code;
	int error = 0;
	float progress = 0.0f;
	
	DlStatus(int statusCode)
	{
		code = statusCode;
	}
}
