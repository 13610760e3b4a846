/*
 * Concrete SettingsFragment that fills the bus and application fields and keeps the content view.
 * onCreate installs its own OnViewChangedNotifier and runs init_ to assign mApp and mBus. It then
 * calls the base onCreate, which registers on the bus, and restores the previous notifier.
 * onViewCreated later notifies listeners that the views exist. FragmentBuilder_ creates instances
 * with a prepared argument bundle.
 */
package com.norlaren.android.advisor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlaren.android.advisor.AdvisorApplication_;
import com.norlaren.android.advisor.events.EvTrialUpdated;
import com.norlaren.android.advisor.events.EventBus_;
import com.squareup.otto.Subscribe;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFragment_
        extends SettingsFragment
        implements HasViews {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run before super.onCreate, because the base onCreate calls mBus.register and
        // would throw on a null bus.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no view, including after onDestroyView clears contentView_.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        mApp = AdvisorApplication_.getInstance();
        // getActivity() is non-null here, because onCreate runs after the fragment is attached.
        mBus = EventBus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base setup, so listeners see the dividers already configured.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    @Subscribe
    public void onTrialUpdated(EvTrialUpdated updated) {
        super.onTrialUpdated(updated);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, SettingsFragment> {


        @Override
        public SettingsFragment build() {
            // Uses the builder's accumulated args, so keys such as ARG_PREFERENCE_ROOT can be set
            // before the fragment exists.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
