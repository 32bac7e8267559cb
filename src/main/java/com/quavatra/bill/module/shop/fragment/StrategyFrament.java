/*
 * Shows a guide page built from a bundled asset. After the view is inflated, the first strategy
 * file is read from the app's assets as a JSON array of strings. Each tagged string becomes the
 * title, an image loaded by Glide, or a text view appended to a vertical layout. The back button
 * finishes the host activity, and the fields are reassigned each time a view is created because
 * the instance is retained.
 */
package com.quavatra.bill.module.shop.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

public class StrategyFrament extends Fragment {
    private Context context;
    private TextView titleView;
    private ImageView backButton;
    private LinearLayout contentLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_strategy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained fragment outlives its activity: the views are built for the current one.
        context = getActivity();
        initViews(view);
        loadDefaultStrategy();
        setupBackClick();
    }

    public void initViews(View view) {
        backButton = (ImageView) view.findViewById(R.id.imgBack);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        contentLayout = (LinearLayout) view.findViewById(R.id.layoutStrategy);
    }

    public void loadDefaultStrategy() {
        // Only strategy id "1" is rendered here, which reads the asset strategy/strategy_1.txt.
        renderStrategy("1");
    }

    public void setupBackClick() {
        backButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View view) {
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Each array entry starts with a tag, TITLE, IMG or TEXT, and the one character after the tag
     * is skipped to get the payload; entries with any other prefix are ignored. Any exception
     * while reading or parsing is caught below, leaving whatever views were already added.
     */
    private void renderStrategy(String strategyId) {
        try {
            String strategyData = readAssetText(context, "strategy/strategy_" + strategyId + ".txt");
            JSONArray jsonArray = new JSONArray(strategyData);
            for (int i = 0; i < jsonArray.length(); i++) {
                String dataItem = jsonArray.getString(i);
                if (dataItem.startsWith("TITLE")) {
                    // For example "TITLE:Guide" yields "Guide"; each later TITLE entry overwrites
                    // the title.
                    titleView.setText(dataItem.substring("TITLE".length() + 1));
                } else if (dataItem.startsWith("IMG")) {
                    ImageView imageView = new ImageView(context);
                    contentLayout.addView(imageView);
                    // The payload names a PNG under the strategy asset folder: for "IMG:step1"
                    // Glide loads strategy/step1.png into the new view, which is already in the
                    // layout before the image arrives.
                    Glide.with(context).load("file:///android_asset/strategy/" + dataItem.substring("IMG".length() + 1) + ".png").into(imageView);
                } else if (dataItem.startsWith("TEXT")) {
                    // Inflated with no parent, so the root's layout_ attributes are not applied;
                    // addView gives it the LinearLayout's default layout params instead.
                    TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.textview_ad_text, null, false);
                    // Entries containing "font" anywhere are parsed as HTML; all others are shown
                    // as plain text.
                    if (dataItem.contains("font")) {
                        textView.setText(Html.fromHtml(dataItem.substring("TEXT".length() + 1)));
                    } else {
                        textView.setText(dataItem.substring("TEXT".length() + 1));
                    }
                    contentLayout.addView(textView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the asset in one read sized by available() and decodes it as UTF-8; on an IOException
     * the stack trace is printed and null is returned.
     */
    private String readAssetText(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        String text = null;
        try {
            InputStream is = assetManager.open(filePath);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            text = new String(buffer, "utf-8");
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }
}
