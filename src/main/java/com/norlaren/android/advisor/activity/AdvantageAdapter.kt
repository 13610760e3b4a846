/*
 * Supplies a ViewPager with four fixed feature pages, each inflated from one item layout and
 * filled from an AdvantageScreen entry. The pager calls instantiateItem to build a page and attach
 * it to the container. The returned layout itself serves as the page key, so isViewFromObject
 * compares by identity and destroyItem detaches that same view.
 */
package com.norlaren.android.advisor.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.norlaren.android.advisor.R

class AdvantageAdapter(val context: Context) : PagerAdapter() {

    /**
     * Pages appear in list order, and getCount reports this list's size, so the pager asks only
     * for positions inside it.
     */
    private val advantages = listOf(AdvantageScreen(R.drawable.advantage_weather, "Погода", "Помощник предупредит о плохой погоде в Вашем городе"),
            AdvantageScreen(R.drawable.advantage_tamagochi, "Твой друг", "Еще больше анимаций развлечения и отдыха Дога"),
            AdvantageScreen(R.drawable.advantage_battery, "Контроль батареи", "Предупреждаю о заряде и разряде батареи"),
            AdvantageScreen(R.drawable.advantage_socials, "Мессенджеры, почты, сети", "Напоминания о пропущенных сообщениях")
    )

    override fun getCount(): Int {
        return advantages.size

    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false so that inflate returns the item layout rather than the container,
        // and the view is added exactly once at the end of this method.
        val layout = inflater.inflate(R.layout.item_advantage, container, false) as ViewGroup

        val advantage = advantages[position]

        val imageView = layout.findViewById(R.id.imageView) as ImageView
        imageView.setImageResource(advantage.imageRes)

        val title = layout.findViewById(R.id.tvTitle) as TextView
        title.text = advantage.title

        val description = layout.findViewById(R.id.tvDescription) as TextView
        description.text = advantage.description

        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the layout returned by instantiateItem, so the cast to View holds for
        // every page this adapter creates.
        container.removeView(`object` as View)
    }

}
