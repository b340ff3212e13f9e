/*
 * Shows remote images in views, using a memory cache and a pool of three worker threads. Each call
 * records which address the view should now show, then downloads on a worker, caches the result
 * and posts it to the main thread. The view-to-address map drops a view once nothing else
 * references it.
 */
package com.calteto.m7c9eca69a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows list images: the placeholder at once, then the image fetched off the main thread and set on
 * the main thread, if the view still shows that address.
 */
public class ImageLoader {
    private MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys: an entry vanishes once its view is otherwise unreachable.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // Recorded first, even on a cache hit. A download still running for this view's previous
        // address then finds a different address and does not overwrite the view.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        imageView.setImageResource(placeholder);

        if (url == null || url.isEmpty()) {
            return;
        }

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = getBitmap(url);
                memoryCache.put(url, loaded);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view reused for another address in the meantime fails the equals check
                        // and keeps its placeholder or newer image.
                        if (loaded != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private Bitmap getBitmap(String url) {
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
