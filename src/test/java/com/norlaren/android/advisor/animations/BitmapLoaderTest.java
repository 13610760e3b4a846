/*
 * Tests BitmapLoader's static frame cache after it has been emptied by clearing its map and
 * calling releaseCache. A bitmap released under one name is handed back for another frame of the
 * same size. The private "memoryUsage" counter, read by reflection, returns to its starting value
 * once every cached bitmap is released.
 */
package com.norlaren.android.advisor.animations;

import android.graphics.Bitmap;

import com.norlaren.android.advisor.Host;
import com.norlaren.android.advisor.character.CharacterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The frame cache: released bitmaps are decoded into again, and its byte count stays true. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    /**
     * Reads a private static field by name; a renamed field fails the test with
     * NoSuchFieldException.
     */
    private static Object field(String name) throws Exception {
        Field field = BitmapLoader.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void releasedBitmapIsReusedAndEveryBitmapCounted() throws Exception {
        Host.newProcess();
        CharacterManager.getInstance(RuntimeEnvironment.getApplication()).openPackage();
        BitmapLoader.setApplicationContext(RuntimeEnvironment.getApplication());
        ((Map<?, ?>) field("cache")).clear();
        BitmapLoader.releaseCache();
        // The baseline is taken only after the cache is emptied, so the final comparison counts
        // just the bitmaps made in this test.
        int before = (Integer) field("memoryUsage");

        // Every frame of the built-in character is 120x120.
        Bitmap tap = BitmapLoader.getBitmap("tap");
        BitmapLoader.releaseBitmap("tap");
        assertSame(tap, BitmapLoader.getBitmap("dtap"));

        // A repainted frame counts from when it is cached until it is recycled.
        BitmapLoader.cacheBitmap("dtap-repainted", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        BitmapLoader.releaseBitmap("dtap-repainted");
        BitmapLoader.releaseBitmap("dtap");
        // Releasing the cache after both frames are released brings the count back to the
        // baseline.
        BitmapLoader.releaseCache();
        assertEquals(before, field("memoryUsage"));
    }
}
