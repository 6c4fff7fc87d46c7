package com.garmerex.android.sqzctrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ServerManagerNowPlayingTest extends ServerManagerTestBase {

	@Test
	public void notificationShowsThePlayingTrackOnceUnbound() throws Exception {
		startServer(null);
		bindService();
		playAlbum();
		// The check waits for the foreground notification, which the test expects only once no
		// client is bound.
		controller.unbind();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(sm).getLastForegroundNotification() != null;
			}
		});
		Notification n = shadowOf(sm).getLastForegroundNotification();
		// The notification holds RemoteViews, so they are inflated into a real view before the
		// title can be read.
		View shown = n.contentView.apply(context, null);
		assertEquals("Low Water", ((TextView) shown.findViewById(R.id.dashboardSongName)).getText().toString());
	}

	@Test
	public void widgetShowsThePlayingTrack() throws Exception {
		startServer(null);
		final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		// The widget must exist before the service starts so that the service's updates reach it.
		final int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_connect);
		bindService();
		playAlbum();
		await(new Callable<Boolean>() {
			public Boolean call() {
				TextView title = (TextView) widgets.getViewFor(id).findViewById(R.id.title);
				// Polling covers the first updates, which may come before the title is set.
				return title != null && "Low Water".equals(title.getText().toString());
			}
		});
	}
}
