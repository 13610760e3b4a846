/*
 * Inflates the hint-and-spinner layout into itself, assigns the hint and spinner children, then
 * calls afterViews to show the text and entries. The superclass constructor reads the XML
 * attributes before init_ registers this view on its own notifier, so the values are ready by the
 * time of inflation. The build methods construct the view and call onFinishInflate at once; a view
 * inflated from XML gets that call from the framework.
 */
package com.norlaren.android.advisor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.norlaren.android.advisor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpinnerAndHintView_ extends SpinnerAndHintView
        implements HasViews, OnViewChangedListener
{

    /**
     * Ensures the layout is inflated and the views bound only once, even if onFinishInflate is
     * called both by build and by the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SpinnerAndHintView_(Context context) {
        super(context);
        init_();
    }

    public SpinnerAndHintView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SpinnerAndHintView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static SpinnerAndHintView build(Context context) {
        SpinnerAndHintView_ instance = new SpinnerAndHintView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // The child views must exist before the notification, since onViewChanged looks them
            // up by id.
            inflate(getContext(), R.layout.view_spinner_and_hint, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The current static notifier is swapped for this view's own while it registers, then
        // restored, so the registration goes only to this view and any other view being set up is
        // unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a mismatched view type shows up as a ClassCastException where the
        // result is assigned.
        return (T) findViewById(id);
    }

    public static SpinnerAndHintView build(Context context, AttributeSet attrs) {
        SpinnerAndHintView_ instance = new SpinnerAndHintView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SpinnerAndHintView build(Context context, AttributeSet attrs, int defStyleAttr) {
        SpinnerAndHintView_ instance = new SpinnerAndHintView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        hint = hasViews.internalFindViewById(R.id.hint);
        spinner = hasViews.internalFindViewById(R.id.spinner);
        // afterViews uses both hint and spinner, so it must come after both lookups. If either id
        // is missing from the layout, it throws a NullPointerException.
        afterViews();
    }

}
