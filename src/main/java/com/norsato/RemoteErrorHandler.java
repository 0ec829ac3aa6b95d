package com.norsato;

import com.norsato.mobile.remote.Request;
import com.norsato.mobile.remote.RemoteException;
import com.norsato.mobile.remote.Response;
import com.norsato.mobile.remote.RpcClient.ResponseFilter;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.tern.cache.StringUtil;

import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

final class RemoteErrorHandler
  implements ResponseFilter
{
  final AppManager core;

  RemoteErrorHandler(AppManager core)
  {
    this.core = core; }

  /**
   * Timeouts and connection failures give -61440, remote and other errors -57344, missing files
   * -53248; type selects the error code shown.
   */
  @Override
  public final Response filterError(Exception ex, Request request) {
    Response response = null;
    int type = 0;
    try {
      if (request.isFlag1Clear()) {
        GtgUtil.writeLog(ex.toString() + " ==>" + request.method, this.core.getVersion());
      }
      if (((ex instanceof ConnectTimeoutException)) || 
        ((ex instanceof SocketTimeoutException))) {
        type = 2;
        response = new Response(request.id, -61440, ex.toString());
      } else if (((ex instanceof SocketException)) || 
        ((ex instanceof UnknownHostException)) || 
        ((ex instanceof NoHttpResponseException))) {
        // Reset to -1 so the next reply counts as first activity and reruns tasks waiting for the
        // network.
        this.core.lastActivityTime = -1L;
        type = 1;
        response = new Response(request.id, -61440, ex.toString());
      } else if ((ex instanceof RemoteException)) {
        type = 3;
        response = new Response(request.id, -57344, ex.toString());
      } else if ((ex instanceof FileNotFoundException)) {
        // When flag 4 is set, type stays 0 and nothing is shown.
        if (request.isFlag4Clear()) {
          type = 5;
        }
        response = new Response(request.id, -53248, ex.toString());
      } else {
        GtgUtil.logError(ex, this.core.getVersion());
        type = 4;
        response = new Response(request.id, -57344, ex.toString());
      }
      return response;
    } finally {
      // Shown only for a classified error, off the scheduler thread, and when the request's flag 2
      // is clear.
      if ((type != 0) && (!this.core.scheduler.isCurrentExecutor()) && 
        (request.isFlag2Clear()))
        this.core.toastHandler.showErrorCode(type);
    }
  }

  @Override
  public final Response filterResponse(Response response, Request request)
  {
    // Every reply, successful or not, counts as activity.
    this.core.onActivity();

    if ((response.status != 0) && (request.isFlag2Clear())) {
      this.core.toastHandler.showText(StringUtil.toString(response.result));
    }
    return response;
  }
}
