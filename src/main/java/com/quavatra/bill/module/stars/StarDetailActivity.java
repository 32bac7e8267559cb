/*
 * Shows a bundled text asset under a title, with the asset chosen by the "more_item_type" extra.
 * pageTitle and assetPath are protected, so a subclass can show another title or file through the
 * same screen.
 */
package com.quavatra.bill.module.stars;

import android.os.Bundle;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

import java.io.IOException;
import java.util.Scanner;

/**
 * The star signs: the text of the bundled asset stars/star_<more_item_type>.txt under a title.
 */
public class StarDetailActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creditcard_detail);
        initTitleBar(pageTitle());
        ((TextView) findViewById(R.id.tvReduceDetail)).setText(readAsset(assetPath()));
    }

    protected String pageTitle() {
        return "星座";
    }

    protected String assetPath() {
        // Without the extra, concatenation yields "stars/star_null.txt". If that asset does not
        // exist, opening it throws and readAsset returns "".
        return "stars/star_" + getIntent().getStringExtra("more_item_type") + ".txt";
    }

    /** The asset's text, "" when it cannot be read. */
    private String readAsset(String path) {
        try {
            // The \A delimiter makes the whole stream a single token. An empty asset has no token
            // and gives "".
            Scanner scanner = new Scanner(getAssets().open(path), "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return text;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
