/*
 * Shows a column of channel logos beside the programme guide, one per channel. Logos load through
 * an ImageLoader with a placeholder, and each logo view carries its channel as tag plus the shared
 * click listener. applyFilter narrows the full list from setChannels to one genre, to favorites
 * for the special favorite id, or back to all. destroy releases the loader and clears references.
 */
package com.lorlerex.otetvgrhd.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Genre;
import com.lorlerex.otetvgrhd.utils.ImageLoader;

import java.util.ArrayList;

public class MainProgramChannelAdapter extends BaseAdapter
{

    private ArrayList<Channel> channels;

    private ArrayList<Channel> originalChannels;

    private LayoutInflater     layoutInflater;

    private ImageLoader        imageLoader;
    private View.OnClickListener   clickListener;

    public MainProgramChannelAdapter(Activity activity, ArrayList<Channel> channels, View.OnClickListener clickListener)
    {
        super();
        // setChannels runs before the inflater is set, which is fine because it only stores the
        // list and notifies.
        setChannels(channels);
        imageLoader = new ImageLoader(activity, R.drawable.empty_channel, "channel_");
        this.layoutInflater = activity.getLayoutInflater();
        this.clickListener=clickListener;
    }

    public void destroy()
    {
        // The guard lets destroy run more than once without touching a released loader.
        if (imageLoader != null)
        {
            imageLoader.destroy();
            imageLoader = null;
        }

        channels = null;
        layoutInflater=null;
        clickListener=null;
    }

    @Override
    public int getCount()
    {
        return channels != null ? channels.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return channels != null ? channels.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.main_program_channel_row, parent, false);
        }

        Channel channel = (Channel) getItem(position);
        if (channel != null)
        {

            ImageView channelIconImageView = (ImageView) convertView.findViewById(R.id.main_program_channel_item);

            String logoUrl = channel.getLogoUrl();
            // The logo path is appended to a fixed base address, and the channel id as text is the
            // third argument. Without a logo the placeholder is set directly, which also replaces
            // any logo left in a recycled row.
            if (logoUrl != null)
            {
                imageLoader.displayImage("http://static.example/widgets/tv/" + logoUrl, channelIconImageView,
                        String.valueOf(channel.getId()));
            }
            else
            {

                channelIconImageView.setImageResource(R.drawable.empty_channel);
            }
            // The listener and tag go on the logo image, not the row, so the listener reads the
            // channel from the clicked image.
            channelIconImageView.setOnClickListener(this.clickListener);
            channelIconImageView.setTag(channel);
        }
        else
        {
            // For a null item, only the row's tag and listener are cleared.
            convertView.setTag(null);
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    public void setChannels(ArrayList<Channel> channels)
    {
        this.channels = channels;
        originalChannels = channels;
        notifyDataSetChanged();
    }

    public void applyFilter(Genre genre)
    {
        // Special ids: all restores the full list, and favorite keeps favorites of any genre.
        // Otherwise genres must be equal. With A (news, favorite), B (news) and C (sports,
        // favorite), news gives A and B, and favorite gives A and C.
        if(genre.getId()==Genre.SPECIAL_ALL_ID)
        {
            channels=originalChannels;
        }
        else
        {
            // A new list is built each time, so the full list stays intact for the next filter.
            channels=new ArrayList<Channel>();
            
            for(Channel c:originalChannels)
            {
                Genre g=c.getGenre();
                if(genre.getId()==Genre.SPECIAL_FAVORITE_ID)
                {
                    if (c.isFavorite())
                    {
                        channels.add(c);
                    }
                }
                else if(g!=null && g.equals(genre))
                {
                    DebugHelper.d("[CHANNELS] : FILTER Channel  "+c.getTitle()+" g= "+c.getGenre().getName());
                    channels.add(c); 
                }
            }
        }
        
        notifyDataSetChanged();
    }
}
