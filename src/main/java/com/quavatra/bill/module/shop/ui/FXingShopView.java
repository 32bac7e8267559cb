/*
 * Wraps a WebView that fills the frame, with JavaScript and DOM storage enabled. The host gives it
 * a search TextView and a button from its own header. After each page finishes loading, its title
 * goes into the search view, and a tap on the button reloads the current page.
 */
package com.quavatra.bill.module.shop.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The shop's web page. The header's search text shows the loaded page's title; its right button
 * reloads the page.
 */
public class FXingShopView extends FrameLayout {

    private final WebView webView;
    private TextView searchView;

    public FXingShopView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // links open in this page, not in a browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // When no search view has been given yet, or the page has no title, the text
                // already shown stays.
                if (searchView != null && view.getTitle() != null) {
                    searchView.setText(view.getTitle());
                }
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setSearchView(TextView searchView) {
        this.searchView = searchView;
    }

    public void setRightButton(ImageView rightButton) {
        // The listener reloads whatever page the WebView currently shows, not the URL first passed
        // to loadUrl.
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
    }
}
