/*
 * A vertical row that pairs a hint label with a spinner, set up from two custom XML attributes.
 * The constructor reads and keeps the hint text and the entry list. Nothing is shown until the
 * subclass has found the child views and calls afterViews, which applies both values.
 */
package com.norlaren.android.advisor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norlaren.android.advisor.R;

public class SpinnerAndHintView extends LinearLayout {

    TextView hint;
    Spinner spinner;

    private final String mHintText;
    private final CharSequence[] mSpinnerEntries;

    public SpinnerAndHintView(Context context) {
        this(context, null);
    }

    public SpinnerAndHintView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinnerAndHintView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With null attrs, as when built from code without XML, no attribute is set, so both the
        // hint text and the entries stay null. Recycling in finally returns the TypedArray even if
        // a read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpinnerAndHintView, defStyleAttr, 0);
        try {
            mHintText = a.getString(R.styleable.SpinnerAndHintView_hintText);
            mSpinnerEntries = a.getTextArray(R.styleable.SpinnerAndHintView_spinnerEntries);
        } finally {
            a.recycle();
        }
        setOrientation(VERTICAL);
    }

    /**
     * Must run after hint and spinner are assigned. With no entries attribute, no adapter is set
     * and the spinner stays empty.
     */
    void afterViews() {
        hint.setText(mHintText);
        if(mSpinnerEntries != null) {
            final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_spinner_item,
                    mSpinnerEntries
            );
            // The closed spinner uses the platform item layout, while the open list uses the
            // dropdown row layout.
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
    }

    public CharSequence getSpinnerValue() {
        return null;
    }
}
