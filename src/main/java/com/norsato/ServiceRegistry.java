/*
 * Keeps the application context passed in by AppManager, alongside a map that starts empty.
 */
package com.norsato;

import android.content.Context;

import java.util.HashMap;

public final class ServiceRegistry
{
  private HashMap map = new HashMap();

  private Context context;

  ServiceRegistry(Context app)
  {
    this.context = app;
  }
}
