/*
 * Starts the onboarding flow and its follow-up screens. context and mPrefsManager are filled by
 * NavigationManager_. mMainActivity must be set with setMainActivity before startTutorialIfNeeded
 * or continueTutorial is called. A stored setupPerformed flag decides whether the tutorial runs,
 * and endTutorial sets it to true. Launches from the application instance add
 * FLAG_ACTIVITY_NEW_TASK, because that context is not an activity.
 */
package com.norlaren.android.advisor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norlaren.android.advisor.AdvisorApplication;
import com.norlaren.android.advisor.AdvisorApplication_;
import com.norlaren.android.advisor.activity.PromotionActivity_;
import com.norlaren.android.advisor.activity.RedirectActivity;
import com.norlaren.android.advisor.activity.TutorialActivity_;

public class NavigationManager {
    Context context;

    SharedPrefsManager_ mPrefsManager;

    private Activity mMainActivity;

    public void setMainActivity(Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    public void startTutorialIfNeeded() {
        if (!mPrefsManager.setupPerformed().get()) {
            startTutorial();
            // Requests no animation for the main activity's next transition.
            mMainActivity.overridePendingTransition(0, 0);
        }
    }

    public void startGuideMode() {
        TutorialActivity_.intent(AdvisorApplication_.getInstance())
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .firstLaunch(true)
                .action("guide_mode").start();
    }

    public void startTutorial() {
        // The limited flavor goes to RedirectActivity, every other flavor to PromotionActivity.
        if (!AdvisorApplication.isFlavorLimited()) {
            PromotionActivity_.intent(AdvisorApplication_.getInstance())
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .start();
        } else {
            AdvisorApplication_.getInstance().startActivity(new Intent(AdvisorApplication_.getInstance(), RedirectActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void endTutorial() {
        // The flag is stored before the screen opens, so a later startTutorialIfNeeded skips the
        // tutorial.
        mPrefsManager.edit()
                .setupPerformed().put(true).apply();
        TutorialActivity_.intent(AdvisorApplication_.getInstance())
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .firstLaunch(true)
                .action("end_tutorial")
                .start();
    }

    public void continueTutorial() {
        // Started from the main activity, so no new task is needed. SINGLE_TOP reuses a
        // TutorialActivity already on top.
        TutorialActivity_.intent(mMainActivity)
                .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .action("continue_tutorial")
                .start();
    }
}
