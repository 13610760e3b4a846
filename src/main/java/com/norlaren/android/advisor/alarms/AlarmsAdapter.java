/*
 * Adapts the alarms held by the AlarmManager singleton for a ListView, wrapping each alarm in an
 * AlarmListItem that builds its own row view. The constructor fetches the manager with the
 * application context, copies its alarms and subscribes to change events. On each change it
 * reconciles the item list by alarm id and then tells every registered DataSetObserver to refresh.
 */
package com.norlaren.android.advisor.alarms;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlarmsAdapter implements ListAdapter, AlarmManager.AlarmListChangeListener {

    /**
     * Kept in the same order as the manager's iteration at construction; alarms added later are
     * appended to the end.
     */
    private List<AlarmListItem> items;
    private List<DataSetObserver> observerList;
    private LayoutInflater inflater;

    AlarmsAdapter(Activity activity) {
        items = new ArrayList<>();
        observerList = new ArrayList<>();

        for (Alarm a : AlarmManager.getInstance(activity.getApplicationContext())) {
            items.add(new AlarmListItem(a, this));
        }

        inflater = activity.getLayoutInflater();
        AlarmManager.getInstance().addListener(this);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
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
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the alarm ids, which is what lets hasStableIds report true.
        return items.get(position).getAlarm().getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and each item supplies its own view.
        return items.get(position).getView(parent, inflater);
    }

    @Override
    public int getItemViewType(int position) {
        // A value of -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not recycle
        // these rows.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void update() {
        for (DataSetObserver observer : observerList) {
            observer.onChanged();
        }
    }

    @Override
    public void onAlarmsChanged() {
        // First pass: for each alarm in the manager, an item with the same id is refreshed in
        // place, and an alarm with no matching item gets a new item at the end.
        for (Alarm a: AlarmManager.getInstance()) {

            boolean found = false;
            for (AlarmListItem it : items) {
                if (it.getAlarm().getId() == a.getId()) {
                    it.update();

                    found = true;
                    break;
                }
            }

            if (!found) {
                items.add(new AlarmListItem(a, this));
            }
        }

        // Second pass: items whose alarm the manager no longer has are dropped. The index only
        // advances when nothing is removed, so the element that shifts into the freed slot is
        // still checked. Example: ids [1,2,3] with 2 deleted, so i=1 removes 2 and then checks 3
        // at index 1.
        for (int i = 0; i < items.size(); ) {
            if (AlarmManager.getInstance().getAlarm(items.get(i).getAlarm().getId()) == null) {
                items.remove(i);
            } else {
                i++;
            }
        }
        // Observers are notified once, after both passes have finished.
        update();
    }
}
