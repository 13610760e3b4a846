package com.norlaren.android.advisor;

import com.norlaren.android.advisor.animations.Positionable;

/**
 * Interface for any genuine view to implement
 */
public interface AdvisorView {

    /**
     * Requests a redraw of the view.
     */
    public void callRepaint();

    /**
     * Passes the current animation position; implementations may ignore it.
     */
    public void update(Positionable positionable);

}
