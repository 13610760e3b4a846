/*
 * An in-app View that hands all drawing and touch handling to EngineService and turns repaint
 * requests into invalidations. Position updates from the engine are ignored.
 */
package com.norlaren.android.advisor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.norlaren.android.advisor.animations.Positionable;
import com.norlaren.android.advisor.service.EngineService;

/**
 *
 * Implementation of {@link AdvisorView} represents real advisor view which is drawn on user's screen
 */
public class AdvisorViewImpl extends View implements AdvisorView {

    private EngineService engineService;

    public AdvisorViewImpl(Context context, EngineService engineService) {
        super(context);
        this.engineService = engineService;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passes true as the second argument, where the overlay's touch listener passes false. The
        // returned value decides whether this view consumes the gesture.
        return engineService.onTouch(event,true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Passes true, false, where OverlayView passes true, true.
        engineService.draw(canvas,true, false);
    }

    @Override
    public void callRepaint() {
        // invalidate only schedules a redraw; onDraw runs later on the UI thread.
        invalidate();
    }

    @Override
    public void update(Positionable positionable) {
        // no-op
    }


}
