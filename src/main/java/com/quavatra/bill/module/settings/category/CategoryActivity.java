/*
 * Creates one custom category: the user types a name and picks an icon from a grid whose size and
 * image set depend on the "mode" extra. The grid's adapter reads mode and selectedIcon for each
 * cell, so a tap only has to update selectedIcon and redraw. Saving rejects an empty name, stores
 * the category with a 1-based icon number and the mode as its type, and closes the page.
 */
package com.quavatra.bill.module.settings.category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.bill.R;

/**
 * Adds a custom category (a name and an icon) for the type given by the extra "mode".
 */
public class CategoryActivity extends BaseSwipeBackActivity {

    /**
     * 0 selects expense icons; any other value gives the income set and is stored as the type.
     */
    private int mode;
    /**
     * 0-based grid position of the chosen icon; the first icon is selected by default.
     */
    private int selectedIcon = 0;
    private EditText nameEdit;
    private IconAdapter iconAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        mode = getIntent().getIntExtra("mode", 0);
        nameEdit = (EditText) findViewById(R.id.etName);
        GridView iconGrid = (GridView) findViewById(R.id.gridIcon);
        iconAdapter = new IconAdapter();
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIcon = position;
                // Redraws the whole grid so the highlight moves off the old icon.
                iconAdapter.notifyDataSetChanged();
            }
        });
        BaseClickListener clickListener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                if (v.getId() == R.id.tvSave) {
                    save();
                } else {
                    finish();
                }
            }
        };
        findViewById(R.id.tvBack).setOnClickListener(clickListener);
        findViewById(R.id.tvSave).setOnClickListener(clickListener);
    }

    private void save() {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show("请输入分类名称");
            return;
        }
        CategoryModel category = new CategoryModel();
        category.name = name;
        // Stored 1-based to match the drawable numbers, e.g. grid position 0 becomes icon 1
        // (jz_1).
        category.picIndex = selectedIcon + 1;
        category.type = mode;
        // Finishes without setting a result; the caller has to reload categories itself.
        DatabaseHelper.save(category);
        finish();
    }

    /** The icons of the type: jz_1..jz_28 for expense, sr_1..sr_5 for income. */
    private class IconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Must match how many jz_/sr_ drawables exist, or getIdentifier finds none and the
            // cell is blank.
            return mode == 0 ? 28 : 5;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = convertView == null ? new ImageView(CategoryActivity.this) : (ImageView) convertView;
            int size = getResources().getDimensionPixelSize(R.dimen.category_icon_size);
            imageView.setLayoutParams(new AdapterView.LayoutParams(size, size));
            // E.g. expense mode with position 2 selected gives "jz_3_click"; the other cells use
            // their "_normal" image.
            String name = (mode == 0 ? "jz_" : "sr_") + (position + 1) + (position == selectedIcon ? "_click" : "_normal");
            imageView.setImageResource(getResources().getIdentifier(name, "drawable", getPackageName()));
            // Resource 0 clears the background, which matters when a recycled cell was previously
            // the selected one.
            imageView.setBackgroundResource(position == selectedIcon ? R.drawable.bg_them_cycle : 0);
            return imageView;
        }
    }
}
