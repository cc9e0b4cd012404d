/*
 * A private listener, added once in init, converts the inner positions ViewPager reports into real
 * ones before forwarding them to the single outer listener. It also performs the silent jump when
 * scrolling becomes idle on a copy page. LoopAdapter wraps the caller's adapter, adds the two
 * extra positions and can hold the boundary pages in a cache that setAdapter clears.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager that loops. The given adapter is shown through count + 2 inner positions: inner 0
 * repeats the last page and inner count + 1 the first; once scrolling settles on one of them the
 * pager jumps silently to the same page inside. The wrapped adapter gets inner positions (it maps
 * them to its items itself); getCurrentItem, setCurrentItem and the page change listener use real
 * positions 0..count-1.
 */
public class LoopViewPager extends ViewPager {

    private LoopAdapter mLoopAdapter;
    private OnPageChangeListener mOuterListener;
    private boolean mBoundaryCaching;
    /**
     * Real page last reported to the outer listener; -1 means none yet, so the first selection
     * after setAdapter always gets through.
     */
    private int mLastRealPosition = -1;

    public LoopViewPager(Context context) {
        super(context);
        init();
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mOuterListener != null && mLoopAdapter != null) {
                    mOuterListener.onPageScrolled(mLoopAdapter.toReal(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                int real = mLoopAdapter.toReal(position);
                // The silent jump selects the same real page again: with count 3, settling on
                // inner 0 (real 2) and jumping to inner 3 (also real 2) reports real 2 only once.
                if (real != mLastRealPosition) {
                    mLastRealPosition = real;
                    if (mOuterListener != null) mOuterListener.onPageSelected(real);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == SCROLL_STATE_IDLE && mLoopAdapter != null) {
                    int inner = LoopViewPager.super.getCurrentItem();
                    // getCount() here is the inner count, so the second test matches the last copy
                    // page.
                    if (inner == 0 || inner == mLoopAdapter.getCount() - 1) {
                        // toReal(inner) + 1 is the matching inside page: with count 3, inner 4
                        // maps to real 0 and jumps to inner 1, and inner 0 maps to real 2 and
                        // jumps to inner 3.
                        LoopViewPager.super.setCurrentItem(mLoopAdapter.toReal(inner) + 1, false);
                    }
                }
                if (mOuterListener != null) mOuterListener.onPageScrollStateChanged(state);
            }
        });
    }

    /**
     * Keeps the pages at the loop's two ends (first and last page, both copies) instead of
     * destroying them, so the silent jump does not rebuild them.
     */
    public void setBoundaryCaching(boolean boundaryCaching) {
        mBoundaryCaching = boundaryCaching;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        LoopAdapter old = mLoopAdapter;
        mLoopAdapter = adapter != null ? new LoopAdapter(adapter) : null;
        super.setAdapter(mLoopAdapter);
        // The old wrapper's cached pages were never handed to the wrapped adapter's destroyItem,
        // so they are destroyed here once the pager has dropped the old adapter.
        if (old != null) old.destroyCached(this);
        mLastRealPosition = -1;
        // Inner 1 is real page 0.
        if (mLoopAdapter != null) super.setCurrentItem(1, false);
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        // Replaces rather than adds; listeners added with addOnPageChangeListener receive inner
        // positions.
        mOuterListener = listener;
    }

    @Override
    public int getCurrentItem() {
        return mLoopAdapter != null ? mLoopAdapter.toReal(super.getCurrentItem()) : super.getCurrentItem();
    }

    @Override
    public void setCurrentItem(int item) {
        // Real position to inner: real 0 is inner 1.
        super.setCurrentItem(item + 1);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item + 1, smoothScroll);
    }

    private class LoopAdapter extends PagerAdapter {
        private final PagerAdapter mAdapter;
        private final SparseArray<Object> mCache = new SparseArray<>();

        LoopAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
        }

        int toReal(int inner) {
            int n = mAdapter.getCount();
            // With count 3, inner 0 to 4 map to 2, 0, 1, 2, 0; with no pages it returns 0.
            return n == 0 ? 0 : (inner - 1 + n) % n;
        }

        void destroyCached(ViewGroup container) {
            if (mCache.size() == 0) return;
            // Wrapped in startUpdate and finishUpdate, as PagerAdapter expects around a batch of
            // destroyItem calls.
            mAdapter.startUpdate(container);
            for (int i = 0; i < mCache.size(); i++) {
                mAdapter.destroyItem(container, mCache.keyAt(i), mCache.valueAt(i));
            }
            mCache.clear();
            mAdapter.finishUpdate(container);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount() + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = mCache.get(position);
            // On a cache miss, the wrapped adapter is called with the inner position.
            if (item == null) return mAdapter.instantiateItem(container, position);
            mCache.remove(position);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Inner 0, 1, count and count + 1 are the ends, with count being the wrapped adapter's
            // count; for count 3, pages at 0, 1, 3 and 4 are kept and only inner 2 is destroyed.
            if (mBoundaryCaching && (position <= 1 || position >= mAdapter.getCount())) {
                mCache.put(position, object);
            } else {
                mAdapter.destroyItem(container, position, object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mAdapter.setPrimaryItem(container, position, object);
        }

        @Override
        public Parcelable saveState() {
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }
    }
}
