/*
 * Builds a frame sequence from an XML element, scaling pixel sizes by the BitmapLoader scale. It
 * places an anchor point on the screen from the relation value and draws the current frame around
 * it, offset by the hotspot. The constructor parses the element, init resets playback and computes
 * the anchor, update advances frames by elapsed time, and draw renders the current frame. Drawing
 * can add a recoloured copy of the frame, an overlay bitmap and a filled screen rectangle. Bitmaps
 * are shared through BitmapLoader's reference counts, which destroy gives back.
 */
package com.norlaren.android.advisor.animations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AnimationSimple extends AnimationBase {
    /**
     * Both matrices are static, so every instance shares them; draw resets and rebuilds them
     * before each use.
     */
    private static Matrix sDynBitmapMatrix = new Matrix();
    private static Matrix matrix = new Matrix();
    private List<AnimationFrame> frames = new ArrayList<>();
    /**
     * Time spent in the current frame, in the same units as deltaTime and the frame timeouts.
     */
    private float frameTime = 0;
    private int frameIndex = 0;

    /**
     * Screen anchor computed by initPosition; the hotspot is the point of the animation's box that
     * sits on this anchor.
     */
    protected int x;
    protected int y;
    protected int initX;
    protected int initY;
    protected int hotSpotX;
    protected int hotSpotY;

    protected AnimationRelation relation;

    protected float duration;
    protected int width;
    protected int height;
    protected boolean forceUnload;
    protected boolean haveEnded;
    /**
     * True once a frame with doOnClick has been passed, or from the start when no frame has one.
     */
    protected boolean onClickReached;

    private boolean mUseDynamicBitmap;
    private String mDynBitmapName;
    private float mSingleFrameDynBitmapRotation;
    private int mBitmapNewColor;

    /**
     * width, height and rel are required: when one is absent, parseInt or valueOf throws on the
     * empty attribute value.
     */
    public AnimationSimple(Element xml, Context context) throws IOException {
        NodeList frameXMLs = xml.getChildNodes();
        // Pixel attributes are multiplied by the screen scale, e.g. width 200 at scale 1.5 becomes
        // 300.
        this.duration = xml.hasAttribute("duration") ? Float.parseFloat(xml.getAttribute("duration")) : 1.f;
        this.width = (int) (Integer.parseInt(xml.getAttribute("width")) * BitmapLoader.getScale());
        this.height = (int) (Integer.parseInt(xml.getAttribute("height")) * BitmapLoader.getScale());
        this.relation = AnimationRelation.valueOf(xml.getAttribute("rel"));
        // initX and initY stay 0 unless both x and y are given.
        if (xml.hasAttribute("x") && xml.hasAttribute("y")) {
            initX = (int) (Integer.parseInt(xml.getAttribute("x")) * BitmapLoader.getScale());
            initY = (int) (Integer.parseInt(xml.getAttribute("y")) * BitmapLoader.getScale());
        }
        forceUnload = (xml.hasAttribute("force_unload") && Boolean.parseBoolean(xml.getAttribute("force_unload")));
        if (xml.hasAttribute("hotspot_x") && xml.hasAttribute("hotspot_y")) {
            hotSpotX = (int) (Integer.parseInt(xml.getAttribute("hotspot_x")) * BitmapLoader.getScale());
            hotSpotY = (int) (Integer.parseInt(xml.getAttribute("hotspot_y")) * BitmapLoader.getScale());
        } else {
            // The hotspot defaults to the box centre, e.g. width 300 gives 150.
            hotSpotX = width / 2;
            hotSpotY = height / 2;
        }

        //Устанавливаем контекст для BitmapLoader.
        BitmapLoader.setApplicationContext(context);

        // Подготавливем кадры.
        AnimationFrame lastFrame = null;
        // Only element children become frames, so whitespace text nodes are skipped; each new
        // frame receives the previous one.
        for (int i = 0; i < frameXMLs.getLength(); i++) {
            if (frameXMLs.item(i).getNodeType() == Element.ELEMENT_NODE) {
                lastFrame = new AnimationFrame((Element) frameXMLs.item(i), lastFrame);
                frames.add(lastFrame);
            }
        }

        //Расчитываем время кадров, если оно не задано явно.
        float defaultDuration = duration / frames.size();
        for (AnimationFrame frame : frames) frame.setDefaultDuration(defaultDuration);

        if (xml.hasAttribute("useDynamicBitmap")) {
            mUseDynamicBitmap = Boolean.parseBoolean(xml.getAttribute("useDynamicBitmap"));
        }

        if (xml.hasAttribute("dynBitmapFrameRotation")) {
            mSingleFrameDynBitmapRotation = Float.parseFloat(xml.getAttribute("dynBitmapFrameRotation"));
        }
    }

    /**
     * width here is the screen width passed by initPosition, not the animation width; e.g. center
     * with initX 10 on a 1080 screen gives 550, and the right cases land one pixel past the screen
     * width.
     */
    protected int initPositionX(AnimationRelation relation, int width) {
        switch (relation) {
            case center:
            case centerTop:
            case centerLow:
            case centerBottom:
                return initX + (width / 2);

            case leftCenter:
            case leftTop:
            case leftLow:
            case leftBottom:
                return initX;

            case rightCenter:
            case rightBottom:
            case rightLow:
            case rightTop:
                return initX + width + 1;
            default:
                return initX;
        }
    }

    public boolean useDynamicBitmap() {
        return mUseDynamicBitmap;
    }

    /**
     * Same scheme for the vertical axis; the low cases use seven eighths of the height, e.g. 1920
     * gives initY + 1680.
     */
    protected int initPositionY(AnimationRelation relation, int height) {
        switch (relation) {
            case center:
            case leftCenter:
            case rightCenter:
                return initY + height / 2;

            case rightTop:
            case centerTop:
            case leftTop:
                return initY;

            case rightLow:
            case centerLow:
            case leftLow:
                return initY + (int) (height * 0.875f);

            case rightBottom:
            case centerBottom:
            case leftBottom:
                return initY + height + 1;
            default:
                return initY;
        }
    }

    protected void initPosition(int screenWidth, int screenHeight) {
        this.x = initPositionX(this.relation, screenWidth);
        this.y = initPositionY(this.relation, screenHeight);
    }

    /**
     * Only the anchor is recomputed, so playback position and frame state survive a rotation.
     */
    public void updateOrientation(int screenWidth, int screenHeight) {
        initPosition(screenWidth, screenHeight);
    }

    /**
     * Resets playback and releases each frame's bitmap before playing again.
     */
    @Override
    protected void init(int screenWidth, int screenHeight) {
        this.frameTime = 0;
        this.frameIndex = 0;
        this.haveEnded = false;
        initPosition(screenWidth, screenHeight);
        for (int i = 0; i < frames.size(); i++) frames.get(i).releaseBitmap();
        onClickReached = false;
        for (AnimationFrame frame : frames) onClickReached |= frame.doOnClick;
        // After the OR loop the flag holds whether any frame has doOnClick; inverting it makes it
        // start true only when none does.
        onClickReached = !onClickReached;
    }

    /**
     * Consumes whole frame timeouts from the accumulated time; the strict comparison keeps a frame
     * whose timeout exactly equals frameTime. With 0.25 timeouts, frameTime 0.2 plus delta 0.1
     * moves to the next frame with 0.05 left over. Passing the last frame wraps to index 0, keeps
     * the leftover time and returns true.
     */
    protected boolean updateFrameSwitch(float deltaTime) {
        frameTime += deltaTime;
        do {
            AnimationFrame frame = frames.get(frameIndex);
            if (frameTime > frame.timeout) {
                onClickReached |= frame.doOnClick;
                frameIndex++;
                frameTime -= frame.timeout;
            } else {
                return false;
            }
        } while (frameIndex < frames.size());
        frameIndex = 0;
        return true;
    }

    /**
     * Reports whether the visible frame changed; a single-frame animation wraps from 0 to 0 and
     * returns false even though haveEnded becomes true.
     */
    public boolean update(float deltaTime) {
        int oldFrameIndex = this.frameIndex;
        haveEnded = updateFrameSwitch(deltaTime);
        return oldFrameIndex != this.frameIndex;
    }

    public boolean isChanging() {
        return false;
    }

    /**
     * Converts screen coordinates to frame-local ones, e.g. anchor (550,960), hotspot (150,150)
     * and touch (560,970) give (160,160).
     */
    public boolean hitTest(float x, float y) {
        AnimationFrame frame = frames.get(frameIndex);
        return frame.hitTest(x - this.x + hotSpotX, y - this.y + hotSpotY);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Without absolute positioning the frame offsets are used alone, relative to the canvas
     * origin.
     */
    public void draw(Canvas canvas, Paint paint, boolean absolutePositioning) {
        AnimationFrame frame = frames.get(frameIndex);
        int frameX = frame.x;
        int frameY = frame.y;
        if (absolutePositioning) {
            frameX += this.x - hotSpotX;
            frameY += this.y - hotSpotY;
        }
        Bitmap bitmap = frame.getBitmap();
        paint.setFilterBitmap(true);
        paint.setColor(frame.getColor());

        if (bitmap != null) {
            matrix.reset();
            float scale = BitmapLoader.getScale();
            // A negative x scale mirrors the image about x = 0, so adding width shifts it back
            // into the box, and clipX is subtracted because it is mirrored too.
            if (frame.flip) {
                matrix.setScale(-scale, scale);
                matrix.postTranslate(width + frameX - frame.clipX, frame.clipY + frameY);
            } else {
                matrix.setScale(scale, scale);
                matrix.postTranslate(frame.clipX + frameX, frame.clipY + frameY);
            }
            Bitmap animationBitmap = null;
            // The overlay is centred over the frame bitmap; the angle is the per-frame rotation
            // times the number of frames left, e.g. 10 degrees, 4 frames and index 1 give 30.
            if (mUseDynamicBitmap) {
                sDynBitmapMatrix.reset();
                animationBitmap = BitmapLoader.getBitmap(mDynBitmapName);
                sDynBitmapMatrix.setScale(scale, scale);
                int animW = animationBitmap.getWidth();
                int animH = animationBitmap.getHeight();
                if (mSingleFrameDynBitmapRotation != 0) {
                    sDynBitmapMatrix.preRotate(mSingleFrameDynBitmapRotation * (frames.size() - frameIndex), animW * 0.5f, animH * 0.5f);
                }
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                // Centring offset in scaled pixels, e.g. frame 100 wide, overlay 60 wide and scale
                // 2 give 40.
                sDynBitmapMatrix.postTranslate(frame.clipX + frameX + ((bitmapWidth - animW) * 0.5f * scale),
                        frame.clipY + frameY + ((bitmapHeight - animH) * 0.5f * scale));

                String newBitmapName = getRepaintedBitmapName(frame);
                Bitmap repaintedBitmap = BitmapLoader.getCachedBitmap(newBitmapName);
                if (repaintedBitmap == null) {
                    int[] colors = new int[bitmapWidth * bitmapHeight];
                    bitmap.getPixels(colors, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                    // The centre pixel defines the colour to replace; only pixels that match it
                    // exactly in all four ARGB channels are repainted.
                    int sourceColor = bitmap.getPixel(bitmapWidth / 2, bitmapHeight / 2);
                    for (int i = colors.length - 1; i >= 0; i--) {
                        if (colors[i] == sourceColor) {
                            colors[i] = mBitmapNewColor;
                        }
                    }
                    bitmap = Bitmap.createBitmap(colors, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    // The recoloured copy is cached under a key that combines the frame and the
                    // colour, so later draws reuse it instead of scanning pixels again.
                    BitmapLoader.cacheBitmap(newBitmapName, bitmap);
                } else {
                    bitmap = repaintedBitmap;
                }

            }
            // The frame is drawn first and the overlay on top; with forceUnload the frame bitmap
            // is released straight after drawing.
            canvas.drawBitmap(bitmap, matrix, paint);
            if (forceUnload) frame.releaseBitmap();
            if (animationBitmap != null) {
                canvas.drawBitmap(animationBitmap, sDynBitmapMatrix, paint);
            }
        }
        // A space means no rectangle. Position -1 fills the whole screen; otherwise the direction
        // letter fills from the top, right, bottom or left screen edge up to the frame-relative
        // line; other letters draw nothing.
        if (frame.drawRectDirection != ' ') {
            paint.setColor(frame.drawRectColor);
            paint.setStyle(Paint.Style.FILL);
            if (frame.drawRectPosition == -1) {
                canvas.drawRect(0, 0, getScreenWidth(), getScreenHeight(), paint);
            } else {
                switch (frame.drawRectDirection) {
                    case 't':
                        canvas.drawRect(0, 0, getScreenWidth(), frame.drawRectPosition + frameY, paint);
                        break;
                    case 'r':
                        canvas.drawRect(frame.drawRectPosition + frameX, 0,
                                getScreenWidth(), getScreenHeight(), paint);
                        break;
                    case 'd':
                        canvas.drawRect(0, frame.drawRectPosition + frameY,
                                getScreenWidth(), getScreenHeight(), paint);
                        break;
                    case 'l':
                        canvas.drawRect(0, 0,
                                frame.drawRectPosition + frameX, getScreenHeight(), paint);
                        break;
                }
            }
        }
        // Only the colour is restored on the shared paint; the style stays FILL when a rectangle
        // was drawn.
        paint.setColor(Color.WHITE);
    }

    private String getRepaintedBitmapName(AnimationFrame frame) {
        // The colour int is appended as decimal text, e.g. name a with colour 0xFFFF0000 gives
        // a-65536.
        return frame.bitmapName + mBitmapNewColor;
    }

    /**
     * Gives back the frame bitmaps, one reference to each recoloured copy and the overlay, then
     * lets BitmapLoader trim its reuse pool.
     */
    @Override
    public void destroy() {
        for (int i = 0; i < frames.size(); i++) {
            AnimationFrame frame = frames.get(i);
            frame.releaseBitmap();
            if (mUseDynamicBitmap) {
                BitmapLoader.releaseBitmap(getRepaintedBitmapName(frame));
            }
        }

        if (mDynBitmapName != null) {
            BitmapLoader.releaseBitmap(mDynBitmapName);
            // Clearing the name keeps a second destroy from releasing the overlay again.
            mDynBitmapName = null;
        }

        BitmapLoader.cleanup();
    }

    @Override
    public boolean isEnded() {
        return haveEnded;
    }

    @Override
    public boolean isOnClickReached() {
        return onClickReached;
    }

    /**
     * Needed before draw when the dynamic bitmap is enabled, since draw loads the overlay by this
     * name.
     */
    public void setDynamicBitmapName(String dynamicBitmapName) {
        mDynBitmapName = dynamicBitmapName;
    }

    /**
     * Defaults to 0, so matching pixels become fully transparent unless a colour is set.
     */
    public void setBitmapNewColor(int newColor) {
        this.mBitmapNewColor = newColor;
    }
}
