package com.norsato;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norsato.location.LocationTracker;

public class GTGApplication extends Application
{
  /**
   * Created before the constructor body runs, so CrashHandler captures the earlier default handler
   * and can pass crashes on to it.
   */
  private Thread.UncaughtExceptionHandler crashHandler = new CrashHandler(this);
  AppManager core;
  LocationTracker locationTracker;

  public GTGApplication()
  {
    // Installed in the constructor so crashes during onCreate and early startup also go through
    // CrashHandler.
    Thread.setDefaultUncaughtExceptionHandler(crashHandler);
  }

  /**
   * Builds the single AppManager on first use; synchronized so two first callers can't each build
   * one.
   */
  public final synchronized AppManager getCore()
  {
    if (core == null) {
      core = AppManager.create(this);
    }
    return core;
  }

  public final void quit()
  {
    core.close();
  }

  public final synchronized LocationTracker getLocationTracker()
  {
    if (locationTracker == null)
      locationTracker = new LocationTracker(this);
    return locationTracker;
  }

  @Override
  public void onTerminate() {
    core.close();
    super.onTerminate();
  }

  /**
   * True as soon as any reported network is connected.
   */
  public final boolean isNetworkConnected() {
    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService("connectivity");
    if (connectivityManager != null) {
      NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
      if (info != null) {
        for (int i = 0; i < info.length; i++) {
          if (info[i].isConnected()) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
