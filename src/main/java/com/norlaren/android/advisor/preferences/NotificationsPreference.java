/*
 * A preference group entry that, when clicked, opens a NotificationsSettingsFragment for its key
 * inside a host fragment's container. If the UpgradeManager reports a block and the key is one of
 * the listed ones, it shows an upgrade popup instead. The host fragment, container id and
 * guide-mode settings come from setters and must be in place before the first click. A private
 * PhantomPreference answers lookups of the key plus the enabled suffix, so a change listener set
 * on that key is caught and later handed to the settings fragment.
 */
package com.norlaren.android.advisor.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.fragment.NotificationsSettingsFragment;
import com.norlaren.android.advisor.popup.PopupDialog;
import com.norlaren.android.advisor.upgrade.UpgradeManager;

import java.util.Arrays;

/**
 * Specialized preference that acts as compound between a
 * "particular notification" and a sub-screen that controls that
 * notification's behavior.
 */
public class NotificationsPreference extends PreferenceGroup {
    private final PhantomPreference mPhantomEnabledPreference;

    private boolean mGuideMode;
    private boolean mGuideFromBeginning;
    private int mDefaultArtRes;
    private int mArtLayoutId;
    final String mDelayAndCountSummary;

    private int mContentId;
    private Fragment mFragment;

    public NotificationsPreference(Context context, AttributeSet attrs, int style) {
        // The style argument is used only when reading the delayAndCountSummary attribute; the
        // superclass always gets R.attr.preferenceStyle.
        super(context, attrs, R.attr.preferenceStyle);

        mPhantomEnabledPreference = new PhantomPreference(context);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.NotificationsPreference, style, 0);
        try {
            // Null if the attribute is absent.
            mDelayAndCountSummary = a.getString(R.styleable.NotificationsPreference_delayAndCountSummary);
        } finally {
            a.recycle();
        }
    }

    public NotificationsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public Preference findPreference(CharSequence key) {
        // Only the exact string of key plus enabled suffix is intercepted; every other key, and
        // null, goes to the normal group lookup.
        if (key != null && key.equals(getKey()  + getContext().getString(R.string.pref_enabled_suffix))) {
            return mPhantomEnabledPreference;
        } else {
            return super.findPreference(key);
        }
    }

    private static Activity unwrap(Context context) {
        // Walks down the ContextWrapper chain until an Activity turns up; if the chain ends at a
        // context that is neither, the final cast throws ClassCastException.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    @Override
    protected void onClick() {
        Activity activity = unwrap(getContext());
        AdvisorApplication app = (AdvisorApplication)activity.getApplication();

        UpgradeManager upgradeManager = UpgradeManager.getInstance(activity, app);

        String [] prefs = {
                app.getResources().getString(R.string.vk),
                app.getResources().getString(R.string.hangouts),
                app.getResources().getString(R.string.twitter),
                app.getResources().getString(R.string.whatsapp),
                app.getResources().getString(R.string.pref_skype_prefix),
                app.getResources().getString(R.string.telegram),
                app.getResources().getString(R.string.wechat),
                app.getResources().getString(R.string.snapchat),
                app.getResources().getString(R.string.gmail),
                app.getResources().getString(R.string.yandex)
                };

        // The settings fragment opens when nothing is blocked or when the key is not among those
        // listed above; only a blocked, listed key leads to the upgrade popup.
        boolean blocked = upgradeManager.isBlocked();
        // while blocked, the listed notifications require an upgrade
        if (!blocked || !Arrays.asList(prefs).contains(getKey()))
        {
            NotificationsSettingsFragment dialog = new NotificationsSettingsFragment();
            dialog.setKeyPrefix(getKey());
            dialog.setTitle(getTitle());
            // Hands over the listener captured by the phantom preference, so enabled changes made
            // in the sub-screen reach whoever registered for the enabled key.
            dialog.setOnEnabledChangeListener(mPhantomEnabledPreference.mOnChangeListener);
            dialog.setDelayAndCountSummary(mDelayAndCountSummary);
            if (mGuideMode) {
                dialog.setGuideMode(true);
                dialog.setGuideFromBeginning(mGuideFromBeginning);
                dialog.setArtLayoutId(mArtLayoutId);
                dialog.setDefaultArtRes(mDefaultArtRes);
            }
            // Added into mContentId of the host's fragment manager under the tag "notifPref";
            // mFragment must be set or this throws NullPointerException.
            FragmentTransaction trn = mFragment.getFragmentManager().beginTransaction()
                    .add(mContentId, dialog, "notifPref");
            // In guide mode the transaction stays off the back stack, so Back does not pop the
            // settings fragment.
            if (!mGuideMode) {
                trn.addToBackStack(null);
            }
            trn.commit();
        }
        else
        {
            PopupDialog popupDialog = new PopupDialog();
            // PopupDialog keeps its settings in static fields, so they are cleared before this
            // dialog is configured.
            popupDialog.clearSettings();
            popupDialog.setTitle(R.string.upgrade_not_bought);
            popupDialog.setMessage(R.string.trial_days_0);
            popupDialog.addOkButton(R.string.upgrade_buy, () -> {
                // Any Throwable from starting the upgrade is caught and reported in a second popup
                // with a single OK button.
                try {
                    UpgradeManager.getInstance(getContext(), app).tryUpgrade(activity);
                } catch (Throwable e) {
                    PopupDialog errorMessage = new PopupDialog();
                    errorMessage.clearSettings();
                    errorMessage.setTitle(R.string.error_client);
                    errorMessage.setMessage(R.string.shopLoadingInProgress);
                    errorMessage.addOkButton(android.R.string.ok, null);
                    if (mFragment.getFragmentManager() != null)
                        errorMessage.show(mFragment.getFragmentManager(),"" ); ;
                }
            });
            popupDialog.addCancelButton(android.R.string.cancel, null);
            // The popup is shown only while the host fragment has a fragment manager.
            if (mFragment.getFragmentManager() != null)
                popupDialog.show(mFragment.getFragmentManager(),"" ); ;
        }
    }

    public void setContentId(int id) {
        mContentId = id;
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setGuideMode(boolean value) {
        mGuideMode = value;
    }

    public void setGuideFromBeginning(boolean value) {
        mGuideFromBeginning = value;
    }

    public void setDefaultArtRes(int artRes) {
        mDefaultArtRes = artRes;
    }

    public void setArtLayoutId(int layoutId) {
        mArtLayoutId = layoutId;
    }

    private class PhantomPreference extends Preference {
        /**
         * Holds the listener instead of registering it, so the phantom never calls it itself;
         * onClick passes it on.
         */
        private OnPreferenceChangeListener mOnChangeListener;

        public PhantomPreference(Context context) {
            super(context);
        }

        @Override
        public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
            mOnChangeListener = onPreferenceChangeListener;
        }
    }
}
