/*
 * Shows a ViewPager of home pages under a custom four-tab bar and keeps the bar's colors in step
 * with the visible page. Tab taps go through setCurrentTab and swipes go through the page-change
 * listener, and both end in setSelectedTab. That method recolors the bar and records the selected
 * tab's container, icon and label ids. Those ids are seeded for tab 1 in initView, which runs
 * before the listener is installed, so the first switch has an old tab to reset. The soft keyboard
 * is hidden on every tap and every change of scroll state.
 */
package com.velredor.app.ui.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.velredor.app.R
import com.velredor.app.adapter.HomeViewPagerAdapter
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), View.OnClickListener {
    private var currentSelectedTabId: Int = 0
    private var currentSelectedTabImageId: Int = 0
    private var currentSelectedTabTextId: Int = 0
    private val TAG = "MainActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initView()
        initViewPager()
    }

    private fun initViewPager() {
        // This keeps pages up to four positions away from the current one alive instead of
        // rebuilding them on each switch.
        viewpager.setOffscreenPageLimit(4)
        viewpager.adapter = HomeViewPagerAdapter(supportFragmentManager)
        viewpager.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Maps a page position to its tab container, icon and label ids; any other
                // position is treated as tab 1.
                val tabIds = when(position) {
                    0 -> Pair(R.id.tab_1, Pair(R.id.iv_tab_item1, R.id.tv_tab_item1))
                    1 -> Pair(R.id.tab_2, Pair(R.id.iv_tab_item2, R.id.tv_tab_item2))
                    2 -> Pair(R.id.tab_3, Pair(R.id.iv_tab_item3, R.id.tv_tab_item3))
                    3 -> Pair(R.id.tab_4, Pair(R.id.iv_tab_item4, R.id.tv_tab_item4))
                    else -> Pair(R.id.tab_1, Pair(R.id.iv_tab_item1, R.id.tv_tab_item1))
                }
                setSelectedTab(tabIds.first, tabIds.second.first, tabIds.second.second)
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // This runs on each state change (dragging, settling, idle), so a swipe hides the
                // keyboard as soon as it starts.
                closeKeyboard()
            }
        })
    }

    private fun initView() {
        tab_1.setOnClickListener(this)
        tab_2.setOnClickListener(this)
        tab_3.setOnClickListener(this)
        tab_4.setOnClickListener(this)

        currentSelectedTabId = R.id.tab_1
        currentSelectedTabImageId = R.id.iv_tab_item1
        currentSelectedTabTextId = R.id.tv_tab_item1

        iv_tab_item1.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.active_tab_icon_color))
        tv_tab_item1.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.active_tab_icon_color))
        iv_tab_item2.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.inactive_tab_icon_color))
        iv_tab_item3.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.inactive_tab_icon_color))
        iv_tab_item4.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.inactive_tab_icon_color))
    }

    override fun onClick(v: View?) {
        // A null view throws here, and taps on any other view id are ignored.
        when (v!!.id) {
            R.id.tab_1 -> {
                setCurrentTab(0, R.id.tab_1, R.id.iv_tab_item1, R.id.tv_tab_item1)
            }
            R.id.tab_2 -> {
                setCurrentTab(1, R.id.tab_2, R.id.iv_tab_item2, R.id.tv_tab_item2)
            }
            R.id.tab_3 -> {
                setCurrentTab(2, R.id.tab_3, R.id.iv_tab_item3, R.id.tv_tab_item3)
            }
            R.id.tab_4 -> {
                setCurrentTab(3, R.id.tab_4, R.id.iv_tab_item4, R.id.tv_tab_item4)
            }
        }
    }

    private fun setCurrentTab(tab_index: Int, new_tab_id: Int, newImageId: Int, newTextId: Int) {
        closeKeyboard()
        // Jumps without animation. This fires onPageSelected, which already calls setSelectedTab
        // with the same ids, so the call below usually hits the early return. For example, tapping
        // tab 3 while on tab 1 recolors the bar once, from the listener.
        viewpager.setCurrentItem(tab_index, false)
        setSelectedTab(new_tab_id, newImageId, newTextId)
    }

    private fun closeKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(viewpager.windowToken, 0)
    }

    private fun setSelectedTab(new_selected_tab_id: Int, newSelectedTabImageId: Int, newSelectedTabTextId: Int) {
        // Reselecting the current tab changes nothing, which also keeps the second call from a tap
        // from redoing the work.
        if (currentSelectedTabId == new_selected_tab_id) return
        // The old tab's background and label are reset. All four icons are dimmed before the new
        // one and its label are tinted.
        findViewById<LinearLayout>(currentSelectedTabId).setBackgroundColor(Color.TRANSPARENT)
        // Labels use inactive_tab_text, a different color resource from the icons. Labels of tabs
        // 2 to 4 keep their layout color until they are first deselected, since initView tints
        // only the first label.
        findViewById<TextView>(currentSelectedTabTextId).setTextColor(ContextCompat.getColor(this@MainActivity, R.color.inactive_tab_text))
        iv_tab_item1.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.inactive_tab_icon_color))
        iv_tab_item2.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.inactive_tab_icon_color))
        iv_tab_item3.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.inactive_tab_icon_color))
        iv_tab_item4.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.inactive_tab_icon_color))
        findViewById<ImageView>(newSelectedTabImageId).setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.active_tab_icon_color))
        findViewById<TextView>(newSelectedTabTextId).setTextColor(ContextCompat.getColor(this@MainActivity, R.color.active_tab_icon_color))

        // These ids are stored so the next call knows which container and label to reset.
        this.currentSelectedTabId = new_selected_tab_id
        this.currentSelectedTabImageId = newSelectedTabImageId
        this.currentSelectedTabTextId = newSelectedTabTextId
    }
}
