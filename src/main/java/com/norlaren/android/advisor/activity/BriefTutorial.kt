/*
 * Walks the user through turning on the accessibility service with two taps of one button. The
 * first tap opens the system accessibility settings and turns the button from orange to green. The
 * second tap logs whether NotificationsListenerService is now enabled, ends the tutorial and
 * closes the task's activities. Swapping the listener inside the first handler is what makes the
 * second tap behave differently.
 */
package com.norlaren.android.advisor.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.norlaren.android.advisor.service.NotificationsListenerService
import android.view.View
import android.widget.Button

import com.norlaren.android.advisor.R
import com.norlaren.android.advisor.utils.AccessibilityUtils
import com.norlaren.android.advisor.utils.NavigationManager
import com.google.firebase.analytics.FirebaseAnalytics

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

@EActivity
open class BriefTutorial : BaseActivity() {

    @Bean
    lateinit var navigationManager: NavigationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brief_tutorial)

        // Orange marks the step that is not yet done; the first click switches it to green.
        findViewById<Button>(R.id.btnAccessibility).setBackgroundResource(R.drawable.button_orange_rounded)

        findViewById<Button>(R.id.btnAccessibility).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

                findViewById<Button>(R.id.btnAccessibility).setBackgroundResource(R.drawable.button_green_rounded)

                // Replaces the current listener, so later taps no longer reopen the settings
                // screen.
                findViewById<Button>(R.id.btnAccessibility).setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this@BriefTutorial)
                        val bundle: Bundle = Bundle()
                        // The result is only logged: the tutorial ends whether the service is
                        // enabled or not.
                        val isAccessibilityEnabled = AccessibilityUtils.checkAccessibility(this@BriefTutorial,
                                NotificationsListenerService::class.java)
                        bundle.putBoolean("isAccessibilityEnabled", isAccessibilityEnabled)
                        firebaseAnalytics.logEvent("brief_tutorial_finished", bundle)

                        navigationManager.endTutorial()
                        this@BriefTutorial.finishAffinity()
                    }
                })

            }
        })
    }
}
