/*
 * Lists state-switch triggers in the user's saved priority order for reordering. The constructor
 * reads the order through PriorityComparer and wraps each trigger in a PriorityListItem whose
 * priority is its array index. moveUp swaps an item with the one above it, renumbers both and
 * notifies every registered observer. savePreferences writes the current order as a comma-joined
 * string under PREF_PRIORITY.
 */
package com.norlaren.android.advisor.priority;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.PriorityComparer;

import java.util.ArrayList;
import java.util.List;

public class PriorityAdapter implements ListAdapter {

	private final PriorityListItem[] items;
	private final LayoutInflater inflater;
	private List<DataSetObserver> observerList = new ArrayList<>();
	
	public PriorityAdapter(Activity activity) {
	    // Used later by savePreferences to reach the default shared preferences.
	    this.activity = activity;
	    
		StateSwitchTrigger[] priorityOrder = PriorityComparer.getPriorityPreferences(PreferenceManager.getDefaultSharedPreferences(activity));
		
		items = new PriorityListItem[priorityOrder.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = new PriorityListItem(activity, priorityOrder[i]);
			// Priority equals the array index; moveUp keeps this true after each swap.
			items[i].setPriority(i);
		}

		inflater = activity.getLayoutInflater();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	    observerList.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	    observerList.remove(observer);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the trigger ordinal, so they follow the item across reorders, matching
		// hasStableIds.
		return items[position].getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; each item caches its own TextView and returns it on every call.
		return items[position].getView(parent, inflater);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void moveUp(int position) {
		// The top item cannot move up.
		if (position < 1) return;
		
		// For example, moveUp(2) on A,B,C gives A,C,B, with C renumbered to priority 1 and B to 2.
		PriorityListItem temp = items[position];
		items[position] = items[position - 1];
		items[position - 1] = temp;
		
		items[position].setPriority(position);
		items[position - 1].setPriority(position - 1);
		
		for (DataSetObserver observer : observerList) {
		    observer.onChanged();
		}
	}

	public void savePreferences() {
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	    SharedPreferences.Editor editor = preferences.edit();
	    // Each item's toString is its trigger's toString, joined in list order; apply writes
	    // asynchronously.
	    editor.putString(PriorityComparer.PREF_PRIORITY, TextUtils.join(",", items));
	    editor.apply();
	}

    private Activity activity;

}
