/*
 * Redirect policy for the transport's HTTP client. A 301 is never followed automatically, so it
 * reaches HttpTransport.exchange, which can switch its stored URI. Every other status is left to
 * the default handler.
 */
package com.norsato.mobile.remote;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

final class HttpRedirectHandler extends DefaultRedirectHandler {
    final HttpTransport transport;

    HttpRedirectHandler(HttpTransport client) {
        this.transport = client;
    }

    @Override
    public final boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        if (null != response && HttpStatus.SC_MOVED_PERMANENTLY == (response.getStatusLine().getStatusCode())) {
            return false;
        }
        return super.isRedirectRequested(response, context);
    }
}
