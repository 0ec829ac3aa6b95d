/*
 * Runs the app's remote calls against a local HttpServer. Every request is decoded with the app's
 * mapper registry and its method and chosen params are recorded; the reply is either a failure
 * package or an empty body with a chosen HTTP status. The tests check what the server received,
 * the status the client made of an HTTP error and the toast posted to the main looper, and also
 * how a transport's closer thread shuts down.
 */
package com.norsato.mobile.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norsato.AppManager;
import com.norsato.GTGApplication;
import com.norsato.route.PlanSource;
import com.norsato.tern.TernContext;
import com.norsato.tern.TernMapper;
import com.norsato.tern.TernObject;
import com.norsato.tern.TernRecord;
import com.norsato.tern.TernValue;
import com.norsato.tern.codec.TernDecoder;
import com.norsato.tern.io.TernPacker;
import com.norsato.tern.io.TernReader;
import com.norsato.tern.io.TernWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Calls through the app's RpcClient and HttpTransport to a small tern server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest {
    HttpServer server;
    AppManager core;
    TernContext ctx;
    /**
     * Set by the test thread and read by the server's handler thread, hence volatile.
     */
    volatile int httpCode = 200;
    /**
     * Filled on the server thread before the reply is sent, and read by the test after the call
     * returns.
     */
    final Map<String, String> received = new HashMap<String, String>();

    /** Reads the request's method and the named params this test looks for. */
    final class RequestCapture implements TernMapper {
        public Object read(TernRecord r) {
            for (String k : new String[] {"_method", "start", "dest"}) {
                TernValue v = r.getField(k);
                // A field with no value is recorded as null, so a missing param fails the equality
                // checks below.
                received.put(k, v == null ? null : v.getString());
            }
            // Returns null, because the server only needs the side effect on received.
            return null;
        }
        public void write(Object o, TernRecord r) {
        }
        public TernObject getColumns() {
            return null;
        }
    }

    /** Writes a failure reply {id, status 1, result text}. */
    static final class ReplyEncoder implements TernMapper {
        public Object read(TernRecord r) {
            return null;
        }
        public void write(Object o, TernRecord r) {
            // The reply's fields are id 1, status 1 for failure, and the text the client later
            // shows.
            r.setField("id", TernValue.ofInt(1));
            r.setField("status", TernValue.ofInt(1));
            r.setField("result", TernValue.ofString((String) o));
        }
        public TernObject getColumns() {
            // With no columns, the packer builds the reply's descriptor from the three fields
            // written.
            return null;
        }
    }

    @Before
    public void setUp() throws IOException {
        core = ((GTGApplication) RuntimeEnvironment.getApplication()).getCore();
        ctx = core.getMapperRegistry();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                TernDecoder d = new TernDecoder(ctx);
                d.read(new TernReader(ex.getRequestBody()));
                // The request is decoded with the same registry as the app, so its descriptors
                // match.
                d.decode(new RequestCapture());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Only a 200 carries a tern body; other codes are sent with no body.
                if (httpCode == 200) {
                    TernPacker p = new TernPacker(ctx);
                    p.begin(new TernWriter(out));
                    p.add("no plan", new ReplyEncoder());
                    p.commit();
                }
                // A length of -1 tells HttpExchange there is no body, whereas 0 would mean a
                // chunked body.
                ex.sendResponseHeaders(httpCode, out.size() == 0 ? -1 : out.size());
                ex.getResponseBody().write(out.toByteArray());
                ex.close();
            }
        });
        server.start();
        // Points the app's transport at this server, using the port read back after binding.
        core.getRemoteService().transport.serviceUri =
                URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/union/c.m;");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void planQuerySendsBothPlaces() {
        PlanSource plans = (PlanSource) core.getService(PlanSource.class);
        // The failure reply makes query return null. The recorded request shows how the arguments
        // went out: the first and third joined by a space as start, and the fourth as dest.
        assertNull(plans.query("天河", null, "岗顶", "番禺"));
        assertEquals("zuoche", received.get("_method"));
        assertEquals("天河 岗顶", received.get("start"));
        assertEquals("番禺", received.get("dest"));
        // Running the looper's pending tasks shows the toast posted for the failure, whose text is
        // the reply's result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no plan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorsMapToStatusAndToast() {
        // Changed before the call; the handler reads it on its own thread.
        httpCode = 500;
        Response r = core.getRemoteService().call("getVerify", Param.of("key", "k"));
        // A 500 reaches the caller as this fixed status rather than as an exception.
        assertEquals(-57344, r.status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("服务器忙", ShadowToast.getTextOfLatestToast());

        httpCode = 403;
        r = core.getRemoteService().call("getVerify");
        // A 403 maps to a different fixed status.
        assertEquals(-53248, r.status);
        // the refusal's text is logged: it names neither the sign prefix nor the session key
        HttpTransport t = core.getRemoteService().transport;
        assertFalse(r.result.toString().contains(t.signPrefix) || r.result.toString().contains(t.sessionKey));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("验证错误,请重新登录", ShadowToast.getTextOfLatestToast());
    }

    /** The closer thread woken after onDestroy ends instead of throwing on the released manager. */
    @Test
    public void closerEndsQuietlyAfterDestroy() throws InterruptedException {
        // Its constructor starts a closer thread named CloseConnectionThread followed by the
        // transport's hash code, and the loop below finds it by that name.
        HttpTransport t = new HttpTransport(RuntimeEnvironment.getApplication(), "http://127.0.0.1/s", "http://127.0.0.1/l", "k", "p", "d", "c", "1");
        Thread closer = null;
        // If no thread has that name, closer stays null and the test fails on the next line.
        for (Thread th : Thread.getAllStackTraces().keySet())
            if (th.getName().equals("CloseConnectionThread" + t.hashCode()))
                closer = th;
        final Throwable[] thrown = new Throwable[1];
        // Any exception that escapes the thread's run is kept for the check below.
        closer.setUncaughtExceptionHandler((th, e) -> thrown[0] = e);
        t.onDestroy();
        closer.interrupt(); // wakes it from its 10 s sleep
        // Waits at most 5 s, so a thread that never ends fails the test instead of hanging it.
        closer.join(5000);
        assertNull(thrown[0]);
        // The thread must have finished, not just stayed quiet.
        assertFalse(closer.isAlive());
    }
}
