/*
 * Each image is fetched and decoded anew on a two-thread pool with nothing cached, unlike xUtils
 * BitmapUtils, which keeps bitmaps in memory and disk caches.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement of xUtils 2 (not served): shows an image from an http(s) URL or from "assets/..." in an
 * ImageView, loaded in the background; a failed load shows the configured failure image.
 */
public class BitmapUtils {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int loadFailedImage;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        loadFailedImage = resId;
        return this;
    }

    public void display(final ImageView view, final String uri) {
        POOL.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = open(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap shown = bitmap;
            main.post(() -> {
                if (shown != null) view.setImageBitmap(shown);
                else if (loadFailedImage != 0) view.setImageResource(loadFailedImage);
            });
        });
    }

    private InputStream open(String uri) throws Exception {
        if (uri.startsWith("assets/")) return context.getAssets().open(uri.substring("assets/".length()));
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn.getInputStream();
    }
}
