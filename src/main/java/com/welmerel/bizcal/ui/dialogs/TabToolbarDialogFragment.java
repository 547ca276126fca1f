package com.welmerel.bizcal.ui.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welmerel.bizcal.pro.R;
import com.welmerel.bizcal.ui.BaseDialogFragment;

/**
 * A DialogActivity dialog whose content is a row of tabs over pages; the subclass gives each
 * page's view and the tabs' icons or titles.
 */
public abstract class TabToolbarDialogFragment extends BaseDialogFragment {

    protected DialogActivity mActivity;
    protected TabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    private int mPage;

    /** Returns the page at the position; the subclass adds it to the container. */
    protected abstract View getTabContentView(LayoutInflater inflater, ViewGroup container, int position);

    /** Returns the tabs' icons, or null. */
    protected abstract int[] getTabDrawableResIds();

    /** Returns the tabs' titles, or null. */
    protected abstract String[] getTabTitles();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity) getActivity();
    }

    @Override
    protected View getContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tab_toolbar, container, false);
        mSlidingTabLayout = view.findViewById(R.id.dialog_tabs);
        mViewPager = view.findViewById(R.id.dialog_pager);
        final int[] icons = getTabDrawableResIds();
        final String[] titles = getTabTitles();
        final int count = icons != null ? icons.length : (titles != null ? titles.length : 0);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup pager, int position) {
                return getTabContentView(inflater, pager, position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup pager, int position, @NonNull Object object) {
                pager.removeView((View) object);
            }
        });
        mSlidingTabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = mSlidingTabLayout.getTabAt(i);
            if (icons != null) {
                tab.setIcon(icons[i]);
            }
            tab.setText(titles != null ? titles[i] : null);
        }
        mViewPager.setCurrentItem(mPage, false);
        return view;
    }

    @Override
    public String getTitle(Resources res) {
        return null;
    }

    /** Shows the page at the position. */
    public void setPage(int page) {
        mPage = page;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(page, false);
        }
    }

    /** Keeps this many pages on each side of the shown one. */
    public void setOffscreenPageLimit(int limit) {
        mViewPager.setOffscreenPageLimit(limit);
    }

    /** Shows or hides the row of tabs. */
    public void showTabs(boolean show) {
        mSlidingTabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
