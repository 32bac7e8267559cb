/*
 * Builds one equal-width TextView tab per page of the pager's adapter; each tab switches the pager
 * when clicked. A page-change listener keeps the tabs' selected state in step with the pager. The
 * indicator is drawn in dispatchDraw after the children, under the tab whose index matches the
 * pager's current item. setupWithViewPager needs the pager's adapter set beforehand, and the
 * offset setters do not redraw, so they take effect on the next draw.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.util.DensityUtils;

/**
 * A row of tabs with the pager's page titles and a line under the selected one; the line is
 * set in from the tab's sides and lifted from the bottom by the offsets.
 */
public class TabLayout extends LinearLayout {

    private ViewPager viewPager;
    private int bottomOffset;
    private int horizonOffset;
    private final Paint paint = new Paint();

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        paint.setColor(Color.WHITE);
    }

    public void setIndictBottomOffset(int px) {
        bottomOffset = px;
    }

    public void setIndictHorizonOffset(int px) {
        horizonOffset = px;
    }

    public void setupWithViewPager(final ViewPager pager) {
        viewPager = pager;
        // Old tabs are removed, so a repeat call rebuilds the row from the current adapter.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // ColorStateList uses the first state set that matches, so the selected set comes first
        // and the empty set, which matches anything, must come last.
        ColorStateList colors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{Color.WHITE, 0xB3FFFFFF});
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(16);
            tab.setTextColor(colors);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(index);
                }
            });
            // Width 0 with weight 1 splits the row equally: four pages give each tab a quarter of
            // the width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the current page right away, since onPageSelected fires only on later changes.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Skips drawing before setup, or when the current item has no tab, for example after the
        // adapter grew without another setup call.
        if (viewPager == null || viewPager.getCurrentItem() >= getChildCount()) {
            return;
        }
        View tab = getChildAt(viewPager.getCurrentItem());
        int bottom = getHeight() - bottomOffset;
        // A 2dp bar ending bottomOffset above the bottom edge: with horizonOffset 10 and a tab
        // from 0 to 200 it spans 10 to 190.
        canvas.drawRect(tab.getLeft() + horizonOffset, bottom - DensityUtils.dp2px(2), tab.getRight() - horizonOffset, bottom, paint);
    }
}
