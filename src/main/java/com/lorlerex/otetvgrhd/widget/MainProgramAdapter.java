/*
 * Shows the programme guide, one list row per DayProgramItem, with each row's content built by
 * MainProgramDrawer. Built rows are cached in a map keyed by item and reused across getView calls,
 * so an item's row is inflated and filled once and then placed in whatever wrapper the list passes
 * in. applyFilter narrows the shown items by channel genre from the full list. setDayProgramItems
 * replaces both lists and, for a non-null list, drops the cached rows. getView also times itself
 * and logs an average in batches.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.MainProgramDrawer;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.DayProgramItem;
import com.lorlerex.otetvgrhd.model.Genre;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MainProgramAdapter extends BaseAdapter
{

    /**
     * Holds the nanosecond duration of each getView call for an item; it is averaged and cleared
     * once it holds more than 100 entries.
     */
    ArrayList<Long>             timeDiffs             = new ArrayList<Long>(2000);

    /**
     * Full list used as the source for every filter.
     */
    private ArrayList<DayProgramItem> originalDayProgramItems;
    /**
     * Rows currently shown: the full list itself or a filtered copy.
     */
    private ArrayList<DayProgramItem> dayProgramItems;
    private MainProgramDrawer   programDrawer;
    private LayoutInflater      layoutInflater;

    /**
     * Built row per item, reused across scrolling; it depends on DayProgramItem equality and
     * hashing to find entries.
     */
    private HashMap<DayProgramItem, ViewGroup> rows;

    class ViewHolder
    {

    }

    private Activity            activity;

    public MainProgramAdapter(Activity activity, MainProgramDrawer programDrawer,
            ArrayList<DayProgramItem> dayProgramItems, Handler handler)
    {
        this.originalDayProgramItems = dayProgramItems;
        this.dayProgramItems = dayProgramItems;
        this.programDrawer = programDrawer;
        this.layoutInflater = activity.getLayoutInflater();

        rows = new HashMap<DayProgramItem, ViewGroup>();

        this.activity = activity;
    }

    public void destroy()
    {
        dayProgramItems = null;
        originalDayProgramItems = null;
        layoutInflater = null;
        activity = null;
    }

    @Override
    public int getCount()
    {
        return dayProgramItems != null ? dayProgramItems.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return dayProgramItems != null ? dayProgramItems.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change when a filter changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        long oldTimeValue = System.nanoTime();

        // The wrapper is what the list recycles; each call empties it and puts the item's cached
        // row inside.
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.main_program_item_empty_wrapper, parent, false);
        }

        DayProgramItem dayProgramItem = (DayProgramItem) getItem(position);
        if (dayProgramItem != null)
        {
            ViewGroup rowViewGroup = rows.get(dayProgramItem);
            // On an item's first display its row is inflated against the list parent and filled
            // for the current locale. Later calls reuse it without calling updateProgramRow again.
            if (rowViewGroup == null)
            {
                rowViewGroup = (ViewGroup) programDrawer.inflateProgramRow(parent, layoutInflater);
                programDrawer.updateProgramRow(rowViewGroup, dayProgramItem, layoutInflater,
                        activity.getResources().getConfiguration().locale);
                rows.put(dayProgramItem, rowViewGroup);
            }

            LinearLayout convertViewLayout = (LinearLayout) convertView;
            // Emptying the wrapper first also detaches the cached row if it was already here, so
            // the parent check below then sees no parent.
            convertViewLayout.removeAllViews();

            // A view may have only one parent. If the cached row still sits in another wrapper, a
            // new row is built and replaces the cache entry, and the old row stays where it is.
            LinearLayout viewParent = (LinearLayout) rowViewGroup.getParent();
            if (viewParent != null && viewParent != convertView)
            {
                DebugHelper
                        .d(position + ". ERROR Already have a parent !!! (" + dayProgramItem.getChannel().getTitle());
                rowViewGroup = (ViewGroup) programDrawer.inflateProgramRow(parent, layoutInflater);
                programDrawer.updateProgramRow(rowViewGroup, dayProgramItem, layoutInflater,
                        activity.getResources().getConfiguration().locale);
                rows.put(dayProgramItem, rowViewGroup);
                convertViewLayout.addView(rowViewGroup);
            }
            else
            {
                convertViewLayout.addView(rowViewGroup);
            }
            long nowTimeValue = System.nanoTime();

            long diff = nowTimeValue - oldTimeValue;

            timeDiffs.add(diff);
            // On the 101st timed call, the 101 durations are summed, divided by 101 and then by
            // 1,000,000 to log milliseconds, and the list is cleared.
            if (timeDiffs.size() > 100)
            {
                long sum = 0;
                for (Long l : timeDiffs)
                {
                    sum += l;
                }
                DebugHelper.d("-------> LISTVIEW UPDATE AVERAGE::" + ((float) sum / timeDiffs.size()) / 1000000);
                timeDiffs.clear();
            }
        }
        else
        {
            // A missing item gets a fresh empty wrapper instead of the recycled one.
            convertView = layoutInflater.inflate(R.layout.main_program_item_empty_wrapper, parent, false);
        }

        return convertView;
    }

    public void applyFilter(Genre channelGenre)
    {
        // Genre.SPECIAL_ALL_ID restores the full list. Any other genre keeps items whose channel
        // has an equal genre, dropping items without a channel or genre. The row cache is left as
        // is, so items that reappear reuse their rows.
        if (channelGenre.getId() == Genre.SPECIAL_ALL_ID)
        {
            dayProgramItems = originalDayProgramItems;
        }
        else
        {
            dayProgramItems = new ArrayList<DayProgramItem>();
            for (DayProgramItem dpi : originalDayProgramItems)
            {
                Channel channel = dpi.getChannel();
                if (channel != null)
                {
                    Genre genre = channel.getGenre();
                    if (genre != null && genre.equals(channelGenre))
                    {
                        dayProgramItems.add(dpi);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setDayProgramItems(ArrayList<DayProgramItem> dayProgramItems)
    {
        // Both fields point at the new list, so any filter in place is dropped.
        this.dayProgramItems = dayProgramItems;
        originalDayProgramItems = dayProgramItems;
        if(originalDayProgramItems!=null)rows.clear(); // Ok. When refresh the data
        notifyDataSetChanged();
    }

    private void initializeAllRows()
    {
        Locale locale = activity.getResources().getConfiguration().locale;
        for (DayProgramItem dpi : originalDayProgramItems)
        {
            ViewGroup vp = (FrameLayout) programDrawer.inflateProgramRow(null, layoutInflater);
            programDrawer.updateProgramRow(vp, dpi, layoutInflater, locale);
        }
    }
}
