/*
 * Polls the DownloadManager for one art request, checking under the _downloads monitor while the
 * ticket is still in that map. Success hands the ticket and song file to downloadArtSuccess and
 * drops the ticket. Failure just drops it. Any other status schedules a fresh instance after
 * UPDATE_INTERVAL ms.
 */
package com.garmerex.android.sqzctrl.download;

import android.app.DownloadManager;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

class DownloadArtStatus implements Runnable
{
	private long _ticket;
	private File _songFile;
	final DownloadService service;
	
	DownloadArtStatus(DownloadService service, long ticket, File songFile)
	{
		this.service = service;
		_ticket = ticket;
		_songFile = songFile;
	}
	
	@Override
	public void run()
	{
		try
		{
			synchronized (service._downloads)
			{
				// Still in download queue?
				if (service._downloads.containsKey(_ticket))
				{
					switch (service.getDownloadStatus(_ticket, false).code)
					{
					case DownloadManager.STATUS_SUCCESSFUL:
						service.downloadArtSuccess(_ticket, _songFile);
						service._downloads.remove(_ticket);
						break;
					case DownloadManager.STATUS_FAILED:
						service._downloads.remove(_ticket);
						break;
					case DownloadManager.STATUS_RUNNING:
					case DownloadManager.STATUS_PAUSED:
					case DownloadManager.STATUS_PENDING:
					default:
						DownloadService._sExec.schedule(
							new DownloadArtStatus(service, _ticket, _songFile),
							DownloadService.UPDATE_INTERVAL,
							TimeUnit.MILLISECONDS
						);
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception, such as getDownloadStatus finding no row, ends polling for this ticket
			// without rescheduling.
			Log.w("DownloadService", "Error downloading album art", e);
		}
	}
}
