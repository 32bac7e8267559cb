/*
 * Shows a list of bills handed over through the static billList, titled with the first bill's
 * name. Tapping a row opens that bill's detail screen, and tapping a bill image opens an image
 * viewer. When the detail screen returns, the activity reports RESULT_OK to its own caller. It
 * then re-reads the chosen bill from the database by _id and swaps in the fresh copy, or drops the
 * bill if it no longer exists. billList must be set before the activity starts, and it is edited
 * in place.
 */
package com.quavatra.bill.module.chart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.activity.BillDetailActivity;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.helper.BillNameResolver;
import com.quavatra.bill.module.bill.view.BillImageViewer;
import com.quavatra.bill.module.chart.adapter.BillListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillListDetailActivity extends BaseSwipeBackActivity implements AdapterView.OnItemClickListener {

    private ImageView backButton;
    private BillItemClickListener clickListener = new BillItemClickListener();
    /**
     * Shared static state filled by whoever starts this screen; because onActivityResult removes
     * and adds entries on this same object, every other holder of the list sees the edits.
     */
    public static ArrayList<BillModel> billList;
    private ListView listView;
    private BillListAdapter adapter;
    private BillModel selectedBill;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billlist_detail);

        initViews();
        initListeners();
    }

    /**
     * 初始化
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);
        titleView = (TextView) findViewById(R.id.tvTitle);
        if (billList != null) {
            BillModel bill = billList.get(0);
            // Some bills store a type and name index instead of a readable name; the resolver
            // builds the title from those two values.
            if (BillNameResolver.needResolveName(bill)) {
                titleView.setText(BillNameResolver.resolveName(bill.type, bill.nameIndex));
            } else {
                titleView.setText(bill.name);
            }
        }
        // The adapter starts empty and receives billList through setData; clickListener is handed
        // in so views inside each row report their clicks here.
        adapter = new BillListAdapter(this, new ArrayList<BillModel>(), clickListener);
        listView.setAdapter(adapter);
        adapter.setData(billList);
        listView.setOnItemClickListener(this);
    }

    private void initListeners() {
        backButton.setOnClickListener(new BaseClickListener() {

            @Override
            public void onViewClick(View view) {
                finish();
            }
        });
    }

    /**
     * Receives clicks from views inside the list rows; a bill image view carries its BillModel as
     * its tag, so the tapped bill needs no lookup by position.
     */
    private final class BillItemClickListener extends BaseClickListener {

        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view.getId() == R.id.billImg) {
                BillModel bill = (BillModel) view.getTag();
                // The viewer opens on the bill's image and starts at index 0.
                BillImageViewer.getInstance().show(BillListDetailActivity.this, bill.billImg, 0);
            }

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, BillDetailActivity.class);
        // Kept in a field so that onActivityResult, matched by request code 10002, knows which
        // bill to reload.
        selectedBill = (BillModel) adapter.getItem(position);
        intent.putExtra("bill", selectedBill);
        startActivityForResult(intent, 10002);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10002) {
            // Set before any checks, whatever result code the detail screen returned, so the
            // caller always sees RESULT_OK after a visit to a detail screen.
            setResult(RESULT_OK);
            if (selectedBill == null) {
                return;
            }
            HashMap<String, Object> queryMap = new HashMap<String, Object>();
            // The lookup uses only the stored _id, so it finds the row even if the detail screen
            // changed every other field.
            queryMap.put("_id", selectedBill._id);
            List<BillModel> bills = DatabaseHelper.query(queryMap, BillModel.class);
            // The list is replaced only when exactly one row matches the _id. The fresh copy is
            // appended, so the edited bill moves to the end of the list. A bill deleted in the
            // detail screen matches no row and leaves the list.
            if (bills != null && bills.size() == 1) {
                billList.remove(selectedBill);
                billList.add(bills.get(0));
                adapter.setData(billList);
                adapter.notifyDataSetChanged();
            } else if (bills != null && bills.isEmpty()) {
                billList.remove(selectedBill);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
