/*
 * Inflates the questionnaire layout into itself and fills the four question fields by view id,
 * using the AndroidAnnotations view-changed notifier. Each constructor registers this view as a
 * listener on its own notifier. The first onFinishInflate inflates the layout and fires that
 * notifier, which calls onViewChanged to look up the rows. The static build methods construct the
 * view and call onFinishInflate at once, so a view made in code is ready on return; a view
 * inflated from XML gets that call from the framework instead.
 */
package com.norlaren.android.advisor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norlaren.android.advisor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class QuestionnaireView_ extends QuestionnaireView
        implements HasViews, OnViewChangedListener
{

    /**
     * Ensures the layout is inflated only once, even if onFinishInflate runs more than once, for
     * example after build and then again from the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public QuestionnaireView_(Context context) {
        super(context);
        init_();
    }

    public QuestionnaireView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public QuestionnaireView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static QuestionnaireView build(Context context) {
        QuestionnaireView_ instance = new QuestionnaireView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflation must come before the notification, because onViewChanged finds the child
            // rows by id and would get nulls on an empty view.
            inflate(getContext(), R.layout.view_questionnaire, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is static, so the current one is swapped for this view's own while it
        // registers. Restoring the previous one afterwards leaves any other view that is being set
        // up at the same time unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a view of the wrong type under an id fails with a
        // ClassCastException at the caller's assignment, not here.
        return (T) findViewById(id);
    }

    public static QuestionnaireView build(Context context, AttributeSet attrs) {
        QuestionnaireView_ instance = new QuestionnaireView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static QuestionnaireView build(Context context, AttributeSet attrs, int defStyleAttr) {
        QuestionnaireView_ instance = new QuestionnaireView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from view_questionnaire leaves its field null, and getAnswers then fails.
        quest1 = hasViews.internalFindViewById(R.id.quest1);
        quest2 = hasViews.internalFindViewById(R.id.quest2);
        quest3 = hasViews.internalFindViewById(R.id.quest3);
        quest4 = hasViews.internalFindViewById(R.id.quest4);
    }

}
