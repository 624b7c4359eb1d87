/*
 * Sets up two tabs: the alarm list, fed by a managed query ordered by hour then minute, and the
 * AlarmTimer activity. Tapping a row opens SetAlarm with that row's id. The default_tab extra is
 * read both in onCreate and in onNewIntent, so an activity that is already running also switches
 * tab.
 */
package com.motorola.blur.alarmclock;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * The launcher screen: the alarms in tab 0, the timer in tab 1. The "default_tab" extra picks
 * the tab that opens.
 */
public class AlarmClock extends TabActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.alarm_main);
        TabHost tabHost = getTabHost();
        // The order of the addTab calls fixes the indexes that default_tab selects: alarms 0,
        // timer 1.
        tabHost.addTab(tabHost.newTabSpec("alarms").setIndicator(getString(R.string.app_label))
                .setContent(R.id.alarms_list));
        tabHost.addTab(tabHost.newTabSpec("timer").setIndicator(getString(R.string.app_timer))
                .setContent(new Intent(this, AlarmTimer.class)));

        // The timer row 0 is not an alarm.
        Cursor cursor = managedQuery(Alarm.Columns.CONTENT_URI, null, "_id<>?",
                new String[] { Integer.toString(AlarmTimer.TIMER_DEFAULT_URI_ID) },
                "hour, minutes");
        ListView alarmsList = (ListView) findViewById(R.id.alarms_list);
        alarmsList.setAdapter(new AlarmTimeAdapter(this, cursor));
        alarmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(AlarmClock.this, SetAlarm.class);
                // The id passed in is the row's _id column, which CursorAdapter requires, narrowed
                // to int for SetAlarm's alarm_id extra.
                intent.putExtra("alarm_id", (int) id);
                startActivity(intent);
            }
        });

        tabHost.setCurrentTab(getIntent().getIntExtra("default_tab", 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This reads the new intent's extra; getIntent() would still return the intent that
        // created the activity.
        getTabHost().setCurrentTab(intent.getIntExtra("default_tab", 0));
    }

    private static class AlarmTimeAdapter extends CursorAdapter {

        AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.alarm_time, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each row is turned into a full Alarm, which works because the null projection
            // returns every column the Cursor constructor needs.
            Alarm alarm = new Alarm(cursor);
            ((TextView) view.findViewById(R.id.timeDisplay)).setText(Alarms.formatTime(context,
                    alarm.hour, alarm.minutes, alarm.daysOfWeek));
            ((TextView) view.findViewById(R.id.label)).setText(alarm.getLabelOrDefault(context));
            ((TextView) view.findViewById(R.id.daysOfWeek)).setText(
                    alarm.daysOfWeek.toString(context, false));
            ((CheckBox) view.findViewById(R.id.alarmButton)).setChecked(alarm.enabled);
        }
    }
}
