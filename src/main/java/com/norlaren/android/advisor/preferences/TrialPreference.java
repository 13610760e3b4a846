/*
 * Shows a trial countdown row. setDaysRemains stores the day count and a progress clamped to 0 to
 * 1, then calls notifyChanged so the row is bound again. Binding hides the row when the count is
 * -2 and otherwise picks a message by count, passing the count as the format argument.
 */
package com.norlaren.android.advisor.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norlaren.android.advisor.R;

public class TrialPreference extends Preference {

    private static final String TAG = "UpgradeManager";

    private static int images[] = new int[] {
            R.drawable.plate_1,
            R.drawable.plate_2,
            R.drawable.plate_3,
            R.drawable.plate_4,
            R.drawable.plate_5,
            R.drawable.plate_6,
    };

    private int daysRemains;
    private float daysProgress;
    private TextView textView;

    public TrialPreference(Context context) {
        super(context);
    }
    
    public TrialPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public TrialPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDaysRemains(int daysRemains, float progress) {
        this.daysRemains = daysRemains;
        this.daysProgress = progress;
        
        // Clamps progress into 0 to 1, for example -0.2 becomes 0 and 1.4 becomes 1.
        if (daysProgress < 0) daysProgress = 0;
        if (daysProgress > 1) daysProgress = 1;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        
        View view = holder.itemView;
        // -2 hides the row, and the early return skips the text lookup.
        if (daysRemains == -2) {
            view.setVisibility(View.GONE);
            return;
        }
        
        textView = view.findViewById(R.id.trialText);

        int stringId = 0;
        // A count of 5 or more uses trial_days_5, 2 to 4 uses trial_days_3, 1 uses trial_days_1,
        // and anything lower, including 0 and other negatives, uses trial_days_0.
        if (daysRemains >= 5) {
            stringId = R.string.trial_days_5;
        } else if (daysRemains >= 2) {
            stringId = R.string.trial_days_3;
        } else if (daysRemains == 1) {
            stringId = R.string.trial_days_1;
        } else {
            stringId = R.string.trial_days_0;
        }
        textView.setText(getContext().getString(stringId, daysRemains));
    }
}
