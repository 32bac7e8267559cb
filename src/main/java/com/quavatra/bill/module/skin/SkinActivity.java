/*
 * Stacks one SkinSelectView per skin type in a single FrameLayout, and select shows the page of
 * the tapped tab while hiding the other. Each time the screen resumes, the title bar takes the
 * current skin's colour again and both grids refresh. That way, a skin applied from this screen or
 * elsewhere appears on return.
 */
package com.quavatra.bill.module.skin;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.view.SkinSelectView;
import com.zhy.changeskin.SkinManager;

/**
 * The skin screen: the skin grids of the two skin types (0 and 1), one shown at a time.
 */
public class SkinActivity extends BaseSwipeBackActivity {

    /**
     * The index of each array is the skin type, for both the pages and the tabs.
     */
    private final SkinSelectView[] pages = new SkinSelectView[2];
    private final TextView[] tabs = new TextView[2];
    private View titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin);
        titleBar = findViewById(R.id.layoutTitle);
        tabs[0] = (TextView) findViewById(R.id.tvSkinType0);
        tabs[1] = (TextView) findViewById(R.id.tvSkinType1);
        FrameLayout container = (FrameLayout) findViewById(R.id.layoutSkins);
        BaseClickListener listener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                if (v == tabs[0]) {
                    select(0);
                } else if (v == tabs[1]) {
                    select(1);
                } else {
                    finish();
                }
            }
        };
        findViewById(R.id.imgBack).setOnClickListener(listener);
        // Each page is built with its loop index as its type, which keeps pages[i] and tabs[i] for
        // the same type.
        for (int type = 0; type < 2; type++) {
            pages[type] = new SkinSelectView(this, type);
            container.addView(pages[type]);
            tabs[type].setOnClickListener(listener);
        }
        // Type 0 is shown first.
        select(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title takes the skin's colour; the grids show the skin in use.
        int color = SkinManager.getInstance().getResourceManager().getColor("title_bg_color");
        // A colour of 0 from the skin's resources means no skin value, so the app's own title
        // colour is used instead.
        titleBar.setBackgroundColor(color != 0 ? color : getResources().getColor(R.color.title_bg_color));
        // The hidden page is refreshed too, so it is current when its tab is chosen.
        for (SkinSelectView page : pages) {
            page.refreshAdapter();
        }
    }

    private void select(int type) {
        for (int i = 0; i < 2; i++) {
            pages[i].setVisibility(i == type ? View.VISIBLE : View.GONE);
            // The unselected tab is dimmed to 60% opacity.
            tabs[i].setAlpha(i == type ? 1f : 0.6f);
        }
    }
}
