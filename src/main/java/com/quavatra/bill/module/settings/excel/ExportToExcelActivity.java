/*
 * Lets the user pick a first and last day, then writes every bill whose time falls in those days
 * to a CSV file named after the range, under the "excel" folder of AppConfig.rootPath. The two
 * Calendar fields are the state everything shares: the date pickers change them in place,
 * showRange redraws both labels from them, and export reads them. Export needs the write-storage
 * permission. When it is missing, PermissionsActivity is started with request code 0, and
 * onActivityResult runs the export only once a grant comes back.
 */
package com.quavatra.bill.module.settings.excel;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.permission.PermissionChecker;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.PrefUtils;
import com.quavatra.base.util.StorageManager;
import com.quavatra.base.util.ToastUtils;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.helper.BillNameResolver;
import com.quavatra.bill.module.bill.model.BillModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.List;

/**
 * Writes the bills of all account books in a range of days to a CSV file (UTF-8 with a byte-order
 * mark, so Excel shows the Chinese text) in the app's storage folder.
 */
public class ExportToExcelActivity extends BaseSwipeBackActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // The range's first and last day, as midnight of the day.
    private final Calendar startDay = Calendar.getInstance();
    private final Calendar endDay = Calendar.getInstance();
    private TextView startText;
    private TextView endText;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_excel);
        ((TextView) findViewById(R.id.tvTitle)).setText("导出账单");
        startText = (TextView) findViewById(R.id.tvStartDate);
        endText = (TextView) findViewById(R.id.tvEndDate);
        resultText = (TextView) findViewById(R.id.tvResult);
        // This month by default.
        startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), 1, 0, 0, 0);
        startDay.set(Calendar.MILLISECOND, 0);
        // The end day starts as a copy of the first day, so it also sits at midnight. It then
        // moves to the month's last day, which getActualMaximum works out per month: 30 in a
        // 30-day month, 28 or 29 in February.
        endDay.setTimeInMillis(startDay.getTimeInMillis());
        endDay.set(Calendar.DAY_OF_MONTH, endDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        showRange();

        BaseClickListener clickListener = new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                if (v == startText) {
                    pickDay(startDay);
                } else if (v == endText) {
                    pickDay(endDay);
                } else if (v.getId() == R.id.tvExport) {
                    // The export runs at once only when the permission is already held. Otherwise
                    // it waits for onActivityResult.
                    if (new PermissionChecker(ExportToExcelActivity.this).lacksPermissions(PERMISSIONS)) {
                        PermissionsActivity.startForResult(ExportToExcelActivity.this, 0, null, PERMISSIONS);
                    } else {
                        export();
                    }
                } else {
                    finish();
                }
            }
        };
        startText.setOnClickListener(clickListener);
        endText.setOnClickListener(clickListener);
        findViewById(R.id.tvExport).setOnClickListener(clickListener);
        findViewById(R.id.tvBack).setOnClickListener(clickListener);
    }

    private void showRange() {
        startText.setText("开始日期：" + DateUtils.format(startDay.getTimeInMillis(), "yyyy-MM-dd"));
        endText.setText("结束日期：" + DateUtils.format(endDay.getTimeInMillis(), "yyyy-MM-dd"));
    }

    private void pickDay(final Calendar day) {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the date fields change here; the hour, minute and second set in onCreate
                // stay at 0, so both fields remain midnight values.
                day.set(year, month, dayOfMonth);
                showRange();
            }
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the one passed to PermissionsActivity.startForResult. Any result
        // other than a grant leaves the screen without exporting.
        if (requestCode == 0 && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            StorageManager.getInstance().initRootPath("quavatra/" + getPackageName());
            export();
        }
    }

    private void export() {
        long start = startDay.getTimeInMillis();
        // Adds one day minus one millisecond, so the bound becomes 23:59:59.999 of the last day.
        // Because the between query includes its bounds, bills at any time on the last day are
        // included.
        long end = endDay.getTimeInMillis() + 24L * 60 * 60 * 1000 - 1;
        File dir = new File(AppConfig.rootPath, "excel");
        File file = new File(dir, "账单_" + DateUtils.format(start, "yyyyMMdd") + "-" + DateUtils.format(end, "yyyyMMdd") + ".csv");
        try {
            // Rows come out sorted by time ascending, so the file lists bills in date order.
            List<BillModel> bills = DatabaseHelper.queryBuilder(BillModel.class).orderBy("time", true)
                    .where().between("time", start, end).query();
            dir.mkdirs();
            // A failure in the query, the folder or the file opening throws into the catch below.
            // In that case the toast shows the exception's message.
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                // The header's six columns are in the same order as the fields of each row written
                // below, and lines end in CRLF.
                out.write("\uFEFF日期,类型,类别,金额,备注,账本\r\n");
                for (BillModel bill : bills) {
                    // Some bills have no stored name; for those, the name is resolved from the
                    // bill's type and nameIndex.
                    String name = BillNameResolver.needResolveName(bill) ? BillNameResolver.resolveName(bill.type, bill.nameIndex) : bill.name;
                    // Type 0 is written as expense and any other type as income. Date and amount
                    // come from formatters and are written as they are. Name, note and book name
                    // go through csv, and a bill with no account gets the default book's label.
                    out.write(DateUtils.format(bill.time, "yyyy-MM-dd HH:mm") + "," + (bill.type == 0 ? "支出" : "收入")
                            + "," + csv(name) + "," + PrefUtils.formatDouble(bill.value) + "," + csv(bill.extra)
                            + "," + csv(bill.account == null ? "默认账本" : bill.account.name) + "\r\n");
                }
            } finally {
                // Closing happens in finally, so the file is released even when a write throws;
                // that exception then reaches the catch below.
                out.close();
            }
            // Shown only after every row was written and the file closed.
            resultText.setText("已导出" + bills.size() + "笔账单至：" + file.getAbsolutePath());
            ToastUtils.show("导出成功");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("导出失败：" + e.getMessage());
        }
    }

    /** A CSV field: quoted when it holds a comma, quote or line break. */
    private static String csv(String text) {
        if (text == null) {
            return "";
        }
        // The (?s) flag lets . match line breaks, so a text containing a newline is also quoted.
        if (text.matches("(?s).*[,\"\r\n].*")) {
            // Inner quotes are doubled, so a"b becomes "a""b".
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
