/*
 * Twelve placement names combining a horizontal side with a vertical position.
 */
package com.norlaren.android.advisor.animations;

public enum  AnimationRelation
{
    center, leftCenter, rightCenter, leftTop, leftBottom, rightTop, rightBottom, centerTop, centerBottom,
    leftLow, rightLow, centerLow
}
