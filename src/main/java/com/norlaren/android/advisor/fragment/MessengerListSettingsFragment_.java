/*
 * Extends MessengerListSettingsFragment with view lookup and view-change notification for the
 * AndroidAnnotations API. During onCreate it swaps in its own notifier, so listeners registered by
 * init_ and super.onCreate attach to it, and then restores the previous one. It keeps the view
 * returned by onCreateView, which internalFindViewById searches until onDestroyView clears it.
 * After onViewCreated it tells the registered listeners that views can be looked up. The builder
 * creates instances that carry the builder's arguments.
 */
package com.norlaren.android.advisor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MessengerListSettingsFragment_
    extends MessengerListSettingsFragment
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was installed before, which is put back on the
        // last line even though this fragment's notifier was active in between.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // No content view is held before onCreateView or after onDestroyView, so lookups in those
        // windows give null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentView_ is already set by onCreateView at this point, so listeners told here can
        // find views through internalFindViewById.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MessengerListSettingsFragment_.FragmentBuilder_ builder() {
        return new MessengerListSettingsFragment_.FragmentBuilder_();
    }

    private void init_(Bundle savedInstanceState) {
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<MessengerListSettingsFragment_.FragmentBuilder_, MessengerListSettingsFragment>
    {


        @Override
        public MessengerListSettingsFragment build() {
            // The concrete subclass is returned under the base type, with whatever arguments were
            // put into the builder.
            MessengerListSettingsFragment_ fragment_ = new MessengerListSettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
