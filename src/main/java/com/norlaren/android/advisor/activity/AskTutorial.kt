/*
 * Offers the short setup path: tapping the "no" button logs an analytics event and shows a dialog
 * listing the features now enabled. The list text depends on two checks. A limited build flavor
 * leaves calls and SMS out of the list, and EngineService reporting the upgrade manager as blocked
 * removes several more entries. Dismissing the dialog ends the tutorial through NavigationManager
 * and closes every activity sharing this task's affinity.
 */
package com.norlaren.android.advisor.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import com.norlaren.android.advisor.AdvisorApplication
import com.norlaren.android.advisor.R
import com.norlaren.android.advisor.service.EngineService
import com.norlaren.android.advisor.utils.NavigationManager
import com.google.firebase.analytics.FirebaseAnalytics

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

/**
 * AndroidAnnotations generates the subclass AskTutorial_, which is why the class is open. That
 * subclass must be the one started, as the OK handler does, for navigationManager to be injected.
 */
@EActivity
open class AskTutorial : BaseActivity() {
    @Bean
    lateinit var navigationManager: NavigationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_tutorial)

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Kept in a variable because inside the anonymous listeners below, this refers to the
        // listener, not the activity.
        val activity = this
        findViewById<Button>(R.id.btnNo).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                firebaseAnalytics.logEvent("brief_tutorial_chosen", null)

                var message: String
                if (AdvisorApplication.isFlavorLimited()) {
                    val blocked = EngineService.getInstance().isUpgradeManagerBlocked

                    message =
                            if (blocked) "Включено: Facebook Messenger, Instagram, Mail.Ru, Анимации развлечений"
                            else "Включено: Facebook Messenger, Instagram, Mail.Ru, Gmail, Yandex, Анимации развлечений, Вконтакте, WhatsApp, Календарь"
                } else {
                    val blocked = EngineService.getInstance().isUpgradeManagerBlocked

                    message =
                            if (blocked) "Включено: звонки, СМС, Facebook Messenger, Instagram, Mail.Ru, Анимации развлечений"
                            else "Включено: звонки, СМС, Facebook Messenger, Instagram, Mail.Ru, Gmail, Yandex, Анимации развлечений, Вконтакте, WhatsApp, Календарь"
                }

                AlertDialog.Builder(activity)
                        .setTitle("Базовые настройки установлены")
                        .setMessage(message)
                        .setPositiveButton("OK", object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // With FLAG_ACTIVITY_SINGLE_TOP an existing instance on top of the
                                // stack is reused instead of a new one being created. Pressing OK
                                // also dismisses the dialog, so the dismiss listener still runs
                                // after this start.
                                AskTutorial_.intent(activity).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).start()
                            }
                        })
                        .setOnDismissListener(object: DialogInterface.OnDismissListener {
                            // Runs on every dismissal, whether by OK, back or touching outside, so
                            // each route ends the tutorial and clears the task.
                            override fun onDismiss(dialog: DialogInterface?) {
                                navigationManager.endTutorial()
                                activity.finishAffinity()
                            }
                        })
                        .show()
            }
        })
    }
}
