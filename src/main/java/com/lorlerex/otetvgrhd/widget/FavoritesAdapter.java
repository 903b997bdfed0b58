/*
 * Lists channels for picking favorites, with favorites first and then ordered by title.
 * setChannels copies the given list and sorts it. sortChannels can be called again after a
 * favorite flag changes, to reorder and refresh. Each row is tagged with its channel, and its
 * title is marked selected when the channel is a favorite.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavoritesAdapter extends BaseAdapter
{

    private LayoutInflater    inflater = null;

    private ArrayList<Channel> channels;

    public FavoritesAdapter(Activity activity)
    {
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount()
    {
        return channels != null ? channels.size() : 0;
    }

    @Override
    public Object getItem(int pos)
    {
        return channels != null ? channels.get(pos) : null;
    }

    @Override
    public long getItemId(int pos)
    {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        View vi = null;
        if (convertView != null)
        {
            vi = convertView;
        }
        else
        {
            // Inflating against the parent with attach false applies the parent's layout params
            // without adding the row to it.
            vi = inflater.inflate(R.layout.favorites_row, parent, false);
        }

        Channel channel = (Channel) getItem(pos);
        if (channel != null)
        {
            vi.setTag(channel);
            TextView titleTextView = (TextView) vi.findViewById(R.id.favorites_item);
            Utils.updateOrHideTextView(titleTextView, channel.getTitle());
            // The selected state mirrors the favorite flag, so the row layout can style favorites
            // through it.
            titleTextView.setSelected(channel.isFavorite());

            if (channel.isFavorite())
            {
                DebugHelper.d("View is favorite : "+channel.getTitle());
            }

        }
        else
        {
            // A null channel gets a fresh untagged row instead of the recycled one.
            DebugHelper.d("No channel inflate empty");
            vi = inflater.inflate(R.layout.favorites_row, parent, false);
        }

        return vi;
    }

    public void setChannels(ArrayList<Channel> channelsParam)
    {
        // Copying means sorting never reorders the caller's list; the capacity is preset to the
        // input size.
        channels = new ArrayList<Channel>(channelsParam.size());
        for (Channel c : channelsParam)
        {
            channels.add(c);
        }
        sortChannels();
    }

    public void sortChannels()
    {

        // Favorites come before non-favorites, and within each group titles use String.compareTo,
        // a case-sensitive code-unit order. A favorite "Zeta" precedes a non-favorite "Alpha", and
        // "Alpha" precedes "beta". Titles must be non-null here.
        Collections.sort(channels, new Comparator<Channel>()
        {
            @Override
            public int compare(Channel lhs, Channel rhs)
            {
                boolean lIsFav = lhs.isFavorite();
                boolean rIsFav = rhs.isFavorite();

                if (lIsFav == rIsFav)
                {
                    return (lhs.getTitle().compareTo(rhs.getTitle()));
                }
                else
                {
                    return (lIsFav ? -1 : 1);
                }
            }
        });

        notifyDataSetChanged();
    }

}
