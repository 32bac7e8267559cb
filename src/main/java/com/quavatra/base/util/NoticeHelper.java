/*
 * Keeps a repeating daily reminder in the system calendar through the CalendarContract provider,
 * found and removed by its exact title. addNotice first finds a calendar, or creates a local one,
 * then inserts the event and a reminder tied to its id. getNoticeState and clearNotice work only
 * on the title. Each public method catches every exception, so a missing permission or provider
 * shows up as 0 or as nothing done, not as a crash.
 */
package com.quavatra.base.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A daily reminder kept in the system calendar: an event repeating every day under a title, with
 * an alarm at its start. Calls without the calendar permissions or a calendar fail soft (0).
 */
public class NoticeHelper {

    /**
     * The name of the local account and calendar made when the device has no calendar.
     */
    private static final String ACCOUNT_NAME = "记账";

    /** 1 when an event with this title exists, else 0. */
    public static int getNoticeState(Context context, String title) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                    new String[]{CalendarContract.Events._ID}, CalendarContract.Events.TITLE + "=?",
                    new String[]{title}, null);
            // Any count above zero gives 1, so several events with one title still read as one
            // reminder.
            return cursor != null && cursor.getCount() > 0 ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Deletes the events with this title (the calendar deletes their alarms with them). */
    public static void clearNotice(Context context, String title) {
        try {
            // Deletes every event with that exact title in any calendar, not only the events of
            // this helper.
            context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                    CalendarContract.Events.TITLE + "=?", new String[]{title});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds the event, daily from today at hour:minute, and its alarm; 1 when both are stored. */
    public static int addNotice(Context context, String title, String description, int hour, int minute) {
        try {
            ContentResolver resolver = context.getContentResolver();
            long calendarId = calendarId(resolver);
            if (calendarId < 0) {
                return 0;
            }
            // Today at hour:minute with seconds cleared: 21 and 30 give 21:30:00.000 local time,
            // even if that time has passed.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, hour);
            start.set(Calendar.MINUTE, minute);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
            // A repeating event has a duration instead of an end.
            event.put(CalendarContract.Events.DURATION, "PT10M");
            // An RFC 5545 rule that repeats every day with no end.
            event.put(CalendarContract.Events.RRULE, "FREQ=DAILY");
            // The event's zone is the device's, so the time stays at hour:minute local time.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
            if (eventUri == null) {
                return 0;
            }
            ContentValues reminder = new ContentValues();
            // parseId reads the new event's id from the last segment of the returned URI.
            reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
            // 0 minutes before the start, so the alert fires at the event's start time.
            reminder.put(CalendarContract.Reminders.MINUTES, 0);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            // When the reminder insert fails, the event stays stored but 0 is returned.
            return resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** The first calendar; without one, a local calendar is made. -1 when that fails. */
    private static long calendarId(ContentResolver resolver) {
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        try {
            // Takes the first row the provider returns, whichever account it belongs to.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when no calendar exists; the cursor is already closed here.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // Only a sync adapter may add a calendar.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        // The account name and type in the URI must match those in values for the provider to
        // accept the insert.
        Uri created = resolver.insert(uri, values);
        // -1 tells addNotice to give up and return 0.
        return created == null ? -1 : ContentUris.parseId(created);
    }
}
