/*
 * Supplies the four home pages in order: brood mare list, stallion, breeder list and settings.
 * getItem builds a new fragment for each position the pager asks for.
 */
package com.velredor.app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.velredor.app.ui.breeder.BreederListFragment
import com.velredor.app.ui.broodmare.BroodMareListFragment
import com.velredor.app.ui.settings.SettingsFragment
import com.velredor.app.ui.stallion.StallionFragment

/**
 * Adapter class for the home view pager
 */
class HomeViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    val PAGE_COUNT = 4

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> BroodMareListFragment()
            1 -> StallionFragment()
            2 -> BreederListFragment()
            3 -> SettingsFragment()
            else -> BroodMareListFragment()
        }
    }

    override fun getCount(): Int {
        return PAGE_COUNT
    }
}
