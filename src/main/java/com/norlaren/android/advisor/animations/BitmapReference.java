/*
 * Holds a bitmap with a use count starting at zero; BitmapLoader raises it on each lookup and
 * pools the bitmap once releaseBitmap brings it back to zero.
 */
package com.norlaren.android.advisor.animations;

import android.graphics.Bitmap;

public class BitmapReference {
    private Bitmap bitmap;
    private int referenceCounter;

    public BitmapReference(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getReferenceCounter() {
        return referenceCounter;
    }

    public void incRef() {
        referenceCounter++;
    }

    public void decRef() {
        referenceCounter--;
    }
}
