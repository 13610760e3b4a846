/*
 * Embeds a seek bar in the preference row and maps the bar's integer progress linearly onto the
 * float range minValue to maxValue, which comes from XML and defaults to 0 to 1. Binding inflates
 * the slider next to the summary view once, positions it from value and registers this object as
 * its listener. Dragging only refreshes the shown percentage. Releasing computes the new float,
 * asks the change listener, and commits through setValue, which clamps, persists and notifies.
 */
package com.norlaren.android.advisor.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norlaren.android.advisor.R;

public class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    protected float value;
    protected float minValue = 0;
    protected float maxValue = 1;
    protected TextView textSummary;
    
    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SliderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        // Any exception while reading keeps the values read so far, and recycle still runs after
        // the catch.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
        try {
            minValue = a.getFloat(R.styleable.SliderPreference_minValue, 0);
            maxValue = a.getFloat(R.styleable.SliderPreference_maxValue, 1);
        } catch (Exception ignored) {        
        }
        a.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        float newValue = 0;
        if (restorePersistedValue) {
            // With nothing persisted, the current field is the fallback, which is 0 on a fresh
            // instance.
            newValue = getPersistedFloat(value); 
        } else {
            newValue = ((Number) defaultValue).floatValue();
        }

        setValue(newValue);
    }

    
    public float getValue() {
        return value;
    }
    
    public void setValue(float newValue) {
        // Clamps into the range, for example 1.3 becomes 1 with the default range 0 to 1.
        newValue = Math.max(minValue, Math.min(newValue, maxValue));
        
        // Persists even when unchanged, but notifyChanged runs only when the value really differs.
        if (shouldPersist()) {
            persistFloat(newValue);
        }
        if (newValue != value) {
            value = newValue;
            notifyChanged();
        }

        updateSummary(newValue);
    }

    private void updateSummary(float newValue) {
        if (textSummary != null) {
            // Shows the raw value as a percentage truncated by the int cast, for example 0.427
            // displays 42.
            textSummary.setText(getContext().getString(R.string.slider_current_value, (int)(newValue * 100)));
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        View view = holder.itemView;

        View summaryView = view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            ViewParent parent = summaryView.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) parent;
                // Inflates only when the slider layout is missing, so rebinding a recycled row
                // does not add a second slider.
                if (container.findViewById(R.id.slider_preference_layout) == null) {
                    ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.slider_preference_dialog, container);
                }
                SeekBar slider = view.findViewById(R.id.slider_preference_seekbar);
                // Normalises value into bar units, for example with range 0 to 1, value 0.25 and
                // getMax 100 the progress is 25.
                slider.setProgress((int) ((value - minValue) / (maxValue - minValue) * slider.getMax()));
                slider.setOnSeekBarChangeListener(this);
                
                // Kept so seek callbacks can update the label without a rebind.
                textSummary = view.findViewById(R.id.textCurrentValue);
                updateSummary(value);
            }
        }
        
        super.onBindViewHolder(holder);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores the programmatic setProgress done during binding.
        if (!fromUser) return;

        // Converts progress into a fraction, for example progress 50 of max 100 gives 0.5, which
        // maps to the midpoint of the range.
        float value = (float)progress / seekBar.getMax();
        updateSummary(minValue + (maxValue - minValue) * value);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        float value = (float)seekBar.getProgress() / seekBar.getMax();
        float newValue = minValue + (maxValue - minValue) * value;
        // A rejecting listener leaves value and the persisted value unchanged.
        if (callChangeListener(newValue)) {
            setValue(newValue);
        }
    }
}
