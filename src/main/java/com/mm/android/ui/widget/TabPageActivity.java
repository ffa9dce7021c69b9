/*
 * Hosts several child activities inside one ActivityGroup and pages between their windows with a
 * ViewPager. addTabPage only records pages. initTabPage starts each page through the local
 * activity manager, keeps their decor views in mViews, and hands them to an adapter that reuses
 * those same views. Page changes are forwarded to the onPageSelected hook, which initTabPage also
 * calls once for page 0.
 */
package com.mm.android.ui.widget;

import android.app.ActivityGroup;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the activities of its TabPages as the pages of a ViewPager (the container passed to
 * addTabPage). Subclasses add pages, call initTabPage once, switch with setPage and hear about
 * changes through onPageSelected.
 */
@SuppressWarnings("deprecation")
public class TabPageActivity extends ActivityGroup {
	private List<TabPage> mPages = new ArrayList<TabPage>();
	private List<View> mViews = new ArrayList<View>();
	private int mContainerId;
	private ViewPager mViewPager;

	public void addTabPage(TabPage page, int containerId) {
		mPages.add(page);
		// Each call overwrites the container id, so the last page added decides which ViewPager
		// initTabPage looks up.
		mContainerId = containerId;
	}

	public void initTabPage() {
		mViews.clear();
		for (TabPage page : mPages) {
			mViews.add(getLocalActivityManager().startActivity(page.getTag(), page.getIntent())
					.getDecorView());
		}
		mViewPager = (ViewPager) findViewById(mContainerId);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View v = mViews.get(position);
				// A decor view may still hang in an earlier container; it must be detached first,
				// because addView throws for a view that already has a parent.
				if (v.getParent() != null) {
					((ViewGroup) v.getParent()).removeView(v);
				}
				container.addView(v);
				return v;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				TabPageActivity.this.onPageSelected(position);
			}
		});
		onPageSelected(0);
	}

	public void setPage(int index) {
		// Ignored before initTabPage has run, and for an index outside the pages.
		if (mViewPager != null && index >= 0 && index < mViews.size()) {
			mViewPager.setCurrentItem(index);
		}
	}

	protected void onPageSelected(int index) {
	}
}
