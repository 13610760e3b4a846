/*
 * Defines the contract that every animation type implements (init, update, draw, hit testing,
 * destroy) and a static loader for them. loadAnimation opens "<name>.xml" through
 * CharacterManager, parses it with DOM, and picks a subclass from the root tag. It then
 * initializes the result with the screen size last stored by onSizeChanged, which is 0x0 until
 * that method is called. The screen size and the optional cache are static and shared by all
 * loads.
 */
package com.norlaren.android.advisor.animations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlaren.android.advisor.character.CharacterManager;
import com.norlaren.android.advisor.utils.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AnimationBase implements Positionable
{
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Keyed by file name including ".xml". A cached instance is the same object returned to every
     * caller that asks for that name.
     */
    private static Map<String, AnimationBase> cache = new HashMap<>();

    public static void cleanupCache()
    {
        cache.clear();
    }

    public static AnimationBase loadAnimation(Context context, String name, boolean enableCache)
    {
        // The suffix is added before the cache lookup, so cache keys and resource names always
        // match.
        name += ".xml";
        AnimationBase animationCached = cache.get(name);

        if (animationCached != null) {
            // A cache hit is re-initialized with the current screen size every time it is fetched.
            animationCached.init(screenWidth, screenHeight);
            return animationCached;
        }

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        try {
            long timeStart = System.currentTimeMillis();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream inputStream = CharacterManager.getInstance(context).openInputStream(name);

            Document xml;
            try {
                xml = db.parse(inputStream);
            } finally {
                inputStream.close();
            }
            Element root = xml.getDocumentElement();
            AnimationBase animation;

            // Only three root tags are accepted. Any other tag throws, the catch below handles it,
            // and the method returns null.
            switch (root.getTagName()) {
                case "anim":
                    animation = new AnimationSimple(root, context);
                    break;
                case "movingAnim":
                    animation = new MovingAnimation(root, context);
                    break;
                case "anim-layers":
                    animation = new AnimationLayers(root, context);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid animation type: " + root.getTagName());
            }

            animation.init(screenWidth, screenHeight);
            Log.d("AnimationLoader", "Loaded: " + name + " (" + (System.currentTimeMillis() - timeStart) + "ms)");

            if (enableCache) {
                cache.put(name, animation);
            }
            return animation;
        } catch (Exception e) {
            Log.e("AnimationLoader", "Failed to load " + name);
            Log.wtf("AnimationLoader", e);
        }

        return null;
    }

    /**
     * Only stores the size; loadAnimation reads it on each load and on each cache hit.
     */
    public static void onSizeChanged(int screenWidth, int screenHeight)
    {
        AnimationBase.screenWidth = screenWidth;
        AnimationBase.screenHeight = screenHeight;
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    protected abstract void init(int width, int height);
    public abstract void updateOrientation(int screenWidth, int screenHeight);

    public abstract boolean update(float deltaTime);
    public abstract void draw(Canvas c, Paint p, boolean enableDebug);

    public abstract int getWidth();
    public abstract int getHeight();

    public abstract boolean isChanging();
    public abstract boolean hitTest(float x, float y);
    public abstract boolean isOnClickReached();
    public abstract void destroy();

    public abstract boolean isEnded();
}
