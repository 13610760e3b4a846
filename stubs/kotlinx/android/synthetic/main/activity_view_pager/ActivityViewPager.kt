// Stand-in for the Kotlin Android Extensions' synthetic accessors (a Gradle-only compiler plugin):
// the views of activity_view_pager that ViewPagerActivity uses, found by id.
package kotlinx.android.synthetic.main.activity_view_pager

import android.app.Activity
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.norlaren.android.advisor.R

val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
val Activity.btnLeft: View get() = findViewById(R.id.btnLeft)
val Activity.btnRight: View get() = findViewById(R.id.btnRight)
val Activity.btnNext: Button get() = findViewById(R.id.btnNext)
val Activity.btnClose: View get() = findViewById(R.id.btnClose)
