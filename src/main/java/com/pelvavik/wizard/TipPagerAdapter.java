package com.pelvavik.wizard;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.a_2;

import java.util.List;

/**
 * Serves a fixed list of already inflated page views.
 */
public class TipPagerAdapter extends a_2 {
    private List<View> pages;

    public TipPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public int a() {
        return pages.size();
    }

    @Override
    public Object a(ViewGroup container, int position) {
        // Each view is inserted at index 0 and returned as its own key, which is why a(View,
        // Object) compares by identity.
        container.addView(pages.get(position), 0);
        return pages.get(position);
    }

    @Override
    public boolean a(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable b() {
        // No state is saved, so the pages are rebuilt from the list.
        return null;
    }
}
