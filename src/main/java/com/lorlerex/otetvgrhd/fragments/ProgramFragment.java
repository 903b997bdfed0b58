/*
 * Shows the details of one TV program. The program stored in the arguments is fetched again
 * through the application singleton, and only when that fetch succeeds are the views filled in and
 * tagged with the channel or program that each button acts on. Clicks read those tags back. They
 * either pop the back stack, toggle a channel favorite through the application, or pass the
 * request to the ProgramFragmentActions callback. The program being shown is also recorded as the
 * selected program in the Selection singleton.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Alarm;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.Selection;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows information about a {@link com.lorlerex.otetvgrhd.model.Program ChannelProgram}.
 *
 */
public class ProgramFragment extends Fragment implements View.OnClickListener {


    /**
     * Host callbacks. This stays null until setProgramFragmentActions is called, and while it is
     * null onClick ignores the programme, reminder, rental, Facebook and Twitter buttons.
     */
    private ProgramFragmentActions programFragmentActions;

    public interface ProgramFragmentActions {
        void showReminderSpinner(Alarm alarm, Runnable runnableAfter, boolean showReminders);

        void facebook(View button);

        void twitter(View button);

        void showChannelProgram(Channel channel, int timestamp);

        void showRentalScreen(Program program);
    }

    /**
     * Defaults showFilm to true, so the transparency film is shown and tapping it closes the
     * fragment.
     */
    public static ProgramFragment newInstance(Program program) {
        return newInstance(program, true);
    }

    /**
     * Instantiate with the specified {@link com.lorlerex.otetvgrhd.model.Program ChannelProgram}.
     *
     * @param program - The {@link com.lorlerex.otetvgrhd.model.Program ChannelProgram} instance.
     *
     * @return Initialized object.
     */
    public static ProgramFragment newInstance(Program program, boolean showFilm) {
        ProgramFragment pf = new ProgramFragment();

        Bundle args = new Bundle();
        // The program is stored as a Serializable under "program", which is the key refresh reads
        // it back from.
        args.putSerializable("program", program);
        args.putBoolean("showFilm", showFilm);
        pf.setArguments(args);

        return pf;
    }

    /**
     * Instantiate with the specified program's id.
     *
     * @param id - The program's id.
     *
     * @return Initialized object.
     */
    public static ProgramFragment newInstance(int id) {
        // The Program built here carries only the id; the other fields come from the fetch that
        // refresh starts through loadProgram.
        return newInstance(new Program(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.program_fragment, container, false);

        contentView.findViewById(R.id.channel_title_channel_selection).setVisibility(View.GONE);
        contentView.findViewById(R.id.channel_title_favorite).setOnClickListener(this);
        contentView.findViewById(R.id.close_button).setOnClickListener(this);
        contentView.findViewById(R.id.transparency_film).setOnClickListener(this);

        contentView.findViewById(R.id.moreinfo_programme_button_programme).setOnClickListener(this);
        contentView.findViewById(R.id.moreinfo_programme_button_reminder).setOnClickListener(this);
        contentView.findViewById(R.id.moreinfo_programme_button_rental_sameline).setOnClickListener(this);
        contentView.findViewById(R.id.moreinfo_facebook).setOnClickListener(this);
        contentView.findViewById(R.id.moreinfo_twitter).setOnClickListener(this);

        Bundle args = getArguments();
        if (args != null) {
            // With no arguments the film keeps the visibility set in the layout.
            contentView.findViewById(R.id.transparency_film).setVisibility(args.getBoolean("showFilm") ? View.VISIBLE : View.INVISIBLE);
        }

        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts here rather than in onCreateView because showMoreInfo writes into
        // getView() and returns early while it is null.
        refresh();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.transparency_film:
            case R.id.close_button:
                // Tapping the film or the close button removes this fragment by popping the back
                // stack immediately.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
                break;
            case R.id.channel_title_favorite:
                // The tag is set in showMoreInfo only when the program has a channel; before that
                // it is null and the tap is ignored.
                final Channel channel = (Channel) v.getTag();
                if (channel != null) {
                    addRemoveChannelFavorite(channel, v);
                }
                break;

            case R.id.moreinfo_programme_button_programme:
                final Channel channelTag = (Channel) v.getTag();
                final Program program = (Program) v.getTag(R.id.more_info_program);
                if (channelTag != null && program != null && programFragmentActions != null) {
                    // The start time is in seconds and is narrowed to an int for the callback.
                    programFragmentActions.showChannelProgram(channelTag, (int) program.getStart());
                }
                break;

            case R.id.moreinfo_programme_button_reminder:
                final Program programTag = (Program) v.getTag();
                if (programTag != null && programFragmentActions != null) {
                    // A new Alarm for the tagged program. Its status and id are read only in
                    // afterDialog, once the reminder dialog has finished.
                    final Alarm alarm = new Alarm(programTag);

                    final Runnable afterDialog = new Runnable() {
                        @Override
                        public void run() {
                            // A selected button means a reminder is set. The state flips only when
                            // alarm.getStatus() is true. For example, an unselected button becomes
                            // selected and shows reminder_remove, and the program takes the
                            // alarm's id. A selected button is cleared and the program's alarm id
                            // is reset to 0, which showMoreInfo reads as no reminder.
                            boolean selectedView = v.isSelected();
                            if (alarm.getStatus()) {
                                v.setSelected(selectedView ? false : true);

                                if(selectedView){
                                    ((TextView) v).setText(R.string.reminder);
                                    programTag.setAlarmId(0);
                                }
                                else {
                                    ((TextView) v).setText(R.string.reminder_remove);
                                    programTag.setAlarmId(alarm.getId());
                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.reminder_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    // The last argument is true when the button is not selected, that is, when the
                    // program has no reminder yet.
                    programFragmentActions.showReminderSpinner(alarm, afterDialog, v.isSelected() ? false : true);
                }
                break;
            case R.id.moreinfo_programme_button_rental_sameline:
                final Object rentalTag = v.getTag();
                // The tag is cleared in showMoreInfo when the program has no movie id, so such a
                // tap does nothing.
                if (rentalTag != null && programFragmentActions != null && rentalTag instanceof Program) {
                    programFragmentActions.showRentalScreen((Program) rentalTag);
                }
                break;
            case R.id.moreinfo_facebook:
                if (programFragmentActions != null)
                    programFragmentActions.facebook(v);
                break;
            case R.id.moreinfo_twitter:
                if (programFragmentActions != null)
                    programFragmentActions.twitter(v);
                break;
        }
    }

    private void addRemoveChannelFavorite(Channel channel, final View v){
        final Runnable success = new Runnable() {
            @Override
            public void run(){
                // The selection flips only in the success callback, so the icon changes only after
                // the application reports success.
                v.setSelected(v.isSelected() ? false : true);
            }
        };

        // The requested favorite state is the opposite of the icon's current selection, e.g. an
        // unselected icon asks for the channel to be added.
        OteTvApplication.getInstance().addRemoveFromFavorites(getActivity(), channel, v.isSelected() ? false : true, success);
    }

    public void loadProgram(final Program program) {
        final Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                showMoreInfo(program);
            }
        };

        // showMoreInfo runs only through successRunnable; if the fetch fails the view is left as
        // it was.
        OteTvApplication.getInstance().getProgram(getActivity(), program, successRunnable);
    }

    private void showMoreInfo(Program program) {
        final View contentView = getView();
        // Returns without effect when the fragment has no view, for example if the callback runs
        // after the view was destroyed.
        if (contentView == null) {
            return;
        }

        Selection.getInstance().setSelectedProgram(program);

        final TextView channelTitleTextView = (TextView) contentView.findViewById(R.id.channel_title_name);
        final Channel channel = program.getChannel();
        if (channel != null) {
            // Shows the channel title followed by its zapping number in parentheses.
            channelTitleTextView.setText(channel.getTitle() + " (" + channel.getZapping() + ")");

            ImageView favoriteChannelImageView = (ImageView) contentView.findViewById(R.id.channel_title_favorite);
            favoriteChannelImageView.setSelected(channel.isFavorite());
            favoriteChannelImageView.setTag(channel);
        }

        final TextView moreInfoProgramNameTextView = (TextView) contentView.findViewById(R.id.moreinfo_programme_name);
        moreInfoProgramNameTextView.setText(program.getTitle());

        final ImageView moreInfoRatingImageView = (ImageView) contentView.findViewById(R.id.moreinfo_programme_rating_icon);
        final int rating = program.getRating();
        DebugHelper.d("Program Rating : " + rating );
        // A non-negative rating is used directly as an index into Program.RATING_RESOURCES, so it
        // must be within that array; a negative rating hides the icon.
        if (rating >=0) {
            moreInfoRatingImageView.setImageResource(Program.RATING_RESOURCES[rating]);
            moreInfoRatingImageView.setVisibility(View.VISIBLE);
        } else {
            moreInfoRatingImageView.setVisibility(View.GONE);
        }

        final TextView moreInfoTimeTextView = (TextView) contentView.findViewById(R.id.moreinfo_programme_time);
        final long startTime = program.getStart();
        // The start is in Unix seconds and is multiplied by 1000 for Date. A value of 0 or less
        // leaves the time text unchanged. The pattern gives the day name, day, month name and
        // 24-hour time in the configured locale.
        if(startTime > 0){
            Date timeStartDate = new java.util.Date(1000 * startTime);
            SimpleDateFormat dtgFormat = new SimpleDateFormat("E dd MMMM  HH:mm", getResources().getConfiguration().locale);
            moreInfoTimeTextView.setText(dtgFormat.format(timeStartDate));
        }

        final TextView moreInfoTextView = (TextView) contentView.findViewById(R.id.moreinfo_programme_director);
        moreInfoTextView.setText(program.getMoreInfo(getActivity()));

        final int timeProgress = program.getTimeProgress();
        DebugHelper.d("Time progress : " + timeProgress);
        ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.moreinfo_progressbar);
        // The bar is shown only for progress from 1 to 99; 0 or 100 and above hide it.
        if (timeProgress == 0 || timeProgress >= 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(timeProgress);
        }

        final TextView reminderTextView = (TextView) contentView.findViewById(R.id.moreinfo_programme_button_reminder);

        View buttonProgram = contentView.findViewById(R.id.moreinfo_programme_button_programme);
        // The button holds two tags, the channel as its plain tag and the program under
        // more_info_program, and onClick reads both back.
        buttonProgram.setTag(program.getChannel());
        buttonProgram.setTag(R.id.more_info_program, program);

        // A reminder is offered only for programs whose start, in seconds, is still in the future.
        // An alarm id of 0 shows the add state; any other id shows the remove state.
        if (startTime > (System.currentTimeMillis()/1000)) {
            reminderTextView.setTag(program);
            if(program.getAlarmId() == 0){
                reminderTextView.setSelected(false);
                reminderTextView.setText(R.string.reminder);
            }
            else{
                reminderTextView.setSelected(true);
                reminderTextView.setText(R.string.reminder_remove);
            }
            reminderTextView.setVisibility(View.VISIBLE);
        } else {
            reminderTextView.setVisibility(View.GONE);
        }

        String movieIdForRental = program.getMovieId();
        View rentalButtonDownSameLine = contentView.findViewById(R.id.moreinfo_programme_button_rental_sameline);
        // The button is shown only for a non-empty movie id. Its tag is cleared otherwise, so
        // onClick finds null and does nothing.
        if(movieIdForRental == null || movieIdForRental.equals("")){
            rentalButtonDownSameLine.setVisibility(View.GONE);
            rentalButtonDownSameLine.setTag(null);
        }
        else{
            rentalButtonDownSameLine.setTag(program);
            rentalButtonDownSameLine.setVisibility(View.VISIBLE);
        }
    }

    public void setProgramFragmentActions(ProgramFragmentActions programFragmentActions) {
        this.programFragmentActions = programFragmentActions;
    }

    /**
     * Reloads the program kept in the arguments; onViewCreated calls it, and it can be called
     * again to redraw with fresh data.
     */
    public void refresh() {
        Bundle args = getArguments();
        if (args != null) {
            Program program = (Program) args.getSerializable("program");

            if (program != null) {
                loadProgram(program);
            }
        }
    }

}
