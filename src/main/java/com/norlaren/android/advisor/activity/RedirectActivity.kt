/*
 * Acts as an entry screen only in the limited build flavor; other flavors go straight on to
 * PromotionActivity and finish. In the limited flavor it offers a website link and a next button.
 * It logs to analytics whether the link was opened before moving on. redirectClicked is the state
 * the two buttons share.
 */
package com.norlaren.android.advisor.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.norlaren.android.advisor.AdvisorApplication
import com.norlaren.android.advisor.R
import com.google.firebase.analytics.FirebaseAnalytics

class RedirectActivity : BaseActivity() {

    /**
     * Set only by the website button and read by the next button. It is not saved, so it starts
     * over as false when the activity is recreated.
     */
    private var redirectClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AdvisorApplication.isFlavorLimited()) {
            PromotionActivity_.intent(this).start()
            finish()
            // Returning here skips inflating the layout and wiring buttons on an activity that is
            // already finishing.
            return
        }

        setContentView(R.layout.activity_redirect)

        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        findViewById<Button>(R.id.btnNext).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putBoolean("isRedirectClicked", redirectClicked)
                firebaseAnalytics.logEvent("redirect_next_clicked", bundle)
                // This screen is not finished here, so pressing back from the promotion screen
                // comes back to it.
                PromotionActivity_.intent(this@RedirectActivity).start()
            }
        })
        findViewById<Button>(R.id.website_redirect_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                redirectClicked = true

                firebaseAnalytics.logEvent("redirect_clicked", null)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://companion-app.example/")))
            }
        })
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            // Applies only when the activity is closing, not when it is merely covered by another
            // screen. The 0 gives the incoming screen no animation while this one slides out to
            // the bottom.
            overridePendingTransition(0, R.anim.abc_slide_out_bottom)
        }
    }
}
