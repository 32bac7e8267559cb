/*
 * Searches the local bill table and lists the matches. The search is either one keyword typed into
 * the search box or separate type, note and amount fields entered in a pop-up dialog. Both paths
 * build an ORMLite query ordered by time, newest first, store the result in the bills field and
 * hand it to the one BillListAdapter, so the list shows the latest search. The VIP type decides
 * whether the dialog button is shown and whether a keyword may also match an amount. Tapping a row
 * opens BillDetailActivity with that bill.
 */
package com.quavatra.bill.module.bill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtils;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.adapter.BillListAdapter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.vip.VipChecker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询界面
 */
public class BillSearchActivity extends BaseSwipeBackActivity implements TextView.OnEditorActionListener {

    private ImageView backButton;
    private EditText searchEdit;
    private TextView searchButton;
    private ListView listView;

    /**
     * Holds the rows on screen; each search replaces it with the new query result and passes that
     * list to the adapter again.
     */
    private List<BillModel> bills = new ArrayList<>();
    private BillListAdapter adapter;

    /**
     * Set to this activity in onCreate; the listeners use it to start activities and to get the
     * input method service.
     */
    private Context context;
    /**
     * Created on the first opening of the filter dialog and reused afterwards, with its content
     * replaced on each opening.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_bill_search);

        // Views are looked up first because initData and initListeners both use them.
        initViews();

        initData();

        initListeners();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        searchEdit = (EditText) findViewById(R.id.etBillSearch);
        searchButton = (TextView) findViewById(R.id.tvSearch);
        listView = (ListView) findViewById(R.id.lvBillSearch);
    }

    private void initData() {
        // A VIP type of 0 shows the filter dialog button and the amount hint; searchByKeyword
        // checks the same value before matching amounts.
        if (VipChecker.getVipType(AVUser.getCurrentUser()) == 0) {
            searchButton.setVisibility(View.VISIBLE);
            searchEdit.setHint("输入账单类型/备注/金额");
        } else {
            searchButton.setVisibility(View.GONE);
            searchEdit.setHint("输入账单类型/备注");
        }
        // The adapter is built once and keeps the list given here until a search passes a new one.
        if (adapter == null) {
            adapter = new BillListAdapter();
        }
        adapter.setBills(bills);
        listView.setAdapter(adapter);
    }

    private void initListeners() {
        searchEdit.setOnEditorActionListener(this);
        backButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                finish();
            }
        });
        // Positions index the adapter's current list, so the bill passed on comes from the last
        // search shown.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, BillDetailActivity.class);
                BillModel bill = adapter.getBill(position);
                intent.putExtra("bill", bill);
                startActivity(intent);
            }
        });
        searchButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                showSearchDialog();
            }
        });
    }

    /**
     * preform search for billType\extra\value
     */
    private void searchByKeyword(String keyword) {
        // The keyword is wrapped in % on both sides, so it matches anywhere in extra or name. For
        // example "lunch" becomes "%lunch%". It is passed as a query argument, so a quote in it is
        // matched as typed. Results come newest first.
        try {
            QueryBuilder<BillModel, Integer> queryBuilder =
                    DatabaseHelper.queryBuilder(BillModel.class);
            queryBuilder.orderBy("time", false);
            Where<BillModel, Integer> where = queryBuilder.where();
            where.like("extra", new SelectArg("%" + keyword + "%"));
            where.or().like("name", new SelectArg("%" + keyword + "%"));
            // Only for VIP type 0 is the keyword also tried as an amount: "12.5" adds value = 12.5
            // as a third OR branch, while "lunch" fails to parse, the exception is printed and
            // only the two text conditions stay.
            if (VipChecker.getVipType(AVUser.getCurrentUser()) == 0) {
                try {
                    double value = Double.parseDouble(keyword);
                    where.or().eq("value", value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // The new list replaces the field and has to be handed to the adapter before notifying
            // it, or the rows would still come from the old list.
            bills = queryBuilder.query();
            adapter.setBills(bills);
            adapter.notifyDataSetChanged();

            // With hits the keyboard is hidden so the list can be seen; with none a toast is shown
            // and the keyboard is requested again so the keyword can be edited.
            if (bills.size() > 0) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
            } else {
                ToastUtils.show("没有找到相关账单");
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchEdit, 0);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * search by filter
     */
    private void searchByFilter(String type, String extra, String value) {
        // Every non-empty field adds a condition, and all given conditions must match together.
        // The branches cover all three fields, then each pair, then each single field. The value
        // is compared as a parsed double; one that does not parse (e.g. a lone ".") runs no
        // search and asks for a correct amount. Texts are passed as query arguments.
        try {
            QueryBuilder<BillModel, Integer> queryBuilder = DatabaseHelper.queryBuilder(BillModel.class);
            queryBuilder.orderBy("time", false);
            Where<BillModel, Integer> where = queryBuilder.where();
            // Only non-empty fields add a condition: type "food", an empty note and value "20"
            // take the type-and-value branch and give name LIKE %food% AND value = 20.0.
            if (!TextUtils.isEmpty(extra) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(value)) {
                double d = Double.parseDouble(value);
                where.like("extra", new SelectArg("%" + extra + "%"));
                where.and().like("name", new SelectArg("%" + type + "%"));
                where.and().eq("value", d);
            } else if (!TextUtils.isEmpty(extra) && !TextUtils.isEmpty(type)) {
                where.like("extra", new SelectArg("%" + extra + "%"));
                where.and().like("name", new SelectArg("%" + type + "%"));
            } else if (!TextUtils.isEmpty(extra) && !TextUtils.isEmpty(value)) {
                double d = Double.parseDouble(value);
                where.like("extra", new SelectArg("%" + extra + "%"));
                where.and().eq("value", d);
            } else if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(value)) {
                double d = Double.parseDouble(value);
                where.like("name", new SelectArg("%" + type + "%"));
                where.and().eq("value", d);
            } else if (!TextUtils.isEmpty(extra)) {
                where.like("extra", new SelectArg("%" + extra + "%"));
            } else if (!TextUtils.isEmpty(type)) {
                where.like("name", new SelectArg("%" + type + "%"));
            } else if (!TextUtils.isEmpty(value)) {
                where.eq("value", Double.parseDouble(value));
            }
            // Reached only when every parse succeeded, so an amount that does not parse leaves the
            // previous results on screen.
            bills = queryBuilder.query();
            adapter.setBills(bills);
            adapter.notifyDataSetChanged();
            if (bills.size() > 0) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
            } else {
                ToastUtils.show("没有找到相关账单");
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(searchEdit, 0);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            ToastUtils.show("请输入正确的金额");
        }
    }

    /**
     * 弹出自定义查询窗口
     */
    private void showSearchDialog() {
        // The Dialog object is kept across openings, but a fresh view is inflated below, so the
        // three fields start empty each time.
        if (dialog == null)
            dialog = new Dialog(this);

        View view = LayoutInflater.from(this).inflate(R.layout.view_search, null);
        final EditText etType = (EditText) view.findViewById(R.id.etBillType);
        final EditText etExtra = (EditText) view.findViewById(R.id.etBillExtra);
        final EditText etValue = (EditText) view.findViewById(R.id.etBillValue);
        TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        TextView tvOk = (TextView) view.findViewById(R.id.tvOk);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are trimmed, so input of only spaces counts as empty in the check
                // below.
                String type = etType.getText().toString().trim();
                String extra = etExtra.getText().toString().trim();
                String value = etValue.getText().toString().trim();

                // At least one condition is required before searching. The dialog stays open until
                // a search has been tried.
                if (TextUtils.isEmpty(type) && TextUtils.isEmpty(extra) && TextUtils.isEmpty(value)) {
                    ToastUtils.show("请至少输入一个查询条件");
                } else {
                    searchByFilter(type, extra, value);
                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(view);
        // show() is skipped when the dialog is already up or the activity is finishing, so no
        // window is added for an activity that is going away.
        if (!dialog.isShowing() && !isFinishing())
            dialog.show();

        // Sizing is done after show: the dialog is centred and made dp2px(100) narrower than the
        // screen, e.g. if that gives 300 px on a 1080 px wide screen, the dialog is 780 px wide.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = AppConfig.screenWidth - DensityUtils.dp2px(100.0F);

        // Passing the changed params back applies the centring and width to the dialog window.
        dialog.onWindowAttributesChanged(params);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action runs a search, and a blank keyword is ignored.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = searchEdit.getText().toString().trim();
            if (TextUtils.isEmpty(keyword))
                return false;
            searchByKeyword(keyword);
        }
        // Returning false leaves the action to the editor's default handling as well.
        return false;
    }
}
