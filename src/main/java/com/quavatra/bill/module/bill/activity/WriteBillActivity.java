/*
 * Runs the screen for entering a new income or expense record, or for editing one passed in the
 * "bill" extra. onCreate builds the views, then initData loads the record, its asset, the
 * recent-category header, the category grid and the numeric keyboard, and then bindListeners wires
 * the remaining controls; later steps read fields that earlier steps set. Every handler writes
 * into the shared bill object, and the keyboard runs a small add/subtract calculator held in
 * runningTotal, pendingOperator and currentOperand. Saving checks the input, uploads local image
 * paths as AVFile, stores the bill through DatabaseHelper and posts an event, and EventBus
 * messages then close the screen or move the guide on.
 */
package com.quavatra.bill.module.bill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.widget.EventCallback;
import com.quavatra.base.listener.KeyboardVisibilityHelper;
import com.quavatra.base.event.MessageEvent;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtils;
import com.quavatra.base.util.StorageManager;
import com.quavatra.base.util.GuideOverlay;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.view.HeaderFooterGridView;
import com.quavatra.base.view.datepicker.DatePickerListener;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.bill.R;
import com.quavatra.bill.imageselector.PreviewActivity;
import com.quavatra.bill.imageselector.entry.Image;
import com.quavatra.bill.imageselector.utils.ImagePickerBuilder;
import com.quavatra.bill.module.bill.helper.BillNameResolver;
import com.quavatra.bill.module.bill.service.AssetSyncService;
import com.quavatra.bill.module.bill.manager.AccountManager;
import com.quavatra.bill.module.bill.controller.ExtraLayoutController;
import com.quavatra.bill.module.bill.model.AssetsModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.view.NumberKeyBoard;
import com.quavatra.bill.module.settings.category.CategoryActivity;
import com.quavatra.bill.module.settings.category.CategoryModel;
import com.quavatra.bill.module.settings.category.CategoryRepository;
import com.quavatra.bill.vip.VipChecker;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * A single onClick serves the tabs, the cancel and save buttons, the date, the image area and the
 * asset label, and tells them apart by comparing the view reference with each field.
 */
public class WriteBillActivity extends BaseSwipeBackActivity implements View.OnClickListener {
    /**
     * Stays null for a new record. When editing, it holds the record as it was received, so that
     * isUpdateBill and isUpdateAssets can compare the edited bill against it.
     */
    private BillModel originalBill;
    private Context context;
    private Resources resources;
    private TextView incomeTab;//收入
    private TextView expenseTab;//支出
    private TextView cancelButton;//取消
    private TextView saveButton;//保存
    private TextView dateText;//日期
    private TextView assetsText;//支出途径
    private TextView imageCountText;//图片Count
    private RelativeLayout imageLayout;
    private HeaderFooterGridView categoryGrid;
    private CategoryAdapter categoryAdapter;
    private EditText noteEdit;
    private EditText amountEdit;
    private TextView emptyView;
    private RelativeLayout guideLayout;//引导布局
    private PermissionChecker permissionHelper;//动态权限检测
    private Dialog noticeDialog;
    /**
     * These values are stored in bill.type, passed to CategoryRepository.getCategories and sent to
     * CategoryActivity as the "mode" extra.
     */
    private final int TYPE_EXPENSE = 0;//支出
    private final int TYPE_INCOME = 1;//收入
    private final int TYPE_ASSET = 2;
    /**
     * Starts at -1, so the first selectType call never returns early and always loads categories.
     */
    private int currentType = -1;//当前类型
    /**
     * Position in the category grid adapter, after the header offset is removed, or -1 when
     * nothing in the grid is chosen. The last adapter position is the custom-category cell, and
     * save refuses it as a selection.
     */
    private int selectedIndex = -1;//选择类型
    /**
     * The record being edited. Handlers write into it directly, and saveBill persists this same
     * object.
     */
    private BillModel bill;//记录实体类
    /**
     * Index of the chosen child in categoryLayout (the recent-category header row), or -1. Header
     * and grid selections exclude each other: choosing one resets the other to -1.
     */
    private int selectedCategoryIndex = -1;
    /**
     * Expense records, newest first, loaded by loadRecentCategories to find recently used names.
     */
    private List<BillModel> recentBills;
    private String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};//动态权限
    /**
     * Shared by initData and the date picker callback, so the label always shows the day part of
     * bill.time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");//日期格式
    private LinearLayout categoryLayout;
    private LinearLayout keyboardLayout;//键盘布局
    private NumberKeyBoard keyboardView;//键盘
    private Keyboard keyboard;//键盘
    /**
     * Inflated once in initViews. selectType adds it to the grid as a header or removes it.
     */
    private View categoryHeader = null;
    /**
     * At most five distinct names taken from recent expense records. Its size decides whether the
     * header row exists and whether grid positions are shifted.
     */
    private List<CategoryModel> categories = new ArrayList<>();
    private UIDatePicker datePicker;
    /**
     * Maps AssetsModel.type to a prefix for the asset label. A type with no entry shows the asset
     * name alone.
     */
    private HashMap<Integer, String> assetTypeNames = new HashMap<>(5);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Paired with the unregister in onDestroy. onReceiveMsg only gets events while the
        // activity is registered.
        EventBus.getDefault().register(this);
        resources = context.getResources();
        setContentView(R.layout.activity_write_bill);
        // initViews must come first because initData writes into those views. initData also
        // creates categoryAdapter and the keyboard fields, which bindListeners and onResume use.
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        expenseTab = (TextView) findViewById(R.id.zhichu);
        incomeTab = (TextView) findViewById(R.id.shouru);
        cancelButton = (TextView) findViewById(R.id.cancel);
        saveButton = (TextView) findViewById(R.id.save);
        dateText = (TextView) findViewById(R.id.tvDayOfMonth);
        assetsText = (TextView) findViewById(R.id.tvAssets);
        imageCountText = (TextView) findViewById(R.id.tvImgCount);
        imageLayout = (RelativeLayout) findViewById(R.id.layoutImg);
        categoryGrid = (HeaderFooterGridView) findViewById(R.id.gridview);
        noteEdit = (EditText) findViewById(R.id.edit);
        amountEdit = (EditText) findViewById(R.id.writevalue);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
        guideLayout = (RelativeLayout) findViewById(R.id.layoutGuide);
        // Inflated with no parent because selectType attaches it to the grid as a header view
        // later.
        categoryHeader = LayoutInflater.from(context).inflate(R.layout.view_category_header, null);
        categoryLayout = (LinearLayout) categoryHeader.findViewById(R.id.layoutCategory);
    }

    private void initData() {
        // Cleared before filling so the table holds exactly these six entries.
        assetTypeNames.clear();
        assetTypeNames.put(1, "借记卡");
        assetTypeNames.put(2, "信用卡");
        assetTypeNames.put(3, "电子钱包");
        assetTypeNames.put(4, "负债");
        assetTypeNames.put(5, "债权");
        assetTypeNames.put(6, "其他资产");
        // An edit gets the record from the "bill" extra and also keeps it in originalBill for
        // change detection. Without the extra, a new record is made with the current time.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("bill") != null) {
            bill = (BillModel) getIntent().getExtras().get("bill");
            originalBill = (BillModel) getIntent().getExtras().get("bill");
        } else {
            bill = new BillModel();
            bill.time = System.currentTimeMillis();//设置时间
        }
        // Replaces the asset reference with the row stored locally. If the bill carries an asset,
        // the row is found by objectId. If not, the first asset whose "values" column contains the
        // bill's objectId is used.
        try {
            if (bill.assets != null) {
                bill.assets = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("objectId", bill.assets.objectId).queryForFirst();
            } else {
                bill.assets = DatabaseHelper.queryBuilder(AssetsModel.class).where().like("values", "%" + bill.objectId + "%").queryForFirst();
            }
            // originalBill is resolved the same way, so a later comparison sets like against like.
            if (originalBill != null) {
                if (originalBill.assets != null) {
                    originalBill.assets = DatabaseHelper.queryBuilder(AssetsModel.class).where().eq("objectId", originalBill.assets.objectId).queryForFirst();
                } else {
                    originalBill.assets = DatabaseHelper.queryBuilder(AssetsModel.class).where().like("values", "%" + originalBill.objectId + "%").queryForFirst();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Builds the label as "<type prefix>-<name>" plus "(cardNum)" when there is a card number,
        // then shrinks the text to 8sp. For example, type 2 with name A and cardNum 1234 gives
        // "信用卡-A(1234)".
        if (bill.assets != null) {
            String assertType = assetTypeNames.get(bill.assets.type);
            String assertName;
            if (TextUtils.isEmpty(assertType)) {
                assertName = bill.assets.name;
            } else {
                assertName = assertType + "-" + bill.assets.name;
            }
            if (!TextUtils.isEmpty(bill.assets.cardNum)) {
                assertName += "(" + bill.assets.cardNum + ")";
                assetsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            }
            assetsText.setText(assertName);
        } else {
            // With no asset, the prompt follows the record type: expense records get the expense
            // prompt and every other type gets the income prompt.
            assetsText.setText(bill.type == TYPE_EXPENSE ? "支出途径  >" : "收入途径  >");
        }

        // billImg is a JSON array string of image paths or URLs. A string shorter than 5
        // characters, such as "[]" (length 2), counts as no images. If the string does not parse,
        // the count badge is hidden.
        if (!TextUtils.isEmpty(bill.billImg) && bill.billImg.length() >= 5) {
            imageCountText.setVisibility(View.VISIBLE);
            try {
                JSONArray jsonArray = new JSONArray(bill.billImg);
                imageCountText.setText("" + jsonArray.length());
            } catch (Exception e) {
                e.printStackTrace();
                imageCountText.setVisibility(View.GONE);
            }
        } else {
            imageCountText.setVisibility(View.GONE);
        }

        // Maps the names "礼金" and "其他" to the names the grid shows ("随礼", "其他支出", "其他收入"), so the
        // name lookup further down can match a grid cell.
        if (bill.type == TYPE_EXPENSE) {//礼金、其他->随礼、其他支出
            if ("礼金".equals(bill.name)) {
                bill.name = "随礼";
            } else if ("其他".equals(bill.name)) {
                bill.name = "其他支出";
            }
        } else {
            if ("其他".equals(bill.name)) {
                bill.name = "其他收入";
            }
        }

        // Must run before selectType, because selectType adds the header only when categories is
        // not empty.
        loadRecentCategories();

        dateText.setText(dateFormat.format(new Date()));

        noteEdit.setCursorVisible(false);

        // Overwrites the label with the record's own date, which is today for a new record.
        Date date = new Date(bill.time);//设置日期
        dateText.setText(dateFormat.format(date));
        noteEdit.setText(bill.extra);

        categoryAdapter = new CategoryAdapter();
        // Runs before setAdapter, so the adapter already holds the categories for this type and
        // the header is already decided.
        selectType(bill.type);
        categoryGrid.setAdapter(categoryAdapter);

        // Lets BillNameResolver derive the name from nameIndex when it reports that the record
        // needs it. This happens before the grid lookup uses bill.name.
        if (BillNameResolver.needResolveName(bill)) {
            bill.name = BillNameResolver.resolveName(bill.type, bill.nameIndex);
        }

        // Seeds the calculator with the stored amount so that editing starts from it. The cursor
        // goes to the end so that keys append.
        if (bill.value != 0) {
            runningTotal = bill.value;
            amountEdit.setText(PrefUtils.formatDouble(bill.value));
            amountEdit.setSelection(amountEdit.getText().length());
        }

        // Stops one short of getCount() so the trailing custom cell is never matched. The first
        // cell whose name equals bill.name becomes selectedIndex.
        for (int i = 0; i < categoryAdapter.getCount() - 1; i++) {
            if (categoryAdapter.getCategory(i).name.equals(bill.name)) {
                selectedIndex = i;
                break;
            }
        }

        new ExtraLayoutController(this, findViewById(R.id.extralayout)).init();

        // Creates keyboardLayout, which the soft-keyboard listener in bindListeners shows and
        // hides.
        setupKeyboard();

        // If counting fails, count stays 0, so only the preference flag decides whether the guide
        // is shown.
        long count = 0;
        try {
            count = DatabaseHelper.queryBuilder(BillModel.class).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        String showGuide = PrefUtils.getString("show_guide");
        // Shows the first guide image only when no bill exists and the flag was never set. Both
        // branches set "show_guide", so it is shown at most once.
        if (count == 0 && TextUtils.isEmpty(showGuide)) {
            ImageView guideView = new ImageView(this);
            // The tag 10002 is the same as the event code onReceiveMsg handles to show the next
            // guide image.
            guideView.setTag(10002);
            guideView.setImageResource(R.drawable.bg_guide_2);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(860, 280);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(DensityUtils.dp2px(10), DensityUtils.dp2px(110), 0, 0);
            GuideOverlay.show(guideLayout, guideView);
            guideView.setLayoutParams(params);
            PrefUtils.putString("show_guide", "success");
        } else {
            PrefUtils.putString("show_guide", "success");
            GuideOverlay.show(guideLayout, null);
        }

    }

    /**
     * Builds the recent-category row from expense records, newest first. It keeps up to five
     * distinct non-empty names, one clickable icon each, added to categoryLayout in order.
     */
    private void loadRecentCategories() {
        try {
            QueryBuilder queryBuilder = DatabaseHelper.queryBuilder(
                    BillModel.class);
            // Only expense records are read, which matches the header being shown only on the
            // expense tab.
            queryBuilder.where().eq("type", TYPE_EXPENSE);
            recentBills = queryBuilder
                    .orderBy("time", false)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        categories.clear();
        String nameStr = "";
        // Distinct names are tracked by concatenating them into nameStr. The loop stops as soon as
        // five categories have been collected.
        for (BillModel bill : recentBills) {
            if (!TextUtils.isEmpty(bill.name) && !nameStr.contains(bill.name)) {
                nameStr += bill.name;
                CategoryModel category = new CategoryModel();
                category.name = bill.name;
                category.picIndex = bill.picIndex;
                categories.add(category);
            }
            if (categories.size() >= 5) {
                break;
            }
        }

        if (categories != null && categories.size() > 0) {
            for (int i = 0; i < categories.size(); i++) {
                final CategoryModel categoryInfo = categories.get(i);
                final int index = i;
                RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.weather_item, null);
                item.setTag(categoryInfo);
                // Each item takes a fifth of the screen width, so five items fill one row.
                item.setLayoutParams(new LinearLayout.LayoutParams(AppConfig.screenWidth / 5, LinearLayout.LayoutParams.WRAP_CONTENT));
                final ImageView imageView = (ImageView) item.findViewById(R.id.img);
                TextView nameView = (TextView) item.findViewById(R.id.text);
                // Renames the category model itself, and that model is also the item's tag, so
                // save later reads the renamed value.
                if ("礼金".equals(categoryInfo.name)) {
                    categoryInfo.name = "随礼";
                } else if ("其他".equals(categoryInfo.name)) {
                    categoryInfo.name = "其他支出";
                }
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(categoryInfo.name);
                // The skin's drawable is used first. If the skin has none, the packaged drawable
                // with the same name "jz_<picIndex>_normal" is used.
                Drawable normal = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("jz_" + categoryInfo.picIndex + "_normal");
                if (normal == null) {
                    normal = resources.getDrawable(resources.getIdentifier("jz_" + categoryInfo.picIndex + "_normal", "drawable", context.getPackageName()));
                }
                Drawable click = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("jz_" + categoryInfo.picIndex + "_click");
                if (click == null) {
                    click = resources.getDrawable(resources.getIdentifier("jz_" + categoryInfo.picIndex + "_click", "drawable", context.getPackageName()));
                }
                imageView.setBackground(null);
                imageView.setImageDrawable(normal);//初始化设置默认
                // Both states are cached on the view so that a later click elsewhere can restore
                // the normal icon without resolving it again.
                imageView.setTag(R.id.img_normal, normal);//缓存默认
                imageView.setTag(R.id.img_click, click);//缓存选中
                item.setOnClickListener(new BaseClickListener() {
                    @Override
                    public void onViewClick(View v) {
                        // Clicking the already selected item does nothing.
                        if (selectedCategoryIndex != index) {//防止重复点击
                            if (selectedCategoryIndex != -1) {//如果选择的不等于-1重置之前点击item的图片
                                //重置之前的
                                ImageView preImage = (ImageView) ((RelativeLayout) categoryLayout.getChildAt(selectedCategoryIndex)).getChildAt(0);
                                preImage.setBackground(null);
                                preImage.setImageDrawable((Drawable) preImage.getTag(R.id.img_normal));
                            }
                            selectedCategoryIndex = index;//赋值当前选中的Index
                            Drawable select = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("bg_them_cycle");
                            if (select == null) {
                                select = resources.getDrawable(R.drawable.bg_them_cycle);
                            }
                            imageView.setBackground(select);
                            imageView.setImageDrawable((Drawable) imageView.getTag(R.id.img_click));
                            // Clears the grid selection so that only the header choice is active,
                            // and refreshes the grid to remove its highlight.
                            selectedIndex = -1;//数据初始化-1
                            categoryAdapter.notifyDataSetChanged();//刷新全局
                        }
                    }
                });
                categoryLayout.addView(item);
            }
        }
    }

    /**
     * Wires the listeners that were not set up in initData. It needs bill and keyboardLayout, so
     * it must run after initData.
     */
    private void bindListeners() {
        expenseTab.setOnClickListener(this);
        incomeTab.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        dateText.setOnClickListener(this);
        imageLayout.setOnClickListener(this);
        // When the record already has an asset at startup, the asset label gets no click listener,
        // so the asset cannot be chosen again from this screen.
        if (bill.assets != null) {
            assetsText.setOnClickListener(null);
        } else {
            assetsText.setOnClickListener(this);
        }

        noteEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteEdit.requestFocus();//输入点击请求焦点-弹出键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(noteEdit, 0);
            }
        });

        // Tapping the hint text acts like tapping the note field, which focuses it and opens the
        // soft keyboard.
        findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {//默认提示文字点击-触发记录输入
            @Override
            public void onClick(View v) {
                noteEdit.performClick();
            }
        });

        categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On the expense tab with a header present, the header comes before the cells in
                // the position count, so 5 is subtracted to get the adapter position.
                if (currentType == TYPE_EXPENSE && categories.size() > 0) {// 因为支出有GridView的头部
                    position -= 5;
                }
                // The last cell opens CategoryActivity for the current type. onResume reloads the
                // grid when this screen comes back.
                if (position == categoryAdapter.getCount() - 1) {
                    Intent intent = new Intent(WriteBillActivity.this, CategoryActivity.class);
                    intent.putExtra("mode", currentType);
                    startActivity(intent);
                } else {
                    // A grid choice highlights the cell and resets any header icon, so the two
                    // selections stay exclusive.
                    selectedIndex = position;
                    categoryAdapter.notifyDataSetChanged();
                    if (selectedCategoryIndex != -1) {//如果选择的不等于-1需要重置之前点击item的图片
                        ImageView imageView = (ImageView) ((RelativeLayout) categoryLayout.getChildAt(selectedCategoryIndex)).getChildAt(0);
                        imageView.setBackground(null);
                        imageView.setImageDrawable((Drawable) imageView.getTag(R.id.img_normal));
                    }
                    selectedCategoryIndex = -1;//保证移除后不能选择成功
                }
            }
        });

        // Only one keyboard is visible at a time. The soft keyboard hides the number pad and shows
        // the note cursor, and closing it reverses both.
        KeyboardVisibilityHelper.setListener(this, new KeyboardVisibilityHelper.KeyboardVisibilityListener() {
            @Override
            public void onKeyboardShow(int totalOffset) {// 软键盘弹出，隐藏数字键盘
                keyboardLayout.setVisibility(View.GONE);
                noteEdit.setCursorVisible(true);
            }

            @Override
            public void onKeyboardHide(int totalOffset) {// 软键盘收起，显示数字键盘
                keyboardLayout.setVisibility(View.VISIBLE);
                noteEdit.setCursorVisible(false);
            }
        });
    }

    /**
     * Switches between the expense and income tabs. It reloads the categories, shows the header
     * only for expense when recent categories exist, restyles both tabs from the skin, and updates
     * the asset prompt when no asset is chosen. Choosing the tab that is already active does
     * nothing.
     */
    private void selectType(int type) {
        if (currentType == type) {
            return;
        }
        currentType = type;
        categoryAdapter.loadCategories();
        if (currentType == TYPE_INCOME) {
            // Income never shows the recent-expense header.
            if (categoryGrid.getHeaderViewsCount() > 0) {
                categoryGrid.removeHeaderView(categoryHeader);
            }
            incomeTab.setBackgroundDrawable(com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_choose"));
            incomeTab.setTextColor(com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
            expenseTab.setBackgroundDrawable(com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_normal"));
            expenseTab.setTextColor(getResources().getColor(R.color.white));
            if (bill.assets == null) {
                assetsText.setText("收入途径  >");
            }
        } else {
            // The header is added only once. When categories is empty, no header is added and grid
            // positions need no offset.
            if (categoryGrid.getHeaderViewsCount() == 0 && categories.size() > 0) {
                categoryGrid.addHeaderView(categoryHeader);
            }
            incomeTab.setBackgroundDrawable(com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("right_category_normal"));
            incomeTab.setTextColor(getResources().getColor(R.color.white));
            expenseTab.setBackgroundDrawable(com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("left_category_choose"));
            expenseTab.setTextColor(com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
            if (bill.assets == null) {
                assetsText.setText("支出途径  >");
            }
        }
        // Refreshes the grid so it shows the categories just loaded.
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Value of the amount expression so far. While the text is a plain number it matches the text.
     * Once an operator is typed it holds the left operand, and settlePendingOperand adds in the
     * right one.
     */
    private double runningTotal = 0;
    /**
     * Either "+" or "-" while an operator waits to be settled, otherwise empty. Empty switches the
     * confirm key to the save label.
     */
    private String pendingOperator = "";
    /**
     * Digits typed after the latest operator: null before any operator, "" right after one. Digits
     * are appended only when it is not null, so the first number exists only in the text.
     */
    private String currentOperand = null;
    /**
     * Temporary holder for the parsed right operand. It is reset to 0 after every use.
     */
    private double pendingValue = 0;

    /**
     * Attaches R.xml.keyboard_number to the number pad. Its listener edits amountEdit at the
     * cursor, keeps the calculator fields in step with the text, and enforces limits of 8 integer
     * digits and 2 decimal places.
     */
    private void setupKeyboard() {
        keyboardLayout = (LinearLayout) findViewById(R.id.layoutKeyboard);
        keyboardView = (NumberKeyBoard) findViewById(R.id.numKeyboard);
        keyboard = new Keyboard(context, R.xml.keyboard_number);
        keyboardView.setKeyboard(keyboard);// 给键盘View设置键盘
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                Editable editable = amountEdit.getText();
                // Comparisons use the text with spaces and commas removed, but edits are made on
                // editable at the cursor position.
                String currentString = editable.toString().trim().replaceAll(",", "");
                int start = amountEdit.getSelectionStart();
                // Deleting removes the character before the cursor and shortens currentOperand. If
                // the text becomes empty, the whole calculator resets. If an operator is still in
                // the text, the state is left alone. Otherwise the text is parsed back into
                // runningTotal. For example, "12+3" then delete gives "12+" with the state
                // unchanged, and a second delete gives "12", sets runningTotal to 12 and clears
                // the operator.
                if (primaryCode == Keyboard.KEYCODE_DELETE) {// 回退
                    if (editable != null && currentString.length() > 0) {
                        if (start > 0)
                            editable.delete(start - 1, start);

                        if (!TextUtils.isEmpty(currentOperand)) {
                            currentOperand = currentOperand.substring(0, currentOperand.length() - 1);
                        }

                        String tmpText = amountEdit.getText().toString().trim().replaceAll(",", "");
                        if (TextUtils.isEmpty(tmpText)) {
                            runningTotal = 0;
                            pendingOperator = "";
                            currentOperand = null;
                            return;
                        } else if (tmpText.endsWith("+") || tmpText.endsWith("-")) {// 末尾是运算符无效
                            return;
                        } else if (tmpText.contains("+")) {// 包含+
                            return;
                        } else if (tmpText.contains("-") && !tmpText.startsWith("-")) {// 包含-不是起始位置
                            return;
                        } else {
                            try {
                                runningTotal = new BigDecimal(tmpText).doubleValue();
                                currentOperand = null;
                                pendingValue = 0;
                                pendingOperator = "";
                            } catch (NumberFormatException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else if (primaryCode == -3525) {// 完成
                    if (isSaveMode()) {
                        saveButton.performClick();
                    } else {
                        settlePendingOperand();
                    }
                } else if (primaryCode == '+') {// 按下加号
                    if (TextUtils.isEmpty(currentString)) {
                        return;
                    }
                    try {
                        // new BigDecimal throws on text that contains an operator, and the catch
                        // swallows that, so the size limit only applies to a plain number.
                        if (new BigDecimal(currentString).doubleValue() > 10000000) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (currentString.endsWith("+")) {
                        return;
                    }
                    if (currentString.endsWith("-")) {
                        if (start > 0) {
                            editable.delete(start - 1, start);
                        }
                    }
                    // An operator followed by a lone dot, as in "12+.", is removed along with the
                    // dot, and the cursor moves back two places before the new operator goes in.
                    if (currentString.endsWith("-.") || currentString.endsWith("+.")) {
                        if (start > 2) {
                            editable.delete(start - 2, start);
                            start -= 2;
                        }
                    }

                    // Chained operators first settle a pending subtraction, so "20-5" then "+"
                    // shows "15" and not "20-5+".
                    if ("-".equals(pendingOperator)) {
                        if (!TextUtils.isEmpty(currentOperand) && !".".equals(currentOperand)) {
                            pendingValue = new BigDecimal(currentOperand).doubleValue();
                        }
                        runningTotal -= pendingValue;
                        currentOperand = "";
                        pendingValue = 0;

                        editable.clear();
                        editable.insert(0, PrefUtils.formatDouble(runningTotal));
                        start = PrefUtils.formatDouble(runningTotal).length();
                    }

                    // Adds the typed right operand, or 0 if none or only "." was typed, then
                    // records "+" as pending and starts a fresh empty operand.
                    if (!TextUtils.isEmpty(currentOperand) && !".".equals(currentOperand)) {
                        pendingValue = new BigDecimal(currentOperand).doubleValue();
                    }
                    runningTotal += pendingValue;
                    pendingOperator = "+";
                    currentOperand = "";
                    pendingValue = 0;

                    // If the text still shows an earlier "+" expression, it is replaced by the
                    // formatted total so that only one operator is ever visible.
                    if (editable.toString().contains("+")) {
                        editable.clear();
                        editable.insert(0, PrefUtils.formatDouble(runningTotal));
                        start = PrefUtils.formatDouble(runningTotal).length();
                    }
                    editable.insert(start, Character.toString((char) primaryCode));

                } else if (primaryCode == '-') {// 按下减号
                    if (TextUtils.isEmpty(currentString)) {
                        return;
                    }
                    try {
                        if (new BigDecimal(currentString).doubleValue() > 10000000) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (currentString.endsWith("-")) {
                        return;
                    }
                    if (currentString.endsWith("+")) {
                        if (start > 0)
                            editable.delete(start - 1, start);
                    }
                    if (currentString.endsWith("-.") || currentString.endsWith("+.")) {
                        if (start > 2) {
                            editable.delete(start - 2, start);
                            start -= 2;
                        }
                    }

                    if ("+".equals(pendingOperator)) {
                        if (!TextUtils.isEmpty(currentOperand) && !".".equals(currentOperand)) {
                            pendingValue = new BigDecimal(currentOperand).doubleValue();
                        }
                        runningTotal += pendingValue;
                        currentOperand = "";
                        pendingValue = 0;

                        editable.clear();
                        editable.insert(0, PrefUtils.formatDouble(runningTotal));
                        start = PrefUtils.formatDouble(runningTotal).length();
                    }

                    if (!TextUtils.isEmpty(currentOperand) && !".".equals(currentOperand)) {
                        pendingValue = new BigDecimal(currentOperand).doubleValue();
                    }
                    runningTotal -= pendingValue;
                    pendingOperator = "-";
                    currentOperand = "";
                    pendingValue = 0;

                    if (editable.toString().contains("-")) {
                        editable.clear();
                        editable.insert(0, PrefUtils.formatDouble(runningTotal));
                        start = PrefUtils.formatDouble(runningTotal).length();
                    }
                    editable.insert(start, Character.toString((char) primaryCode));

                } else {
                    String newText = Character.toString((char) primaryCode);
                    if (TextUtils.isEmpty(currentString) && ".".equals(newText)) {
                        return;
                    }
                    if (TextUtils.isEmpty(currentString) && ("-".equals(newText) || "+".equals(newText))) {
                        return;
                    }
                    if (currentString.endsWith(".") && ".".equals(newText)) {// 末尾为小数点，再输入小数点
                        return;
                    }
                    // Plain number limit: with 8 integer digits and no dot, only "." is accepted.
                    // For example, "12345678" then "9" is ignored.
                    if (!currentString.contains(".") && currentString.length() == 8 && !".".equals(newText) && !currentString.contains("+") && !currentString.contains("-")) {// 整数位8位，输入非小数点字符
                        return;
                    }
                    // The same 8-digit integer limit applies to the number after a "+" or "-".
                    if (currentString.contains("+")) {//计算包含+
                        String[] values = currentString.split("\\+");
                        if (values.length > 1 && !values[1].contains(".")) {
                            if (values[1].length() == 8 && !".".equals(newText)) {// 整数位8位，输入非小数点字符
                                return;
                            }
                        }
                    }
                    if (currentString.contains("-")) {//计算包含-
                        String[] values = currentString.split("-");
                        if (values.length > 1 && !values[1].contains(".")) {
                            if (values[1].length() == 8 && !".".equals(newText)) {// 整数位8位，输入非小数点字符
                                return;
                            }
                        }
                    }
                    // A text that is exactly "0" does not accept another "0".
                    if ("0".equals(currentString) && "0".equals(newText)) {// 0不能输入多个
                        return;
                    }
                    // Rules for the operand after an operator: at most one dot and at most two
                    // decimal places.
                    if (!TextUtils.isEmpty(currentOperand) && currentOperand.contains(".") && ".".equals(newText)) {// 当前多位数包含小数点，不能再输入小数点
                        return;
                    }
                    if (!TextUtils.isEmpty(currentOperand) && currentOperand.contains(".")) {
                        String[] currentOperands = currentOperand.split("\\.");
                        if (currentOperands.length > 1) {
                            if (currentOperands[1].length() >= 2) {// 小数位限制2位
                                return;
                            }
                        }
                    }
                    // Rules for a plain number, with no "+" and a "-" only at the start: at most
                    // one dot and two decimal places. For example, "3.14" then "1" is ignored.
                    if (!TextUtils.isEmpty(currentString) && currentString.contains(".") && !currentString.contains("+") && currentString.lastIndexOf("-") < 1
                            && ".".equals(newText)) {// 当前包含小数点，不能输入小数点
                        return;
                    }
                    if (!TextUtils.isEmpty(currentString) && currentString.contains(".") && !currentString.contains("+")
                            && (!currentString.contains("-") || (currentString.contains("-") && currentString.lastIndexOf("-") == 0))) {
                        String[] currentStrings = currentString.split("\\.");
                        if (currentStrings.length > 1) {
                            if (currentStrings[1].length() >= 2) {// 小数位限制2位
                                return;
                            }
                        }

                    }
                    // Only digits typed after an operator are added to currentOperand. Before any
                    // operator it is null and stays null.
                    if (currentOperand != null) {// 当前正在输入多位的数
                        currentOperand += newText;
                    }
                    editable.insert(start, newText);
                    // Typing into empty text starts the total again from 0.
                    if (TextUtils.isEmpty(currentString)) {
                        runningTotal = 0;
                    }
                    String updatedString = amountEdit.getText().toString().trim().replaceAll(",", "");
                    // While the updated text is a plain number, runningTotal is set to it, so the
                    // save path and the operator keys see the current value.
                    if (!TextUtils.isEmpty(updatedString) && !updatedString.contains("+")
                            && (!updatedString.contains("-") || (updatedString.contains("-") && updatedString.lastIndexOf("-") == 0))
                            && !".".equals(updatedString)) {
                        runningTotal = new BigDecimal(updatedString).doubleValue();
                    }
                }
                // Reached only by accepted keys. The confirm key shows the save label when no
                // operator is pending and "=" otherwise.
                updateKeyboardConfirmLabel(TextUtils.isEmpty(pendingOperator));
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeUp() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeDown() {
            }
        });
        // Tapping the empty area closes the soft keyboard, and the visibility listener then brings
        // back the number pad.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
            }
        });
    }

    /**
     * The key at index 11 of the loaded keyboard serves as the confirm key. Its label is changed
     * and the keyboard is set again so the view redraws it.
     */
    private void updateKeyboardConfirmLabel(boolean isSave) {
        if (isSave) {
            keyboard.getKeys().get(11).label = "保存";
            keyboardView.setKeyboard(keyboard);
        } else {
            keyboard.getKeys().get(11).label = "=";
            keyboardView.setKeyboard(keyboard);
        }
    }

    /**
     * Reads the mode back from the key label, so the label is the only record of which mode the
     * confirm key is in.
     */
    private boolean isSaveMode() {
        return keyboard.getKeys().get(11).label.equals("保存");
    }

    /**
     * Settles the pending operation into a single number shown in amountEdit, then clears the
     * operand, operator and scratch value. For example, "20-5" with currentOperand "5" becomes
     * runningTotal 15 and the text "15".
     */
    private void settlePendingOperand() {
        Editable editable = amountEdit.getText();
        String text = editable.toString();
        int start = amountEdit.getSelectionStart();
        // A dangling operator is removed and the operator cleared, so neither branch below runs.
        // "12+" becomes "12", and runningTotal already holds 12.
        if (!TextUtils.isEmpty(text) && (text.endsWith("-") || text.endsWith("+"))) {
            if (start > 0) {
                editable.delete(start - 1, start);
                pendingOperator = "";
            }
        }

        if ("-".equals(pendingOperator)) {
            if (!TextUtils.isEmpty(currentOperand) && !".".equals(currentOperand)) {
                pendingValue = new BigDecimal(currentOperand).doubleValue();
            }
            runningTotal -= pendingValue;

            editable.clear();
            editable.insert(0, PrefUtils.formatDouble(runningTotal));
        } else if ("+".equals(pendingOperator)) {
            if (!TextUtils.isEmpty(currentOperand) && !".".equals(currentOperand)) {
                pendingValue = new BigDecimal(currentOperand).doubleValue();
            }
            runningTotal += pendingValue;

            editable.clear();
            editable.insert(0, PrefUtils.formatDouble(runningTotal));
        }
        currentOperand = "";
        pendingValue = 0;
        pendingOperator = "";
    }

    /**
     * Explains the storage request in a dialog that cannot be dismissed by back or outside taps.
     * Agreeing starts PermissionsActivity with request code 0, which onActivityResult handles by
     * setting up the storage root.
     */
    private void showStoragePermissionDialog() {
        // Any earlier dialog is dismissed first so that only one is on screen.
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(this, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvNoticeContent = (TextView) noticeDialog.findViewById(R.id.tvNoticeContent);
        TextView tvSettingsOk = (TextView) noticeDialog.findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = (TextView) noticeDialog.findViewById(R.id.tvSettingsCancel);
        tvNoticeContent.append("为了存储图片，降低流量消耗，提供给用户最优质的体验，需要您授权开启存储权限！");
        tvSettingsCancel.setText("再想想");
        tvSettingsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });
        tvSettingsOk.setText("同意并继续");
        tvSettingsOk.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                noticeDialog.dismiss();
                PermissionsActivity.startForResult(WriteBillActivity.this, 0, null, permissions);
            }
        });
        noticeDialog.setCancelable(false);
        // Showing is skipped once the activity is finishing, so no dialog is attached to a window
        // that is going away.
        if (!noticeDialog.isShowing() && !WriteBillActivity.this.isFinishing()) {
            noticeDialog.show();
        }
    }

    /**
     * Writes bill through DatabaseHelper.saveOrUpdate with the given values, which here hold the
     * bill's _id, and then posts event 1006. It is called either directly or from the last
     * image-upload callback.
     */
    private void saveBill(HashMap hashMap) {
        DatabaseHelper.saveOrUpdate(bill, hashMap);
        EventBus.getDefault().post(new MessageEvent(1006));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        categoryAdapter.loadCategories();
        categoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {// 取消保存
            // Closes the soft keyboard before leaving, so it does not stay over the previous
            // screen.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
            finish();
        } else if (v == saveButton) {// 点击保存
            // Refuses empty text and a lone ".", after removing spaces and commas.
            String text = amountEdit.getText().toString().trim().replaceAll(
                    ",", "");
            if (TextUtils.isEmpty(text)
                    || (((text).contains(".")) && text.length() == 1)) {
                ToastUtils.show("请输入金额");
                return;
            }
            // Expense accepts either a valid grid cell or a header item. Income has no header, so
            // it needs a valid grid cell. A selection on the trailing custom cell counts as none.
            if (currentType == TYPE_EXPENSE) {
                if (selectedIndex == -1 || selectedIndex >= categoryAdapter.getCount() - 1) {
                    if (selectedCategoryIndex == -1) {
                        ToastUtils.show("请选择支出项");
                        return;
                    }
                }
            } else {
                if (selectedIndex == -1 || selectedIndex >= categoryAdapter.getCount() - 1) {
                    ToastUtils.show("请选择收入项");
                    return;
                }
            }
            bill.extra = noteEdit.getText().toString();
            try {
                // Settles a pending expression first, so "12+3" is saved as 15 and "12+" as 12.
                settlePendingOperand();
                String countStr = amountEdit.getText().toString().trim().replaceAll(",", "");
                bill.value = new BigDecimal(countStr).doubleValue();
                // A negative result, for example "5-8" settling to -3, is refused and the bill is
                // left unsaved.
                if (bill.value < 0) {
                    ToastUtils.show("请输入正确的金额");
                    return;
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            bill.type = currentType;
            // A header selection takes the category from the model stored in that item's tag.
            // Otherwise the grid cell at selectedIndex supplies the name and icon.
            if (currentType == TYPE_EXPENSE && selectedCategoryIndex != -1) {
                CategoryModel categoryModel = (CategoryModel) ((RelativeLayout) categoryLayout.getChildAt(selectedCategoryIndex)).getTag();
                bill.picIndex = categoryModel.picIndex;
                bill.name = categoryModel.name;
            } else {
                bill.picIndex = categoryAdapter.getCategory(selectedIndex).picIndex;
                bill.name = categoryAdapter.getCategory(selectedIndex).name;
            }
            bill.account = AccountManager.getCurrentAccount();
            // Every save clears hasUpLoaded.
            bill.hasUpLoaded = false;
            // When isUpdateBill reports no change against originalBill, the screen closes without
            // writing anything.
            if (!bill.isUpdateBill(originalBill)) {
                finish();
                return;
            }
            try {
                // Reset for this save, because uploadCount is compared against the number of
                // entries in billImg.
                uploadCount.set(0);
                final HashMap updateValues = new HashMap();
                updateValues.put("_id", bill._id);
                // Only a bill with images shows the progress dialog and goes through the upload
                // step. Otherwise it is saved at once.
                if (!TextUtils.isEmpty(bill.billImg) && bill.billImg.length() >= 5) {
                    showProgressDialog("正在保存账单，请稍后...");
                    final JSONArray jsonArray = new JSONArray();
                    final JSONArray tmpJsonArray = new JSONArray(bill.billImg);
                    for (int i = 0; i < tmpJsonArray.length(); i++) {
                        String image = tmpJsonArray.get(i).toString();
                        // Entries starting with "http" are kept as they are and count as done.
                        // Other entries are local paths that are uploaded first.
                        if (image.startsWith("http")) {
                            jsonArray.put(image);
                            uploadCount.getAndIncrement();
                        } else {
                            // Upload name: the file's base name plus the current milliseconds,
                            // hashed into a number, plus ".jpg". For example, "/a/photo.png"
                            // becomes the hash code of "photo" followed by the time, then ".jpg".
                            String fileName = image.substring(image.lastIndexOf("/") + 1, image.lastIndexOf(".")) + System.currentTimeMillis();
                            String uploadName = String.valueOf(fileName.hashCode()) + ".jpg";
                            final AVFile avFile = AVFile.withAbsoluteLocalPath(uploadName, image);
                            // Each finished upload appends its URL and increments uploadCount.
                            // saveBill runs from this callback once uploadCount equals the number
                            // of entries in billImg. A failed upload closes the progress dialog
                            // and the bill is not saved.
                            avFile.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    if (e != null) {
                                        dismissProgressDialog();
                                        ToastUtils.show("保存失败：" + e.getMessage());
                                        return;
                                    }
                                    String url = avFile.getUrl();
                                    jsonArray.put(url);
                                    uploadCount.getAndIncrement();
                                    if (uploadCount.get() == tmpJsonArray.length()) {
                                        dismissProgressDialog();
                                        bill.billImg = jsonArray.toString();
                                        saveBill(updateValues);
                                    }
                                }
                            });
                        }
                    }
                    // When every entry was already an http URL, no callback will run, so the save
                    // happens here with the URLs kept in their original order.
                    if (jsonArray.length() == tmpJsonArray.length()) {// 图片均为网络地址
                        dismissProgressDialog();
                        bill.billImg = jsonArray.toString();
                        saveBill(updateValues);
                    }
                } else {
                    saveBill(updateValues);
                }
            } catch (Exception e) {
                e.printStackTrace();
                dismissProgressDialog();
                ToastUtils.show("保存失败：" + e.getMessage());
            }
        } else if (v == dateText) {// 日期
            // The picker is created once and reused. Its callback sets bill.time to the start of
            // the picked day.
            if (datePicker == null) {
                datePicker = new UIDatePicker(this);
                datePicker.setOnPickerSelectListener(new DatePickerListener() {
                    @Override
                    public void onPickerSelect(View view, int which) {
                        int year = Integer.parseInt(datePicker.getYear());
                        int month = Integer.parseInt(datePicker.getMonth());
                        int day = Integer.parseInt(datePicker.getDay());
                        Calendar calendar = Calendar.getInstance();
                        // The picker's month counts from 1 while Calendar's counts from 0, hence
                        // month - 1.
                        calendar.set(year, month - 1, day, 0, 0, 0);
                        bill.time = calendar.getTimeInMillis();
                        dateText.setText(dateFormat.format(new Date(bill.time)));
                    }
                });
            }
            datePicker.show();

        } else if (v == expenseTab) { // 支出
            selectType(TYPE_EXPENSE);
        } else if (v == incomeTab) { // 收入
            selectType(TYPE_INCOME);
        } else if (v == imageLayout) { // 点击图片布局
            // Without storage permission, the explanation dialog is shown first. With it, the
            // image picker or the preview opens.
            permissionHelper = new PermissionChecker(WriteBillActivity.this);
            if (permissionHelper.lacksPermissions(permissions)) {// 检测存储权限
                showStoragePermissionDialog();
            } else {
                // A VIP type of 0 allows up to 3 images, and any other type allows 1.
                int maxSizeCount = VipChecker.getVipType(AVUser.getCurrentUser()) == 0 ? 3 : 1;
                // With no images attached, the picker opens for multiple selection, with result
                // code 1.
                if (TextUtils.isEmpty(bill.billImg) || bill.billImg.length() < 5) {
                    ImagePickerBuilder.getInstance().useCamera(false).setSingle(false).canPreview(true).setMaxSelectCount(maxSizeCount).start(WriteBillActivity.this, 1);
                } else {//显示选择图片
                    // With images attached, each entry in billImg becomes an Image.
                    // PreviewActivity gets a copy and the images list itself, and request 18 reads
                    // images back.
                    images.clear();
                    try {
                        JSONArray jsonArray = new JSONArray(bill.billImg);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            images.add(new Image(jsonArray.get(i).toString(), 0, "", "", Uri.parse(jsonArray.get(i).toString())));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PreviewActivity.openActivity(this, (ArrayList<Image>) images.clone(), images, false, maxSizeCount, 0);
                }
            }
        } else if (v == assetsText) {// 选择资产
            // With no logged-in user, a 1001 event carrying this context and an empty callback is
            // posted instead of opening asset selection.
            if (AVUser.getCurrentUser() == null) {
                MessageEvent event = new MessageEvent(1001);
                event.context = context;
                event.callback = new EventCallback() {
                    @Override
                    public void onResult(String tag, int action, int param) {

                    }
                };
                EventBus.getDefault().post(event);
            } else {
                MobclickAgent.onEvent(context, "select_assets");
                // Asset selection returns with request code 2, handled in onActivityResult.
                startActivityForResult(new Intent(WriteBillActivity.this, AssetsSelectActivity.class), 2);
            }
        }
    }

    /**
     * Holds the entries shown in PreviewActivity. When request 18 returns, billImg is rebuilt from
     * this list and not from the returned Intent.
     */
    private ArrayList<Image> images = new ArrayList<>();
    /**
     * Counts completed image uploads, images already uploaded included. It is an AtomicInteger
     * because it is incremented from SaveCallback.
     */
    private AtomicInteger uploadCount = new AtomicInteger(0);

    /**
     * Dispatches on the request codes used on this screen: 0 for permissions, 1 for the image
     * picker, 18 for image preview and 2 for asset selection. Each branch updates bill and the
     * labels that show it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            // Once permission is granted, the app storage root is set under a folder named after
            // the package.
            StorageManager.getInstance().initRootPath("quavatra/" + getPackageName());
        } else if (requestCode == 1 && data != null) {
            ArrayList<String> selectImages = data.getStringArrayListExtra("select_result");
            // An empty pick keeps whatever images were attached before. A non-empty pick replaces
            // them with the chosen paths and updates the count badge.
            if (selectImages.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (String image : selectImages) {
                    jsonArray.put(image);
                }
                bill.billImg = jsonArray.toString();
                imageCountText.setVisibility(View.VISIBLE);
                imageCountText.setText(selectImages.size() + "");
            }
        } else if (requestCode == 18 && data != null) { // 展示选择的图片
            // An empty list after preview removes all attachments and hides the badge.
            if (images != null && images.size() > 0) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < images.size(); i++) {
                        jsonArray.put(images.get(i).getPath());
                    }
                    bill.billImg = jsonArray.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                imageCountText.setVisibility(View.VISIBLE);
                imageCountText.setText(images.size() + "");
            } else {
                bill.billImg = "";
                imageCountText.setVisibility(View.GONE);
            }
        } else if (requestCode == 2 && data != null) {
            // A chosen asset replaces bill.assets and the label is rebuilt in the same format as
            // in initData.
            AssetsModel assetsModel = (AssetsModel) data.getSerializableExtra("assets_select");
            if (assetsModel != null) {
                MobclickAgent.onEvent(context, "select_assets_suc");
                bill.assets = assetsModel;
                String assertType = assetTypeNames.get(bill.assets.type);
                String assertName;
                if (TextUtils.isEmpty(assertType)) {
                    assertName = bill.assets.name;
                } else {
                    assertName = assertType + "-" + bill.assets.name;
                }
                // The size is reset to 12sp first, so a label without a card number does not keep
                // the smaller 8sp from an earlier choice.
                assetsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                if (!TextUtils.isEmpty(bill.assets.cardNum)) {
                    assertName += "(" + bill.assets.cardNum + ")";
                    assetsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                }
                assetsText.setText(assertName);
            }
        }
    }

    /**
     * Handles events on the main thread. Codes 1000, 1005, 1 and 10004 close the screen. 10002 and
     * 10003 each show the next guide image, whose tag is the code of the step after it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent event) {
        if (event.code == 1000) {
            try {
                // Reads the saved bill back by _id. When it has an asset and isUpdateAssets
                // reports a change against originalBill, AssetSyncService syncs that asset and, on
                // success, the asset row is saved locally keyed by objectId.
                final BillModel billModel = DatabaseHelper.queryBuilder(BillModel.class).where()
                        .eq("_id", bill._id).queryForFirst();
                if (billModel.assets != null && billModel.isUpdateAssets(originalBill)) {// 资产修改
                    AssetSyncService.syncAssets(billModel, new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                HashMap<String, Object> updateValues = new HashMap<>();
                                updateValues.put("objectId", billModel.assets.objectId);
                                DatabaseHelper.saveOrUpdate(billModel.assets, updateValues);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The screen closes whether or not the asset sync has finished, because the sync
            // result is handled in its own callback.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
            finish();
        } else if (event.code == 1005 || event.code == 1) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
            finish();
        } else if (event.code == 10002) {
            ImageView guideView = new ImageView(this);
            guideView.setTag(10003);
            guideView.setImageResource(R.drawable.bg_guide_3);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(654, 230);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(0, 0, DensityUtils.dp2px(10), DensityUtils.dp2px(205));
            GuideOverlay.show(guideLayout, guideView);
            guideView.setLayoutParams(params);
        } else if (event.code == 10003) {
            ImageView guideView = new ImageView(this);
            guideView.setTag(10004);
            guideView.setImageResource(R.drawable.bg_guide_4);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(772, 422);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            GuideOverlay.show(guideLayout, guideView);
            guideView.setLayoutParams(params);
        } else if (event.code == 10004) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Built-in category names for expense and income. The renames in initData and getView produce
     * names from these lists.
     */
    public static final String[] expenseCategoryNames = {
            "餐饮", "交通", "住房", "美容", "服饰", "运动", "旅行", "娱乐", "生活", "医疗",
            "通讯", "学习", "礼物", "母婴", "数码", "零食", "购物", "办公", "宠物", "捐赠",
            "随礼", "社交", "蔬菜", "水果", "探亲", "维修", "烟酒", "其他支出"};

    public static final String[] incomeCategoryNames = {"工资", "兼职", "礼金", "奖金 ", "其他收入"};

    /**
     * Feeds the category grid with CategoryRepository results for currentType, plus one trailing
     * custom-category cell. It reads the activity's currentType and selectedIndex when building
     * each cell.
     */
    private class CategoryAdapter extends BaseAdapter {
        private List<CategoryModel> categories;

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        /**
         * Must run before the adapter reports any cells. selectType and onResume call it before
         * each refresh.
         */
        public void loadCategories() {
            categories = CategoryRepository.getCategories(currentType);
        }

        @Override
        public int getCount() {
            // One more than the number of categories, for the custom cell. Before loading, the
            // count is 0.
            if (categories != null) {
                return categories.size() + 1;
            }
            return 0;
        }

        public CategoryModel getCategory(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh view for every position, so icon and highlight state never carry
            // over from a reused view.
            convertView = getLayoutInflater().inflate(R.layout.weather_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setVisibility(View.VISIBLE);

            // The last position is the custom-category cell and opens CategoryActivity when
            // clicked.
            if (position == getCount() - 1 && position > 0) {
                textView.setText("自定义");
                Drawable customDrawable = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("zidingyi_normal");
                if (customDrawable == null) {
                    customDrawable = resources.getDrawable(R.drawable.zidingyi_normal);
                }
                imageView.setImageDrawable(customDrawable);
            } else {
                CategoryModel category = categories.get(position);
                // Renames "其他" on the shared model according to the current tab, so the initData
                // lookup and the saved name both use the longer name.
                if (currentType == TYPE_EXPENSE) {//其他->其他支出
                    if ("其他".equals(category.name)) {
                        category.name = "其他支出";
                    }
                }else{
                    if ("其他".equals(category.name)) {
                        category.name = "其他收入";
                    }
                }
                textView.setText(category.name);
                Drawable normalDrawable = null;
                Drawable clickDrawable = null;
                // Expense icons use the "jz_" prefix and income icons the "sr_" prefix. Each is
                // looked up in the skin first and then among the packaged drawables.
                if (currentType == TYPE_EXPENSE) {
                    normalDrawable = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("jz_" + category.picIndex + "_normal");
                    if (normalDrawable == null) {
                        normalDrawable = resources.getDrawable(resources.getIdentifier("jz_" + category.picIndex + "_normal", "drawable", context.getPackageName()));
                    }
                    clickDrawable = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("jz_" + category.picIndex + "_click");
                    if (clickDrawable == null) {
                        clickDrawable = resources.getDrawable(resources.getIdentifier("jz_" + category.picIndex + "_click", "drawable", context.getPackageName()));
                    }
                } else {
                    normalDrawable = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("sr_" + category.picIndex + "_normal");
                    if (normalDrawable == null) {
                        normalDrawable = resources.getDrawable(resources.getIdentifier("sr_" + category.picIndex + "_normal", "drawable", context.getPackageName()));
                    }
                    clickDrawable = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("sr_" + category.picIndex + "_click");
                    if (clickDrawable == null) {
                        clickDrawable = resources.getDrawable(resources.getIdentifier("sr_" + category.picIndex + "_click", "drawable", context.getPackageName()));
                    }
                }
                // The selected cell gets the themed circle background and its "click" icon. Every
                // other cell is drawn with its normal icon and no background.
                if (selectedIndex == position) {
                    Drawable bgCycle = com.zhy.changeskin.SkinManager.getInstance().getResourceManager().getDrawableByName("bg_them_cycle");
                    if (bgCycle == null) {
                        bgCycle = resources.getDrawable(R.drawable.bg_them_cycle);
                    }
                    imageView.setBackground(bgCycle);
                    imageView.setImageDrawable(clickDrawable);
                } else {
                    imageView.setBackground(null);
                    imageView.setImageDrawable(normalDrawable);
                }
            }
            return convertView;
        }
    }

}
