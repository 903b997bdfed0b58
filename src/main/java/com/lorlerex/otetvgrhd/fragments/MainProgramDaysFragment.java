/*
 * Dialog that lists one button per day between two epoch-second bounds and reports the chosen day
 * back to the MainProgramFragment given in the constructor. onCreateView builds the day buttons
 * plus a now button, each tagged with an epoch. onClick then either loads the chosen day or
 * scrolls to now and dismisses, and onDismiss turns the caller's day button off.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.DebugHelper;
import com.lorlerex.otetvgrhd.MainProgramDrawer;
import com.lorlerex.otetvgrhd.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog listing the selectable days of the main program.
 */
public class MainProgramDaysFragment extends DialogFragment  implements View.OnClickListener{

    public static final String TAG = "MainProgramDaysFragment" ;
    /**
     * Day range and currently shown day, all in epoch seconds; only the four-argument constructor
     * sets them and the fragment reference.
     */
    private int sinceEpoch;
    private int untilEpoch;
    private int nowShowing;
    public MainProgramDaysFragment() {
    }

    public MainProgramDaysFragment(MainProgramFragment programFragment, int sinceEpoch, int untilEpoch, int nowShowingEpoch) {
        this.sinceEpoch = sinceEpoch;
        this.untilEpoch = untilEpoch;
        this.nowShowing = nowShowingEpoch;
        mainProgramFragment = programFragment;

    }

    private MainProgramFragment mainProgramFragment;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // disable the title holder area
        setStyle(STYLE_NO_TITLE, 0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // get from GUI xml layout
        ViewGroup returnView = (ViewGroup) inflater.inflate(R.layout.main_screen_days_dialog, container);

        // Add one button per day between since and until
        createDays(returnView,getActivity(),inflater);

        View nowButton = returnView.findViewById(R.id.main_program_days_now);

        nowButton.setOnClickListener(this);
        // The now button's tag is the current time in seconds, taken when the view is built, so
        // onClick handles it like any day button.
        nowButton.setTag((int) (System.currentTimeMillis() / 1000L));

        return returnView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The dialog is available here, so position its window
        Dialog dialog = getDialog();

        // Position the Dialog Window at the top left and request FEATURE_NO_TITLE again
        if ( dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wmlp = window.getAttributes();

            wmlp.gravity = Gravity.LEFT | Gravity.TOP;

            // get the height and width of screen
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);
            int screenWidth = p.x;
            int screenHeight = p.y;

            // offset the Dialog relative to the screen size
            wmlp.x = (int) (screenWidth * 0.11);
            wmlp.y = (int) (screenHeight * 0.12);
        }
    }

    private void createDays(ViewGroup contentView,Context context,LayoutInflater inflater) {
        Locale locale = context.getResources().getConfiguration().locale;
        int dayInSeconds = (60*60*24);
        int nowShowingDay = getDayOfYear(nowShowing);
        // Steps 86,400 seconds from sinceEpoch up to and including untilEpoch, e.g. since=0 and
        // until=172,800 give buttons for 0, 86,400 and 172,800.
        for(int i = sinceEpoch;i <= untilEpoch;i=i+dayInSeconds) {
            TextView textView = (TextView) inflater.inflate(R.layout.main_screen_days_dialog_item, contentView,false);
            contentView.addView(textView);
            textView.setTag(i);

            MainProgramDrawer.updateSelectDayButton(textView, i, locale,true,true);
            textView.setOnClickListener(this);
            DebugHelper.d("Checking  i=" + i +" , now = "+nowShowing);
            // The shown day is matched by day of year only, in the default time zone, so the
            // button for the same calendar day is selected whatever its time of day.
            if(getDayOfYear(i)==nowShowingDay) {
                DebugHelper.d("found !!!  ");
                textView.setSelected(true);
            }
            // A 2-pixel separator follows every button except the last, so the three-day example
            // gets two separators.
            if(i+dayInSeconds <= untilEpoch) {
                View seperator = new View(context);
                seperator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,2));
                seperator.setBackgroundColor(Color.parseColor("#504f4f"));
                contentView.addView(seperator);
            }

        }
    }

    /**
     * Converts epoch seconds to milliseconds and returns the day of year (1 to 366) in the default
     * time zone.
     */
    private int getDayOfYear(long epoch) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch * 1000L);
        int dayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR);
        return dayOfTheYear;
    }

    @Override
    public void onClick(View v) {
        // Click on date...
        int epoch = (Integer) v.getTag();

        // A different day asks the fragment to load that day; the day already shown, including the
        // now button while today is shown, only scrolls to now.
        if(getDayOfYear(nowShowing)!=getDayOfYear(epoch)) {
            mainProgramFragment.loadDayPrograms(epoch);
        } else {
            mainProgramFragment.scrollToNow();
        }

        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs however the dialog closes, with or without a day click, so the caller's day button
        // is reset each time.
        super.onDismiss(dialog);
        // set off the blue day button
        mainProgramFragment.turnDayButton(false);

    }
}
