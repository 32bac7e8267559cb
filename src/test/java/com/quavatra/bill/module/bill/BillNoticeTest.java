/*
 * Tests the bill reminder screen, which turns a chosen time and text into a repeating event in the
 * system calendar and later reads or removes it. Robolectric has no calendar, so each test
 * registers CalendarProvider under the calendar authority before it runs and afterwards inspects
 * its SQLite tables directly. Permissions are granted on the shadow application; without them the
 * screen asks through a dialog first.
 */
package com.quavatra.bill.module.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.view.datepicker.WheelView;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.ScreenTestBase;
import com.quavatra.bill.module.bill.activity.BillNoticeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BillNoticeTest extends ScreenTestBase {

    private static final String EVENING = "繁忙的一天结束了，别忘了记账哟!";

    /** The system calendar of a device, which Robolectric has not: its tables in SQLite. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Package-visible so the tests can query the tables behind the provider's back.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // An in-memory database, fresh for each provider and discarded when closed.
            db = SQLiteDatabase.create(null);
            // Tables start with just an id (events also with a title); insert adds any other
            // columns as values arrive.
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, title)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first path segment names the table, so a URI for events writes to the events
            // table.
            String table = uri.getPathSegments().get(0);
            for (String column : values.keySet()) {
                try {
                    // SQLite columns declared without a type take any value, so each key of the
                    // values becomes a column on first use; adding one that already exists throws,
                    // and that is ignored.
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
                } catch (SQLException known) {
                    // the column is there
                }
            }
            // Returns the URI, without its query, with the new row id appended, the form callers
            // of a calendar insert read the id from.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert(table, null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Nothing is stored; it reports zero rows changed.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private CalendarProvider calendar;

    @Before
    public void setUpCalendar() {
        // Registering under CalendarContract.AUTHORITY routes the screen's calendar calls to this
        // provider; a new one is made before each test.
        calendar = Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY).get();
    }

    @After
    public void closeCalendar() {
        // Frees the in-memory database so the next test starts from empty tables.
        calendar.db.close();
    }

    private int eventCount() {
        Cursor events = calendar.db.rawQuery("SELECT _id FROM events", null);
        int count = events.getCount();
        events.close();
        return count;
    }

    private static void grantCalendar() {
        // Grants reading and writing together; the last test shows that withdrawing write alone
        // brings the permission dialog back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pickTime(BillNoticeActivity notice, int hour, int minute) {
        notice.findViewById(R.id.layoutTime).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) picker.findViewById(R.id.minute)).setCurrentItem(minute);
        picker.findViewById(R.id.rightButtonForDatePicker).performClick();
    }

    @Test
    public void reminderAtNinePmIsOneDailyEventUntilSwitchedOff() {
        grantCalendar();
        BillMainActivity main = start(BillMainActivity.class, null);
        main.findViewById(R.id.tvEntryNotice).performClick();
        BillNoticeActivity notice = start(BillNoticeActivity.class, shadowOf(main).getNextStartedActivity());
        // Before any event exists the label offers to switch on.
        assertEquals("开启", text(notice, R.id.tvNotice));

        pickTime(notice, 21, 0);
        assertEquals("21:00", text(notice, R.id.tvTime));
        // Choosing 21:00 fills the text with the evening preset.
        assertEquals(EVENING, text(notice, R.id.etNotice));
        notice.findViewById(R.id.tvNotice).performClick();
        assertEquals("添加完成", ShadowToast.getTextOfLatestToast());
        assertEquals("关闭", text(notice, R.id.tvNotice));

        // Column positions below follow this select list: 0 id, 1 title, 2 description, 3 dtstart,
        // 4 rrule, 5 hasAlarm.
        Cursor events = calendar.db.rawQuery("SELECT _id, title, description, dtstart, rrule, hasAlarm FROM events", null);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("女生记账", events.getString(1));
        assertEquals(EVENING, events.getString(2));
        Calendar start = Calendar.getInstance();
        // dtstart is read back in the default time zone, so the event starts at 21:00 local time.
        start.setTimeInMillis(events.getLong(3));
        assertEquals(21, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
        assertEquals("FREQ=DAILY", events.getString(4));
        assertEquals(1, events.getInt(5));
        // The reminder links to the event by event_id and fires with a zero-minute lead as an
        // alert.
        Cursor reminders = calendar.db.rawQuery("SELECT minutes, method FROM reminders WHERE event_id = " + events.getLong(0), null);
        assertEquals(1, reminders.getCount());
        reminders.moveToFirst();
        assertEquals(0, reminders.getInt(0));
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, reminders.getInt(1));
        reminders.close();
        events.close();

        // Shown as on when the screen opens again; switching it off removes the event.
        BillNoticeActivity again = start(BillNoticeActivity.class, null);
        assertEquals("关闭", text(again, R.id.tvNotice));
        again.findViewById(R.id.tvNotice).performClick();
        assertEquals("开启", text(again, R.id.tvNotice));
        // Switching off removes the one event.
        assertEquals(0, eventCount());
    }

    @Test
    public void presetTextFollowsTheHourButTypedTextStays() {
        grantCalendar();
        BillNoticeActivity notice = start(BillNoticeActivity.class, null);
        pickTime(notice, 12, 30);
        // 12:30 gets a different preset than 21:00.
        assertEquals("充实的一天也要记得记账呀!", text(notice, R.id.etNotice));
        ((EditText) notice.findViewById(R.id.etNotice)).setText("记一笔");
        pickTime(notice, 20, 0);
        // Text typed by hand is kept when the hour changes.
        assertEquals("记一笔", text(notice, R.id.etNotice));

        // A blank text is stored as the preset of the hour.
        ((EditText) notice.findViewById(R.id.etNotice)).setText(" ");
        // With only a space in the field, the event's description becomes the preset of the chosen
        // hour 20, which is the same evening text used for 21.
        notice.findViewById(R.id.tvNotice).performClick();
        Cursor events = calendar.db.rawQuery("SELECT description FROM events", null);
        events.moveToFirst();
        assertEquals(EVENING, events.getString(0));
        events.close();
    }

    @Test
    public void withoutCalendarPermissionItAsksFirst() {
        BillNoticeActivity notice = start(BillNoticeActivity.class, null);
        // Opened without calendar permission, the screen shows its request dialog straight away.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tvSettingsOk).performClick();
        ShadowActivity.IntentForResult request = shadowOf(notice).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), request.intent.getComponent().getClassName());
        // The permission screen is started for a result with request code 0.
        assertEquals(0, request.requestCode);

        // Granted: the label tells the calendar's state.
        calendar.db.execSQL("INSERT INTO events (title) VALUES ('女生记账')");
        // The row inserted above carries the title the screen wrote in the first test, so once the
        // granted result arrives the label must offer to switch off.
        grantCalendar();
        shadowOf(notice).receiveResult(request.intent, PermissionsActivity.PERMISSIONS_GRANTED, null);
        // The event found in the calendar makes the label offer to switch off.
        assertEquals("关闭", text(notice, R.id.tvNotice));

        BillNoticeActivity declined = start(BillNoticeActivity.class, null);
        // Both permissions are still granted from above when this screen opens; withdrawing write
        // access only now makes the click ask again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        declined.findViewById(R.id.tvNotice).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSettingsCancel).performClick();
        // Cancelling the request closes the screen, and the calendar keeps its one event.
        assertTrue(declined.isFinishing());
        assertEquals(1, eventCount());
    }
}
