package com.sollevo.dailiesng.widgets;

import android.support.v4.view.PagerAdapter;

/**
 * PagerAdapter base of the pagers whose pages are views; a subclass supplies them.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
}
