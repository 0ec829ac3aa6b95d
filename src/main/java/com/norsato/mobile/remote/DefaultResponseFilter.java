/*
 * Passes decoded responses through unchanged and turns a failed exchange into a local Response
 * with the request id, a negative status and the exception text, after logging the exception.
 */
package com.norsato.mobile.remote;

import com.norsato.tern.cache.StringUtil;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;

final class DefaultResponseFilter implements RpcClient.ResponseFilter {
    @Override
    public final Response filterResponse(Response result, Request request) {
        return result;
    }

    @Override
    public final Response filterError(Exception ex, Request request) {
        StringUtil.LOG.error(ex, ex);

        // Network-level failures get -61440, and everything else gets -57344. These are socket
        // errors, unresolved hosts and empty replies, which HttpTransport raises as
        // NoHttpResponseException.
        if (ex instanceof SocketException
                || ex instanceof UnknownHostException
                || ex instanceof NoHttpResponseException) {
            return new Response(request.id, -61440, ex.toString());
        }

        return new Response(request.id, -57344, ex.toString());
    }
}
