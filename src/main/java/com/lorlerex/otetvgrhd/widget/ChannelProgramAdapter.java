/*
 * Lists programmes for one channel and day, or any list handed in, and lets a search field narrow
 * them. setPrograms stores a list as both the full and the shown list. applyFilter rebuilds the
 * shown list from the full one by matching programme or channel titles, and the TextWatcher from
 * getTextWatcher calls it as the text changes. setProgramDay loads a day from the channel given to
 * setChannel, so setChannel must come first. findNowPosition and findPositionFromTime give the
 * index, in the shown list, of the programme covering a moment.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.utils.Utils;

import java.util.ArrayList;

public class ChannelProgramAdapter extends BaseAdapter
{

    private LayoutInflater      inflater    = null;

    /**
     * The rows shown: either the same object as originalPrograms when no filter applies, or a
     * fresh filtered list.
     */
    private ArrayList<Program>  programs;

    /**
     * Full list from the last setPrograms call; every filter pass starts from it, so filters never
     * stack.
     */
    private ArrayList<Program>  originalPrograms;

    private Channel             channel;

    private View.OnClickListener clickListener;

    private TextWatcher         textWatcher = new TextWatcher()
                                            {
                                                @Override
                                                public void onTextChanged(CharSequence $s, int $start, int $before,
                                                        int $count)
                                                {
                                                    String filterString = $s.toString();
                                                    // Filtering runs only for empty text or three or
                                                    // more characters. Typing "a" and then "ab" keeps
                                                    // the previous result, "abc" filters, and clearing
                                                    // the field restores the full list.
                                                    if (filterString.length() <= 0 || filterString.length() > 2)
                                                    {
                                                        DebugHelper.d("Filter : " + filterString);
                                                        applyFilter(filterString);
                                                        notifyDataSetChanged();
                                                    }
                                                }

                                                @Override
                                                public void beforeTextChanged(CharSequence $s, int $start,
                                                        int $count, int $after)
                                                {
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s)
                                                {
                                                }
                                            };

    public ChannelProgramAdapter(Activity activity, View.OnClickListener clickListener)
    {
        inflater = activity.getLayoutInflater();
        this.clickListener = clickListener;
    }

    @Override
    public int getCount()
    {
        return programs != null ? programs.size() : 0;
    }

    @Override
    public Object getItem(int pos)
    {
        // Positions outside the shown list return null rather than throwing.
        return programs != null && pos < programs.size() && pos >= 0 ? programs.get(pos) : null;
    }

    @Override
    public long getItemId(int pos)
    {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        Program program = null;
        if (programs != null)
        {
            program = programs.get(pos);
        }

        View vi = null;
        // A fresh row is inflated when there is no recycled view or no programme at this position.
        if (convertView == null || program == null)
        {
            vi = inflater.inflate(R.layout.channel_programme_row, null);
        }
        else
        {
            vi = convertView;
        }

        if (program != null)
        {
            // The helper rewrites every field and badge, so a recycled row keeps nothing from the
            // programme it showed before.
            attachProgramInfotoView(vi, program, this.clickListener);
        }

        return vi;
    }

    /**
     * Fills any view that has the channel_programme_row ids from one programme. The background
     * marks the current programme, and the view gets the click listener with the programme as tag.
     * Null texts become empty strings.
     */
    public static void attachProgramInfotoView(View vi, Program program, View.OnClickListener clickListener)
    {
        if (program.isNowProgram())
        {
            vi.setBackgroundResource(R.drawable.channel_programme_now_row);
        }
        else
        {
            vi.setBackgroundResource(R.drawable.epg_row_programme_right_bg);
        }

        vi.setOnClickListener(clickListener);
        // The listener reads the programme back from this tag.
        vi.setTag(program);

        TextView categoryTextView = (TextView) vi.findViewById(R.id.channel_programme_category);
        String category = program.getGenre();
        if (category != null)
        {
            categoryTextView.setText(category);
        }
        else
        {
            categoryTextView.setText("");
        }

        if (program.isLive())
        {
            vi.findViewById(R.id.channel_programme_live).setVisibility(View.VISIBLE);
        }
        else
        {
            // The live badge is removed from the layout with GONE, while the catch-up badge below
            // is only made INVISIBLE and so keeps its space.
            vi.findViewById(R.id.channel_programme_live).setVisibility(View.GONE);
        }

        TextView titleTextView = (TextView) vi.findViewById(R.id.channel_programme_title);
        String title = program.getTitle();
        if (title != null)
        {
            titleTextView.setText(title);
        }
        else
        {
            titleTextView.setText("");
        }

        TextView descriptionTextView = (TextView) vi.findViewById(R.id.channel_programme_description);
        String description = program.getDescription();

        if (description != null)
        {
            descriptionTextView.setText(description);
        }
        else
        {
            descriptionTextView.setText("");
        }

        TextView timeTextView = (TextView) vi.findViewById(R.id.channel_programme_time);
        // Only the start time is shown, formatted in the device locale; a null result leaves the
        // field empty.
        String timeString = Program.getTimeFormatted(program.getStart(), vi.getResources().getConfiguration().locale);
        if (timeString != null)
        {
            timeTextView.setText(timeString);
        }
        else
        {
            timeTextView.setText("");
        }

        if (program.isCatchup())
        {
            vi.findViewById(R.id.channel_programme_catch_up).setVisibility(View.VISIBLE);
        }
        else
        {
            vi.findViewById(R.id.channel_programme_catch_up).setVisibility(View.INVISIBLE);
        }
    }

    public int findNowPosition()
    {
        if (programs != null)
        {
            // The current time is taken in whole seconds, the unit getStart and getEnd are
            // compared against here.
            long now = System.currentTimeMillis() / 1000;

            // A linear scan returns the first programme whose range holds the moment, with both
            // ends inclusive. With A from 100 to 200 and B from 200 to 300, time 200 gives A's
            // index. Without a match the result is -1.
            for (int i = 0; i < programs.size(); i++)
            {
                Program program = programs.get(i);

                if (program.getStart() <= now && now <= program.getEnd())
                {
                    return i;
                }
            }
        }
        else DebugHelper.d("findNowPosition:\tprograms is null ... ");

        return -1;
    }

    /**
     * Same search as findNowPosition but for a given time in the same units. A null list or no
     * match gives -1.
     */
    public int findPositionFromTime(long timeToFind)
    {
        if (programs != null)
        {
            for (int i = 0; i < programs.size(); i++)
            {
                Program program = programs.get(i);
                if (program.getStart() <= timeToFind && timeToFind <= program.getEnd())
                {
                    return i;
                }
            }
        }

        return -1;
    }

    public void setPrograms(ArrayList<Program> originalPrograms)
    {
        // Both fields share the list, so any earlier filter is dropped. No refresh happens here;
        // setProgramDay and reset notify after calling it.
        this.originalPrograms = originalPrograms;
        programs = originalPrograms;
    }

    public void setChannel(Channel channel)
    {
        this.channel = channel;
    }

    public Channel getChannel()
    {
        return channel;
    }

    /**
     * Does nothing until a channel has been set; dayPos is passed to the channel unchanged.
     */
    public void setProgramDay(int dayPos)
    {
        if (channel != null)
        {
            setPrograms(channel.getProgramsAsArrayList(dayPos));
            notifyDataSetChanged();
        }
    }

    /**
     * Clears both list and channel, so the list shows no rows until new data is set.
     */
    public void reset()
    {
        setPrograms(null);
        setChannel(null);
        notifyDataSetChanged();
    }

    public void applyFilter(String $filterString)
    {
        // Null or empty text restores the full list object itself rather than a copy.
        if ($filterString == null || $filterString.length() == 0)
        {
            programs = originalPrograms;
        }
        else
        {
            // The filter text and each title pass through Utils.grUnAccentNLowerCase before the
            // substring test, so both sides are compared in the same form.
            String filterString = Utils.grUnAccentNLowerCase($filterString);

            ArrayList<Program> tempPrograms = new ArrayList<Program>();
            // Filters the whole list last set, which must be non-null here. A program without a
            // channel can match on its title only, and one without a title on its channel only.
            for (Program p : originalPrograms)
            {
                Channel ch = p.getChannel();

                if ((p.getTitle() != null && Utils.grUnAccentNLowerCase(p.getTitle()).contains(filterString))
                        || (ch != null && Utils.grUnAccentNLowerCase(p.getChannel().getTitle()).contains(filterString)))
                {
                    // Matches keep their order from the full list.
                    tempPrograms.add(p);
                }
            }

            programs = tempPrograms;
        }
        notifyDataSetChanged();

    }

    public TextWatcher getTextWatcher()
    {
        // The same watcher instance is returned on each call.
        return textWatcher;
    }
}
