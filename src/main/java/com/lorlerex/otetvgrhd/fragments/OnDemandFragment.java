/*
 * Shows the current or next week's on-demand programs in a cover flow, with a detail panel for the
 * selected one and buttons that open its channel's programs, its rental screen or the rental
 * guide. onResume decides whether the week buttons show, marks the selected week and starts a
 * load. The load's callback fills the adapter from the model and selects the first item, and each
 * later selection redraws the panel. nextWeekSelected is the shared state: the week buttons change
 * it, the panel and click handlers read it, and callbacks for a week that is no longer selected
 * are dropped.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.OteTvActivity;
import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.OteTvModel;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.OnDemandProgram;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.BitmapLoader;
import com.lorlerex.otetvgrhd.utils.Utils;
import com.lorlerex.otetvgrhd.widget.CoverFlowOnDemandAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.polidea.coverflow.CoverFlow;

public class OnDemandFragment extends Fragment implements View.OnClickListener {

    private CoverFlowOnDemandAdapter coverFlowOnDemandAdapter;
    private CoverFlow coverFlow ;
    /**
     * False means the current week and true the next week; it picks which model list the panel,
     * the loads and the channel button use.
     */
    private boolean nextWeekSelected = false;

    /**
     * Implemented by the host to open a channel's day program or the rental screen for a program.
     */
    public interface OnDemandFragmentActions {
        void showChannelProgram(Channel channel, int timeEpoch);
        void showRentalScreen(OnDemandProgram program);
    }

    private OnDemandFragmentActions demandFragmentActions;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.ondemand_fragment, container, false);

        contentView.findViewById(R.id.moreinfo_programme_button_programme).setOnClickListener(this);
        contentView.findViewById(R.id.moreinfo_programme_button_rental).setOnClickListener(this);
        contentView.findViewById(R.id.moreinfo_programme_button_guide_help).setOnClickListener(this);

        coverFlowOnDemandAdapter = new CoverFlowOnDemandAdapter(getActivity(), this);

        coverFlow = (CoverFlow) contentView.findViewById(R.id.ondemand_converflow);
        coverFlow.setAdapter(coverFlowOnDemandAdapter);
        // Each cover flow selection redraws the detail panel for that position.
        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateMoreInfoFromCoverflow(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        contentView.findViewById(R.id.ondemand_now_week).setOnClickListener(this);

        contentView.findViewById(R.id.ondemand_next_week).setOnClickListener(this);

        return contentView;

    }

    @Override
    public void onDestroy() {
        // Releases the adapter's resources; clearing coverFlow makes pending load callbacks return
        // without touching views.
        if(coverFlowOnDemandAdapter !=null) {
            coverFlowOnDemandAdapter.destroy();
        }
        if(coverFlow!=null) {
            coverFlow = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The visibility check can reset nextWeekSelected to the current week, so the buttons are
        // marked and the load started only after it.
        checkWeekButtonsVisibility();

        fixWeekButtons();

        loadOnDemandPrograms(this.nextWeekSelected);
    }

    private void fixWeekButtons() {
        View contentView = getView();
        if(contentView!=null) {
            View nowButton = contentView.findViewById(R.id.ondemand_now_week);
            View nextButton = contentView.findViewById(R.id.ondemand_next_week);

            // Exactly one of the two week buttons is selected, matching nextWeekSelected.
            nowButton.setSelected(!nextWeekSelected);
            nextButton.setSelected(nextWeekSelected);
        }
    }


    private void loadOnDemandPrograms(final boolean nextWeek) {

        // The adapter is emptied and its bitmap cache cleared before the request, so covers from
        // the previous list are not shown while the new one loads.
        coverFlowOnDemandAdapter.setPrograms(null);
        coverFlowOnDemandAdapter.clearBitmapCache();

        Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                // Nothing is shown once onDestroy has cleared coverFlow, or when the other week
                // has been selected since the call was made; that week's own load shows it.
                if (coverFlow == null || nextWeek != nextWeekSelected) {
                    return;
                }
                // The callback reads the week's list from the model rather than holding a list of
                // its own, then selects the first cover and fills the panel for it.
                OteTvModel oteTvModel = OteTvApplication.getInstance().getModel();
                coverFlowOnDemandAdapter.setPrograms(oteTvModel.getOnDemandPrograms(nextWeek));
                coverFlow.setSelection(0);
                updateMoreInfoFromCoverflow(0);
            }
        };

        OteTvApplication.getInstance().getOnDemand(getActivity(), successRunnable,null,nextWeek);
    }


    /**
     * Only with the PROGRAM_SAT program type are the week buttons visible, and that type also
     * resets the selection to the current week on each resume; other types hide the buttons but
     * keep nextWeekSelected as it was.
     */
    private void checkWeekButtonsVisibility() {
        OteTvModel model = OteTvApplication.getInstance().getModel();
        if(model.getUserPreferences().getProgramType() == UserPreferences.PROGRAM_SAT) {
            this.nextWeekSelected =false;
        }

        View contentView = getView();
        if(contentView!=null) {
            View weekGroup = contentView.findViewById(R.id.ondemand_week_buttons_group);
            if(model.getUserPreferences().getProgramType()== UserPreferences.PROGRAM_SAT) {
                weekGroup.setVisibility(View.VISIBLE);
            } else {
                weekGroup.setVisibility(View.INVISIBLE);
            }
        }

    }


    /**
     * Redraws the panel for the cover flow's current selection; does nothing once onDestroy has
     * cleared coverFlow.
     */
    public void updateMoreInfoFromCoverflow() {
        if(coverFlow!=null) {
            updateMoreInfoFromCoverflow(coverFlow.getSelectedItemPosition());
        }
    }

    private void updateMoreInfoFromCoverflow(int position) {
        ArrayList<OnDemandProgram> programs = OteTvApplication.getInstance().getModel().getOnDemandPrograms(nextWeekSelected);
        // A null list, or a position at or past its end, leaves the panel unchanged.
        if(programs!=null && programs.size()>position) {
            OnDemandProgram onDemandProgram = programs.get(position);
            updateMoreInfo(onDemandProgram);
        }
    }


    /**
     * Returns the last second of today in the default time zone, as epoch seconds; 23:59:59.999
     * divided by 1000 truncates to 23:59:59.
     */
    private long getEndOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime().getTime() / 1000L;
    }

    private void updateMoreInfo(OnDemandProgram onDemandProgram) {
        View contentView = getView();
        if(contentView!=null) {
            // The poster is fetched through the adapter's BitmapLoader, so it shares the cache
            // that loadOnDemandPrograms clears.
            BitmapLoader bitmapLoader = coverFlowOnDemandAdapter.getBitmapLoader();

            // Load main poster of Program
            String url = onDemandProgram.getPosterUrl();
            String posterFileName = onDemandProgram.getPosterFileName();
            ImageView thumbImageView = (ImageView) contentView.findViewById(R.id.ondemand_thumb);
            thumbImageView.setImageBitmap(bitmapLoader.getBitmap(url,posterFileName,null));

            // Load rating of Program
            int rating = onDemandProgram.getRating();
            // A negative rating leaves the previous rating image in place; other values index
            // RATING_RESOURCES directly.
            if(rating >=0) {
                ImageView ratingImageView = (ImageView) contentView.findViewById(R.id.ondemand_rating);
                ratingImageView.setImageResource(Program.RATING_RESOURCES[rating]);
            }

            TextView titleTextView = (TextView) contentView.findViewById(R.id.ondemand_title);
            Utils.updateOrHideTextView(titleTextView, onDemandProgram.getTitle());

            TextView detailsTextView = (TextView) contentView.findViewById(R.id.ondemand_details);
            detailsTextView.setText(onDemandProgram.getMoreInfo(getActivity()));

            TextView detailsTextView2 = (TextView) contentView.findViewById(R.id.ondemand_details2);
            detailsTextView2.setText(onDemandProgram.getMoreInfoPrice(getActivity()));

            TextView desctiptionTextView = (TextView) contentView.findViewById(R.id.ondemand_description);
            String description = onDemandProgram.getDescription();
            Utils.updateOrHideTextView(desctiptionTextView,description);

            // Programs for which isSat is true can link to a channel and may be rentable; all
            // others hide the program, rental and guide buttons.
            if(onDemandProgram.isSat()) {
                int channelId = onDemandProgram.getChannelId();
                if(channelId!=0) {
                    Channel channel = OteTvApplication.getInstance().getModel().getChannelById(channelId);
                    View channelButton = contentView.findViewById(R.id.moreinfo_programme_button_programme);
                    // onClick reads this tag to open the channel's programs. A non-satellite
                    // program may have hidden the button.
                    channelButton.setTag(channel);
                    channelButton.setVisibility(View.VISIBLE);
                    View rental = contentView.findViewById(R.id.moreinfo_programme_button_rental);
                    // Rental is offered only when the program starts before the end of today; a
                    // start at 08:00 tomorrow, for example, hides it.
                    if(onDemandProgram.getStart() < getEndOfDay()) {
                        rental.setVisibility(View.VISIBLE);
                    } else {
                        rental.setVisibility(View.GONE);
                    }
                } else {
                    // No channel: clear program button
                    contentView.findViewById(R.id.moreinfo_programme_button_programme).setTag(null);
                    // No rental button no channel
                    contentView.findViewById(R.id.moreinfo_programme_button_rental).setVisibility(View.GONE);
                }

                // For the current week the rental button keeps the decision above and the guide
                // button shows; next week hides both. The rental tag is the program that onClick
                // passes to showRentalScreen.
                if(!nextWeekSelected) {
                    View rentalButton = contentView.findViewById(R.id.moreinfo_programme_button_rental);
                    rentalButton.setTag(onDemandProgram);
                    View rentalGuide = contentView.findViewById(R.id.moreinfo_programme_button_guide_help);
                    rentalGuide.setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.moreinfo_programme_button_rental).setVisibility(View.GONE);
                    View rentalGuide = contentView.findViewById(R.id.moreinfo_programme_button_guide_help);
                    rentalGuide.setVisibility(View.GONE);
                }

            } else {
                // Not rentable
                contentView.findViewById(R.id.moreinfo_programme_button_rental).setVisibility(View.GONE);
                // No channel program button
                contentView.findViewById(R.id.moreinfo_programme_button_programme).setVisibility(View.GONE);
                // Rental help Button
                contentView.findViewById(R.id.moreinfo_programme_button_guide_help).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case R.id.moreinfo_programme_button_programme:
                Channel channel = (Channel) v.getTag();
                if(channel!=null && demandFragmentActions!=null) {
                    // Current or next week
                    int timeEpochToShow = (int) (nextWeekSelected?(System.currentTimeMillis()/1000L)+(3600 * 24 * 7):(System.currentTimeMillis() / 1000L));
                    demandFragmentActions.showChannelProgram(channel, timeEpochToShow);

                }
                break;
            case R.id.moreinfo_programme_button_rental:
                Object rentalTag = v.getTag();
                // updateMoreInfo sets this tag to the selected OnDemandProgram; a null tag, as
                // before any selection, does nothing.
                if(rentalTag!=null && ( rentalTag instanceof OnDemandProgram || rentalTag instanceof Program)) {
                    if(demandFragmentActions!=null) {
                        demandFragmentActions.showRentalScreen((OnDemandProgram) rentalTag);
                    }
                }
                break;
            case R.id.moreinfo_programme_button_guide_help:
                // Requires the hosting activity to be an OteTvActivity, since the guide is shown
                // through it.
                OteTvActivity activity = (OteTvActivity) getActivity();
                activity.showRentalGuide();
                break;
            case R.id.ondemand_now_week:
                // Switching week reloads only when the value actually changes, while the button
                // states are redone on every click.
                boolean oldNextWeekValue = nextWeekSelected;
                nextWeekSelected = false;
                if(oldNextWeekValue) {
                    loadOnDemandPrograms(false);
                }
                fixWeekButtons();
                break;
            case R.id.ondemand_next_week:
                oldNextWeekValue = nextWeekSelected;
                nextWeekSelected = true;
                if(!oldNextWeekValue) {
                    loadOnDemandPrograms(true);
                }
                fixWeekButtons();

                break;
        }
    }

    /**
     * Clear the cached on demand programs and load them again.
     */
    public void refresh() {
        OteTvModel model = OteTvApplication.getInstance().getModel();
        // Both week lists in the model are cleared so neither keeps its old programs, then the
        // selected week is loaded again.
        model.setOnDemandPrograms(null,true);
        model.setOnDemandPrograms(null,false);
        loadOnDemandPrograms(nextWeekSelected);
    }

    public void setDemandFragmentActions(OnDemandFragmentActions demandFragmentActions) {
        this.demandFragmentActions = demandFragmentActions;
    }
}
