/*
 * Tells the Apache HTTP client to retry only after a connect timeout or a missing server response,
 * and only while retryCount is below 2; every other IOException fails at once.
 */
package com.norsato.station.gtg.ui.format;

import java.io.IOException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HttpContext;

final class RequestRetryHandler implements HttpRequestRetryHandler {
	public final boolean retryRequest(final IOException e,
			final int retryCount, final HttpContext httpcontext) {
		if (retryCount < 2
				&& (e instanceof ConnectTimeoutException || e instanceof NoHttpResponseException)) {
			return true;
		}
		return false;
	}
}
