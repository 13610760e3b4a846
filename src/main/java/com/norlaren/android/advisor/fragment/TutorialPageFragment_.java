/*
 * Extends TutorialPageFragment with AndroidAnnotations view wiring. onCreate registers this
 * fragment with its own OnViewChangedNotifier and fetches a TypefacesManager_. onCreateView keeps
 * the root view. onViewCreated then fires the notifier, so onViewChanged looks up the tutorial
 * TextView and runs afterViews. internalFindViewById searches only the kept root, so lookups
 * return null before onCreateView and after onDestroyView. FragmentBuilder_ creates instances of
 * this subclass, which is the one that carries the wiring.
 */
package com.norlaren.android.advisor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.utils.TypefacesManager_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TutorialPageFragment_
    extends TutorialPageFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TutorialPageFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ goes to whichever notifier is current, so init_ must run
        // between these two replaceNotifier calls. The previous notifier is put back afterwards so
        // other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to the declared fragment_tutorial only when the parent supplied no view.
            contentView_ = inflater.inflate(R.layout.fragment_tutorial, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root makes internalFindViewById return null until the next onCreateView
        // stores a new one.
        contentView_ = null;
        mTutorialTextView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mTypefacesManager = TypefacesManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTutorialTextView = ((TextView) hasViews.internalFindViewById(R.id.tutorialText));
        // afterViews runs only after mTutorialTextView is assigned; if the layout lacks
        // tutorialText, the field is null at that point.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TutorialPageFragment>
    {


        @Override
        public TutorialPageFragment build() {
            TutorialPageFragment_ fragment_ = new TutorialPageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
