/*
 * Lets Volley's ImageLoader keep decoded bitmaps in memory. Android's LruCache evicts the least
 * recently used entries once the summed sizes pass the limit given to the constructor.
 */
package com.melravia;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Bitmaps kept in memory by url, up to maxBytes bytes of pixels.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruImageCache(int maxBytes) {
	super(maxBytes);
    }

    /**
     * Each entry is weighed in bytes, so the limit counts bytes rather than bitmaps. For example,
     * a 100x100 ARGB_8888 bitmap counts 100*100*4 = 40000.
     */
    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
	return bitmap.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
	return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
	put(url, bitmap);
    }
}
