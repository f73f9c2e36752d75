/*
 * A ViewPager subclass that adds no behaviour of its own; both constructors only pass their
 * arguments to ViewPager.
 */
package com.sollevo.dailiesng.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SilentViewPager extends ViewPager {

    public SilentViewPager(Context context) {
        super(context);
    }

    /**
     * LayoutInflater calls this constructor when the pager is declared in an XML layout.
     */
    public SilentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
