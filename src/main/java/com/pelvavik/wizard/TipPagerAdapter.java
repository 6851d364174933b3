package com.pelvavik.wizard;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Serves a fixed list of already inflated page views.
 */
public class TipPagerAdapter extends PagerAdapter {
    private List<View> pages;

    public TipPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each view is inserted at index 0 and returned as its own key, which is why isViewFromObject(View,
        // Object) compares by identity.
        container.addView(pages.get(position), 0);
        return pages.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        // No state is saved, so the pages are rebuilt from the list.
        return null;
    }
}
