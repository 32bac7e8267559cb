/*
 * Shows one accounting tutorial, chosen by the TEACH_TAG extra. It reads a JSON array of strings
 * from an asset file and turns each entry into the title, an image or a paragraph, added in order
 * to a vertical container. loadTeach does the parsing and building, and readAsset supplies the raw
 * file text.
 */
package com.quavatra.bill.module.bill.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

/**
 * 记账教程的具体显示界面
 */
public class BillTeachActivity extends BaseSwipeBackActivity {

    private TextView titleText;
    private LinearLayout contentLayout;
    private ImageView backButton;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_bill_teach);

        initViews();

        initData();

        initListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleText = (TextView) findViewById(R.id.tvTitle);
        contentLayout = (LinearLayout) findViewById(R.id.layoutTeach);
    }

    private void initData() {
        // A tag of "2" makes loadTeach read bill_teach/teach_2.txt.
        String tag = getIntent().getStringExtra("TEACH_TAG");
        loadTeach(tag);
    }

    private void initListeners() {
        backButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                finish();
            }
        });
    }

    /**
     * 从assets目录中读取记账教程所有的内容，包括文本和图片，并放置到容器内
     *
     * @param tag 记账教程的标志
     */
    private void loadTeach(String tag) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("bill_teach/teach_");
            sb.append(tag);
            sb.append(".txt");

            String text = readAsset(context, sb.toString());
            JSONArray array = new JSONArray(text);

            // Entries are handled in array order, so images and paragraphs appear in the order
            // listed; an entry with no known prefix adds nothing.
            for (int i = 0; i < array.length(); i++) {
                String item = array.getString(i);
                if (item.startsWith("TITLE")) {
                    // The prefix plus one separator character is cut off: for "TITLE" the title
                    // text starts at index 6.
                    int prefixLength = "TITLE".length() + 1;
                    titleText.setText(item.substring(prefixLength));
                } else if (item.startsWith("IMG")) {
                    int prefixLength = "IMG".length() + 1;
                    ImageView imageView = new ImageView(context);
                    contentLayout.addView(imageView);
                    // The entry names a .jpg in the same assets folder, which Glide loads through
                    // the android_asset URI into the view just added.
                    String path = "file:///android_asset/bill_teach/" + item.substring(prefixLength) + ".jpg";
                    Glide.with(context).load(path).into(imageView);
                } else if (item.startsWith("TEXT")) {
                    int prefixLength = "TEXT".length() + 1;
                    // Each paragraph view is inflated from a layout without a parent and then
                    // added to the container below.
                    TextView textView = (TextView) LayoutInflater.from(context)
                            .inflate(R.layout.textview_ad_text, null, false);
                    //加粗显示步骤
                    if (item.contains("Step")) {
                        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    }
                    textView.setText(item.substring(prefixLength));
                    contentLayout.addView(textView);
                }
            }

        } catch (Exception e) {
            // Any failure, such as text that is not a JSON array, stops the loop and keeps
            // whatever entries were already added.
            e.printStackTrace();
        }
    }

    /**
     * 从assets目录中读取文件
     */
    private String readAsset(Context context, String file) {
        AssetManager assetManager = context.getAssets();

        String text = null;
        try {
            InputStream is = assetManager.open(file);

            // The whole file is read in one call into a buffer sized by available() and decoded as
            // UTF-8.
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);

            text = new String(buffer, "utf-8");
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On an IO error null is returned to loadTeach in place of the file text.
            text = null;
        }
        return text;
    }
}
