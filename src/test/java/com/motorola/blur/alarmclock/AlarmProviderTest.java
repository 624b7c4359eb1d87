/*
 * Tests of the alarm content provider through the application's ContentResolver: the seeding on
 * first open, the whole-table, single-row and "enabled" query paths, and defaults on insert. They
 * also check that update and delete on an id URI are held to that row, the MIME types, refused
 * URIs, and how a failed write is reported. The query helper appends a path segment to the table
 * URI and sorts by _id.
 */
package com.motorola.blur.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import com.motorola.blur.util.os.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * path is "2" for one row or "enabled" for the enabled rows.
     */
    private Cursor query(String path, String selection, String[] args) {
        return mResolver.query(Uri.withAppendedPath(Alarm.Columns.CONTENT_URI, path), null,
                selection, args, "_id");
    }

    @Test
    public void firstOpenSeedsTheTimerRowAndThreeAlarms() {
        Cursor c = mResolver.query(Alarm.Columns.CONTENT_URI, null, null, null, "_id");
        assertEquals(4, c.getCount());
        // Each row lists _id, hour, minutes, daysofweek and increasing; row 0 is the timer, at
        // 0:30 with no days and increasing off.
        int[][] expected = { { 0, 0, 30, 0, 0 }, { 1, 7, 0, 31, 1 }, { 2, 8, 30, 96, 1 },
            { 3, 9, 0, 0, 1 } };
        for (int[] row : expected) {
            c.moveToNext();
            assertEquals(row[0], c.getInt(c.getColumnIndex("_id")));
            assertEquals(row[1], c.getInt(c.getColumnIndex("hour")));
            assertEquals(row[2], c.getInt(c.getColumnIndex("minutes")));
            assertEquals(row[3], c.getInt(c.getColumnIndex("daysofweek")));
            // The remaining columns take the same default on every seeded row: off, vibrating, no
            // label, the system default alarm tone, not snoozed.
            assertEquals(0, c.getLong(c.getColumnIndex("alarmtime")));
            assertEquals(0, c.getInt(c.getColumnIndex("enabled")));
            assertEquals(1, c.getInt(c.getColumnIndex("vibrate")));
            assertTrue(c.isNull(c.getColumnIndex("message")));
            assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString(),
                    c.getString(c.getColumnIndex("alert")));
            assertEquals(row[4], c.getInt(c.getColumnIndex("increasing")));
            assertEquals(0, c.getInt(c.getColumnIndex("sound")));
            assertEquals(0, c.getInt(c.getColumnIndex("backup")));
            assertEquals(1, c.getInt(c.getColumnIndex("default_status")));
            assertEquals(0, c.getLong(c.getColumnIndex("snoozed")));
        }
        c.close();
    }

    @Test
    public void queriesAllByIdAndEnabled() {
        ContentValues on = new ContentValues();
        on.put("enabled", 1);
        // Enables alarm 2 only, so the "enabled" path should return that single row.
        mResolver.update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, 2), on, null, null);

        Cursor byId = query("2", null, null);
        assertEquals(1, byId.getCount());
        Cursor enabled = query("enabled", null, null);
        assertEquals(1, enabled.getCount());
        enabled.moveToFirst();
        assertEquals(2, enabled.getInt(0));
        // A selection only narrows the enabled rows.
        assertEquals(0, query("enabled", "_id=?", new String[] { "1" }).getCount());
    }

    @Test
    public void insertFillsDefaultsAndUpdateChangesOnlyThatRow() {
        // The seeds use ids 0 to 3, so an insert with no values gets id 4.
        Uri uri = mResolver.insert(Alarm.Columns.CONTENT_URI, null);
        assertEquals(4, ContentUris.parseId(uri));
        Alarm alarm = Alarms.getAlarm(mResolver, 4);
        assertFalse(alarm.enabled);
        assertTrue(alarm.vibrate);
        assertEquals("", alarm.label);
        assertEquals(0, alarm.daysOfWeek.getCoded());

        ContentValues values = new ContentValues();
        values.put("message", "gym");
        // where is ignored: the id alone picks the row.
        assertEquals(1, mResolver.update(uri, values, "_id=1", null));
        assertEquals("gym", Alarms.getAlarm(mResolver, 4).label);
        assertNull(Alarms.getAlarm(mResolver, 1).label);
    }

    @Test
    public void deleteByIdIsNarrowedByWhere() {
        Uri one = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, 1);
        // Row 1 has hour 7, so adding hour=8 to the id deletes nothing.
        assertEquals(0, mResolver.delete(one, "hour=?", new String[] { "8" }));
        // The OR cannot widen the delete past row 1.
        assertEquals(1, mResolver.delete(one, "hour=? OR 1=1", new String[] { "8" }));
        assertNull(Alarms.getAlarm(mResolver, 1));
        // Rows 0, 2 and 3 remain, so deleting the whole table reports 3.
        assertEquals(3, mResolver.delete(Alarm.Columns.CONTENT_URI, null, null));
    }

    @Test
    public void typesAndRefusedUrls() {
        assertEquals("vnd.android.cursor.dir/alarms", mResolver.getType(Alarm.Columns.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/alarms",
                mResolver.getType(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, 1)));
        // An unknown path fails queries with IllegalArgumentException, update is refused on the
        // whole table, and insert is refused on a single-row URI.
        Uri unknown = Uri.parse("content://com.motorola.blur.alarmclock/other");
        try {
            mResolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            mResolver.update(Alarm.Columns.CONTENT_URI, new ContentValues(), null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            mResolver.insert(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, 1), null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void failedWriteSendsTheStorageFullBroadcast() {
        ContentValues bad = new ContentValues();
        // An unknown column makes the insert fail: the provider returns null, sends the
        // storage-full broadcast and toasts the memory-full message.
        bad.put("no_such_column", 1);
        assertNull(mResolver.insert(Alarm.Columns.CONTENT_URI, bad));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(StorageUtil.ACTION_DEVICE_STORAGE_FULL, sent.get(sent.size() - 1).getAction());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_phone_memory_full),
                ShadowToast.getTextOfLatestToast());
        // The seeded rows are still there after the failed write.
        assertNotNull(Alarms.getAlarm(mResolver, 3));
    }
}
