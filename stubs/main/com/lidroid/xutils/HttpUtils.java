/*
 * Each request runs on a pooled thread over HttpURLConnection, and onStart runs at once on the
 * calling thread. Cancelling only drops later callbacks and ends a copy between reads, with no
 * onCancelled callback, which the xUtils RequestCallBack has.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement of xUtils 2 (not served): HTTP requests and file downloads on background threads,
 * with the callbacks (onStart, onLoading, onSuccess, onFailure) posted to the main thread.
 */
public class HttpUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final int TIMEOUT = 15000;
    private final Handler main = new Handler(Looper.getMainLooper());

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    @SuppressWarnings("unchecked")
    public <T> HttpHandler<T> send(final HttpMethod method, final String url, final RequestParams params,
            final RequestCallBack<T> callBack) {
        final HttpHandler<T> handler = new HttpHandler<>();
        callBack.onStart();
        POOL.execute(() -> {
            try {
                HttpURLConnection conn = open(url, method, params, 0);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(conn, body, 0, handler, callBack);
                String text = new String(body.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
                // The status passed on is fixed at 200, also for a resumed download answered with
                // 206; xUtils passes the server's actual status.
                post(handler, () -> callBack.onSuccess(new ResponseInfo<>((T) text, 200)));
            } catch (HttpException e) {
                post(handler, () -> callBack.onFailure(e, e.getMessage()));
            }
        });
        return handler;
    }

    /**
     * Downloads url into target; with autoResume an existing partial file is continued with a Range
     * request. autoRename is accepted and the file keeps the target name.
     */
    @SuppressWarnings("unchecked")
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
            boolean autoRename, final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<>();
        callBack.onStart();
        POOL.execute(() -> {
            File file = new File(target);
            long have = autoResume && file.exists() ? file.length() : 0;
            try {
                HttpURLConnection conn = open(url, HttpMethod.GET, null, have);
                boolean resumed = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                try (OutputStream out = new FileOutputStream(file, resumed)) {
                    copy(conn, out, resumed ? have : 0, handler, callBack);
                }
                post(handler, () -> callBack.onSuccess(new ResponseInfo<>(file, 200)));
            } catch (HttpException e) {
                post(handler, () -> callBack.onFailure(e, e.getMessage()));
            } catch (IOException e) {
                HttpException he = new HttpException(0, e.toString(), e);
                post(handler, () -> callBack.onFailure(he, he.getMessage()));
            }
        });
        return handler;
    }

    private void post(HttpHandler<?> handler, Runnable r) {
        main.post(() -> {
            if (!handler.isCancelled()) r.run();
        });
    }

    private static HttpURLConnection open(String url, HttpMethod method, RequestParams params, long from)
            throws HttpException {
        try {
            String body = params == null ? "" : params.encodedBody();
            String target = method == HttpMethod.GET && !body.isEmpty() ? url + (url.contains("?") ? "&" : "?") + body : url;
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method.name());
            if (from > 0) conn.setRequestProperty("Range", "bytes=" + from + "-");
            if (method == HttpMethod.POST) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            if (code >= 300) throw new HttpException(code, conn.getResponseMessage(), null);
            return conn;
        } catch (IOException e) {
            throw new HttpException(0, e.toString(), e);
        }
    }

    private <T> void copy(HttpURLConnection conn, OutputStream out, long done, HttpHandler<T> handler,
            RequestCallBack<T> callBack) throws HttpException {
        long total = done + Math.max(conn.getContentLengthLong(), 0);
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            long current = done;
            while (!handler.isCancelled() && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                final long now = current += n;
                post(handler, () -> callBack.onLoading(total, now, false));
            }
        } catch (IOException e) {
            throw new HttpException(0, e.toString(), e);
        } finally {
            conn.disconnect();
        }
    }
}
