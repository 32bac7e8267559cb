/*
 * Lets the user pick images from the device's MediaStore in a four-column grid and returns their
 * file paths. A background thread loads images, which the UI thread then swaps into the list.
 * selected holds the chosen Image objects in pick order, and that order sets the number on each
 * check mark. A cell tap either opens PreviewActivity with both lists or calls toggle directly.
 * When the preview returns, the grid and the confirm button are redrawn from selected, and the
 * preview's confirm flag finishes the picker too. toggle applies single mode and maxCount, and
 * confirm maps selected to paths.
 */
package com.quavatra.bill.imageselector;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavatra.bill.R;
import com.quavatra.bill.imageselector.entry.Image;

import java.io.File;
import java.util.ArrayList;

/**
 * 选择图片: the device's images (MediaStore), newest first, four a row. A tap on the check mark
 * selects; a tap on the image previews it (or selects, without preview). Confirm returns the
 * chosen paths as an ArrayList<String> under SELECT_RESULT with RESULT_OK.
 */
public class ImagePickerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extras read in onCreate. Single defaults to false, preview to true and the maximum
     * count to 1.
     */
    public static final String EXTRA_SINGLE = "is_single";
    public static final String EXTRA_CAN_PREVIEW = "can_preview";
    public static final String EXTRA_MAX_COUNT = "max_select_count";
    public static final String SELECT_RESULT = "select_result";
    private static final int COLUMNS = 4;

    private boolean single;
    private boolean canPreview;
    private int maxCount;
    private TextView backText;
    private TextView confirmText;
    private TextView noImageText;
    private ImageAdapter adapter;
    /**
     * images is in query order, newest first; selected is in pick order.
     */
    private ArrayList<Image> images = new ArrayList<>();
    private ArrayList<Image> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        single = getIntent().getBooleanExtra(EXTRA_SINGLE, false);
        canPreview = getIntent().getBooleanExtra(EXTRA_CAN_PREVIEW, true);
        // At least 1, so 0 or a negative extra becomes 1.
        maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1));
        backText = (TextView) findViewById(R.id.tvBack);
        confirmText = (TextView) findViewById(R.id.tvConfirm);
        noImageText = (TextView) findViewById(R.id.tvNoImage);
        GridView gridView = (GridView) findViewById(R.id.gvImages);
        backText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
        adapter = new ImageAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (canPreview) {
                    // The preview receives both lists plus the tapped position.
                    PreviewActivity.openActivity(ImagePickerActivity.this, images, selected, single, maxCount, position);
                } else {
                    toggle(images.get(position));
                }
            }
        });
        // Run before loading, so the button starts as 确定(0/max), disabled and faded.
        updateConfirm();
        loadImages();
    }

    @Override
    public void onClick(View v) {
        if (v == backText) {
            finish();
        } else if (v == confirmText) {
            // An empty selection does nothing even if the button is clicked.
            if (!selected.isEmpty()) {
                confirm();
            }
        }
    }

    /**
     * Queries MediaStore off the main thread.
     */
    private void loadImages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query runs off the main thread. images changes only inside runOnUiThread,
                // because the adapter reads it on the UI thread.
                final ArrayList<Image> list = queryImages();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        images.clear();
                        images.addAll(list);
                        adapter.notifyDataSetChanged();
                        noImageText.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    private ArrayList<Image> queryImages() {
        ArrayList<Image> list = new ArrayList<>();
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(contentUri, projection, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor yields an empty list. Column indexes follow the projection: 0 id, 1
            // path, 2 date added, 3 name, 4 MIME type.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Rows with no path, or whose file is no longer on disk, are skipped.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                // DATE_ADDED is in seconds, so multiplying by 1000 gives milliseconds. The content
                // Uri is built from the row id.
                list.add(new Image(path, cursor.getLong(2) * 1000, cursor.getString(3), cursor.getString(4),
                        ContentUris.withAppendedId(contentUri, cursor.getLong(0))));
            }
        } catch (Exception e) {// 没有存储权限等
            // Any failure returns whatever rows were collected so far; the cursor is closed in
            // finally either way.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private void toggle(Image image) {
        // The lookup relies on Image equality. A selected image is removed. Single mode replaces
        // the choice and ignores maxCount. At the limit, e.g. maxCount 3 with 3 chosen, a new tap
        // only shows a toast and redraws nothing.
        if (selected.contains(image)) {
            selected.remove(image);
        } else if (single) {
            selected.clear();
            selected.add(image);
        } else if (selected.size() >= maxCount) {
            Toast.makeText(this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(image);
        }
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        // Shows the count over the limit, e.g. 确定(2/9).
        confirmText.setText("确定(" + selected.size() + "/" + maxCount + ")");
        confirmText.setEnabled(!selected.isEmpty());
        confirmText.setAlpha(selected.isEmpty() ? 0.5f : 1f);
    }

    private void confirm() {
        ArrayList<String> paths = new ArrayList<>();
        for (Image image : selected) {
            paths.add(image.getPath());
        }
        finishWith(paths);
    }

    private void finishWith(ArrayList<String> paths) {
        Intent data = new Intent();
        data.putStringArrayListExtra(SELECT_RESULT, paths);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the preview, cancel included, redraws from selected. Only IS_CONFIRM
        // true finishes the picker with the paths.
        if (requestCode == PreviewActivity.REQUEST_CODE) {
            adapter.notifyDataSetChanged();
            updateConfirm();
            if (data != null && data.getBooleanExtra(PreviewActivity.IS_CONFIRM, false)) {
                confirm();
            }
        }
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_image_picker, parent, false);
                // 正方形格子: screen width less the 2dp spacings, over the columns
                float density = getResources().getDisplayMetrics().density;
                // Example: width 1080px at density 3 gives (1080 - 3 * 2 * 3) / 4 = 265.5, so
                // cells are 265px. Only new cells get this; recycled ones keep their params.
                int size = (int) ((getResources().getDisplayMetrics().widthPixels - (COLUMNS - 1) * 2 * density) / COLUMNS);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            }
            final Image image = images.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.ivImage);
            TextView checkText = (TextView) convertView.findViewById(R.id.tvCheck);
            // Loads on every bind, so a recycled cell gets a new request for its new image.
            Glide.with(ImagePickerActivity.this).load(new File(image.getPath())).centerCrop().into(imageView);
            // The check mark shows the 1-based pick order, e.g. the third chosen image shows "3".
            int index = selected.indexOf(image);
            if (index >= 0) {
                checkText.setText(String.valueOf(index + 1));
                checkText.setBackgroundColor(getResources().getColor(R.color.title_bg_color));
            } else {
                checkText.setText("");
                checkText.setBackgroundColor(getResources().getColor(R.color.write_bill_mask));
            }
            // A tap on the check mark always toggles, while a tap on the cell previews when
            // canPreview is set.
            checkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(image);
                }
            });
            return convertView;
        }
    }
}
