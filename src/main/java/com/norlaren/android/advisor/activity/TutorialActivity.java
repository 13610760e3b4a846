/*
 * Onboarding screen with two phases held in a ViewSwitcher: a ViewPager of text pages and a guided
 * setup that walks through SetupAdapter items, each shown in a GuidedPrefsFragment. The pager
 * position is saved in the tutorialPage preference so a restart resumes there, and a saved value
 * equal to the page count means the pager phase is done and the guided setup opens directly. In
 * guided mode mSetupItemIndex moves forward and back, skipping items whose blocked flag was
 * derived from a toggle preference on an earlier item. Steps that open the accessibility screen,
 * overlay permission screen or runtime permission dialog hold back advancement through
 * shouldAdvanceNext. Finishing marks setup as performed, starts SettingsActivity_ and closes the
 * task's activities with finishAffinity.
 */
package com.norlaren.android.advisor.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import com.annimon.stream.IntStream;
import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.R;
import com.norlaren.android.advisor.adapter.SetupAdapter;
import com.norlaren.android.advisor.events.EvApplicationEnabledChanged;
import com.norlaren.android.advisor.events.EventBus;
import com.norlaren.android.advisor.fragment.GuidedPrefsFragment;
import com.norlaren.android.advisor.fragment.NotificationsSettingsFragment;
import com.norlaren.android.advisor.fragment.TutorialPageFragment;
import com.norlaren.android.advisor.fragment.TutorialPageFragment_;
import com.norlaren.android.advisor.service.EngineService;
import com.norlaren.android.advisor.service.NotificationsListenerService;
import com.norlaren.android.advisor.states.NotificationEventPool;
import com.norlaren.android.advisor.states.StateSwitchTrigger;
import com.norlaren.android.advisor.utils.AccessibilityUtils;
import com.norlaren.android.advisor.utils.NavigationManager;
import com.norlaren.android.advisor.utils.SharedPrefsManager_;
import com.norlaren.android.advisor.utils.TypefacesManager;
import com.cepheuen.progresspageindicator.ProgressPageIndicator;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.PageSelected;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

public class TutorialActivity extends BaseAppCompatActivity {

    @ViewById ViewPager mViewPager;
    @ViewById ProgressPageIndicator mPageIndicator;
    @ViewById TextView mPageIndicatorHint;
    @ViewById Button mBtnNext;
    @ViewById Button mBtnPrev;

    @ViewById View mSetupContainer;
    @ViewById TextView mSetupTitle;
    @ViewById TextView mSetupTitleDescription;
    @ViewById ViewSwitcher mViewSwitcher;

    @StringArrayRes String[] mTutorialTexts;

    AccessibilityUtils mAccessibilityUtils;
    NavigationManager mNavigationManager;
    TypefacesManager mTypefacesManager;
    EventBus mBus;
    SharedPrefsManager_ mPrefs;
    SetupAdapter mSetupAdapter;

    /**
     * When false, the first tutorial text is dropped and page 0 is no longer the accessibility
     * prompt.
     */
    @Extra boolean firstLaunch;

    /**
     * Index into mSetupAdapter of the setup item currently shown in guided mode.
     */
    private int mSetupItemIndex;
    private boolean mIsGuidedSetup;
    private boolean mAppEnabled;
    private SetupAdapter.ItemData lastGuideItem;
    private FragmentStatePagerAdapter mAdapter;
    /**
     * Cleared by advanceSetup when a press opens an external screen or dialog; the next check in
     * advanceSetup sets it back without advancing, and the result callbacks also set it to true.
     */
    private boolean shouldAdvanceNext = true;
    /**
     * Set when leaving for accessibility settings from the pager, and consumed in onStart to move
     * the pager one page on return.
     */
    boolean mIsAdvancementPending;
    /**
     * Limits the accessibility screen opened from advanceSetup to once per activity instance.
     */
    private boolean accessibilityWasCalled = false;

    @Override
    protected void onDestroy() {
        mBus.unregister(this);
        super.onDestroy();
    }

    @AfterExtras
    void afterExtras() {
        // Removes text index 0, so 5 texts give 4 pages; this must happen before
        // TutorialPagerAdapter is built, because the adapter fixes its page count from the array
        // length in its constructor.
        if(!firstLaunch) {
            mTutorialTexts = Arrays.copyOfRange(mTutorialTexts,1,mTutorialTexts.length);
        }
    }

    private void setupViewPager() {
        mAdapter = new TutorialPagerAdapter();
        mViewPager.setAdapter(mAdapter);

        // A saved page at or past the count means the pager was finished earlier: with 4 pages and
        // a saved value of 4, the guided setup opens instead.
        final int page = mPrefs.tutorialPage().getOr(0);
        if (page < mAdapter.getCount()) {
            mViewPager.setCurrentItem(page);
            mPageIndicator.setViewPager(mViewPager, page);
            updateBackBtnVisibility(page);
        } else {
            switchToGuideMode();
        }
    }

    @PageSelected void onPageSelected(int page) {
        // Saves every selected page so a later launch resumes on it.
        mPrefs.tutorialPage().put(page);
        updateBackBtnVisibility(page);
        updateNextBtnText();
    }

    private void updateBackBtnVisibility(int page) {
        mBtnPrev.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The launch intent's action can jump straight to the guided setup or finish the tutorial.
        if (getIntent().getAction() != null && getIntent().getAction().equals("guide_mode")) {
            switchToGuideMode();
        }
        if (getIntent().getAction() != null && getIntent().getAction().equals("end_tutorial")) {
            endTutorial();
        }

        // Jumps the guided setup to item 4. The pending flag set here is consumed just below,
        // moving the pager one page further. The action is dropped so that a later onStart keeps
        // the user's progress.
        if (getIntent().getAction() != null && getIntent().getAction().equals("continue_tutorial")) {
            getIntent().setAction(null);
            switchToGuideMode();
            mViewPager.setCurrentItem(4);
            mSetupItemIndex = 4;
            mIsAdvancementPending = true;
            showSettings(true);
        }

        // Example: on page 0 of a first launch, Next opens accessibility settings and sets the
        // flag; on return this block moves to page 1 and clears the flag.
        if (mIsAdvancementPending) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            mIsAdvancementPending = false;
            updateNextBtnText();
        }

    }

    @Click void onBtnNextClicked() {

        final int currentItem = mViewPager.getCurrentItem();

        if(!mIsGuidedSetup) {
            // Page 0 of a first launch opens accessibility settings instead of paging; on the last
            // page the page count is saved, so setupViewPager later skips directly to guided mode.
            if (currentItem < mAdapter.getCount() - 1) {

                if(currentItem == 0 && firstLaunch) {
                    mAccessibilityUtils.launchAccessibilitySettings();
                    mIsAdvancementPending = true;
                } else {
                    mViewPager.setCurrentItem(currentItem + 1);
                }
            } else {
                mPrefs.tutorialPage().put(mAdapter.getCount());
                switchToGuideMode();
            }
        } else {
            advanceSetup();
        }
    }

    private void sendLogs(CharSequence logs) {
        Crashlytics.logException(new Throwable(logs.toString()));
        Toast.makeText(this, R.string.logsWillBeSent, Toast.LENGTH_LONG).show();
    }

    private void updateNextBtnText() {
        // The label matches what Next does on this page, opening accessibility settings or paging.
        mBtnNext.setText((mViewPager.getCurrentItem() == 0 && firstLaunch) ? R.string.btn_openAccessibility : R.string.tutorial_btnNext);
    }

    private void switchToGuideMode() {
        // Child 1 of the switcher is the guided setup area; the item at mSetupItemIndex is shown
        // in it.
        mViewSwitcher.setDisplayedChild(1);
        mIsGuidedSetup = true;
        showSettings(true);
        updateNextBtnVisibility();
    }

    private void endTutorial() {
        // Clears the saved page and marks setup done before opening settings; finishAffinity
        // closes this activity and those below it with the same affinity.
        mPrefs.tutorialPage().remove();
        mPrefs.setupPerformed().put(true);
        SettingsActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
        finishAffinity();
    }

    private void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // Request code 1 is matched in onActivityResult; any exception while starting is
                // swallowed and shouldAdvanceNext stays false until the next press.
                startActivityForResult(overlay, 1);
            } catch (Exception ignored) {
            }
        }
    }

    private void advanceSetup() {
        // The notifications fragment gets the first chance to handle the press; when its
        // advanceSetup returns true, it moved within its own steps and the item index stays
        // unchanged.
        final NotificationsSettingsFragment notifFragment =
                (NotificationsSettingsFragment) getSupportFragmentManager().findFragmentByTag("notifPref");

        if(notifFragment != null && notifFragment.advanceSetup()) {
            return;
        }

        SetupAdapter.ItemData item = mSetupAdapter.getItem(mSetupItemIndex);

        // The accessibility screen is opened once, logging whether NotificationsListenerService is
        // enabled; a failure while reading that state is logged and an empty bundle is sent.
        if(item.opensAccessibilityScreen && !accessibilityWasCalled) {
            shouldAdvanceNext = false;
            accessibilityWasCalled = true;
            mAccessibilityUtils.launchAccessibilitySettings();
            Bundle bundle = new Bundle();
            try {
                String isAccessibilityEnabled = String.valueOf(AccessibilityUtils.checkAccessibility(this, NotificationsListenerService.class));
                bundle.putString("isAccessibilityEnabled", isAccessibilityEnabled);
            } catch (Exception e) {
                Crashlytics.getInstance().core.logException(new Throwable("Bundling exception"));
            }
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("accessibility_menu_opened", bundle);
        }

        if (item.tag != null) {
            if(item.tag.equals("overlay_permission")) {
                // Overlay permission pauses advancement only on API 23+ and only while it is not
                // yet granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                    shouldAdvanceNext = false;
                    checkOverlayPermission();
                }
            } else if (mSetupAdapter.getItem(mSetupItemIndex).tag.equals("permissions")) {
                shouldAdvanceNext = false;
                checkCallSmsPermissions();
            }
        }
        // A paused press only consumes the reset; the next press proceeds to advance.
        if(!shouldAdvanceNext) {
            shouldAdvanceNext = true;
        }
        else {
            // On the last item, setup ends like endTutorial, with an extra analytics event
            // carrying the accessibility state.
            if (mSetupItemIndex == mSetupAdapter.getCount() - 1) {
                mPrefs.tutorialPage().remove();
                mPrefs.setupPerformed().put(true);
                SettingsActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
                Bundle bundle = new Bundle();
                String isAccessibilityEnabled = String.valueOf(AccessibilityUtils.checkAccessibility(this, NotificationsListenerService.class));
                bundle.putString("isAccessibilityEnabled", isAccessibilityEnabled);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.logEvent("tutorial_finished", bundle);
                finishAffinity();
            } else {
                // Blocking flags are recomputed before moving; the do-while moves at least one
                // step and then skips blocked items. Example: at index 2 with items 3 and 4
                // blocked and item 5 not, the index becomes 5.
                refreshCurrentSetBlockingState();
                do {
                    mSetupItemIndex++;
                } while (mSetupAdapter.getItem(mSetupItemIndex).blocked);

                showSettings(true);
            }
        }

    }

    /**
     * Finds the nearest item at or before the current one that blocks the following items and
     * reads its toggle in the "setup" fragment. Items after it are marked blocked when the toggle
     * is off and unblocked when it is on, stopping at the first item with clears set. Example:
     * blocker at 3 switched off, items 4 and 5 without clears, item 6 with clears: 4 and 5 become
     * blocked and 6 is left alone.
     */
    private void refreshCurrentSetBlockingState() {
        // When leaving the current set, we are only interested
        // in enabling/disabling the previous blocking key, as
        // all of them affect only one response
        final GuidedPrefsFragment setFragment = ((GuidedPrefsFragment) getSupportFragmentManager().findFragmentByTag("setup"));
        final String firstBlockingKey = getLastBlockingKey();
        if (firstBlockingKey != null) {
            final int firstIndex = mSetupAdapter.indexByKey(firstBlockingKey);
            cleared:
            {
                Preference pref;
                // Nothing changes if the key is not in the current fragment; a preference found
                // there must be a TwoStatePreference, or the cast throws.
                if ((pref = setFragment.findPreference(firstBlockingKey)) != null) {
                    final boolean state = ((TwoStatePreference) pref).isChecked();
                    IntStream.iterate(firstIndex + 1, i -> i + 1)
                            .mapToObj(mSetupAdapter::getItem)
                            .takeWhile(i -> !i.clears)
                            .forEach((i) -> i.blocked = !state);
                }
            }
        }
    }

    private String getLastBlockingKey() {
        // Walks back from mSetupItemIndex to 0 and returns the resolved key of the first item with
        // blocksFollowing set, or null if there is none.
        return IntStream.iterate(mSetupItemIndex, i -> i - 1)
                .takeWhile(i -> i >= 0)
                .mapToObj(mSetupAdapter::getItem)
                .filter(i -> i.blocksFollowing)
                .findFirst()
                .map(mSetupAdapter::resolveKey)
                .orElse(null);
    }

    /**
     * Bus event; this activity is registered in afterViews and unregistered in onDestroy.
     */
    @Subscribe public void onAppEnabledChanged(EvApplicationEnabledChanged ev) {
        mAppEnabled = ev.enabled;
        updateNextBtnVisibility();
    }

    private void updateNextBtnVisibility() {
        // next button visibility is currently left unchanged
    }

    /**
     * The "setup" fragment is reused only when its class is exactly item.fragment; otherwise a new
     * instance replaces it, is given to the item's preparator, and the old fragment is told its
     * setup ended. guideForward is true when moving forward and false when called from
     * onBtnPrevClicked.
     */
    private void showSettings(boolean guideForward) {

        SetupAdapter.ItemData item = mSetupAdapter.getItem(mSetupItemIndex);
        lastGuideItem = item;
        final GuidedPrefsFragment fragment = (GuidedPrefsFragment) getSupportFragmentManager().findFragmentByTag("setup");

        // replace fragment if needed
        GuidedPrefsFragment newFragment;
        if (fragment == null || item.fragment != fragment.getClass()) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            newFragment = instantiate(item.fragment);
            transaction.replace(R.id.guidedSetupContainer, newFragment, "setup");
            transaction.commitAllowingStateLoss();

            // prepare the new set fragment
            if (item.preparator != null) {
                item.preparator.accept(this, newFragment);
            }

            newFragment.setArtLayoutId(R.id.art);

            if (fragment != null) {
                fragment.onSetupEnded();
            }
        } else {
            newFragment = fragment;
        }

        newFragment.setGuideForward(guideForward);

        // load defaults for art
        newFragment.setDefaultArtRes(item.artRes);

        // update preference states
        final String clickable = mSetupAdapter.resolveKey(item);
        // Only the item's keys are shown, and the resolved key marks the preference used for
        // auto-click, premium locking and game start below.
        newFragment.setVisiblePreferences(item.screenKey, item.keys, clickable);
        // to execute on click automatically
        Preference clickablePref = newFragment.findPreference(clickable);
        // Items with clickOnStart have their preference clicked right away; exceptions from the
        // click are ignored.
        if (item.clickOnStart && clickablePref != null) {
            try {
                clickablePref.performClick();
            } catch (Exception e) {

            }
        }
        // Premium items are disabled and unchecked while EngineService reports the upgrade manager
        // as blocked.
        if(item.premium && clickablePref != null && EngineService.getInstance().isUpgradeManagerBlocked()) {
            clickablePref.setEnabled(false);
            clickablePref.setSummary("Доступно в премиум версии");
            if(clickablePref instanceof TwoStatePreference) {
                ((TwoStatePreference)(clickablePref)).setChecked(false);
            }
        }
        if (item.game && clickablePref != null) {
            // Game items send a GameStart event to the engine's state handler on click; a
            // NullPointerException anywhere in that chain is ignored, and returning false leaves
            // the click unconsumed.
            clickablePref.setOnPreferenceClickListener(pref -> {
                try {
                    EngineService.getInstance().getStateHandler()
                            .onEvent(NotificationEventPool.getInstance()
                                            .acquire()
                                            .update(StateSwitchTrigger.GameStart, 0, 0)
                                            .setStartTrigger(null)
                                            .setSoundVolume(1f),
                                    0);
                } catch (NullPointerException ignored) {
                }
                return false;
            });
        }

        // prevent double presses
        mBtnNext.setEnabled(false);
        // Next is re-enabled after 200 ms, which blocks a double tap from skipping two items.
        mBtnNext.postDelayed(() -> mBtnNext.setEnabled(true), 200);

        // update navigation buttons…
        mBtnPrev.setVisibility(mSetupItemIndex == 0  ? View.GONE : View.VISIBLE);

        // … title and title description…
        mSetupTitle.setText(mSetupAdapter.resolveTitle(item));
        // getDimension returns pixels and setTextSize(float) takes sp, so dividing by density
        // restores the resource value: 24dp at density 2 is 48 px, and 48 / 2 gives 24.
        mSetupTitle.setTextSize(getResources().getDimension(item.fontSizeRes) / getResources().getDisplayMetrics().density);
        mSetupTitleDescription.setText(mSetupAdapter.resolveTitleDescription(item));
        mSetupTitleDescription.setTextSize(getResources().getDimension(item.fontSizeRes) / getResources().getDisplayMetrics().density);

        // … background…
        mViewSwitcher.setBackgroundColor(ContextCompat.getColor(this, item.colorRes));

        // … next button visibility
        updateNextBtnVisibility();

        // … and button styling
        mBtnNext.setText(mSetupItemIndex < mSetupAdapter.getCount() - 1
                ? R.string.tutorial_btnNext
                : R.string.tutorial_btnYes);
    }

    /**
     * Needs a public no-argument constructor; any reflection failure prints the stack trace and
     * returns null.
     */
    private GuidedPrefsFragment instantiate(Class<? extends GuidedPrefsFragment> clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Click void onBtnPrevClicked() {
        if (!mIsGuidedSetup) {
            final int currentItem = mViewPager.getCurrentItem();
            if (currentItem > 0) {
                mViewPager.setCurrentItem(currentItem - 1);
                updateNextBtnText();
            }
        } else {
            // when moving backwards the blocking keys still matter,
            // so they are refreshed before stepping back

            final NotificationsSettingsFragment notifFragment =
                    (NotificationsSettingsFragment) getSupportFragmentManager().findFragmentByTag("notifPref");

            // If the notifications fragment steps back within its own steps, the index stays;
            // otherwise it moves back past blocked items, and leaving a blocked item costs one
            // extra step. Example: at blocked item 5 with item 4 blocked and 3 not, the loop stops
            // at 3 and the extra step gives 2.
            if(notifFragment == null || !notifFragment.stepBackSetup()) {
                refreshCurrentSetBlockingState();
                final boolean leftSetBlocked = mSetupAdapter.getItem(mSetupItemIndex).blocked;

                do {
                    mSetupItemIndex--;
                } while (mSetupAdapter.getItem(mSetupItemIndex).blocked);
                // if leaving a blocked set, skip the previous one
                if (leftSetBlocked && mSetupItemIndex > 0) {
                    mSetupItemIndex--;
                }

                showSettings(false);
            }
        }
    }

    @AfterTextChange void onTitleSet(TextView title) {
        // Runs after every text change, so the bold font is applied again each time the text is
        // set.
        title.setTypeface(mTypefacesManager.get(this, "Cochin-Bold"));
    }

    @AfterViews void afterViews() {
        // The pager is set up first, which may already switch to guided mode; the bus registration
        // pairs with the unregister in onDestroy.
        setupViewPager();

        final Typeface cochinFont = mTypefacesManager.get(this, "Cochin");
        mPageIndicatorHint.setTypeface(cochinFont);
        mBtnNext.setTypeface(cochinFont);
        updateNextBtnText();
        mBtnPrev.setTypeface(cochinFont);

        mBus.register(this);
    }

    private void checkCallSmsPermissions() {
        ArrayList<String> permissions = new ArrayList<>();

        // Below API 23 permissions are granted at install, so no request is made and AskTutorial_
        // opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AskTutorial_.intent(TutorialActivity.this).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
        } else {

            // Calendar is always requested; SMS, call log and phone state only when the flavor is
            // not limited.
            permissions.add(Manifest.permission.READ_CALENDAR);
            if(!AdvisorApplication.isFlavorLimited()) {
                permissions.addAll(Arrays.asList(
                        Manifest.permission.READ_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_PHONE_STATE));
            }

            // Request code 12 is matched in onRequestPermissionsResult; if everything is already
            // granted, AskTutorial_ opens instead.
            if (!checkPermissions(permissions)) {
                // request the permissions that are still missing
                ActivityCompat.requestPermissions(TutorialActivity.this,
                        permissions.toArray(new String[]{}),
                        12);
            } else {
                AskTutorial_.intent(TutorialActivity.this).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted; an empty list gives true.
     */
    private boolean checkPermissions(final ArrayList<String> permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(TutorialActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes from checkOverlayPermission: the overlay state is logged, a toast is shown
        // when it is missing, and the next press may advance.
        if (requestCode == 1) {
            FirebaseAnalytics mFirebaseAnalytics;
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Необходимо разрешение на отображение анимаций", Toast.LENGTH_LONG).show();
                mFirebaseAnalytics.logEvent("permission_not_granted", null);
            } else {
                mFirebaseAnalytics.logEvent("permission_granted", null);
            }
            shouldAdvanceNext = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case 12: {
                FirebaseAnalytics mFirebaseAnalytics;
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                // Only the first result is checked; an empty result array, as after a cancelled
                // dialog, logs nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    mFirebaseAnalytics.logEvent("permission_not_granted", null);
                    Toast.makeText(this, "Необходимо разрешение на отображение анимаций", Toast.LENGTH_LONG).show();
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mFirebaseAnalytics.logEvent("permission_granted", null);
                    }
                }
            }
        }
        // Runs for any request code, so the next Next press may advance.
        shouldAdvanceNext = true;
    }

    /**
     * Page count is fixed when the adapter is built; each position gets a new
     * TutorialPageFragment_ holding the text at that index.
     */
    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        private final int mTutorialPagesCount;

        TutorialPagerAdapter() {
            super(getSupportFragmentManager());
            this.mTutorialPagesCount = mTutorialTexts.length;
        }

        @Override
        public Fragment getItem(int position) {
            final TutorialPageFragment fragment = new TutorialPageFragment_();
            fragment.setText(mTutorialTexts[position]);
            return fragment;
        }

        @Override
        public int getCount() {
            return mTutorialPagesCount;
        }
    }
}
