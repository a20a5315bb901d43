/*
 * Stand-in for the wrap-around pager library, written from this app's callers,
 * built on support-v4's ViewPager.
 */
package com.thehayro.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** Endless pager: rests on the middle page of an {@link InfinitePagerAdapter}. */
public class InfiniteViewPager extends ViewPager {
    /** Page events with the adapter's indicators instead of positions. */
    public interface OnInfinitePageChangeListener {
        void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels);

        void onPageSelected(Object indicator);

        void onPageScrollStateChanged(int state);
    }

    private OnInfinitePageChangeListener listener;
    private boolean pagingEnabled = true;

    public InfiniteViewPager(Context context) {
        this(context, null);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (listener != null) {
                    listener.onPageScrolled(adapter().getCurrentIndicator(), offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE && getCurrentItem() != 1) {
                    adapter().shift(getCurrentItem() == 2);
                    setCurrentItem(1, false);
                    if (listener != null) {
                        listener.onPageSelected(adapter().getCurrentIndicator());
                    }
                }
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /** Takes an {@link InfinitePagerAdapter} and shows its current page. */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter((InfinitePagerAdapter<?>) adapter);
        setCurrentItem(1, false);
    }

    public void setOnInfinitePageChangeListener(OnInfinitePageChangeListener listener) {
        this.listener = listener;
    }

    /** false: the pager ignores touches, leaving them to its pages. */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    private InfinitePagerAdapter<?> adapter() {
        return (InfinitePagerAdapter<?>) getAdapter();
    }
}
