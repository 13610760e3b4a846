/*
 * One tutorial page that shows a single text in the fragment_tutorial layout. setText stores the
 * text in the fragment arguments. afterViews reads it back from there, not from mText, and styles
 * the view with the Cochin-Bold typeface at 24sp with scrolling. onAttach passes the context
 * through LocaleHelper.onAttach before the normal attach.
 */
package com.norlaren.android.advisor.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.utils.LocaleHelper;
import com.norlaren.android.advisor.utils.TypefacesManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_tutorial)
public class TutorialPageFragment extends Fragment {

    @ViewById
    TextView mTutorialTextView;

    private String mText;

    @Bean
    TypefacesManager mTypefacesManager;

    /**
     * Call before the page is attached: afterViews reads the text only from the arguments, and
     * setArguments is refused once the fragment's state has been saved.
     */
    public void setText(String text){
        mText = text;
        // Kept in the arguments too, which a page recreated by the system gets back.
        Bundle args = new Bundle();
        args.putString("text", text);
        setArguments(args);
    }

    @AfterViews
    void afterViews(){
        // If setText was never called, getArguments() is null and this line throws
        // NullPointerException.
        mTutorialTextView.setText(getArguments().getString("text"));
        Typeface mainFont = mTypefacesManager.get(getContext(), "Cochin-Bold");
        mTutorialTextView.setTypeface(mainFont);
        mTutorialTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // Lets text longer than the view be scrolled inside the TextView itself.
        mTutorialTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(LocaleHelper.onAttach(context));
    }
}
