/*
 * Shows the caller's images full screen, one page each, and lets the user tick or untick the shown
 * one. openActivity puts the caller's two lists in static fields and the options in the intent,
 * and onCreate takes both back. onCreate, each page change and each toggle refresh the page
 * counter, the confirm count and the checkbox through updateViews. toggle adds to or removes from
 * the caller's selected list directly, so the caller sees the changes as soon as this screen
 * closes. onDestroy clears the static fields once the screen is finishing.
 */
package com.quavatra.bill.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavatra.bill.R;
import com.quavatra.bill.imageselector.entry.Image;

import java.util.ArrayList;

/**
 * 图片预览: the images one at a time (swipe between them). "选择" ticks or unticks the shown
 * image in the caller's selected list, edited in place. Both confirm and back finish with
 * RESULT_OK; the data's IS_CONFIRM tells confirm.
 */
public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed to startActivityForResult; the caller matches it in onActivityResult.
     */
    public static final int REQUEST_CODE = 18;
    /**
     * Result extra key: true when confirm closed the screen, false when back did.
     */
    public static final String IS_CONFIRM = "is_confirm";
    private static final String EXTRA_SINGLE = "is_single";
    private static final String EXTRA_MAX_COUNT = "max_select_count";
    private static final String EXTRA_POSITION = "position";

    // The caller's lists, handed over as they are: the selected one is edited in place
    private static ArrayList<Image> tmpImages;
    private static ArrayList<Image> tmpSelectImages;

    /**
     * Set in onCreate to the same list objects as the static fields, so changes to selectImages
     * reach the caller's list.
     */
    private ArrayList<Image> images;
    private ArrayList<Image> selectImages;
    private boolean single;
    private int maxCount;
    private ViewPager viewPager;
    private TextView backText;
    private TextView indicatorText;
    private TextView confirmText;
    private CheckBox selectBox;

    public static void openActivity(Activity activity, ArrayList<Image> images, ArrayList<Image> selectImages,
                                    boolean isSingle, int maxSelectCount, int position) {
        // The lists travel in statics, not as extras, so this screen works on the caller's own
        // list objects rather than copies.
        tmpImages = images;
        tmpSelectImages = selectImages;
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtra(EXTRA_SINGLE, isSingle);
        intent.putExtra(EXTRA_MAX_COUNT, maxSelectCount);
        intent.putExtra(EXTRA_POSITION, position);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = tmpImages;
        selectImages = tmpSelectImages;
        // The statics are null when the screen starts without going through openActivity.
        if (images == null || selectImages == null) {// 列表已丢失
            finish();
            return;
        }
        setContentView(R.layout.activity_image_preview);
        single = getIntent().getBooleanExtra(EXTRA_SINGLE, false);
        // A missing, zero or negative count becomes 1, e.g. extra 0 gives maxCount 1, so toggle's
        // limit and the "确定(n/1)" label stay meaningful.
        maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
        viewPager = (ViewPager) findViewById(R.id.vpImages);
        backText = (TextView) findViewById(R.id.tvBack);
        indicatorText = (TextView) findViewById(R.id.tvIndicator);
        confirmText = (TextView) findViewById(R.id.tvConfirm);
        selectBox = (CheckBox) findViewById(R.id.cbSelect);
        backText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        selectBox.setOnClickListener(this);

        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateViews();
            }
        });
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        // Page 0 is already current; an out-of-range position is ignored, e.g. 5 with 3 images
        // leaves the first page.
        if (position > 0 && position < images.size()) {
            viewPager.setCurrentItem(position, false);
        }
        // Needed because opening on page 0 fires no page change, so nothing else draws the first
        // state.
        updateViews();
    }

    @Override
    public void onClick(View v) {
        if (v == backText) {
            // Going through onBackPressed means the back text and the system back key both end in
            // finishWith(false).
            onBackPressed();
        } else if (v == confirmText) {
            finishWith(true);
        } else if (v == selectBox) {
            toggle();
        }
    }

    @Override
    public void onBackPressed() {
        finishWith(false);
    }

    /**
     * Always RESULT_OK, so the caller must read IS_CONFIRM to tell confirm from back; toggled
     * changes remain in its list either way.
     */
    private void finishWith(boolean confirm) {
        Intent data = new Intent();
        data.putExtra(IS_CONFIRM, confirm);
        setResult(RESULT_OK, data);
        finish();
    }

    private void toggle() {
        if (images.isEmpty()) {
            return;
        }
        Image image = images.get(viewPager.getCurrentItem());
        // contains and remove use Image.equals, so any Image with the same path counts as this
        // one.
        if (selectImages.contains(image)) {
            selectImages.remove(image);
        } else if (single) {
            selectImages.clear();
            selectImages.add(image);
        } else if (selectImages.size() >= maxCount) {
            Toast.makeText(this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
        } else {
            selectImages.add(image);
        }
        updateViews();
    }

    private void updateViews() {
        int position = viewPager.getCurrentItem();
        // Page index 2 of 5 shows "3/5"; an empty list shows "0/0".
        indicatorText.setText((images.isEmpty() ? 0 : position + 1) + "/" + images.size());
        confirmText.setText("确定(" + selectImages.size() + "/" + maxCount + ")");
        // The empty check keeps images.get from running on an empty list.
        selectBox.setChecked(!images.isEmpty() && selectImages.contains(images.get(position)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not cleared when the screen is only being recreated, e.g. on rotation, so onCreate finds
        // the lists again; skipped too when a later openActivity has already put other lists in
        // the statics.
        if (isFinishing() && tmpImages == images) {
            tmpImages = null;
            tmpSelectImages = null;
        }
    }

    /**
     * One page per image, built anew each time the pager asks and dropped when it lets go.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity is the
            // match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh ImageView per page; destroyItem takes it out of the container, so views are
            // not reused.
            ImageView imageView = new ImageView(PreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // a local path or the URL of an uploaded image
            Glide.with(PreviewActivity.this).load(images.get(position).getPath()).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
