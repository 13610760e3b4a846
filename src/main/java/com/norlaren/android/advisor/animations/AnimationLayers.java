/*
 * Combines several AnimationSimple layers into one animation. Each child <anim> element of the
 * root becomes a layer, taking any root attributes it does not set itself. The root is also passed
 * to the AnimationSimple constructor. Lifecycle, timing, drawing, coloring and hit-test calls go
 * only to the layers, and their combined answer comes from all of them or any of them depending on
 * the question.
 */
package com.norlaren.android.advisor.animations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.google.common.base.Predicates;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnimationLayers extends AnimationSimple
{
    final List<AnimationSimple> mLayers;
    private final Context mContext;


    public AnimationLayers(Element rootNode, Context context) throws IOException
    {
        super(rootNode, context);
        mContext = context;

        NodeList stateNodes = rootNode.getChildNodes();
        // Only element children named "anim" become layers; text, comments and other tags are
        // skipped.
        mLayers = Stream.range(0, stateNodes.getLength())
                .map(stateNodes::item)
                .filter((n) -> n.getNodeType() == Node.ELEMENT_NODE)
                .filter((n) -> "anim".equals(n.getNodeName()))
                .map((n) -> ((Element)n))
                .map((node) -> {
                    // Root attributes are copied onto the child only when the child lacks them, so
                    // the child's own values win. The DOM element itself is modified.
                    NamedNodeMap attrs = rootNode.getAttributes();
                    Stream.range(0, attrs.getLength())
                            .map(attrs::item)
                            .filterNot((attr) -> node.hasAttribute(attr.getNodeName()))
                            .map((a) -> (Attr)a)
                            .forEach((attr) -> node.setAttribute(attr.getName(), attr.getValue()));

                    return node;
                })
                .map(Function.Util.safe((node) -> new AnimationSimple(node, mContext)))
                .filter(Predicates.notNull()::apply)
                .collect(Collectors.toList());
    }

    @Override
    protected void initPosition(int screenWidth, int screenHeight)
    {
        Stream.of(mLayers).forEach((animation) -> animation.initPosition(screenWidth, screenHeight));
    }

    @Override
    public void updateOrientation(int screenWidth, int screenHeight)
    {
        Stream.of(mLayers).forEach((animation) -> animation.updateOrientation(screenWidth, screenHeight));
    }

    @Override
    protected void init(int screenWidth, int screenHeight)
    {
        Stream.of(mLayers).forEach((animation) -> animation.init(screenWidth, screenHeight));
    }

    @Override
    protected boolean updateFrameSwitch(float deltaTime)
    {
        // The non-short-circuit &= makes every layer advance even after one has returned false.
        // The result is true only if all layers return true, and also true when there are no
        // layers.
        boolean isEnded = true;

        for (AnimationSimple animation : mLayers) {
            isEnded &= animation.updateFrameSwitch(deltaTime);
        }

        return isEnded;
    }

    @Override
    public boolean update(float deltaTime)
    {
        boolean isEnded = true;

        for (AnimationSimple animation : mLayers) {
            // The same all-layers rule as updateFrameSwitch applies to update.
            isEnded &= animation.update(deltaTime);
        }

        return isEnded;
    }

    @Override
    public boolean hitTest(float x, float y)
    {
        return Stream.of(mLayers).anyMatch((a) -> a.hitTest(x, y));
    }

    @Override
    public boolean isChanging()
    {
        return Stream.of(mLayers).anyMatch(AnimationSimple::isChanging);
    }

    @Override
    public void draw(Canvas c, Paint p, boolean enableDebug)
    {
        Stream.of(mLayers).forEach((anim) -> anim.draw(c, p, enableDebug));
    }

    @Override
    public void destroy()
    {
        Stream.of(mLayers).forEach(AnimationSimple::destroy);
    }

    @Override
    public void setBitmapNewColor(int color)
    {
        // Only layers for which useDynamicBitmap is true are recolored.
        Stream.of(mLayers)
                .filter(AnimationSimple::useDynamicBitmap)
                .forEach((l) -> l.setBitmapNewColor(color));
    }

    @Override
    public boolean isEnded()
    {
        // allMatch is true for an empty list, so an animation with no layers counts as ended.
        return Stream.of(mLayers).allMatch(AnimationSimple::isEnded);
    }

    @Override
    public boolean isOnClickReached()
    {
        return Stream.of(mLayers).anyMatch(AnimationSimple::isOnClickReached);
    }

    @Override
    public void setDynamicBitmapName(String name)
    {
        // As with the color, only layers that use a dynamic bitmap take the new name.
        Stream.of(mLayers).filter(AnimationSimple::useDynamicBitmap)
                .forEach((l) -> l.setDynamicBitmapName(name));
    }
}
