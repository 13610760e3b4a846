/*
 * Holds one frame of an animation, read from an XML element. The element gives the image name,
 * timeout, flip flag, tint color, position, clip offsets and an optional rectangle with color,
 * position and direction. Coordinates are multiplied by BitmapLoader.getScale() while parsing. The
 * bitmap is fetched lazily from BitmapLoader and handed back through releaseBitmap.
 */
package com.norlaren.android.advisor.animations;

import android.graphics.Bitmap;

import org.w3c.dom.Element;

class AnimationFrame
{
    int x = 0;
    int y = 0;

    int clipX = 0;
    int clipY = 0;

    char drawRectDirection = ' ';

    boolean flip;
    int color, drawRectColor;
    float drawRectPosition;
    boolean doOnClick;

    String bitmapName;
    float timeout;
    Bitmap bitmap;

    public AnimationFrame(Element node, AnimationFrame lastFrame)
    {
        if (node.hasAttribute("img")) {
            bitmapName = node.getAttribute("img");
        }

        timeout = node.hasAttribute("timeout") ? Float.parseFloat(node.getAttribute("timeout")) : 0;
        flip = node.hasAttribute("flip") && Boolean.parseBoolean(node.getAttribute("flip"));
        // Parsed as hex through a long, so 8-digit ARGB values above Integer.MAX_VALUE still fit
        // once cast. For example, "FF00FF00" becomes 4278255360 and then -16711936 (0xFF00FF00).
        // The default is opaque white.
        color = node.hasAttribute("color") ? (int)Long.parseLong(node.getAttribute("color"), 16) : 0xFFFFFFFF;

        if (node.hasAttribute("x")) {
            // The integer is scaled and then truncated, so x="10" at scale 1.5 gives 15.
            x = (int)(Integer.parseInt(node.getAttribute("x")) * BitmapLoader.getScale());
        } else if (lastFrame != null) {
            // The previous frame's x is already scaled, so it is copied as is; a sequence of
            // frames can therefore leave out unchanged coordinates.
            x = lastFrame.x;
        }

        if (node.hasAttribute("y")) {
            y = (int)(Integer.parseInt(node.getAttribute("y")) * BitmapLoader.getScale());
        } else if (lastFrame != null) {
            y = lastFrame.y;
        }

        // Clip offsets are not inherited from the previous frame and default to 0.
        if (node.hasAttribute("clipX")) {
            clipX = (int)(Integer.parseInt(node.getAttribute("clipX")) * BitmapLoader.getScale());
        }

        if (node.hasAttribute("clipY")) {
            clipY = (int)(Integer.parseInt(node.getAttribute("clipY")) * BitmapLoader.getScale());
        }

        if (node.hasAttribute("rColor")) {
            drawRectColor = (int)Long.parseLong(node.getAttribute("rColor"), 16);
            // rPos is required whenever rColor is present. The value -1 is kept as is, and any
            // other value is scaled.
            drawRectPosition = Integer.parseInt(node.getAttribute("rPos"));

            if (drawRectPosition != -1) {
                drawRectPosition = drawRectPosition * BitmapLoader.getScale();
            }

            // An absent rDir reads as an empty string, and charAt(0) then throws.
            drawRectDirection = node.getAttribute("rDir").charAt(0);
        }

        doOnClick = node.hasAttribute("do");
    }

    public void setDefaultDuration(float defaultTimeout)
    {
        // Only a missing or non-positive timeout takes the default.
        if (timeout <= 0) {
            timeout = defaultTimeout;
        }
    }

    public boolean hitTest(float x, float y)
    {
        // The hit box runs from (x+clipX, y+clipY) over the bitmap's size. The comparisons are
        // strict, so a point on the edge does not count. getBitmap can throw here if the image
        // cannot be obtained.
        if (getBitmap() != null && x > this.x + this.clipX && y > this.y + this.clipY
                && x < this.x + this.clipX + getBitmap().getWidth()
                && y < this.y + this.clipY + getBitmap().getHeight()) {
            return true;
        }

        return false;
    }

    public Bitmap getBitmap()
    {
        if (bitmapName == null) {
            return null;
        }

        // Loaded on first use and the reference is kept for later calls.
        if (bitmap == null) {
            bitmap = BitmapLoader.getBitmap(bitmapName);
        }

        // A null or recycled bitmap dumps loader state and then throws instead of returning an
        // unusable image.
        if (bitmap == null || bitmap.isRecycled()) {
            BitmapLoader.debugInfo();
            throw new IllegalArgumentException("Something wrong: " + (bitmap != null) + " " + bitmapName);
        }

        return bitmap;
    }

    public void releaseBitmap()
    {
        // Releases only what was actually fetched. Clearing the field means the next getBitmap
        // call loads the image again.
        if (bitmap != null) {
            BitmapLoader.releaseBitmap(bitmapName);
            bitmap = null;
        }
    }

    public int getColor()
    {
        return color;
    }
}
