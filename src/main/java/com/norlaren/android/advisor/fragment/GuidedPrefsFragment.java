/*
 * Base preference screen for a step-by-step setup. A host calls setVisiblePreferences with a root
 * key and the keys to show; when the root changes, the fragment re-inflates from that root, then
 * walks the preference tree and shows only the listed keys. A NotificationsPreference whose key
 * equals the last key is switched to guide mode and clicked, so its own screen opens in the guided
 * setup container. Step art is pushed into an ImageView in the activity when it is set or when the
 * fragment attaches.
 */
package com.norlaren.android.advisor.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.annimon.stream.Stream;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.preferences.NotificationsPreference;
import com.norlaren.android.advisor.preferences.PreferenceDialogHandler;
import com.norlaren.android.advisor.utils.LocaleHelper;

import java.util.Set;

public abstract class GuidedPrefsFragment
        extends PreferenceFragmentCompat
        implements PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    private static final String TAG_DIALOG
            = "com.norlaren.android.advisor.fragment.SettingsFragment.dialog";

    private boolean mIsCreated = false;
    /**
     * Starts empty, so the first non-empty root forces re-inflation.
     */
    private String mCurrentKey = "";
    private Set<String> mVisibleKeys;
    private String mLastKey;
    private boolean mRequiresReInflation;
    private boolean mGuideForward;
    protected int mDefaultArtRes;
    private int mArtLayoutId;

    public void setVisiblePreferences(String root, Set<String> keys, String lastKey) {
        mVisibleKeys = keys;
        mLastKey = lastKey;

        // Only a changed root runs onCreatePreferences again; the same root just reapplies
        // visibility to the existing tree.
        if (!mCurrentKey.equals(root)) {
            mCurrentKey = root;
            mRequiresReInflation = true;
        } else {
            mRequiresReInflation = false;
        }

        updateVisibleKeys();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsCreated = true;
        updateVisibleKeys();
    }

    public void onSetupEnded() {
    }

    private void updateVisibleKeys() {
        // onCreate and setVisiblePreferences both call this method, so either can come first; the
        // work runs on whichever call finds both the keys set and the fragment created.
        if (mVisibleKeys == null || !mIsCreated) {
            return;
        }
        if (mRequiresReInflation) {
            // An empty root is passed as null, so the resource is inflated from its top level
            // instead of looking up an empty key.
            String key = TextUtils.isEmpty(mCurrentKey) ? null : mCurrentKey;
            onCreatePreferences(null, key);
        }

        updateVisibleKeys(getPreferenceScreen());
    }

    private void updateVisibleKeys(@NonNull PreferenceGroup parent) {
        Stream.range(0, parent.getPreferenceCount())
                .map(parent::getPreference)
                .forEach(preference -> {
                    String key = preference.getKey();
                    try {
                        // Preferences without a key are always hidden; exceptions from setVisible
                        // are dropped, so the walk continues to the next entry.
                        preference.setVisible(!TextUtils.isEmpty(key) && mVisibleKeys.contains(key));
                    } catch (Exception e) { }

                    if (preference instanceof PreferenceGroup) {
                        updateVisibleKeys((PreferenceGroup) preference);

                        if (preference instanceof NotificationsPreference) {
                            // Only the preference matching the last key receives this fragment's
                            // art settings and direction and is clicked, which opens its nested
                            // screen in guidedSetupContainer; every NotificationsPreference is
                            // then hidden, so none shows as a row.
                            if (key.equals(mLastKey)) {
                                NotificationsPreference notificationsPreference
                                        = (NotificationsPreference) preference;
                                notificationsPreference.setContentId(R.id.guidedSetupContainer);
                                notificationsPreference.setGuideMode(true);
                                notificationsPreference.setGuideFromBeginning(mGuideForward);
                                notificationsPreference.setVisible(false);
                                notificationsPreference.setArtLayoutId(mArtLayoutId);
                                notificationsPreference.setDefaultArtRes(mDefaultArtRes);
                                preference.performClick();
                            }
                            preference.setVisible(false);
                        }
                    }
                });
    }

    public void setGuideForward(boolean forward) {
        mGuideForward = forward;
    }

    public void setDefaultArtRes(int res) {
        mDefaultArtRes = res;
        updateArt();
    }

    public void setArtLayoutId(int id) {
        mArtLayoutId = id;
    }

    @Override
    public void onAttach(Context context) {
        // The base attach receives the context returned by LocaleHelper, so this fragment's
        // resources resolve through that context.
        super.onAttach(LocaleHelper.onAttach(context));
        updateArt();
    }

    protected void updateArt() {
        FragmentActivity activity = getActivity();
        // Art is applied only when an activity exists and a layout id has been set; in any other
        // case nothing happens, and onAttach calls this again later.
        if (activity != null && mArtLayoutId != 0) {
            ImageView view = (ImageView) activity.findViewById(mArtLayoutId);
            if (view != null) {
                view.setImageResource(getArtResource());
            }
        }
    }

    protected int getArtResource() {
        return mDefaultArtRes;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            Context context = getContext();
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.background_material_light));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPreferenceDisplayDialog(@NonNull final PreferenceFragmentCompat caller,
                                             final Preference pref) {
        // Dialog preferences are routed to PreferenceDialogHandler under one fixed fragment tag,
        // and getCallbackFragment returns this fragment so the library sends the callback here.
        return PreferenceDialogHandler.handlePreferenceDisplayDialog(pref, this, TAG_DIALOG);
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }
}
