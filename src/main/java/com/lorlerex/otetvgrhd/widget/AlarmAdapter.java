/*
 * Feeds a list view with alarm rows, each showing the alarm's time, date, channel title and
 * programme title. The activity supplies one click listener, which is attached to each row's
 * delete view. That view is tagged with its alarm, so the listener can find the alarm and then
 * call removeAlarm to drop it and refresh the list. setAlarms swaps in a whole new list.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Alarm;

import java.util.ArrayList;

public class AlarmAdapter extends BaseAdapter
{

    private LayoutInflater inflater          = null;

    private ArrayList<Alarm> alarms;

    private View.OnClickListener clickListener;

    public AlarmAdapter(Activity activity, View.OnClickListener clickListener)
    {
        inflater = activity.getLayoutInflater();
        // Starts with an empty list, so getCount returns 0 and removeAlarm works before setAlarms
        // is ever called.
        alarms = new ArrayList<Alarm>();
        this.clickListener = clickListener;
    }

    public int getCount()
    {
        return alarms != null ? alarms.size() : 0;
    }

    public Object getItem(int pos)
    {
        return alarms != null ? alarms.get(pos) : null;
    }

    public long getItemId(int pos)
    {
        return 0;
    }

    public View getView(int pos, View convertView, ViewGroup parent)
    {
        View vi = null;
        if (convertView == null || alarms == null)
        {
            vi = inflater.inflate(R.layout.reminder_row, null);
        }
        else
        {
            vi = convertView;
        }

        if (alarms != null)
        {
            Alarm alarm = alarms.get(pos);
            // Both the row and its delete view carry the alarm as tag, so a handler given either
            // view can recover which alarm it belongs to.
            vi.setTag(alarm);
            View deleteAlarmView = vi.findViewById(R.id.reminder_row_delete);
            deleteAlarmView.setTag(alarm);

            deleteAlarmView.setOnClickListener(clickListener);
            // getDateFormatted with true fills the time field and with false the date field, both
            // in the device's current locale.
            if (alarm != null)
            {
                ((TextView) vi.findViewById(R.id.reminder_row_time)).setText(alarm.getDateFormatted(true,
                        vi.getResources().getConfiguration().locale));
                ((TextView) vi.findViewById(R.id.reminder_row_date)).setText(alarm.getDateFormatted(false,
                        vi.getResources().getConfiguration().locale));
                ((TextView) vi.findViewById(R.id.reminder_row_channel_name)).setText(alarm.getChannelTitle());
                ((TextView) vi.findViewById(R.id.reminder_row_program_name)).setText(alarm.getTitle());
            }
        }
        return vi;
    }

    public void setAlarms(ArrayList<Alarm> $alarms)
    {
        // The caller's list is stored by reference, not copied. A null list makes getCount return
        // 0.
        alarms = $alarms;
        notifyDataSetChanged();
    }

    public void removeAlarm(Alarm alarm)
    {
        // ArrayList.remove drops the first element equal to the given alarm. If none matches, the
        // list is unchanged but the view is still refreshed.
        alarms.remove(alarm);
        notifyDataSetChanged();
    }

}
