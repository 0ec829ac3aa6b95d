/*
 * Retry policy for the transport's HTTP client, allowing one retry after a connect timeout or an
 * empty reply from the server.
 */
package com.norsato.mobile.remote;

import java.io.IOException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

final class HttpRetryHandler implements HttpRequestRetryHandler {
    final HttpTransport transport;

    HttpRetryHandler(HttpTransport client) {
        this.transport = client;
    }

    /**
     * After the first attempt executionCount is 1, so 1 < 2 permits one retry. After that retry it
     * is 2 and the failure propagates. Other IOExceptions are never retried.
     */
    public final boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // 至多重试一次
        return executionCount < 2 && (exception instanceof ConnectTimeoutException || exception instanceof NoHttpResponseException);
    }
}
