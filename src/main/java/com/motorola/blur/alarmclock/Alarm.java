/*
 * Holds one alarms-table row as public fields, filled from a Cursor, a Parcel or marshalled bytes.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order, and
 * marshall and unMarshall wrap that pair around a byte array so an alarm can travel as a raw
 * intent extra. DaysOfWeek keeps the repeat days as a seven-bit mask. That mask is stored
 * unchanged in the daysofweek column, rendered by toString and searched by getNextAlarm to find
 * the next repeat day.
 */
package com.motorola.blur.alarmclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One row of AlarmProvider's alarms table. It travels in intents as the "intent.extra.alarm"
 * parcelable, or as the bytes of marshall() in "intent.extra.alarm_raw".
 */
public final class Alarm implements Parcelable {

    public static class Columns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.blur.alarmclock/alarm");
    }

    public int id;
    public boolean enabled;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    public long time;
    public boolean vibrate;
    public String label;
    public Uri alert;
    public boolean silent;
    public boolean volumeInc;
    public int sound;
    public boolean backup;

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Every column is looked up by name, so a cursor that lacks any of them makes
     * getColumnIndexOrThrow throw IllegalArgumentException. An integer flag counts as true only
     * when it is exactly 1.
     */
    public Alarm(Cursor c) {
        id = c.getInt(c.getColumnIndexOrThrow("_id"));
        enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1;
        hour = c.getInt(c.getColumnIndexOrThrow("hour"));
        minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
        daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndexOrThrow("daysofweek")));
        time = c.getLong(c.getColumnIndexOrThrow("alarmtime"));
        vibrate = c.getInt(c.getColumnIndexOrThrow("vibrate")) == 1;
        label = c.getString(c.getColumnIndexOrThrow("message"));
        String alertString = c.getString(c.getColumnIndexOrThrow("alert"));
        volumeInc = c.getInt(c.getColumnIndexOrThrow("increasing")) == 1;
        sound = c.getInt(c.getColumnIndexOrThrow("sound"));
        backup = c.getInt(c.getColumnIndexOrThrow("backup")) == 1;
        // A silent alarm is stored with the ringtong_silent text, which has no Uri scheme, in
        // place of an alert Uri.
        if (alertString != null && alertString.length() != 0) {
            // A null or empty alert skips this block, leaving alert null and silent false.
            Uri uri = Uri.parse(alertString);
            silent = uri.getScheme() == null;
            alert = silent ? null : uri;
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding a field to one but not the other
     * shifts every later read. Unlike the Cursor constructor, silent is read as its own flag
     * rather than derived from the alert's scheme.
     */
    private Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        time = p.readLong();
        vibrate = p.readInt() == 1;
        label = p.readString();
        String alertString = p.readString();
        alert = alertString == null ? null : Uri.parse(alertString);
        silent = p.readInt() == 1;
        volumeInc = p.readInt() == 1;
        sound = p.readInt();
        backup = p.readInt() == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * daysOfWeek must be non-null here or getCoded throws; a null alert is written as a null
     * string, which the Parcel constructor turns back into a null Uri.
     */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek.getCoded());
        p.writeLong(time);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeString(alert == null ? null : alert.toString());
        p.writeInt(silent ? 1 : 0);
        p.writeInt(volumeInc ? 1 : 0);
        p.writeInt(sound);
        p.writeInt(backup ? 1 : 0);
    }

    /**
     * The bytes are copied out before recycle returns the Parcel to the pool; they are only meant
     * to be read back by unMarshall.
     */
    public static byte[] marshall(Alarm alarm) {
        Parcel p = Parcel.obtain();
        alarm.writeToParcel(p, 0);
        byte[] data = p.marshall();
        p.recycle();
        return data;
    }

    /**
     * Returns null for null or unreadable bytes.
     */
    public static Alarm unMarshall(byte[] data) {
        if (data == null) {
            return null;
        }
        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so without rewinding to
            // 0 the constructor would read nothing valid.
            p.setDataPosition(0);
            return new Alarm(p);
        } catch (RuntimeException e) {
            return null;
        } finally {
            p.recycle();
        }
    }

    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.default_label);
        }
        return label;
    }

    /**
     * The repeat days as stored in the daysofweek column: bit 0 is Monday, bit 6 Sunday.
     */
    static final class DaysOfWeek {

        /**
         * Maps a bit index (0 = Monday) to Calendar's day constant, which is also the index into
         * the getShortWeekdays array.
         */
        private static final int[] DAY_MAP = new int[] {
            Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY,
        };

        private int mDays;

        DaysOfWeek(int days) {
            mDays = days;
        }

        /**
         * All seven bits (0x7f) give the every-day text; otherwise the set days are joined Monday
         * first with day_concat. For example, mask 0x05 sets bits 0 and 2, giving Monday's short
         * name, the joiner, then Wednesday's.
         */
        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return showNever ? context.getString(R.string.never) : "";
            }
            if (mDays == 0x7f) {
                return context.getString(R.string.every_day);
            }
            StringBuilder ret = new StringBuilder();
            String[] dayList = new DateFormatSymbols().getShortWeekdays();
            for (int i = 0; i < 7; i++) {
                if (isSet(i)) {
                    if (ret.length() > 0) {
                        ret.append(context.getString(R.string.day_concat));
                    }
                    ret.append(dayList[DAY_MAP[i]]);
                }
            }
            return ret.toString();
        }

        boolean isSet(int day) {
            // Testing > 0 is enough because day is 0 to 6 in this code, so the bit never reaches
            // the sign bit.
            return (mDays & (1 << day)) > 0;
        }

        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public int getCoded() {
            return mDays;
        }

        public boolean isRepeatSet() {
            return mDays != 0;
        }

        /**
         * Days from c to the next repeat day, 0 when c's day is one, -1 when none is set.
         */
        int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; adding 5 mod 7 maps Monday (2) to
            // 0 and Sunday (1) to 6, matching the mask's bit layout. Wednesday (4) gives 9 % 7 =
            // 2.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Checks c's own day first, then up to six days ahead. With c on a Friday (index 4)
            // and only Monday set, dayCount 3 gives (4 + 3) % 7 = 0, so the result is 3.
            for (int dayCount = 0; dayCount < 7; dayCount++) {
                if (isSet((today + dayCount) % 7)) {
                    return dayCount;
                }
            }
            return -1;
        }
    }
}
