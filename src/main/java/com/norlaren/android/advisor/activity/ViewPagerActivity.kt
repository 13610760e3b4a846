/*
 * Shows a swipeable set of pages from AdvantageAdapter in one of two modes, chosen by the
 * launching intent's action. In the advantages mode the bottom button steps forward page by page,
 * and on the last page it starts guide mode. In the buy mode the button starts an upgrade instead.
 * Both modes first run initDefault, which binds the pager and tabs, shows the remaining trial days
 * with the number part coloured, dims the arrows at either end and applies a zoom-and-fade page
 * transformer. navigationManager is lateinit, so it must be assigned before the last advantages
 * page's button is clicked.
 */
package com.norlaren.android.advisor.activity

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.norlaren.android.advisor.AdvisorApplication
import com.norlaren.android.advisor.R
import com.norlaren.android.advisor.upgrade.UpgradeManager
import com.norlaren.android.advisor.utils.NavigationManager
import kotlinx.android.synthetic.main.activity_view_pager.*

open class ViewPagerActivity : BaseActivity() {
    private val adapter by lazy { AdvantageAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The slide-in animation is requested before the layout is set, so the activity enters
        // from the bottom.
        overridePendingTransition(R.anim.abc_slide_in_bottom, 0)
        setContentView(R.layout.activity_view_pager)
        initDefault()
        // An action matching neither constant gets only the shared setup from initDefault.
        if (VIEW_PAGER_ADVANTAGES == intent.action) {
            initAdvantages()
        } else if (VIEW_PAGER_BUY == intent.action) {
            initBuy()
        }
    }

    // If the shop is not ready, ShopNotReadyException is caught and the click does nothing.
    private fun onUpgradeClicked() {
        try {
            val upgradeManager = UpgradeManager.getInstance(applicationContext, application as AdvisorApplication)
            upgradeManager.tryUpgrade(this)
        } catch (e: UpgradeManager.ShopNotReadyException) {
            // Shop not ready yet; the click is ignored.
        }
    }

    private fun initDefault() {
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        val upgradeManager = UpgradeManager.getInstance(applicationContext,
                applicationContext as AdvisorApplication)
        // The days value picks the string resource and also fills its format argument. For
        // example, 3 selects advantage_trial_days_3, and 0 or any negative value selects
        // advantage_trial_days_0.
        val daysRemains = upgradeManager.trialDaysRemains
        val message = when {
            daysRemains >= 5 -> R.string.advantage_trial_days_5
            daysRemains in 2..4 -> R.string.advantage_trial_days_3
            daysRemains == 1 -> R.string.advantage_trial_days_1
            else -> R.string.advantage_trial_days_0
        }
        val text = getString(message, daysRemains)
        val s = SpannableString(text)
        // Highlight the text starting at the first digit.
        var i = 0
        var u = 0
        // u stops at the index of the first digit. If the text has no digit, u equals the length
        // and the span covers nothing.
        while (i < s.length && !Character.isDigit(s[i])) {
            u++
            i++
        }
        val color = ContextCompat.getColor(this, R.color.reddish_orange)
        s.setSpan(ForegroundColorSpan(color), u, s.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        findViewById<TextView>(R.id.tvDaysLeft).setText(s, TextView.BufferType.SPANNABLE)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            // This runs only when the selection changes, so the arrow alphas for the first page
            // come from the layout, not from here.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    btnLeft.alpha = 0.1f
                } else {
                    btnLeft.alpha = 1f
                }
                if (position == adapter.count - 1) {
                    btnRight.alpha = 0.1f
                } else {
                    btnRight.alpha = 1f
                }
            }
        })

        viewPager.setPageTransformer(true, object : ViewPager.PageTransformer {
            override fun transformPage(view: View, position: Float) {
                val pageHeight = view.height
                val pageWidth = view.width

                // position is the page's offset from the centred page, measured in page widths: 0
                // is centred and -1 is one full page to the left.
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    view.alpha = 0f
                } else if (position <= 1) { // [-1,1]
                    // Pages shrink as they move away from the centre, down to MIN_SCALE. For
                    // example, at position 0.1 the scale is 0.9, so a 1000 px wide page gets a 50
                    // px horizontal margin. At 0.5 or beyond, the scale stays at 0.85, which also
                    // gives the lowest alpha of 0.5.
                    val scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position))
                    val vertMargin = pageHeight * (1 - scaleFactor) / 2
                    val horzMargin = pageWidth * (1 - scaleFactor) / 2
                    // Side pages shift towards the centre by the horizontal margin, less half the
                    // vertical margin.
                    if (position < 0) {
                        view.translationX = horzMargin - vertMargin / 2
                    } else {
                        view.translationX = -horzMargin + vertMargin / 2
                    }

                    // Scale the page down (between MIN_SCALE and 1)
                    view.scaleX = scaleFactor
                    view.scaleY = scaleFactor

                    // Fade the page relative to its size.
                    view.alpha = MIN_ALPHA + (scaleFactor - MIN_SCALE) /
                            (1 - MIN_SCALE) * (1 - MIN_ALPHA)

                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    view.alpha = 0f
                }
            }

            // These are properties of the anonymous transformer, so they are set when it is
            // created, before any transformPage call.
            private val MIN_SCALE = 0.85f
            private val MIN_ALPHA = 0.5f
        })
    }


    // Touches that reach the activity are also fed to the pager, so swipes outside its bounds can
    // still turn pages. The pager's result is ignored.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        viewPager.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    private fun initAdvantages() {
        btnNext.setOnClickListener { viewPager.setCurrentItem(viewPager.currentItem + 1, true) }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Each selection replaces the button's click listener, so the finishing action exists
            // only while the last page is shown.
            override fun onPageSelected(position: Int) {
                if (position == adapter.count - 1) {
                    btnNext.text = "ЗАВЕРШИТЬ"
                    findViewById<Button>(R.id.btnNext).setOnClickListener(View.OnClickListener {
                        // navigationManager must already be assigned here, or this access throws.
                        navigationManager.startGuideMode()
                        finish()
                    })
                } else {
                    btnNext.text = "ДАЛЕЕ"
                    findViewById<Button>(R.id.btnNext).setOnClickListener(View.OnClickListener { viewPager.setCurrentItem(viewPager.currentItem + 1, true) })
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

    }

    private fun initBuy() {
        btnNext.text = "КУПИТЬ"
        findViewById<Button>(R.id.btnNext).setOnClickListener { onUpgradeClicked() }
        btnClose.visibility = View.VISIBLE
        btnClose.setOnClickListener { finish() }
    }

    // Back closes this screen directly, whichever mode it was opened in.
    override fun onBackPressed() {
        finish()
    }

    lateinit var navigationManager: NavigationManager

    companion object {
        const val VIEW_PAGER_ADVANTAGES = "advantages"
        const val VIEW_PAGER_BUY = "buy"
    }
}
