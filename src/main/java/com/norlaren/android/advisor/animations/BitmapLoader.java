/*
 * Keeps one shared, static cache of bitmaps keyed by the asset path anims/<name>.png, each with a
 * reference count. getBitmap loads on a miss and adds a reference; releaseBitmap removes one and,
 * at zero, moves the bitmap to the front of a reuse pool. Loading first revives a pooled bitmap
 * with the same path; otherwise it reads the image bounds, takes a large enough mutable pooled
 * bitmap to decode into, and decodes. memoryUsage counts decoded and cached bytes, and cleanup
 * recycles the oldest pooled bitmaps until usage drops below an eighth of the heap limit.
 */
package com.norlaren.android.advisor.animations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapLoader {
    private static final String TAG = "BitmapLoader";
    private static final int DEFAULT_SCREENHEIGHT = 1280;
    private static Map<String, BitmapReference> cache = new HashMap<>();
    /**
     * Parallel lists sharing indices: the newest released bitmap sits at index 0 and eviction
     * takes from the end.
     */
    private static List<Bitmap> reuseCache = new ArrayList<>();
    private static List<String> reuseCacheKeys = new ArrayList<>();
    private static int memoryUsage = 0;
    private static float scaleCoef = 1.0f;
    /**
     * The cast applies before the division, e.g. a 256 MB heap limit gives a 32 MB budget.
     */
    private static int memoryMax = (int) Runtime.getRuntime().maxMemory() / 8;
    private static Context applicationContext;

    static {
        Log.d(TAG, "Memory cache set: " + (memoryMax / 1024) + "K");
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void initScale(int screenWidth, int screenHeight) {
        int scrMaxSide = screenWidth > screenHeight ? screenWidth : screenHeight;
        // The scale is relative to a 1280-pixel longest side, e.g. 1080x1920 gives 1.5.
        scaleCoef = (float) scrMaxSide / (float) DEFAULT_SCREENHEIGHT;
        Log.d(TAG, "Screen scale: " + scaleCoef);
    }

    public static float getScale() {
        return scaleCoef;
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // Only a mutable bitmap can be decoded into; repainted frames are immutable.
        if (!candidate.isMutable()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // примечание: диапазоном Build.VERSION кода требуется API> = 19
            // размеры глобального источника, деленные на sampleSize, прежде чем они будут возвращены в BitmapFactory
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
            return byteCount <= candidate.getAllocationByteCount();
        }

        // В качестве дополнительного ограничения, на версиях, которые доверяют повторно
        // растровые размеры должны соответствовать исходным
        return candidate.getWidth() == targetOptions.outWidth
                && candidate.getHeight() == targetOptions.outHeight
                && targetOptions.inSampleSize == 1;
    }

    /**
     * Размер ячейки на основе заданной конфигурации.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Configs not listed count as one byte per pixel.
        return 1;
    }

    /**
     * Takes the first fitting pool entry, newest first, and removes it from both lists so it
     * cannot be handed out twice; if none fits, inBitmap is left unset.
     */
    private static void searchForBitmapToReuse(BitmapFactory.Options options) {
        int i = 0;
        int size = reuseCache.size();
        for (; i < size; i++) {
            if (canUseForInBitmap(reuseCache.get(i), options)) {
                break;
            }
        }
        if (i == size) return;
        options.inBitmap = reuseCache.get(i);
        reuseCache.remove(i);
        reuseCacheKeys.remove(i);
    }

    /**
     * An exact path match takes the bitmap out of the pool, so it is reused without decoding.
     */
    private static synchronized Bitmap searchForReuse(String path) {
        Bitmap result = null;
        for (int i = 0; i < reuseCacheKeys.size(); i++) {
            if (reuseCacheKeys.get(i).equals(path)) {
                reuseCacheKeys.remove(i);
                result = reuseCache.get(i);
                reuseCache.remove(i);
                break;
            }
        }
        return result;
    }

    private BitmapLoader() {
    }

    /**
     * Each call adds a reference, which must be matched by one releaseBitmap call for the bitmap
     * to reach the pool.
     */
    public static Bitmap getBitmap(String name) {
        String path = getPath(name);
        BitmapReference bitmapReference = cache.get(path);
        if (bitmapReference == null) {
            bitmapReference = loadBitmap(name);
        }
        bitmapReference.incRef();
        return bitmapReference.getBitmap();
    }

    public static Bitmap getCachedBitmap(String cacheKey) {
        // Cache keys pass through getPath too, so they share one namespace with asset names.
        BitmapReference bitmapReference = cache.get(getPath(cacheKey));
        if (bitmapReference != null) {
            bitmapReference.incRef();
            return bitmapReference.getBitmap();
        }
        return null;
    }

    public static void cacheBitmap(String cacheKey, Bitmap bitmap) {
        final String path = getPath(cacheKey);
        // A cached bitmap starts with one reference held by the caller.
        BitmapReference newBmpRef = new BitmapReference(bitmap);
        newBmpRef.incRef();
        memoryUsage += bitmap.getByteCount();
        cache.put(path, newBmpRef);
    }

    /**
     * Unknown names are ignored; at zero references the bitmap is pooled but not recycled, so its
     * bytes stay counted.
     */
    public static void releaseBitmap(String name) {
        String path = getPath(name);
        BitmapReference bitmapRef = cache.get(path);
        if (bitmapRef == null) return;
        bitmapRef.decRef();
        if (bitmapRef.getReferenceCounter() == 0) {
            reuseCache.add(0, bitmapRef.getBitmap());
            reuseCacheKeys.add(0, path);
            cache.remove(path);
        }
    }

    /**
     * Recycles pooled bitmaps from the end, least recently released first, until usage is under
     * budget or the pool is empty; logging and garbage collection only happen when usage started
     * over budget.
     */
    private static void optimizeCache() {
        int cacheSize = memoryUsage;
        long t = System.currentTimeMillis();
        int freed = 0, freedSize = 0;
        while (memoryUsage > memoryMax && reuseCache.size() > 0) {
            Bitmap bmp = reuseCache.get(reuseCache.size() - 1);
            memoryUsage -= bmp.getByteCount();
            freedSize += bmp.getByteCount();
            freed++;
            bmp.recycle();
            reuseCache.remove(reuseCache.size() - 1);
            reuseCacheKeys.remove(reuseCacheKeys.size() - 1);
        }
        if (cacheSize > memoryMax) {
            Log.d(TAG, "Cache overload: " + (cacheSize / 1024) + "K/" + (memoryMax / 1024) + "K. Freed: " + freed + " (" + (freedSize / 1024) + "K) in " + (System.currentTimeMillis() - t) + "ms. Current usage: " + (memoryUsage / 1024) + "K. Cache size: " + reuseCache.size());
            System.gc();
        }
    }

    /**
     * Recycles every pooled bitmap; bitmaps still referenced in the cache are left alone.
     */
    public static void releaseCache() {
        for (int i = 0; i < reuseCache.size(); i++) {
            Bitmap bitmap = reuseCache.get(i);
            memoryUsage -= bitmap.getByteCount();
            bitmap.recycle();
        }
        reuseCache.clear();
        reuseCacheKeys.clear();
    }

    private static String getPath(String name) {
        return "anims" + "/" + name + ".png";
    }

    /**
     * Decodes in two passes because the bounds are needed to pick a pooled bitmap to decode into.
     * A revived or new entry starts at zero references, which getBitmap then raises.
     */
    private static BitmapReference loadBitmap(String name) {
        String path = getPath(name);

        BitmapReference bitmapReference;
        Bitmap reusable = searchForReuse(path);
        if (reusable != null) {
            bitmapReference = new BitmapReference(reusable);
            cache.put(path, bitmapReference);
            return bitmapReference;
        }

        Bitmap bitmap;
        try {
            BitmapFactory.Options optionsLoadTiles = new BitmapFactory.Options();
            optionsLoadTiles.inJustDecodeBounds = true;
            optionsLoadTiles.inSampleSize = 1;
            InputStream is = CharacterManager.getInstance(applicationContext).openInputStream(path);
            if (is == null) {
                // A missing asset yields null.
                return null;
            }
            try {
                BitmapFactory.decodeStream(is, null, optionsLoadTiles);
            } finally {
                is.close();
            }
            searchForBitmapToReuse(optionsLoadTiles);
            is = CharacterManager.getInstance(applicationContext).openInputStream(path);
            // The second pass decodes into the picked bitmap, if any.
            optionsLoadTiles.inJustDecodeBounds = false;
            // Mutable output lets this bitmap later serve as an inBitmap target.
            optionsLoadTiles.inMutable = true;
            try {
                bitmap = BitmapFactory.decodeStream(is, null, optionsLoadTiles);
            } finally {
                is.close();
            }
            // Decoding into a pooled bitmap adds no bytes, because that bitmap is already counted.
            if (optionsLoadTiles.inBitmap == null) {
                memoryUsage += bitmap.getByteCount();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        bitmapReference = new BitmapReference(bitmap);
        cache.put(path, bitmapReference);
        return bitmapReference;
    }

    public static void debugInfo() {
        Log.d(TAG, "Images: " + cache.size());
        int totalSize = 0;
        for (Map.Entry<String, BitmapReference> kv : cache.entrySet()) {
            // Logs each cached bitmap with its size in KB, recycled state and reference count.
            Log.d(TAG, "Image: " + kv.getKey() + ": " + kv.getValue().getBitmap().getByteCount() / 1024 + " kb recycled: " + kv.getValue().getBitmap().isRecycled() + " references: " + kv.getValue().getReferenceCounter());
            totalSize += kv.getValue().getBitmap().getByteCount();
        }
        Log.d(TAG, "Total usage: " + (totalSize / 1024) + "kb reuse cache size: " + reuseCache.size());
    }

    public static void cleanup() {
        optimizeCache();
    }

}
