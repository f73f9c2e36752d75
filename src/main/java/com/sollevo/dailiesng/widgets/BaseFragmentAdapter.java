/*
 * Lets a subclass of FragmentStatePagerAdapter supply each page's fragment through createFragment,
 * which getItem forwards to whenever the pager asks for a page it holds no fragment for.
 */
package com.sollevo.dailiesng.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Fragment pager adapter that builds each page's fragment through createFragment.
 */
public abstract class BaseFragmentAdapter extends FragmentStatePagerAdapter {

    public BaseFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(int position);

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }
}
