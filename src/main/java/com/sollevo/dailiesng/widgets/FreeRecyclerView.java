/*
 * A RecyclerView subclass with no behaviour of its own, whose three constructors only forward
 * their arguments to the matching RecyclerView constructors.
 */
package com.sollevo.dailiesng.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class FreeRecyclerView extends RecyclerView {

    public FreeRecyclerView(Context context) {
        super(context);
    }

    public FreeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FreeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
