/*
 * Gives an object's width and height so it can be placed in a parent, and tells whether it keeps
 * changing.
 */
package com.norlaren.android.advisor.animations;

/**
 * This interface represents objects, that can be placed
 * relative to their parents, because they have size.
 */
public interface Positionable
{
    int getWidth();

    int getHeight();

    boolean isChanging();
}
