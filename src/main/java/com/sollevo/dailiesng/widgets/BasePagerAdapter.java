package com.sollevo.dailiesng.widgets;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter whose default page, for any position a subclass does not supply itself, is an empty
 * view added to the container and used as its own key object.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = new View(container.getContext());
        container.addView(page);
        return page;
    }
}
