/*
 * Shows strings as checkable items in a FlowLayout and tracks which of them are checked by
 * position. addItem and addItems append a string that items does not already contain, then
 * addItemView inflates itemLayout into a CheckedTextView, wraps it in a FrameLayout container and
 * adds it to this view. A tap on the container toggles that position in checkedItems, flips the
 * view's checked state and notifies the listener. The addView and addViewInLayout overrides accept
 * only FrameLayout children, which is what addItemView supplies.
 */
package com.sollevo.dailiesng.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.sollevo.dailiesng.R;
import com.sollevo.dailiesng.database.IgnoreCaseList;

import java.util.ArrayList;
import java.util.List;

public class TagItemsView extends FlowLayout {

    /**
     * checkedItems holds indices into items, and each index is the size of items at the moment
     * that item was added.
     */
    IgnoreCaseList items = new IgnoreCaseList();
    /**
     * The root of this layout must be a CheckedTextView, or addItemView returns without adding a
     * view while the string stays in items.
     */
    int itemLayout = R.layout.interest_item;
    List<Integer> checkedItems = new ArrayList<>();
    OnItemStateChangedListener listener;

    public TagItemsView(Context context) {
        super(context);
    }

    public TagItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagItemsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, for example 5 dp at density 2.625
     * gives 13.125 + 0.5, which truncates to 13.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    void addItemView(final int position) {
        String item = items.get(position);

        FrameLayout container = new FrameLayout(getContext());
        container.setDuplicateParentStateEnabled(true);

        // With a null parent the inflated root gets no layout params, so the WRAP_CONTENT fallback
        // with 5 dp margins below is the usual path.
        View v = LayoutInflater.from(getContext()).inflate(itemLayout, null);
        if (!(v instanceof CheckedTextView))
            return;

        final CheckedTextView checkedTextView = (CheckedTextView) v;

        ViewGroup.LayoutParams itemParams;
        if (checkedTextView.getLayoutParams() != null)
            itemParams = checkedTextView.getLayoutParams();
        else {
            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams = marginParams;
            marginParams.setMargins(dp2px(getContext(), 5), dp2px(getContext(), 5), dp2px(getContext(), 5), dp2px(getContext(), 5));
        }

        // The container takes the outer params and margins, and the text view fills the container.
        container.setLayoutParams(itemParams);
        checkedTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        checkedTextView.setText(item);
        container.addView(checkedTextView);
        this.addView(container);

        // If the item is pre-checked, check it
        if (checkedItems.contains(position)) {
            checkedTextView.setChecked(true);

            if (listener != null)
                listener.onItemStateChanged(checkedTextView, position, checkedTextView.isChecked());
        }

        // The text view is made non-clickable so taps reach the container, whose handler is the
        // only place the checked state toggles.
        checkedTextView.setClickable(false);

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (checkedItems.contains(position)) {
                    // Removing through indexOf removes the Integer value; remove(position) would
                    // choose the remove(int index) overload and drop whatever sits at that index.
                    checkedItems.remove(checkedItems.indexOf(position));
                    checkedTextView.setChecked(false);
                } else {
                    checkedItems.add(position);
                    checkedTextView.setChecked(true);
                }

                if (listener != null)
                    listener.onItemStateChanged(checkedTextView, position, checkedTextView.isChecked());
            }
        });
    }


    /**
     * A duplicate is ignored, and currentSize is the index the new item receives.
     */
    public void addItem(String item) {
        if (!items.contains(item)) {
            int currentSize = items.size();
            items.add(item);

            addItemView(currentSize);
        }
    }

    public void addItem(String item, boolean checked) {
        if (!items.contains(item)) {
            int currentSize = items.size();

            // The position is recorded before addItemView runs so the new view starts checked.
            if (checked)
                checkedItems.add(currentSize);

            items.add(item);
            addItemView(currentSize);
        }
    }

    public void addItems(List<String> items, List<Integer> checkedItems) {
        // checkedItems holds indices into the argument list, not into this view, so with 2 items
        // already present, addItems(["a","b"], [0]) checks "a" at position 2; a skipped duplicate
        // also drops its checked flag.
        for (int i = 0; i < items.size(); i++) {
            if (checkedItems.contains(i))
                addItem(items.get(i), true);
            else addItem(items.get(i));
        }
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction) {
        for (final View v : views)
            if (v instanceof FrameLayout) {
                // The method expects array list so put single view to a new one
                ArrayList<View> list = new ArrayList<>();
                list.add(v);
                super.addFocusables(list, direction);
            } else break;
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        for (final View v : views)
            if (v instanceof FrameLayout) {
                // The method expects array list so put single view to a new one
                ArrayList<View> list = new ArrayList<>();
                list.add(v);
                super.addFocusables(list, direction, focusableMode);
            } else break;
    }

    @Override
    public void addTouchables(ArrayList<View> views) {
        for (final View v : views)
            if (v instanceof FrameLayout) {
                // The method expects array list so put single view to a new one
                ArrayList<View> list = new ArrayList<>();
                list.add(v);
                super.addTouchables(list);
            } else break;
    }

    @Override
    public void addView(View child) {
        // Children that are not FrameLayouts, including any declared in XML, are dropped without
        // notice.
        if (child instanceof FrameLayout)
            super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (child instanceof FrameLayout)
            super.addView(child, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        if (child instanceof FrameLayout)
            super.addView(child, width, height);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof FrameLayout)
            super.addView(child, index, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (child instanceof FrameLayout)
            super.addView(child, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        // Returns false when the child is not a FrameLayout and was therefore not added.
        if (child instanceof FrameLayout)
            return super.addViewInLayout(child, index, params);

        return false;
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        if (child instanceof FrameLayout)
            return super.addViewInLayout(child, index, params, preventRequestLayout);

        return false;
    }

    public List<Integer> getCheckedItems() {
        // Returns the live list, so changes the caller makes alter this view's state.
        return checkedItems;
    }

    public IgnoreCaseList getItems() {
        return items;
    }

    public int getItemsCount() {
        return items.size();
    }

    public void setItemView(final int layout) {
        // Affects only items added after this call.
        itemLayout = layout;
    }

    public void setOnItemStateChangedListener(final OnItemStateChangedListener listener) {
        this.listener = listener;
    }

    public interface OnItemStateChangedListener {
        void onItemStateChanged(View item, int position, boolean checked);
    }
}
