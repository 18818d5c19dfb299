// Stand-in for ImageCacheManager of the captechbuzz sample module
// (com.talbetix.captechbuzz.model.images), whose sources are not in the project and which no
// registry serves: a bitmap cache on disk, one file per url under the app's cache dir.
package com.talbetix.captechbuzz.model.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class ImageCacheManager {
    private static final String TAG = "ImageCacheManager";

    public enum CacheType {
        DISK
    }

    private static ImageCacheManager mInstance;

    private File mDir;
    private long mMaxSize;
    private Bitmap.CompressFormat mFormat;
    private int mQuality;

    public static synchronized ImageCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageCacheManager();
        }
        return mInstance;
    }

    /**
     * Sets up the cache in a folder of the app's cache dir named after uniqueName, holding at most
     * cacheSize bytes of images written in compressFormat at quality.
     */
    public synchronized void init(Context context, String uniqueName, int cacheSize,
            Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
        // The type argument is ignored and images always go to disk. The captechbuzz class also
        // has a MEMORY cache type, chooses a disk or memory cache by it, and builds a Volley
        // ImageLoader over that cache.
        String name = uniqueName != null ? uniqueName.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        mDir = new File(context.getCacheDir(), "images_" + name);
        mDir.mkdirs();
        mMaxSize = cacheSize;
        mFormat = compressFormat;
        mQuality = quality;
    }

    /** The cached bitmap of url, or null. */
    public synchronized Bitmap getBitmap(String url) {
        if (mDir == null) {
            return null;
        }
        File file = fileFor(url);
        if (!file.exists()) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w(TAG, "getBitmap failed: " + url, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Stores bitmap for url, dropping the least recently used files beyond the size limit. */
    public synchronized void putBitmap(String url, Bitmap bitmap) {
        if (mDir == null || bitmap == null) {
            return;
        }
        File file = fileFor(url);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(mFormat, mQuality, out);
        } catch (IOException e) {
            Log.w(TAG, "putBitmap failed: " + url, e);
            file.delete();
        } finally {
            closeQuietly(out);
        }
        trim();
    }

    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private void trim() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > mMaxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File fileFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(mDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
