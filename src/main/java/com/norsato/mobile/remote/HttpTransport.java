/*
 * Sends each RPC as one HTTP POST through a pooled ThreadSafeClientConnManager and passes the body
 * to a caller's StreamCallback. The constructor builds the pool and starts a daemon
 * ConnectionCloser that prunes it. request and longPoll both go through exchange, which writes the
 * whole body via writeStream, signs and sends it, and calls readStream only on a 200. A 301 with a
 * new absolute Location replaces serviceUri or longPollUri and the request is resent. onDestroy
 * shuts the pool down and sets destroyed, which ends the closer's loop.
 */
package com.norsato.mobile.remote;

import android.content.Context;
import android.os.Build;

import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.tern.cache.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 远程HTTP传输。
 */
public final class HttpTransport {
    /**
     * Appended to each Z-KEY header and so to the signed string; it is normalized once in the
     * constructor.
     */
    String sessionKey;
    String signPrefix;
    String deviceId;
    URI serviceUri;
    URI longPollUri;
    String userAgent;
    String appVersion;
    String language;
    /**
     * Read by the closer thread on every loop turn, hence volatile; it is set only in onDestroy.
     */
    volatile boolean destroyed = false;
    /**
     * Shared by every DefaultHttpClient built in exchange, so connections are pooled across calls;
     * onDestroy nulls it.
     */
    ThreadSafeClientConnManager connManager;
    Context context;

    HttpRequestRetryHandler retryHandler = new HttpRetryHandler(this);
    DefaultRedirectHandler redirectHandler = new HttpRedirectHandler(this);

    /**
     * Base parameters are a 10 s connect timeout, a 60 s read timeout, no Expect: 100-continue and
     * at most 200 pooled connections. exchange copies them when it needs another read timeout.
     */
    HttpParams httpParams;

    public HttpTransport(Context context, String serviceUrl, String longPollUrl, String sessionKey, String signPrefix, String deviceId, String clientInfo, String appVersion) {
        this.context = context;
        try {
            this.serviceUri = new URI(serviceUrl);
            this.longPollUri = new URI(longPollUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            StringUtil.LOG.error("无效URI " + serviceUrl + "," + longPollUrl, e);
        }
        this.sessionKey = StringUtil.normalize(sessionKey);
        this.signPrefix = signPrefix;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        // For example, model "X1", appVersion "2.0", release "9" and clientInfo "c" give
        // "X1/2.0(android;9;c)".
        this.userAgent = Build.MODEL + "/" + appVersion + "(android;" + Build.VERSION.RELEASE + ";" + clientInfo + ")";
        this.language = "zh-CN";

        httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        HttpProtocolParams.setUseExpectContinue(httpParams, false);
        ConnManagerParams.setMaxTotalConnections(httpParams, 200);
        // Each route may hold 20 connections, except the plain-HTTP route to the service host on
        // port 80, which may hold 50.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(20);
        HttpHost host = new HttpHost(serviceUri.getHost(), 80);

        connPerRoute.setMaxForRoute(new HttpRoute(host), 50);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        connManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // 请求后空闲（未关闭的）连接释放
        Thread closerThread = new ConnectionCloser(this, "CloseConnectionThread" + hashCode());
        // Daemon, so the pruning thread never keeps the process alive; it stops once onDestroy
        // runs.
        closerThread.setDaemon(true);
        closerThread.start();
    }

    /**
     * Ordinary call: timeout 0 keeps the shared 60 s read timeout and uses serviceUri.
     */
    public final void request(StreamCallback callback) throws IOException {
        exchange(callback, 0, false);
    }

    /**
     * Long poll: 90 s read timeout, longPollUri, and no gzip in Accept-Encoding.
     */
    public final void longPoll(StreamCallback callback) throws IOException {
        exchange(callback, 90000, true);
    }

    private void exchange(StreamCallback callback, int timeout, boolean isLongPoll) throws IOException {
        // Each pass sends one request. The loop repeats only after a 301 has switched the stored
        // URI; every other outcome returns or throws.
        while (true) {
            URI uri = isLongPoll ? longPollUri : serviceUri;

            HttpParams defParams = httpParams;
            // Only long polls pass a positive timeout. Copying keeps the 90 s read timeout out of
            // the shared params that ordinary calls use.
            if (timeout > 0) {
                defParams = httpParams.copy();
                HttpConnectionParams.setConnectionTimeout(defParams, 10000);
                HttpConnectionParams.setSoTimeout(defParams, timeout > 0 ? timeout : 60000);
            }

            DefaultHttpClient httpClient = new DefaultHttpClient(connManager, defParams);
            httpClient.setHttpRequestRetryHandler(retryHandler);
            httpClient.setRedirectHandler(redirectHandler);

            HttpPost httpPost = new HttpPost(uri);
            httpPost.addHeader("Content-Type", "x-omni/hex");
            httpPost.addHeader("User-Agent", userAgent);
            httpPost.addHeader("Accept-Language", language);
            httpPost.addHeader("Z-ID", deviceId);

            // Z-KEY is the current time in hex, a dash and the session key; 255 ms would give
            // "ff-" plus the key. It is rebuilt on every send, including resends after a 301.
            String sessionKey = Long.toHexString(System.currentTimeMillis()) + "-" + this.sessionKey;

            httpPost.addHeader("Z-KEY", sessionKey);

            if (!isLongPoll) {
                httpPost.addHeader("Accept-Encoding", "gzip, deflate");
            }
            httpPost.addHeader("Stations", "gtg");

            // The signed string is signPrefix, the Z-KEY value and the path of serviceUri; long
            // polls take the path from serviceUri too.
            String signature = signPrefix + sessionKey + serviceUri.getPath();
            String zSign = StringUtil.sign(signature);
            httpPost.addHeader("Z-SIGN", zSign);

            // The body is built fully in memory first so it can be sent as a fixed-length
            // ByteArrayEntity.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            callback.writeStream(out);
            HttpEntity entity = new ByteArrayEntity(out.toByteArray());
            httpPost.setEntity(entity);

            // 发送请求
            HttpResponse httpResponse = httpClient.execute(httpPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            int code = statusLine.getStatusCode();
            HttpEntity responseEntity = httpResponse.getEntity();

            if (HttpStatus.SC_OK == code) {
                InputStream in = null;
                try {
                    in = responseEntity.getContent();
                    in = new BufferedInputStream(in);
                    //检查流是否已经结束
                    if (in.markSupported()) {
                        // BufferedInputStream supports mark, so this peek always runs. One byte is
                        // read and pushed back, and an empty 200 body becomes
                        // NoHttpResponseException, which DefaultResponseFilter counts as a network
                        // failure.
                        in.mark(0x01);
                        int firstByte = in.read();
                        if (firstByte < 0) {
                            throw new NoHttpResponseException("无响应结果");
                        } else {
                            in.reset();
                        }
                    }
                    // The peek runs on the raw stream before any gzip wrapping. The first
                    // Content-Encoding value containing "gzip", in any case, wraps the stream
                    // once.
                    Header[] encodings = httpResponse.getHeaders("Content-Encoding");
                    if (null != encodings && encodings.length > 0) {
                        for (Header enc : encodings) {
                            String val = enc.getValue();

                            // 已压缩
                            if (!StringUtil.isEmpty(val) && val.toLowerCase().indexOf("gzip") >= 0) {
                                in = new GZIPInputStream(in);
                                break;
                            }
                        }
                    }
                    // 成功
                    callback.readStream(in);
                    return;
                } finally {
                    // Closing the stream and consuming the entity returns the connection to the
                    // pool even when readStream throws.
                    in.close();
                    responseEntity.consumeContent();
                }
            } else {
                // The body is discarded first so the connection is released before any exception
                // below is thrown.
                if (null != responseEntity) {
                    responseEntity.consumeContent();
                }
                // A 301 arrives here because HttpRedirectHandler refuses to follow it. The
                // matching stored URI is replaced and the loop resends. A missing, relative,
                // unparseable or unchanged Location ends in ServiceException.
                if (HttpStatus.SC_MOVED_PERMANENTLY == code) {//301
                    URI location = parseRedirect(httpResponse);
                    if (isLongPoll && null != location && !location.toString().equals(uri.toString())) {
                        longPollUri = location;
                        String info = "切换longPollUri:" + uri + "->" + location;
                        StringUtil.LOG.info(info);
                        GtgUtil.writeLog(info, appVersion);
                        continue;
                    } else if (!isLongPoll && null != location && !location.toString().equals(uri.toString())) {
                        serviceUri = location;
                        String info = "切换serviceUri:" + uri + "->" + location;
                        StringUtil.LOG.info(info);
                        GtgUtil.writeLog(info, appVersion);
                        continue;
                    } else {
                        throw new ServiceException("重定向301失败：" + uri + "->" + httpResponse.getFirstHeader("location"));
                    }
                }
                // Remaining statuses map as follows: below 200 or from 500 up gives
                // ServiceException, 403 gives FileNotFoundException, and anything else, such as
                // 404, gives a plain IOException.
                if (code < 200) {
                    throw new ServiceException("服务不可用：" + code + " " + statusLine.toString());
                } else if (code >= 500) {
                    throw new ServiceException("服务器错误：" + code + " " + statusLine.toString());
                } else if (HttpStatus.SC_FORBIDDEN == code) {
                    throw new FileNotFoundException("认证失败：" + statusLine.toString());
                } else {
                    throw new IOException("服务异常：" + code + " " + statusLine.toString());
                }
            }
        } // while(true)
    }

    private static URI parseRedirect(HttpResponse conn) {
        URI location = null;
        Header h = conn.getFirstHeader("Location");
        if (null != h) {
            String value = h.getValue();
            if (!StringUtil.isEmpty(value) && (value.indexOf("http://") == 0 || value.indexOf("https://") == 0)) {
                try {
                    location = new URI(value);
                } catch (URISyntaxException e) {
                    StringUtil.LOG.error(e, e);
                }
            }
        }
        return location;
    }

    /**
     * connManager is nulled before destroyed is set; the closer thread checks both and exits on
     * whichever it sees first.
     */
    public final void onDestroy() {
        connManager.shutdown();
        connManager = null;
        destroyed = true;

        retryHandler = null;
        serviceUri = null;
    }

    /**
     * writeStream is called once per send before the request goes out, resends included.
     * readStream is called only for a 200, with a stream that exchange closes afterwards.
     */
    public interface StreamCallback {
        public void readStream(InputStream in) throws IOException;

        public void writeStream(OutputStream out) throws IOException;
    }
}
