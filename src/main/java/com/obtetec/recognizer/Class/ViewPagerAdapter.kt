/*
 * Supplies ViewPager2 with pages held in two parallel lists filled together by AddFragment. Index
 * n in both lists is the same page: the page count and getPageTitle read titles, and
 * createFragment reads fragments.
 */
package com.obtetec.recognizer.Class

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerAdapter(fragmentActivity: FragmentActivity) :
    FragmentStateAdapter(fragmentActivity) {
    private val listFragment = ArrayList<Fragment>()
    private val listTitles = ArrayList<String>()

    fun AddFragment(fragment: Fragment, title: String) {
        listFragment.add(fragment)
        listTitles.add(title)
    }


    fun getPageTitle(position: Int): CharSequence {
        return listTitles[position]

    }

    override fun getItemCount(): Int {
        return listTitles.size
    }

    /**
     * Returns the stored instance rather than building a new fragment.
     */
    override fun createFragment(position: Int): Fragment {
        return listFragment[position]
    }
}
