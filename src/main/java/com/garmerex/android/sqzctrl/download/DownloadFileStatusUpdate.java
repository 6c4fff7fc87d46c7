/*
 * Polls one song request every UPDATE_INTERVAL ms for as long as its ticket stays in _downloads,
 * holding that monitor for the whole check. That lock makes each poll and EventReceiver exclusive,
 * so a completion is handled once. Each poll looks up the song row. It then asks the
 * DownloadManager for status and progress, and either completes the item, fails it, or stores
 * progress, broadcasts UPDATE and reschedules itself.
 */
package com.garmerex.android.sqzctrl.download;

import android.app.DownloadManager;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

class DownloadFileStatusUpdate implements Runnable
{
	private long _ticket;
	final DownloadService service;
	
	DownloadFileStatusUpdate(DownloadService service, long ticket)
	{
		this.service = service;
		_ticket = ticket;
	}
	
	@Override
	public void run()
	{
		DlStatus status;
		DownloadItem item;

		// Still in download queue?
		synchronized (service._downloads)
		{
			if (service._downloads.containsKey(_ticket))
			{
				synchronized(service._dlDb)
				{
					// Locate song by ticket
					item = service._dlDb.getDownloadItem(_ticket);
					// With no row for the ticket there is nothing to finalize, so notifyAll wakes
					// the queue loop waiting on _dlDb.
					if (item == null)
						service._dlDb.notifyAll();
				}
				if (item == null)
				{
					service._lbm.sendBroadcast(
						new Intent(DownloadService.UPDATE)
							.addCategory(DownloadService.EVENT_DOWNLOAD_SERVICE)
					);
					return;
				}

				// Check the download status
				try
				{
					// The true flag requests a progress fraction; a ticket the DownloadManager no
					// longer knows throws, and handleDlRequestNotFound then decides from the
					// stored progress.
					status = service.getDownloadStatus(_ticket, true);
				}
				catch (Exception e)
				{
					service.handleDlRequestNotFound(_ticket);
					service._downloads.remove(_ticket);
					return;
				}
					switch (status.code)
					{
					case DownloadManager.STATUS_SUCCESSFUL:
						service.downloadSongSuccess(item);
						service._downloads.remove(_ticket);
						break;
					case DownloadManager.STATUS_FAILED:
						service.downloadSongFailure(item, status.error);
						service._downloads.remove(_ticket);
						break;
					case DownloadManager.STATUS_RUNNING:
					case DownloadManager.STATUS_PAUSED:
					case DownloadManager.STATUS_PENDING:
					default:
						// The progress stored here is what EventReceiver and
						// handleDlRequestNotFound later read to decide whether an
						// unfinished-looking download counts as complete.
						item.status = status.code;
						item.progress = status.progress;
						service._dlDb.updateItem(item);
						// Broadcast progress to UI
						service._lbm.sendBroadcast(
							new Intent(DownloadService.UPDATE)
								.addCategory(DownloadService.EVENT_DOWNLOAD_SERVICE)
						);
						DownloadService._sExec.schedule(
							new DownloadFileStatusUpdate(service, _ticket),
							DownloadService.UPDATE_INTERVAL,
							TimeUnit.MILLISECONDS
						);
					}
			}
		}
	}
}
