package com.telvolix.eng.object;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telvolix.eng.ArticlesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides four pager pages, LEVEL ONE, TWO, THREE and VIDEO, each an ArticlesFragment whose
 * "level" argument is 1 to 4. All the fragments are built in the constructor and getItem returns
 * those same instances, so completedRefresh and updateListView reach the very fragments the pager
 * shows.
 */
public class ArticlesFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 4;
    // Tab Titles
    private final String[] mFragmentTitles = { "LEVEL ONE", "TWO",
            "THREE", "VIDEO" };

    private final List<ArticlesFragment> mFragments = new ArrayList<ArticlesFragment>();

    /**
     * This holds whichever fragment was built last or most recently returned by getItem.
     */
    public ArticlesFragment fragment;

    public ArticlesFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        for (int i = 0; i < PAGE_COUNT; i++) {
            fragment = new ArticlesFragment();
            Bundle args = new Bundle();
            // Positions 0 to 3 become levels 1 to 4, and position 3 is the VIDEO tab.
            args.putInt("level", i + 1);
            fragment.setArguments(args);
            mFragments.add(fragment);
        }
    }

    public void completedRefresh() {
        for (ArticlesFragment fra : mFragments) {
            fra.completedRefresh();
        }
    }

    public void updateListView() {
        for (ArticlesFragment fra : mFragments) {
            fra.updateListView();
        }
    }

    @Override
    public Fragment getItem(int position) {
        fragment = mFragments.get(position);
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitles[position];
    }

}
