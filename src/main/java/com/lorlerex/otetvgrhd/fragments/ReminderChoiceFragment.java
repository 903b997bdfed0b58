/*
 * Shows a dialog listing reminder lead times for the Alarm passed in the arguments. Row titles
 * come from R.array.reminder_spinner and are paired by position with
 * OteTvConfiguration.REMINDER_BEFORE_TIMES. Choices that would already have fired are dropped.
 * Tapping a row dismisses the dialog and then reports that row's lead time to the
 * OnChoiceListener.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.OteTvConfiguration;
import com.lorlerex.otetvgrhd.R;
import com.lorlerex.otetvgrhd.model.Alarm;
import com.lorlerex.otetvgrhd.utils.Utils;

import java.util.ArrayList;

/**
 * Allows the user to select the time to remind.
 *
 */
public class ReminderChoiceFragment extends DialogFragment implements View.OnClickListener {

    /**
     *  Fragment tag.
     */
    public static final String TAG = "ReminderChoiceFragment";

    /**
     * Optional; without a listener, a choice only closes the dialog.
     */
    private OnChoiceListener onChoiceListener;

    private Alarm alarm;

    public interface OnChoiceListener {
        public void onChoice(int timeBefore);
    }

    /**
     * Instantiate with the specified {@link com.lorlerex.otetvgrhd.model.Alarm}.
     *
     * @param alarm - The {@link com.lorlerex.otetvgrhd.model.Alarm} instance.
     *
     * @return Initialized object.
     */
    public static ReminderChoiceFragment newInstance(Alarm alarm) {
        ReminderChoiceFragment fragment = new ReminderChoiceFragment();

        Bundle args = new Bundle();
        args.putSerializable("alarm", alarm);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup returnView = (ViewGroup) inflater.inflate(R.layout.main_screen_days_dialog, container, false);

        Bundle args = getArguments();
        if (args != null) {
            alarm = (Alarm) args.getSerializable("alarm");
            createChoices(returnView, getActivity(), inflater);
        }

        // The layout is shared with the days dialog, so its "now" entry is removed here.
        Utils.removeViewFromTree(returnView, R.id.main_program_days_now);
        returnView.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.cosmote_dark));

        return returnView;
    }

    @Override
    public void onDestroy() {
        // Drops the reference to the alarm when the fragment is destroyed.
        alarm = null;
        super.onDestroy();
    }

    private void createChoices(ViewGroup contentView, Context context, LayoutInflater inflater) {
        // The titles array and REMINDER_BEFORE_TIMES are read by the same index.
        CharSequence[] titles = getResources().getTextArray(R.array.reminder_spinner);

        long now = (System.currentTimeMillis() / 1000);
        long timeProgramStarts = alarm.getTime();

        // Drop the choices that would fire before now
        if( (timeProgramStarts - OteTvConfiguration.REMINDER_BEFORE_TIMES[OteTvConfiguration.REMINDER_BEFORE_TIMES.length - 1]) <= now ) {

            // This filtering runs only when the last lead time in the table would fire at or
            // before now. The first title is always kept, and each other title is kept only if its
            // reminder would still be in the future. For example, with a start 600 s away, a 900 s
            // lead gives now−300 and is dropped, while a 300 s lead gives now+300 and is kept.
            ArrayList<CharSequence> titlesList = new ArrayList<CharSequence>(titles.length);
            titlesList.add(titles[0]);
            for (int i = 1; i < OteTvConfiguration.REMINDER_BEFORE_TIMES.length; i++) {
                if (( timeProgramStarts - OteTvConfiguration.REMINDER_BEFORE_TIMES[i]) > now) {
                    titlesList.add(titles[i]);
                }
            }
            titles = new CharSequence[titlesList.size()];
            titlesList.toArray(titles);
        }

        for (int i = 0; i < titles.length; i++) {
            // Each row is inflated with the dialog as parent so it gets the right layout params,
            // then added explicitly.
            TextView textView = (TextView) inflater.inflate(R.layout.main_screen_days_dialog_item, contentView, false);
            contentView.addView(textView);
            textView.setText(titles[i]);
            textView.setTag(OteTvConfiguration.REMINDER_BEFORE_TIMES[i]);
            textView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the boxed int stored in createChoices. The dialog is dismissed before the
        // listener is called.
        int timeBefore = (Integer) v.getTag();
        dismiss();
        if (onChoiceListener != null) {
            onChoiceListener.onChoice(timeBefore);
        }
    }

    public void setOnChoiceListener(OnChoiceListener onChoiceListener) {
        this.onChoiceListener = onChoiceListener;
    }

}
