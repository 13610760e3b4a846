/*
 * A vertical list of four question rows, each a SpinnerAndHintView, that turns the spinner choices
 * into an array of answers. The four row fields are not set here: QuestionnaireView_ assigns them
 * once its layout is inflated, so getAnswers works only after that.
 */
package com.norlaren.android.advisor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.annimon.stream.Stream;

public class QuestionnaireView extends LinearLayout {

    SpinnerAndHintView quest1;
    SpinnerAndHintView quest2;
    SpinnerAndHintView quest3;
    SpinnerAndHintView quest4;

    public QuestionnaireView(Context context) {
        this(context, null);
    }

    public QuestionnaireView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionnaireView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        setOrientation(VERTICAL);
    }

    /**
     * Each zero-based spinner position becomes a one-based answer, in row order; positions 0, 2,
     * 1, 3 give [1, 3, 2, 4]. A row whose field is still null throws a NullPointerException.
     */
    public Integer[] getAnswers() {
        return Stream.of(quest1, quest2, quest3, quest4)
                .map(view -> view.spinner.getSelectedItemPosition() + 1)
                .toArray(Integer[]::new);
    }
}
