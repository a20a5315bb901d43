/*
 * Stand-in for the wrap-around pager library, written from this app's callers,
 * built on support-v4's ViewPager.
 */
package com.thehayro.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Three pages (previous, current, next) around the current indicator. */
public abstract class InfinitePagerAdapter<T> extends PagerAdapter {
    private final FrameLayout[] slots = new FrameLayout[3];
    private T current;

    public InfinitePagerAdapter(T initialIndicator) {
        current = initialIndicator;
    }

    public T getCurrentIndicator() {
        return current;
    }

    public abstract T getNextIndicator();

    public abstract T getPreviousIndicator();

    /** Builds the page for an indicator. */
    public abstract ViewGroup instantiateItem(T indicator);

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (slots[position] == null) {
            slots[position] = new FrameLayout(container.getContext());
            fill(position);
        }
        container.addView(slots[position]);
        return slots[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Makes a neighbour current and rebuilds the pages around it. */
    void shift(boolean next) {
        current = next ? getNextIndicator() : getPreviousIndicator();
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null) {
                fill(i);
            }
        }
    }

    private void fill(int i) {
        slots[i].removeAllViews();
        slots[i].addView(instantiateItem(i == 0 ? getPreviousIndicator() : i == 1 ? current : getNextIndicator()));
    }
}
