/*
 * Shows one channel's programs for one day, under a title bar with the channel name, zapping
 * number, date and favorite state. The channel and day come from the arguments that newInstance
 * stores. onViewCreated either shows a list that loadAndShow already fetched or starts a load
 * through loadChannel, and both paths end in loadSuccess, which stores the channel and day,
 * redraws the title and fills the adapter. The previous and next buttons move the day by 86,400
 * seconds and load again, while the close button or the transparency film pops the back stack.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.utils.ListViewPositionScroller;
import com.lorlerex.otetvgrhd.widget.ChannelProgramAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the programs of one channel for one day.
 */
public class ChannelProgramFragment extends Fragment implements View.OnClickListener {

    /**
     * Channel and day start (epoch seconds) currently shown; loadSuccess and the day buttons
     * change them, and updateView and refresh read them.
     */
    private Channel channel;
    private int timeEpoch;
    /**
     * Created in onCreate and used by loadSuccess to scroll the list to the adapter's "now"
     * position.
     */
    private ListViewPositionScroller listViewPositionScroller;
    private ChannelProgramAdapter channelProgramAdapter;
    /**
     * Filled by loadAndShow before the view exists; when it is non-null, onViewCreated shows this
     * list instead of starting a new load.
     */
    ArrayList<Program> programsToShow;

    /**
     * Implemented by the host to open one program's details when a program row is clicked.
     */
    public interface ChannelProgramActions {
        void showProgram(Program program);
    }

    private ChannelProgramActions channelProgramActions;


    /**
     * New instance of ChannelProgramFragment given channel
     *
     * @param c          channel to show programs about...
     * @param timeEpoch  start time of first day to show...
     * @param showFilm   show transparent background...
     * @return A new instance of fragment ChannelProgramFragment.
     */
    public static ChannelProgramFragment newInstance(Channel c, int timeEpoch, boolean showFilm) {
        // The channel and day go into the argument bundle so onCreateView and onViewCreated can
        // read them back; showFilm decides whether the transparency film is visible.
        ChannelProgramFragment f = new ChannelProgramFragment();

        Bundle args = new Bundle();
        args.putSerializable("channel", c);
        args.putInt("timeEpoch", timeEpoch);
        args.putBoolean("showFilm",showFilm);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listViewPositionScroller = new ListViewPositionScroller();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView =  inflater.inflate(R.layout.channel_fragment, container, false);

        // The adapter gets this fragment as its click listener, which is how row clicks can reach
        // the channel_programme_row case of onClick.
        channelProgramAdapter = new ChannelProgramAdapter(getActivity(),this);
        ListView  programsListView = (ListView) contentView.findViewById(R.id.channel_program_list);
        programsListView.setEmptyView(contentView.findViewById(R.id.channel_program_empty_list));
        programsListView.setAdapter(channelProgramAdapter);

        contentView.findViewById(R.id.channel_title_favorite).setOnClickListener(this);
        contentView.findViewById(R.id.channel_title_next).setOnClickListener(this);
        contentView.findViewById(R.id.channel_title_previous).setOnClickListener(this);
        contentView.findViewById(R.id.transparency_film).setOnClickListener(this);
        contentView.findViewById(R.id.close_button).setOnClickListener(this);

        // With arguments, the title is drawn at once from the stored channel and day, before any
        // programs arrive; without them the base fragment's view is returned instead.
        Bundle args = getArguments();
        if (args != null) {
            channel = (Channel) args.getSerializable("channel");
            timeEpoch = args.getInt("timeEpoch");

            contentView.findViewById(R.id.transparency_film).setVisibility(args.getBoolean("showFilm")?View.VISIBLE:View.INVISIBLE);

            updateView(contentView);

        } else {
            contentView = super.onCreateView(inflater, container, savedInstanceState);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments are read again here rather than the fields, so the first load uses the
        // bundle's channel and day.
        Bundle args = getArguments();
        if (args != null) {
            Channel c = (Channel) args.getSerializable("channel");
            int timeEpoch = args.getInt("timeEpoch");
            if(programsToShow!=null) {
                loadSuccess(programsToShow,view,c,timeEpoch);
            } else {
                loadChannel(c, timeEpoch);
            }
        }
    }

    /**
     * Fetches a day's programs into a new programsToShow list and runs addViewActions once the
     * fetch succeeds, so the caller can act when the data exists; when this fragment's view is
     * later created, onViewCreated shows that list.
     */
    public void loadAndShow(Channel c, int timeEpoch, final Runnable addViewActions, FragmentActivity activity) {

        programsToShow = new ArrayList<Program>();
        Runnable finalSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                addViewActions.run();
            }
        };

        OteTvApplication.getInstance().getDayProgram(activity, timeEpoch, programsToShow, finalSuccessRunnable, c.getId(), null);

    }

    /**
     * Does nothing while there is no view, so a call before onCreateView or after the view is gone
     * starts no fetch.
     */
    public void loadChannel( Channel c, int timeEpoch) {
        final View contentView = getView();
        if(contentView!=null) {
            // Each call gets a fresh list. The success callback keeps the view that existed when
            // the call was made, and shows nothing once the fragment has been closed.
            final ArrayList<Program> programs = new ArrayList<Program>();
            Runnable successRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        loadSuccess(programs, contentView, c,timeEpoch);
                }
            };
            OteTvApplication.getInstance().getDayProgram(getActivity(), timeEpoch, programs, successRunnable, c.getId(), null);
        }
    }

    private void loadSuccess(ArrayList<Program> programs,View contentView,Channel c,int timeEpoch) {
        // Each program is tagged with the channel it was loaded for.
        if(programs.size() > 0) {
            for ( Program p : programs) {
                p.setChannel(c);
            }
        }
        DebugHelper.d("Got programs : " + programs.size());
        // The fields change only when data arrives, so the title always matches the list shown;
        // after a next-day click, for example, the new date appears once the load succeeds.
        channel = c;
        this.timeEpoch = timeEpoch;
        updateView(contentView);


        channelProgramAdapter.setPrograms(programs);
        channelProgramAdapter.notifyDataSetChanged();
        // A result of -1 is treated as no match and leaves the list scrolled where it is.
        int newPositionToMoveTo = channelProgramAdapter.findNowPosition();
        ListView programsListView =  (ListView) contentView.findViewById(R.id.channel_program_list);
        if ( newPositionToMoveTo != -1 && programsListView!=null ) {
            listViewPositionScroller.scrollTo(newPositionToMoveTo, programsListView);
        }


    }

    /**
     * Generate the title: the channel name, date and favorite button...
     *
     * @param contentView
     */
    private void updateView(View contentView) {
        // Needs channel to be set, since the title, zapping number and favorite state all come
        // from it.
        TextView channelTitleTextView = (TextView) contentView.findViewById(R.id.channel_title_name);
        channelTitleTextView.setText(channel.getTitle() + " (" + channel.getZapping() + ")");

        ImageView favoriteChannelImageView = (ImageView) contentView.findViewById(R.id.channel_title_favorite);
        favoriteChannelImageView.setSelected(channel.isFavorite());
        // The favorite view carries the channel as its tag; onClick reads it back to know which
        // channel to add or remove.
        favoriteChannelImageView.setTag(channel);

        // Format Date string
        TextView dateTextView = (TextView) contentView.findViewById(R.id.channel_title_date);


        Locale locale = getResources().getConfiguration().locale;
        // timeEpoch is in seconds; multiplying by the long 1000L keeps the millisecond value from
        // overflowing int, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms. The pattern "E d
        // MMM" prints a short weekday, day and month, such as "Mon 5 Mar" in an English locale.
        Date date = new Date(timeEpoch * 1000L);
        SimpleDateFormat dtgFormat = new SimpleDateFormat("E d MMM", locale);
        dateTextView.setText(dtgFormat.format(date));

        contentView.findViewById(R.id.channel_title_favorite).setSelected(channel.isFavorite());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.transparency_film:
            case R.id.close_button:
                // The film and the close button both leave this screen by popping the back stack
                // immediately.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                break;
            case R.id.channel_title_next:
            case R.id.channel_title_previous:
                // Each step is 86,400 seconds, e.g. 1,000,000 becomes 1,086,400 for next and
                // 913,600 for previous; the field changes before the load, so repeated clicks keep
                // stepping even before results arrive.
                if(id==R.id.channel_title_next) {
                    timeEpoch = timeEpoch + (60 * 60 * 24);
                } else {
                    timeEpoch = timeEpoch - (60 * 60 * 24);
                }
                loadChannel(this.channel, timeEpoch);
                break;
            case R.id.channel_title_favorite:
                Channel channel = (Channel) v.getTag();
                if(channel!=null) {
                    addRemoveChannelFavorite(channel, v);
                }
                break;
            case R.id.channel_programme_row:
                // Row views carry their Program as tag; nothing happens when no
                // ChannelProgramActions listener has been set.
                Program program = (Program) v.getTag();
                if(program!=null && channelProgramActions!=null) {
                    channelProgramActions.showProgram(program);
                }
                break;
        }
    }

    /**
     * Add or remove a channel from favorites...
     * Mark selected button if successful
     *
     * @param channel    channel to add or remove from favorites
     * @param v    gui element for marking the favorite selected or not
     */
    private void addRemoveChannelFavorite(Channel channel, final View v) {
        // Asks to add the channel when the view is not selected and to remove it when it is; the
        // selected state flips only in the success callback, so a failed request leaves it as it
        // was.
        Runnable success = new Runnable() {
            @Override
            public void run() {
                v.setSelected(!v.isSelected());
            }
        };
        OteTvApplication.getInstance().addRemoveFromFavorites(getActivity(),channel, !v.isSelected(),success);
    }

    /**
     * Reloads the current channel and day; skipped until a channel is known and timeEpoch is
     * nonzero.
     */
    public void refresh() {
        if(channel!=null && timeEpoch!=0) {
            loadChannel(channel,timeEpoch);
        }
    }

    public void setChannelProgramActions(ChannelProgramActions actions) {
        channelProgramActions = actions;
    }
}
