/*
 * Crash hook installed by GTGApplication. On an uncaught exception it stops the download service
 * and logs the error with the app version. It then passes the exception to the default handler
 * that existed before it.
 */
package com.norsato;

import android.content.Intent;

import com.norsato.background.DownloadService;
import com.norsato.station.gtg.ui.format.GtgUtil;

final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  Thread.UncaughtExceptionHandler defaultHandler;
  final GTGApplication app;

  CrashHandler(GTGApplication app)
  {
    this.app = app;
    // Captured in GTGApplication's field initializer, before that constructor installs this object
    // as the default, so the chain doesn't call back into itself.
    this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public final void uncaughtException(Thread t, Throwable ex) {
    // getCore creates the AppManager if it doesn't exist yet; any failure here is only printed, so
    // the earlier handler still runs.
    try {
    	Intent i = new Intent(app.getApplicationContext(), DownloadService.class);
    	app.stopService(i);
    	GtgUtil.logError(ex,app.getCore().getVersion());
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    if (this.defaultHandler != null)
      this.defaultHandler.uncaughtException(t, ex);
  }
}
