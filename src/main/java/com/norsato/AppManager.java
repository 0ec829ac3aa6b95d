/*
 * Builds and owns the app-wide runtime. It holds a private SQLite database with a sys_config
 * key/value table, a cache of per-record-class tables, an HTTP transport and RPC client, and a map
 * of service objects looked up by interface name. The constructor reads the version and server
 * addresses from an assets properties file and works out a device id. It then wires the transport
 * into an RPC client whose response filter calls back into this object. Those callbacks drive
 * onActivity, which tracks the time of the last network activity so a background scheduler can run
 * tasks gated on activity or idleness.
 */
package com.norsato;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.norsato.mobile.persistence.SqliteTable;
import com.norsato.mobile.remote.HttpTransport;
import com.norsato.mobile.remote.RpcClient;
import com.norsato.mobile.remote.RpcClient.ResponseFilter;
import com.norsato.route.PlanSource;
import com.norsato.route.remote.RemotePlanSource;
import com.norsato.station.gtg.ui.format.ToastHandler;
import com.norsato.system.StationStore;
import com.norsato.system.impl.StationService;
import com.norsato.ticket.TicketService;
import com.norsato.ticket.remote.RemoteTicketService;
import com.norsato.tern.CacheManager;
import com.norsato.tern.PersistenceEvent;
import com.norsato.tern.Persistent;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernMapper;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.Destroyable;
import com.norsato.tern.cache.DestroyableRegistry;
import com.norsato.tern.cache.StringUtil;
import com.norsato.tern.cache.TaskExecutor;
import com.norsato.tern.ext.DataContext;
import com.norsato.tern.ext.DelayedFlusher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class AppManager
  implements Destroyable
{
  /**
   * Service implementations keyed by the fully qualified name of the interface they serve. The map
   * is filled at the end of the constructor and set to null by destroy.
   */
  Map services = new HashMap();

  HttpTransport transport;
  ResponseFilter errorHandler = new RemoteErrorHandler(this);
  final BackgroundScheduler scheduler;
  /**
   * Created and scheduled on the first pass through onActivity; it is never cleared, so later
   * calls don't schedule it again.
   */
  Runnable idleTask;
  /**
   * Milliseconds of the last recorded network activity; zero means none yet. RemoteErrorHandler
   * sets it to -1 after a connection failure, so the next response counts as the first again.
   */
  long lastActivityTime;

  /**
   * Created before defaultMapper, but FallbackMapperRegistry reads core.defaultMapper only when a
   * lookup misses, so by then both fields are set.
   */
  TernContext mapperRegistry = new FallbackMapperRegistry(this);
  TernMapper defaultMapper = new FallbackMapper(this);
  CacheManager cacheManager = new CacheManager(this.mapperRegistry);
  SQLiteDatabase database;
  DataContext dataContext;
  ServiceRegistry serviceRegistry;
  private String pageFileName = "page.rcd";

  GTGApplication app;

  private String version = "1.5.99999999";

  String url1 = "http://192.168.0.33:1480/union/c.m;";
  String url2 = "http://192.168.0.33:1480/union/c.m;";
  static final String appKey = StringUtil.encode("APP_KEY_PLACEHOLDER");
  
  /**
   * Split on semicolons into eight code strings.
   */
  public static final String[] supportedCodes = "0011;0013;0015;9991;0016;0028;0025;0022".split("\\;");

  private String deviceId;

  ToastHandler toastHandler;

  RpcClient remoteService;

  static final Object lock = new Object();

  public static AppManager create(Application app)
  {
    return new AppManager(app);
  }

  /**
   * Steps run in dependency order: the database, data context, version, addresses and device id
   * must exist before the transport, RPC client and services built at the end, which receive this
   * manager.
   */
  private AppManager(Application app) {
    DestroyableRegistry.register(this);
    this.app = ((GTGApplication)app);
    this.scheduler = new BackgroundScheduler();

    this.serviceRegistry = new ServiceRegistry(this.app);

    SQLiteDatabase db = this.app.openOrCreateDatabase("dongzhan.db", Context.MODE_PRIVATE, 
      null);
    db.beginTransaction();
    // The table must exist before saveSysConfig or loadSysConfig run; IF NOT EXISTS lets this run
    // again on every launch without failing.
    db.execSQL("CREATE TABLE IF NOT EXISTS sys_config (id TEXT PRIMARY KEY,content TEXT,lastupdate TEXT)");
    db.setTransactionSuccessful();
    db.endTransaction();
    this.database = db;

    DelayedFlusher flusher = new DelayedFlusher();
    // The flusher thread is started here and attached to the DataContext that every SqliteTable
    // built by createPersistence shares.
    flusher.startThread();
    this.dataContext = new DataContext((byte) 0);
    this.dataContext.setFlusher(flusher);

    try
    {
      Properties props = new Properties();
      InputStream is = this.app.getAssets().open("gtg.properties");
      if (is != null) {
        props.load(is);
        is.close();
        String ver = props.getProperty("Implementation-Version");
        if ((ver == null) || (ver.length() <= 0)) {
          StringUtil.LOG
            .warn("Not find Implementation-Version in app.properties");
        } else {
          this.version = ver;
        }
        // A missing version keeps the default, but URL1 and URL2 are copied even when absent; that
        // is why both are re-checked against the defaults below.
        this.url1 = props.getProperty("URL1");
        this.url2 = props.getProperty("URL2");
      }
    } catch (IOException e) {
      StringUtil.LOG.warn(e, e);
    }

    if (this.version == null) {
      this.version = "1.5.99999999";
    }
    if ((this.url1 == null) || (this.url1.length() == 0)) {
      this.url1 = "http://192.168.0.33:1480/union/c.m;";
    }
    if ((this.url2 == null) || (this.url2.length() == 0)) {
      this.url2 = "http://192.168.0.33:1480/union/c.m;";
    }

    // A non-empty telephony device id is used as is. Otherwise the chain below falls back step by
    // step and ends at the empty string at worst, so after construction getDeviceId doesn't return
    // null.
    String deviceId = null;
    try
    {
      TelephonyManager telManager = (TelephonyManager)this.app
        .getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = telManager.getDeviceId();

      if ((deviceId != null) && (deviceId.length() > 0)) {
        this.deviceId = deviceId;
      }
    }
    catch (Exception ex) {
      StringUtil.LOG.warn(ex, ex);
    }

    // no IMEI: fall back to the serial number, then to ANDROID_ID
    if (this.deviceId == null) {
      Class cls = null;
      try {
        cls = Class.forName("android.os.SystemProperties");
      } catch (Exception ex) {
        StringUtil.LOG.warn(ex, ex);
      }
      if (cls != null)
      {
        try {
          // SystemProperties.get(key, default) is static, so the object passed to invoke is
          // ignored, and the empty string is what comes back when the property is unset.
          Method get = cls.getMethod("get", new Class[] { String.class, 
            String.class });
          deviceId = "";
          deviceId = (String)get.invoke(cls, new Object[] { 
            "ro.serialno", deviceId });
          if ((deviceId != null) && (deviceId.length() > 0)) {
            this.deviceId = deviceId;
          }
        }
        catch (Exception ex)
        {
          StringUtil.LOG.warn(ex, ex);
        }

        if (this.deviceId == null) {
          try {
            Method get = cls.getMethods()[2];
            deviceId = "";
            deviceId = (String)get.invoke(cls, new Object[] { 
              "ro.serialno", deviceId });
            if ((deviceId != null) && (deviceId.length() > 0)) {
              this.deviceId = deviceId;
            }
          }
          catch (Exception ex)
          {
            StringUtil.LOG.warn(ex, ex);
          }
        }
      }
      if (this.deviceId == null) {
        deviceId = Settings.Secure.getString(this.app
          .getContentResolver(), Settings.Secure.ANDROID_ID);

        if ((deviceId != null) && (deviceId.length() > 0))
          this.deviceId = deviceId;
        else
          this.deviceId = "";
      }
    }
    // Passed to HttpTransport as width x height in pixels; for example, a 720 by 1280 screen gives
    // "720x1280".
    DisplayMetrics metrics = app.getResources().getDisplayMetrics();
    String lcdSize = String.valueOf(metrics.widthPixels) + "x" + 
      metrics.heightPixels;

    this.transport = 
      new HttpTransport(
      app, 
      this.url1, 
      this.url2, 
      "$client@vendor.example", 
      appKey, 
      this.deviceId, 
      lcdSize, 
      this.version);
    this.remoteService = new RpcClient(this.mapperRegistry, this.transport, 
      this.serviceRegistry);
    // errorHandler's filterResponse calls onActivity, which links network traffic to the idle
    // scheduling further down.
    this.remoteService.setHandler(this.errorHandler);
    this.toastHandler = new ToastHandler(this.app);
    // Keys are interface names, so getService(TicketService.class) returns the
    // RemoteTicketService. Each service receives this fully wired manager.
    this.services.put(StationStore.class.getName(), new StationService(this));
    this.services.put(TicketService.class.getName(), new RemoteTicketService(
      this));
    this.services.put(PlanSource.class.getName(), new RemotePlanSource(this));
  }

  public final String getDeviceId() {
    return this.deviceId;
  }

  /**
   * Closes only the cache; the database, transport and scheduler stay open until destroy.
   */
  public final void close() {
    this.cacheManager.close();
  }

  @Override
  public final synchronized void destroy()
  {
    // Shuts the scheduler down first, then the transport, services, cache and database. Those
    // fields are nulled, so the manager must not be used afterwards.
    this.scheduler.shutdown();
    this.transport.onDestroy();
    this.transport = null;
    this.services.clear();
    this.services = null;
    if (this.cacheManager != null) {
      this.cacheManager.close();
      this.cacheManager = null;
    }
    this.database.close();
    this.database = null;
    this.mapperRegistry = null;
  }

  public final Object getService(Class cls)
  {
    // Returns null for an interface with no registered implementation.
    return this.services.get(cls.getName());
  }

  /**
   * Registers the mapper, then creates a SqliteTable named after recordClass.getSimpleName() and
   * caches it under that name. getPersistence looks tables up by the same simple name, so two
   * classes sharing a simple name share one slot.
   */
  public final PersistenceEvent createPersistence(Class recordClass, TernMapper mapper)
  {
    this.mapperRegistry.register(mapper, recordClass);
    SqliteTable table = new SqliteTable(mapper, this.database, 
      recordClass.getSimpleName(), this.dataContext);

    this.cacheManager.register(recordClass.getSimpleName(), table);
    return table;
  }

  public final PersistenceEvent getPersistence(Class recordClass) {
    return this.cacheManager.getPersistence(recordClass.getSimpleName());
  }

  public final Persistent getRecord(String id) {
    return this.cacheManager.getRecord(id);
  }

  /**
   * Same lookup as getRecord, keyed by the id carried in the UniteId.
   */
  public final Persistent getRecordFor(UniteId ref) {
    return this.cacheManager.getRecord(ref.getId());
  }

  public final TernContext getMapperRegistry() {
    return this.mapperRegistry;
  }

  public final RpcClient getRemoteService() {
    return this.remoteService;
  }

  /**
   * Works as an upsert: it updates the row for key and, only when no row matched (rc is 0), adds
   * the id column and inserts a new row. lastupdate is stamped with the current time either way.
   */
  public final void saveSysConfig(String key, String content)
  {
    ContentValues vals = new ContentValues();
    vals.put("content", content);
    vals.put("lastupdate", StringUtil.formatDate(new Date()));
    int rc = this.database.update("sys_config", vals, "id=?", 
      new String[] { key });
    if (rc == 0) {
      vals.put("id", key);
      this.database.insert("sys_config", null, vals);
    }
  }

  /**
   * Returns null when no row has this key. The cursor is closed in finally, even if parsing the
   * stored date throws.
   */
  public final SysConfigRecord loadSysConfig(String key)
  {
    SysConfigRecord record = null;
    Cursor cursor = this.database.query("sys_config", 
      new String[] { "content", "lastupdate" }, "id=?", 
      new String[] { key }, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        String content = cursor.getString(0);
        Date lastUpdate = StringUtil.parseDate(cursor.getString(1));
        record = new SysConfigRecord(key, content, lastUpdate);
      }
    }
    finally {
      cursor.close();
    }
    return record;
  }

  public final String getVersion() {
    return this.version;
  }

  /**
   * The first activity (lastActivityTime zero or negative) records the time and runs pending tasks
   * through onNetworkAvailable. Later calls from the scheduler's own thread return without
   * touching the time, so background work doesn't keep the app from going idle; calls from other
   * threads refresh it.
   */
  final synchronized void onActivity() {
    if (this.lastActivityTime <= 0L) {
      this.lastActivityTime = System.currentTimeMillis();

      onNetworkAvailable();
    } else {
      if (this.scheduler.isCurrentExecutor())
      {
        if (StringUtil.LOG.isDebugEnabled())
          StringUtil.LOG.debug("This is background task:" + 
            Thread.currentThread());
        return;
      }

      this.lastActivityTime = System.currentTimeMillis();
    }

    if (this.idleTask == null) {
      this.idleTask = new IdleCheckTask(this);
      this.scheduler.schedule(this.idleTask);
    }
  }

  /**
   * Called by IdleCheckTask once isIdle is true; it hands runPending a different flag value than
   * onNetworkAvailable does.
   */
  final synchronized void onNetworkIdle() {
    if (StringUtil.LOG.isDebugEnabled())
      StringUtil.LOG.debug("onNetworkIdle...");
    this.scheduler.runPendingFor(536870912);
  }

  private synchronized void onNetworkAvailable()
  {
    if (StringUtil.LOG.isDebugEnabled())
      StringUtil.LOG.debug("onNetworkAvailable...");
    this.scheduler.runPendingFor(268435456);
  }

  /**
   * True only once activity was recorded and more than 60000 ms have passed since. For example,
   * last activity at 1,000,000 ms reads as idle from 1,060,001 ms. The -1 set after a connection
   * error reads as not idle.
   */
  final boolean isIdle()
  {
    return (this.lastActivityTime > 0L) && 
      (this.lastActivityTime + 60000L < System.currentTimeMillis());
  }

  /**
   * False before the first response and after a connection error resets the time to -1.
   */
  final boolean hasActivity() {

    return this.lastActivityTime > 0L;
  }

  /**
   * TaskExecutor that consults this manager's activity state when deciding whether a queued task
   * may run.
   */
  final class BackgroundScheduler extends TaskExecutor
  {
    public BackgroundScheduler()
    {
    }

    /**
     * True when every bit of flag is also set in flags.
     */
    private boolean hasFlag(int flag, int flags)
    {
      return flag == (flag & flags);
    }

    /**
     * A task flagged 4096 runs only once activity has been seen, and one flagged 8192 only while
     * idle; a task with both needs both. For example, flags 12288 before any response cannot run.
     */
    @Override
    public final boolean canRun(int flags) {
      return ((!hasFlag(4096, flags)) || 
        (AppManager.this.hasActivity())) && (
        (!hasFlag(8192, flags)) || 
        (AppManager.this.isIdle()));
    }

    /**
     * Widens the inherited runPending so AppManager's idle and availability hooks can call it.
     */
    final void runPendingFor(int flags)
    {
      super.runPending(flags);
    }
  }
}
