package com.quavatra.bill.module.discovery;

import com.quavatra.bill.module.stars.StarDetailActivity;

/**
 * The official-account page: the bundled asset one.txt under a title, as the star page shows its
 * text.
 */
public class OneActivity extends StarDetailActivity {

    @Override
    protected String pageTitle() {
        return "公众号";
    }

    @Override
    protected String assetPath() {
        return "one.txt";
    }
}
