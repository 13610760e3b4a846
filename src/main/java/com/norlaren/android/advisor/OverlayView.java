/*
 * A bare View whose drawing is done entirely by EngineService and which serves as the overlay
 * window's content. It also keeps the last Positionable it was given.
 */
package com.norlaren.android.advisor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import com.norlaren.android.advisor.animations.Positionable;
import com.norlaren.android.advisor.service.EngineService;

public class OverlayView extends View {

    private EngineService engineService;
    private Positionable positionable;

    public OverlayView(Context context, EngineService engineService) {
        super(context);
        this.engineService = engineService;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Passes true, true, where AdvisorViewImpl passes true, false.
        this.engineService.draw(canvas, true, true);
    }

    public void updateAnimation(Positionable positionable, WindowManager windowManager) {
        // The early return skips reassigning the same object when it reports no change. Otherwise
        // the stored reference is replaced, and no redraw is requested here.
        if (positionable == this.positionable && !positionable.isChanging()) {
            return;
        }
        this.positionable = positionable;
    }
}
