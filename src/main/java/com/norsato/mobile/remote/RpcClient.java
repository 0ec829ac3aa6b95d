/*
 * Encodes RPC requests with the Tern packer, sends them through HttpTransport and decodes each
 * reply into a Response. call, send and poll differ only in flags and in transport entry point.
 * Each builds a Request with a fresh id and pairs it with an RpcExchange that writes it and
 * captures the reply. ResponseDecoder then rebuilds the Response. The ResponseFilter sees every
 * decoded response and every caught exception, so exceptions come back to callers as a Response.
 */
package com.norsato.mobile.remote;

import com.norsato.ServiceRegistry;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernType;
import com.norsato.tern.TernValue;
import com.norsato.tern.codec.TernDecoder;
import com.norsato.tern.io.TernPacker;
import com.norsato.tern.io.TernReader;
import com.norsato.tern.codec.TernStruct;
import com.norsato.tern.io.TernWriter;
import com.norsato.tern.cache.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 远程调用。
 */
public final class RpcClient {
    public static final TernMapper DEFAULT_ENCODER = new RequestEncoder();
    public static final ResponseFilter DEFAULT_HANDLER = new DefaultResponseFilter();
    final HttpTransport transport;
    final TernContext registry;
    ServiceRegistry settings;
    /**
     * Never null, because setHandler replaces null with DEFAULT_HANDLER.
     */
    ResponseFilter handler = DEFAULT_HANDLER;
    /**
     * Incremented before use, so the first id is 1; being atomic, concurrent calls get distinct
     * ids.
     */
    final AtomicInteger requestIds;

    public RpcClient(TernContext registry, HttpTransport transport, ServiceRegistry settings) {
        this.registry = registry;
        this.transport = transport;
        this.settings = settings;
        requestIds = new AtomicInteger();
    }

    /**
     * Returns the previous filter so a caller can restore it.
     */
    public final ResponseFilter setHandler(ResponseFilter newHandler) {
        ResponseFilter previous = handler;
        handler = newHandler == null ? DEFAULT_HANDLER : newHandler;
        return previous;
    }

    /**
     * transport.request runs writeStream, then readStream on a 200, which fills exchange.decoder;
     * decoding happens after the HTTP exchange. Any exception from sending, status handling or
     * decoding goes to filterError, such as NoSuchElementException for an unknown type.
     */
    private Response execute(Request request) {
        Response rpcResult;

        RpcExchange exchange = new RpcExchange(request);

        try {
            transport.request(exchange);

            Response remoteResult = (Response) exchange.decoder.decode(new ResponseDecoder());
            rpcResult = this.handler.filterResponse(remoteResult, request);
        } catch (Exception ex) {
            StringUtil.LOG.error(ex, ex);
            rpcResult = this.handler.filterError(ex, request);

            // A filter that returns null for an error still yields status -57344 with the
            // exception text.
            if (null == rpcResult) {
                rpcResult = new Response(request.id, -57344, ex.toString());
            }
        }

        return rpcResult;
    }

    /**
     * LongPoll。
     */
    public final Response poll(Param... params) {
        // Flags 3 set bits 1 and 2, so logsErrors and showsErrors report false. The rest mirrors
        // execute but goes through longPoll.
        Request rpc = new Request(requestIds.incrementAndGet(), "poll", params);
        rpc.flags = 3;

        Response rpcResult;
        RpcExchange exchange = new RpcExchange(rpc);

        try {
            transport.longPoll(exchange);

            Response remoteResult = (Response) exchange.decoder.decode(new ResponseDecoder());
            rpcResult = this.handler.filterResponse(remoteResult, rpc);
        } catch (Exception ex) {
            StringUtil.LOG.error(ex, ex);
            rpcResult = this.handler.filterError(ex, rpc);

            if (null == rpcResult) {
                rpcResult = new Response(rpc.id, -57344, ex.toString());
            }
        }

        return rpcResult;
    }

    /**
     * Flags stay 0, so all three Request tests return true.
     */
    public final Response call(String method, Param... params) {
        final Request rpc = new Request(requestIds.incrementAndGet(), method, params);

        return execute(rpc);
    }

    public final Response send(String method, Param... params) {
        final Request request = new Request(requestIds.incrementAndGet(), method, params);
        // Bit 2 makes showsErrors false; logging and auth-error display stay on.
        request.flags = 2;

        return execute(request);
    }

    final class RpcExchange implements HttpTransport.StreamCallback {
        final Request request;
        /**
         * Set only by readStream, so it stays null unless a 200 body was read.
         */
        TernDecoder decoder;

        RpcExchange(Request request) {
            this.request = request;
        }

        @Override
        public final void writeStream(OutputStream out) throws IOException {
            TernWriter writer = new TernWriter(out);

            TernPacker packer = new TernPacker(registry);
            packer.begin(writer);
            packer.add(request, DEFAULT_ENCODER);
            packer.commit();
        }

        @Override
        public final void readStream(InputStream in) throws IOException {
            TernReader reader = new TernReader(in);

            // Reads the whole reply into a decoder bound to the client's registry; the caller
            // decodes it afterwards with ResponseDecoder.
            decoder = new TernDecoder(registry);
            decoder.read(reader);
        }
    }

    /**
     * Read-only mapper that rebuilds a Response from the id, status and result fields; write does
     * nothing.
     */
    final class ResponseDecoder implements TernMapper {
        @Override
        public final TernObject getColumns() {
            return null;
        }

        @Override
        public final void write(Object obj, TernRecord access) {
        }

        @SuppressWarnings({"EqualsBetweenInconvertibleTypes", "ConstantConditions"})
        @Override
        public final Object read(TernRecord access) {
            Object resultObj = access.getField("result").getObject();
            TernMapper decoder;
            // A struct result is mapped by the mapper registered under its type name. An unknown
            // name throws NoSuchElementException, which execute and poll route to filterError.
            if (resultObj instanceof TernStruct) {
                TernStruct s = (TernStruct) resultObj;
                decoder = registry.findMapper(s.getTernType().getName());

                if (null == decoder) {
                    throw new NoSuchElementException("没有合适的映射器：" + s.getTernType());
                }

                resultObj = decoder.read(s);
            } else if (resultObj != null && resultObj.getClass().isArray()) {
                Object[] arr = (Object[]) resultObj;
                if (arr.length > 0) {
                    List<Object> items = new ArrayList<Object>(arr.length);

                    for (int i = 0; i < arr.length; i++) {
                        TernValue item = (TernValue) arr[i];

                        if (item == null || item.isNull()) {
                            items.add(null);
                            continue;
                        }

                        if (item.getType() == TernType.TYPE_OBJECT) {
                            TernStruct s = (TernStruct) item.getObject();
                            decoder = registry.findMapper(s.getTernType().getName());
                            if (null == decoder) {
                                throw new NoSuchElementException("没有合适的映射器：" + s.getTernType());
                            }

                            items.add(decoder.read(s));
                        } else {
                            items.add(item.getObject());
                        }
                    }

                    resultObj = items;
                } else {
                    resultObj = Collections.emptyList();
                }
            }

            return new Response(access.getField("id").getInt(), access.getField("status").getInt(), resultObj);
        }
    }

    /**
     * Installed via setHandler. Each method's return becomes the caller's Response, and a null
     * from filterError is replaced by a default error response.
     */
    public interface ResponseFilter {
        public Response filterResponse(Response result, Request request);

        public Response filterError(Exception ex, Request request);
    }
}
