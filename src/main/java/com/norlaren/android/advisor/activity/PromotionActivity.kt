/*
 * Shows a promotion screen whose next button picks the following step from UpgradeManager's
 * current state and then closes this screen. When that state equals 2, guide mode starts through
 * NavigationManager. For any other value, the advantages pager opens through the generated
 * ViewPagerActivity_ with the VIEW_PAGER_ADVANTAGES action.
 */
package com.norlaren.android.advisor.activity

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.norlaren.android.advisor.AdvisorApplication
import com.norlaren.android.advisor.R
import com.norlaren.android.advisor.upgrade.UpgradeManager
import com.norlaren.android.advisor.utils.NavigationManager

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

@EActivity
open class PromotionActivity : BaseActivity() {

    @Bean
    lateinit var navigationManager: NavigationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion)
        findViewById<Button>(R.id.btnNext).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val upgradeManager = UpgradeManager.getInstance(applicationContext, application as AdvisorApplication)
                if (upgradeManager.currentState != 2) {
                    ViewPagerActivity_.intent(this@PromotionActivity).action(ViewPagerActivity.VIEW_PAGER_ADVANTAGES).start()
                } else {
                    navigationManager.startGuideMode()
                }
                // Runs on both branches, so going back from the next screen does not return here.
                finish()
            }
        })
    }
}
