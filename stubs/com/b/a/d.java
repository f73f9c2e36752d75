// Stand-in for the skeleton-screen library's RecyclerView builder, kept under its obfuscated name
// com.b.a.d. a(RecyclerView) starts a builder; a() builds the skeleton (com.b.a.b) and shows it.
package com.b.a;

import android.support.v7.widget.RecyclerView;

public class d {

    private final RecyclerView recyclerView;
    private RecyclerView.Adapter<?> adapter;
    private int layoutId;

    private d(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static d a(RecyclerView recyclerView) {
        return new d(recyclerView);
    }

    /** The real adapter, put back by b.b(). */
    public d a(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
        return this;
    }

    /** Accepted and not used: this stand-in draws no shimmer animation. */
    public d b(int value) {
        return this;
    }

    /** The shimmer colour resource; accepted and not used, as no shimmer animation is drawn. */
    public d a(int colorId) {
        return this;
    }

    /** The layout of one placeholder row. */
    public d c(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public b a() {
        b skeleton = new b(recyclerView, adapter, layoutId);
        skeleton.a();
        return skeleton;
    }
}
