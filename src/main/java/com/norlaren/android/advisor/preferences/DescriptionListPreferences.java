/*
 * Shows a ListPreference as a dialog of radio-button rows followed by one description row, and
 * writes the chosen entry into the summary. getEntries appends an empty item, so the adapter gets
 * one row more than there are entries. radioButtonsCount gives the real count, which getView uses
 * to pick the row layout. Each dialog gets a fresh CustomListPreferenceAdapter whose selectedIndex
 * tracks the checked row, and onDialogClosed turns that index into the stored value.
 * DescriptionListPreferencesFragment forwards the dialog callbacks to the preference.
 */
package com.norlaren.android.advisor.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.norlaren.android.advisor.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This class represents a {@link Preference} that displays a list
 * of entries as a dialog of radio buttons with an extra description row at the bottom.
 * <p>
 * This preference will store a string into the SharedPreferences. This string will be the value
 * from the {@link #setEntryValues(CharSequence[])} array.
 */
public class DescriptionListPreferences extends ListPreference {
    Context mContext;
    CustomListPreferenceAdapter customListPreferenceAdapter = null;

    public DescriptionListPreferences(Context context, AttributeSet attrs,
                                                          int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.mContext = context;

    }

    public DescriptionListPreferences(Context context, AttributeSet attrs,
                                                          int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    public DescriptionListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public DescriptionListPreferences(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public void setValue(String value)
    {
        super.setValue(value);
        int currentIndex=-1;
        // Loops over the real entries only; if value matches no entry value, the summary keeps its
        // previous text. Example: entry values {"1","2"} and value "2" give index 1 and a summary
        // built from the second entry.
        for (int i = 0; i < super.getEntries().length; i++) {
            if (getEntryValues()[i].equals(value)) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex!=-1)
            setSummary(getContext().getString(R.string.list_current_value, getEntries()[currentIndex]));
    }

    @Override
    public CharSequence[] getEntries() {
        CharSequence[] entries = super.getEntries();
        // Example: entries {A, B, C} become {A, B, C, ""}, so every caller of getEntries,
        // including the adapter's getCount, sees four items.
        CharSequence[] result = new CharSequence[entries.length + 1];
        System.arraycopy(entries, 0, result, 0, entries.length);
        result[result.length - 1] = ""; // add empty entry
        return result;
    }

    public int radioButtonsCount() {
        return super.getEntries().length;
    }

    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled dialog leaves the stored value as it was.
        if (!positiveResult) {
            return;
        }
        // selectedIndex starts at the stored value's row and changes with a radio click.
        setValue(String.format("%s", super.getEntryValues()[customListPreferenceAdapter.selectedIndex]));
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // A new adapter is made for each dialog, so rButtonList starts empty every time.
        customListPreferenceAdapter = new CustomListPreferenceAdapter(this);
        // A null click listener leaves selection to the radio buttons' own listeners.
        builder.setAdapter(customListPreferenceAdapter, null);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
    }

    class CustomHolder {
        CustomHolder(View v, int position, CustomListPreferenceAdapter parent) {
            RadioButton rButton = v.findViewById(R.id.list_view_row_radio_btn);
            // The view id is set to the row position so the click handler can tell rows apart and
            // use the id as selectedIndex.
            rButton.setId(position);
            rButton.setText(parent.parent.getEntries()[position]);
            // Entry values are compared as strings with the stored value, so the row whose value
            // equals it starts checked.
            rButton.setChecked(String.format("%s", (parent.parent.getEntryValues()[position])).equals(parent.parent.getValue()));
            parent.rButtonList.add(rButton);
            rButton.setOnClickListener( (theButton) -> {
                RadioButton clicked = (RadioButton) theButton;
                // Unchecks every other button this adapter built, since each row is its own
                // inflated view and not part of one RadioGroup.
                for(RadioButton loopElement : parent.rButtonList) {
                    loopElement.setChecked(loopElement.getId() == clicked.getId());
                }
                parent.selectedIndex = clicked.getId();
            });
        }
    }

    class CustomHolderLast {
        CustomHolderLast(View v, int position, CustomListPreferenceAdapter parent) {
            TextView bottomText = v.findViewById(R.id.list_view_row_text_bottom);
        }
    }

    private class CustomListPreferenceAdapter extends BaseAdapter {
        DescriptionListPreferences parent;
        public int selectedIndex;
        public ArrayList<RadioButton> rButtonList;

        public CustomListPreferenceAdapter(DescriptionListPreferences p) {
            super();
            parent = p;
            // findIndexOfValue gives -1 when the stored value matches no entry, so the selection
            // falls back to row 0 and OK then stores the first entry value.
            selectedIndex = Math.max(0, p.findIndexOfValue(p.getValue()));
            rButtonList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return parent.getEntries().length;
        }

        @Override
        public Object getItem(int position) {
            // Gives the position as a decimal string, e.g. "3" for the description row of a
            // three-entry list; Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d", position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            // Each row is built for its own position, since a recycled row keeps another row's
            // text, id and check.
            View rowView;
            // Rows below radioButtonsCount are radio entries; the single extra row at index
            // radioButtonsCount uses the description layout.
            if (position < parent.radioButtonsCount()) {
                // Create a new row view
                LayoutInflater inflater = LayoutInflater.from(DescriptionListPreferences.this.getContext());
                rowView = inflater.inflate(R.layout.list_preference_row, group, false);

                // cache view fields into the holder
                CustomHolder holder = new CustomHolder(rowView, position, this);
                rowView.setTag(holder);
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(DescriptionListPreferences.this.getContext());
                rowView = inflater.inflate(R.layout.list_preference_row_last, group, false);
                CustomHolderLast holder = new CustomHolderLast(rowView, position, this);
                rowView.setTag(holder);

                rowView.setClickable(false);
            }
            return rowView;
        }
    }

    /**
     * The fragment receives the preference directly here; PreferenceDialogHandler adds the "key"
     * argument before showing it.
     */
    public DescriptionListPreferencesFragment createDialog() {
        DescriptionListPreferencesFragment fragment = new DescriptionListPreferencesFragment();
        fragment.setPreference(this);
        return fragment;
    }

    public static class DescriptionListPreferencesFragment extends BasePreferenceDialogFragmentCompat {
        private DescriptionListPreferences preference;

        public void setPreference(DescriptionListPreferences preference) {
            this.preference = preference;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            // Delegates to the preference so its adapter and selection state are used. A fragment
            // recreated by the system finds its preference through the "key" argument.
            preference = (DescriptionListPreferences) getPreference();
            preference.onPrepareDialogBuilder(builder);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // Uses the preference fetched in onPrepareDialogBuilder, so that method must have run
            // before the dialog closes.
            preference.onDialogClosed(positiveResult);
        }
    }
}
