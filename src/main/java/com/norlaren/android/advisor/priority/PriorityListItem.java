/*
 * Pairs a trigger with its localized name and list position. It builds one TextView lazily and
 * reuses it on later calls. setPriority relabels that view as a 1-based "n. name" and makes only
 * the top entry clickable.
 */
package com.norlaren.android.advisor.priority;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlaren.android.advisor.states.StateSwitchTrigger;

public class PriorityListItem {

	private StateSwitchTrigger trigger;
	private int priority;
	private TextView view;
	private String triggerName;
	
	public PriorityListItem(Context context, StateSwitchTrigger trigger) {
		this.trigger = trigger;
		this.triggerName = context.getString(trigger.nameInPrioritiesList);
	}

	public int getId() {
		return trigger.ordinal();
	}

	public View getView(ViewGroup parent, LayoutInflater inflater)
	{
	    // After the first call the cached view is returned, so later parents and inflaters are
	    // ignored.
	    if (view != null) return view;
	    
        view = new TextView(parent.getContext());
        // Applies a priority set before the view existed, giving the label and clickability.
        setPriority(priority);
        view.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Height and padding are raw pixel values, not scaled by density.
        view.setHeight(68);
        view.setPadding(20, 0, 20, 0);
        return view;
	}

    public void setPriority(int priority) {
        this.priority = priority;
        
        if (view != null) {
            view.setText(Integer.toString(this.priority + 1) + ". " + triggerName);
            // Only priority 0, shown as "1.", is clickable.
            view.setClickable(this.priority == 0);
        }
    }

    public StateSwitchTrigger getTrigger() {
		return trigger;
	}
	
	@Override
	public String toString() {
		// Used by PriorityAdapter.savePreferences when joining the saved order.
		return getTrigger().toString();
	}

}
