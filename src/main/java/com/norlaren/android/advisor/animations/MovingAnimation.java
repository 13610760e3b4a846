/*
 * Moves a sprite from a start anchor to an end anchor across its parent, reading the anchors, an
 * optional step distance and optional pixel offsets from an XML element. When placed, it picks one
 * of two modes: a cyclic mode that stretches the path to a whole number of steps and ends after
 * that many frame switches, and a dynamic mode that crosses the anchored path once over one
 * duration. Both modes fast-forward until the sprite is visible. After that, update moves the
 * sprite along the path and marks the animation ended once it leaves the screen.
 */
package com.norlaren.android.advisor.animations;

import android.content.Context;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * This class describes an animation that flies in and out of the screen.
 */
public class MovingAnimation extends AnimationSimple
{
    /**
     * Mutable point holding one end of the path, shared by the placing code and update.
     */
    class Pos
    {
        int x;
        int y;
    }
    private Pos start = new Pos();
    private Pos end   = new Pos();
    private int startOffsetX;
    private int startOffsetY;
    /**
     * Set only when both start_x and start_y are given; it then stops the start point being pushed
     * off screen or moved to fit the stepped path.
     */
    private boolean haveStartOffset;
    private int endOffsetX;
    private int endOffsetY;
    /**
     * Set only when both end_x and end_y are given; the same rules as the start offset apply to
     * the end point.
     */
    private boolean haveEndOffset;
    /**
     * Parent size kept from init for isOnScreen, since update has no other access to it.
     */
    private int screenWidth;
    private int screenHeight;
    private int distance;
    /**
     * Time walked along the path, running from 0 to progressMax, in the same unit as duration.
     */
    private float progress;
    private float progressMax;
    /**
     * Number of frame switches left before a cyclic run ends.
     */
    private int cycles;

    private AnimationRelation startRelation;

    public MovingAnimation(Element src, Context context) throws IOException
    {
        super(src, context);
        // Enum.valueOf throws IllegalArgumentException for a name that is not an AnimationRelation
        // constant.
        startRelation = AnimationRelation.valueOf(src.getAttribute("start_rel"));
        // Scaled like the offsets, so the step length and positions stay in the same units; zero
        // selects the dynamic mode.
        distance = (int) (Integer.parseInt(src.getAttribute("distance")) * BitmapLoader.getScale());
        if (src.hasAttribute("start_x") && src.hasAttribute("start_y"))
        {
            startOffsetX = (int) (Integer.parseInt(src.getAttribute("start_x")) * BitmapLoader.getScale());
            startOffsetY = (int) (Integer.parseInt(src.getAttribute("start_y")) * BitmapLoader.getScale());
            haveStartOffset = true;
        }
        if (src.hasAttribute("end_x") && src.hasAttribute("end_y"))
        {
            endOffsetX = (int) (Integer.parseInt(src.getAttribute("end_x")) * BitmapLoader.getScale());
            endOffsetY = (int) (Integer.parseInt(src.getAttribute("end_y")) * BitmapLoader.getScale());
            haveEndOffset = true;
        }
    }

    @Override
    protected void init(int parentWidth, int parentHeight)
    {
        // Stored before super.init so that isOnScreen, which the positioning code calls during its
        // warm-up loop, checks against the new parent size.
        screenWidth = parentWidth;
        screenHeight = parentHeight;
        super.init(parentWidth, parentHeight);
        // Cleared after super.init because the warm-up update calls made while placing the sprite
        // mark it ended as long as it is off screen.
        haveEnded = false;
    }

    /**
     * This method is the part of init that places the animation
     * inside its parent, using the parent's size.
     */
    @Override
    protected void initPosition(int parentWidth, int parentHeight)
    {
        if (distance != 0)
        {
            initCyclic(parentWidth, parentHeight);
        }
        else
        {
            initDynamic(parentWidth, parentHeight);
        }
    }

    /**
     * Lengthens the path to a multiple of distance and counts the steps in cycles. Only straight
     * moves are accepted: horizontal ones between center or centerLow and the matching left or
     * right side, and vertical ones between center or centerLow and centerTop or centerBottom.
     */
    private void initCyclic(int parentWidth, int parentHeight)
    {
        start.x = initPositionX(startRelation, parentWidth);
        start.y = initPositionY(startRelation, parentHeight);
        if (haveStartOffset)
        {
            start.x += startOffsetX;
            start.y += startOffsetY;
        }
        else
        {
            // Without an offset the sprite starts one width or height beyond its anchor, so it
            // flies in from outside.
            start.x = shiftToOffscreenX(startRelation, start.x, width);
            start.y = shiftToOffscreenY(startRelation, start.y, height);
        }

        end.x = initPositionX(relation, parentWidth);
        end.y = initPositionY(relation, parentHeight);
        if (haveEndOffset)
        {
            end.x += endOffsetX;
            end.y += endOffsetY;
        }
        else
        {
            end.x = shiftToOffscreenX(relation, end.x, width);
            end.y = shiftToOffscreenY(relation, end.y, height);
        }

        // The absolute gap along each axis is rounded up to whole steps plus one extra step. For
        // example, a gap of 250 with distance 100 gives ceil(2.5) + 1 = 4 steps, so range is 400
        // and cycles becomes 3.
        int start2endX = start.x - end.x;
        if (start2endX < 0)
        {
            start2endX = -start2endX;
        }
        int start2endY = start.y - end.y;
        if (start2endY < 0)
        {
            start2endY = -start2endY;
        }
        int rangeX = (int) Math.ceil(start2endX / (float) distance) + 1;
        int rangeY = (int) Math.ceil(start2endY / (float) distance) + 1;
        rangeX *= distance;
        rangeY *= distance;

        // In each branch only the end without an offset is moved to fit the range, so a configured
        // offset is never overwritten.
        if (   startRelation == AnimationRelation.center && relation == AnimationRelation.leftCenter
            || startRelation == AnimationRelation.centerLow && relation == AnimationRelation.leftLow)
        {
            cycles = (int) Math.ceil(start2endX / (float) distance);
            if (!haveEndOffset)
            {
                end.x = start.x - rangeX;
            }
        }
        else if (   startRelation == AnimationRelation.center && relation == AnimationRelation.rightCenter
                 || startRelation == AnimationRelation.centerLow && relation == AnimationRelation.rightLow)
        {
            cycles = (int) Math.ceil(start2endX / (float) distance);
            if (!haveEndOffset)
            {
                end.x = start.x + rangeX;
            }
        }
        else if (   startRelation == AnimationRelation.leftCenter && relation == AnimationRelation.center
                 || startRelation == AnimationRelation.leftLow && relation == AnimationRelation.centerLow)
        {
            cycles = (int) Math.ceil(start2endX / (float) distance);
            if (!haveStartOffset)
            {
                start.x = end.x - rangeX;
            }
        }
        else if (   startRelation == AnimationRelation.leftCenter && relation == AnimationRelation.rightCenter
                 || startRelation == AnimationRelation.leftLow && relation == AnimationRelation.rightLow)
        {
            cycles = (int) Math.ceil(start2endX / (float) distance);
            if (!haveEndOffset)
            {
                end.x = start.x + rangeX;
            }
            else
            {
                if (!haveStartOffset)
                {
                    start.x = end.x - rangeX;
                }
                else
                {
                    // With both offsets fixed, each end moves outward by half the surplus. A range
                    // of 400 over a gap of 250 gives dx = 75, so start moves 75 left and end moves
                    // 75 right.
                    int dx = (int) ((rangeX - start2endX) / 2f);
                    start.x -= dx;
                    end.x += dx;
                }
            }
        }
        else if (   startRelation == AnimationRelation.rightCenter && relation == AnimationRelation.center
                 || startRelation == AnimationRelation.rightLow && relation == AnimationRelation.centerLow)
        {
            cycles = (int) Math.ceil(start2endX / (float) distance);
            if (!haveStartOffset)
            {
                start.x = end.x + rangeX;
            }
        }
        else if (   startRelation == AnimationRelation.rightCenter && relation == AnimationRelation.leftCenter
                 || startRelation == AnimationRelation.rightLow && relation == AnimationRelation.leftLow)
        {
            cycles = (int) Math.ceil(start2endX / (float) distance);
            if (!haveEndOffset)
            {
                end.x = start.x - rangeX;
            }
            else
            {
                if (!haveStartOffset)
                {
                    start.x = end.x + rangeX;
                }
                else
                {
                    // The operands are swapped here, so dx is negative. With the same numbers, dx
                    // = -75, so start moves right and end moves left, which again widens a
                    // right-to-left path.
                    int dx = (int) ((start2endX - rangeX) / 2f);
                    start.x -= dx;
                    end.x += dx;
                }
            }
        }
        else if (   startRelation == AnimationRelation.center && relation == AnimationRelation.centerTop
                 || startRelation == AnimationRelation.centerLow && relation == AnimationRelation.centerTop)
        {
            cycles = (int) Math.ceil(start2endY / (float) distance);
            if (!haveEndOffset)
            {
                end.y = start.y - rangeY;
            }
        }
        else if (   startRelation == AnimationRelation.center && relation == AnimationRelation.centerBottom
                 || startRelation == AnimationRelation.centerLow && relation == AnimationRelation.centerBottom)
        {
            cycles = (int) Math.ceil(start2endY / (float) distance);
            if (!haveEndOffset)
            {
                end.y = start.y + rangeY;
            }
        }
        else if (   startRelation == AnimationRelation.centerTop && relation == AnimationRelation.center
                 || startRelation == AnimationRelation.centerTop && relation == AnimationRelation.centerLow)
        {
            cycles = (int) Math.ceil(start2endY / (float) distance);
            if (!haveStartOffset)
            {
                start.y = end.y - rangeY;
            }
        }
        else if (   startRelation == AnimationRelation.centerTop && relation == AnimationRelation.centerBottom)
        {
            cycles = (int) Math.ceil(start2endY / (float) distance);
            if (!haveEndOffset)
            {
                end.y = start.y + rangeY;
            }
            else
            {
                if (!haveStartOffset)
                {
                    start.y = end.y - rangeY;
                }
                else
                {
                    int dy = (int) ((rangeY - start2endY) / 2f);
                    start.y -= dy;
                    end.y += dy;
                }
            }
        }
        else if (   startRelation == AnimationRelation.centerBottom && relation == AnimationRelation.center
                 || startRelation == AnimationRelation.centerBottom && relation == AnimationRelation.centerLow)
        {
            cycles = (int) Math.ceil(start2endY / (float) distance);
            if (!haveStartOffset)
            {
                start.y = end.y + rangeY;
            }
        }
        else if (   startRelation == AnimationRelation.centerBottom && relation == AnimationRelation.centerTop)
        {
            cycles = (int) Math.ceil(start2endY / (float) distance);
            if (!haveEndOffset)
            {
                end.y = start.y - rangeY;
            }
            else
            {
                if (!haveStartOffset)
                {
                    start.y = end.y + rangeY;
                }
                else
                {
                    int dy = (int) ((start2endY - rangeY) / 2f);
                    start.y -= dy;
                    end.y += dy;
                }
            }
        }
        else
        {
            // Every other pair, including corner anchors and a start equal to the end, is
            // rejected.
            String message = "Unsupported relativity combination: from " + startRelation + " to " + relation;
            throw new IllegalArgumentException(message);
        }
        x = start.x;
        y = start.y;

        progress = 0f;
        // The whole path takes one duration per step.
        progressMax = cycles * duration;

        // Steps forward 0.1 at a time until the sprite first overlaps the screen, or until the
        // path runs out when it never does.
        while (!isOnScreen() && progress < progressMax)
        {
            update(0.1f);
        }
    }

    /**
     * Uses the anchored and shifted points as they are, with no rounding to steps, and crosses
     * them once in a single duration.
     */
    private void initDynamic(int parentWidth, int parentHeight)
    {
        start.x = initPositionX(startRelation, parentWidth);
        start.y = initPositionY(startRelation, parentHeight);
        if (haveStartOffset)
        {
            start.x += startOffsetX;
            start.y += startOffsetY;
        }
        else
        {
            start.x = shiftToOffscreenX(startRelation, start.x, width);
            start.y = shiftToOffscreenY(startRelation, start.y, height);
        }

        end.x = initPositionX(relation, parentWidth);
        end.y = initPositionY(relation, parentHeight);
        if (haveEndOffset)
        {
            end.x += endOffsetX;
            end.y += endOffsetY;
        }
        else
        {
            end.x = shiftToOffscreenX(relation, end.x, width);
            end.y = shiftToOffscreenY(relation, end.y, height);
        }

        x = start.x;
        y = start.y;

        progress = 0f;
        progressMax = duration;

        while (!isOnScreen() && progress < progressMax)
        {
            update(0.1f);
        }
    }

    /**
     * Pushes anchors on the left or right side one sprite width outward, so a rightCenter anchor
     * at 480 with width 64 becomes 544. Center anchors are returned unchanged.
     */
    private static int shiftToOffscreenX(AnimationRelation relation, int position, int width)
    {
        switch (relation)
        {
            case rightCenter:
            case rightBottom:
            case rightTop:
            case rightLow:
                return position + width;

            case leftCenter:
            case leftBottom:
            case leftTop:
            case leftLow:
                return position - width;

            default:
                return position;
        }
    }

    /**
     * Only the four corner anchors move vertically; rightLow and leftLow keep their y, like every
     * center relation.
     */
    private static int shiftToOffscreenY(AnimationRelation relation, int position, int height)
    {
        switch (relation)
        {
            case rightBottom:
            case leftBottom:
                return position + height;

            case rightTop:
            case leftTop:
                return position - height;

            default:
                return position;
        }
    }

    /**
     * Tests whether the sprite's box, measured from its hot spot, overlaps the parent grown by a
     * 20-pixel margin on each side. With screenWidth 480, a left edge at 499 still counts as
     * visible, but one at 500 does not.
     */
    private boolean isOnScreen()
    {
        return x - hotSpotX < screenWidth + 20
            && x - hotSpotX + width > -20
            && y - hotSpotY < screenHeight + 20
            && y - hotSpotY + height > -20;
    }

    @Override
    public boolean update(float dt)
    {
        progress += dt;
        // Progress is clamped, so lerp never overshoots the end point. When both offsets are
        // fixed, reaching the end stops the animation right away without drawing the last
        // position.
        if (progress > progressMax)
        {
            progress = progressMax;
            if (haveEndOffset && haveStartOffset)
            {
                haveEnded = true;
                return true;
            }
        }

        x = (int) lerp(start.x, end.x, progress / progressMax);
        y = (int) lerp(start.y, end.y, progress / progressMax);

        // Each frame switch reported by updateFrameSwitch uses up one cycle; a cyclic run ends
        // when none are left.
        if (updateFrameSwitch(dt))
        {
            --cycles;
            if (cycles < 1)
            {
                haveEnded = true;
            }
        }

        // Leaving the screen also ends the animation, which is how paths pushed off screen finish.
        if (!isOnScreen())
        {
            haveEnded = true;
        }
        return true;
    }

    /**
     * Linear blend: t = 0 gives a and t = 1 gives b; with a = 0, b = 400 and t = 0.25 the result
     * is 100.
     */
    private static float lerp(float a, float b, float t)
    {
        return a + (b - a) * t;
    }

    @Override
    public boolean isChanging()
    {
        return true;
    }
}
