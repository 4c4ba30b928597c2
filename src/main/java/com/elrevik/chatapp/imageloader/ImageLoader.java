/*
 * Loads images from URLs into ImageViews through one shared in-memory LRU cache. displayImage
 * serves cache hits at once; otherwise it shows the placeholder and starts a DownloadTask on the
 * thread pool. The task decodes the response, caches it, and sets it on the view only if the
 * view's tag still holds the same url. The tag written by displayImage is what ties a download to
 * the latest request for a view.
 */
package com.elrevik.chatapp.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static ImageLoader instance;

    private final LruCache<String, Bitmap> memoryCache;

    private ImageLoader() {
        // Cache budget in KB is one eighth of the heap limit; for example, a 256 MB limit gives
        // 32768 KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counted in KB to match the budget; a 500x500 ARGB_8888 bitmap is 1,000,000
                // bytes, which counts as 976.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    // defaultImage: callers pass their placeholder to displayImage.
    public static synchronized ImageLoader getInstance(Context context, int defaultImage) {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    // The cached bitmap for the url, or null; never starts a download.
    public Bitmap getBimapIfAvailable(String url) {
        // LruCache rejects null keys, hence the guard.
        if (url == null) return null;
        return memoryCache.get(url);
    }

    // Shows the cached bitmap, or the placeholder while the image is downloaded in the background.
    public void displayImage(String url, ImageView imageView, int placeholderRes) {
        // Set before any early return, so an older download for this view no longer matches and
        // cannot overwrite what is shown.
        imageView.setTag(url);
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(placeholderRes);
            return;
        }
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The placeholder replaces whatever a reused view showed while the download runs; two
        // views asking for the same uncached url each start their own download.
        imageView.setImageResource(placeholderRes);
        new DownloadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final ImageView imageView;

        DownloadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                // Any non-200 answer gives null, which leaves the placeholder in place and caches
                // nothing.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                InputStream in = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } catch (Exception e) {
                Log.e(TAG, "download " + url + ": " + e.getMessage());
                return null;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) return;
            memoryCache.put(url, bitmap);
            if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
        }
    }
}
