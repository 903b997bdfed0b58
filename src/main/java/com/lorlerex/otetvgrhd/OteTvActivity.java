/*
 * Runs the main screen: it places the guide or on-demand list in content_frame, stacks detail,
 * channel, search and menu screens as panels in panel_frame, and keeps the side menu in
 * settings_frame. Every fragment it creates gets this activity as its action listener, so the
 * fragments' callbacks lead back here to open the next panel. State shared across calls includes
 * activeScreen, which content is shown, and shownBanner, which banner was last loaded; both decide
 * whether a call does any work. Taps on the banner open a menu screen and leave a runnable on it
 * that picks the suggestion or offer once that screen has loaded.
 */
package com.lorlerex.otetvgrhd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.lorlerex.otetvgrhd.fragments.ChannelProgramFragment;
import com.lorlerex.otetvgrhd.fragments.MainProgramDaysFragment;
import com.lorlerex.otetvgrhd.fragments.MainProgramFragment;
import com.lorlerex.otetvgrhd.fragments.OnDemandFragment;
import com.lorlerex.otetvgrhd.fragments.ProgramFragment;
import com.lorlerex.otetvgrhd.fragments.ReminderChoiceFragment;
import com.lorlerex.otetvgrhd.fragments.RentalDialogFragment;
import com.lorlerex.otetvgrhd.fragments.SearchFragment;
import com.lorlerex.otetvgrhd.fragments.SettingsFragment;
import com.lorlerex.otetvgrhd.fragments.SettingsMoreFragment;
import com.lorlerex.otetvgrhd.model.Alarm;
import com.lorlerex.otetvgrhd.model.Banner;
import com.lorlerex.otetvgrhd.model.Channel;
import com.lorlerex.otetvgrhd.model.OnDemandProgram;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.Selection;
import com.lorlerex.otetvgrhd.model.Suggestion;
import com.lorlerex.otetvhd.gcm.GCMManager;

import java.util.ArrayList;

/**
 * The main screen. The content area (content_frame) holds the guide or the on-demand screen; the
 * panel area over it (panel_frame) holds program details, channel programme, search and the menu's
 * screens, each with a back stack entry; the side menu (settings_frame) holds the SettingsFragment.
 */
public class OteTvActivity extends BaseActivity implements View.OnClickListener,
        MainProgramFragment.MainProgramActions, ProgramFragment.ProgramFragmentActions,
        ChannelProgramFragment.ChannelProgramActions, OnDemandFragment.OnDemandFragmentActions,
        SearchFragment.SearchFragmentActions, SettingsFragment.SettingsFragmentActions,
        SettingsMoreFragment.SettignsMoreActions {

    /**
     * GCM manager; its receiver pops notifications over this screen.
     */
    private GCMManager gcmManager;

    /**
     * Created in onCreate on the UI thread; the banner routes post their follow-up work through
     * it, so that work runs only after the fragment's current callback has returned.
     */
    private Handler handler;

    /**
     * Created once in onCreate and kept for the activity's life; the menu button, emulateButton
     * and fixSelectedMenu all act on this one instance.
     */
    private SettingsFragment settingsFragment;

    /**
     * Null until search is first opened; each opening creates a new instance, and its isAdded
     * state decides whether the search button opens or closes search.
     */
    private SearchFragment searchFragment;

    /**
     * The menu id of the content in view: R.id.settings_program or R.id.settings_ondemand.
     */
    private int activeScreen = R.id.settings_program;

    /**
     * The banner whose image was last asked for, so the same banner is not loaded again.
     */
    private Banner shownBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ote_tv_activity);
        handler = new Handler();

        // Notifications pop up over this activity from now on; InitialActivity has dropped its
        // receiver.
        gcmManager = new GCMManager(this, InitialActivity.createBroadcastReceiver(this));

        settingsFragment = new SettingsFragment();
        settingsFragment.setSettingsFragmentActions(this);
        // The menu fragment is placed in its own container, settings_frame, which
        // showHideSettingsFragment later shows or hides as a whole.
        hideShowFragment(settingsFragment, false, false, null, R.id.settings_frame, true, false);

        MainProgramFragment mainProgramFragment = new MainProgramFragment();
        mainProgramFragment.setMainProgramActions(this);
        hideShowFragment(mainProgramFragment, false, false, null, R.id.content_frame, true, false);

        // Each of these five views is handled by the switch in onClick, which picks the action by
        // view id.
        findViewById(R.id.menu_button).setOnClickListener(this);
        findViewById(R.id.refresh_button).setOnClickListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
        findViewById(R.id.banner_image).setOnClickListener(this);
        findViewById(R.id.guide_close).setOnClickListener(this);

        // The banner follows the screen in view; the on-demand and suggestions banners arrive with
        // their lists, so it is checked again after each layout.
        findViewById(R.id.ote_tv_root).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updateBanner();
                    }
                });

        // The extra defaults to false, so the startup guide is shown whenever the stored
        // preference asks for it, unless the starting intent says otherwise.
        boolean doNotShowGuide = getIntent().getBooleanExtra(InitialActivity.EXTRA_DO_NOT_SHOW_GUIDE, false);
        if (!doNotShowGuide && OteTvApplication.getInstance().getModel().getUserPreferences().showStartupGuide(this)) {
            showGuidePanel(R.string.main_startup_guide_title, R.string.main_startup_guide_text);
        }
        // Sets the banner at once. With shownBanner still null, a null main banner returns at the
        // equality check and leaves banner_image as the layout declares it.
        updateBanner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against onCreate having stopped before the manager was created.
        if (gcmManager != null) {
            gcmManager.destroy();
        }
    }

    /**
     * Sends the application back through InitialActivity when the model holds no channels, as
     * after a restarted process.
     */
    public void checkForWrongInitialization() {
        ArrayList<Channel> channels = OteTvApplication.getInstance().getModel().getChannels();
        if (channels == null || channels.size() == 0) {
            Intent intent = new Intent(this, InitialActivity.class);
            // CLEAR_TOP removes any activities above an existing InitialActivity in the task, and
            // finish() drops this screen, so back cannot return to a guide with no channels.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Opens the SMS application to the rental number, with the movie code as the message.
     */
    public void openRentalSmsIntent(String movieCode) {
        // A rental dialog that is still open is found by its tag and dismissed, so none is left
        // behind when the user comes back from the SMS app.
        DialogFragment rentalDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(RentalDialogFragment.TAG);
        if (rentalDialog != null) {
            rentalDialog.dismiss();
        }
        // ACTION_SENDTO with an smsto: URI addresses the message to the rental number, and the
        // sms_body extra fills in the text.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + OteTvConfiguration.RENTAL_SMS_NUMBER));
        smsIntent.putExtra("sms_body", movieCode);
        startActivity(smsIntent);
    }

    public void showRentalGuide() {
        showGuidePanel(R.string.main_rental_guide_title, R.string.main_rental_guide_text);
    }

    private void showGuidePanel(int titleId, int textId) {
        ((TextView) findViewById(R.id.guide_title)).setText(titleId);
        ((TextView) findViewById(R.id.guide_text)).setText(textId);
        // The panel stays open until guide_close or the back button hides it.
        findViewById(R.id.guide_panel).setVisibility(View.VISIBLE);
    }

    /**
     * The android:onClick of suggestion_moreinfo and moreinfo_offers_button: a Channel tag opens
     * that channel's programme, a Program tag its details, a String tag (a URL) the browser.
     */
    public void onMoreInfoClick(View v) {
        // A tag of any other type, or no tag at all, makes the click do nothing.
        Object tag = v.getTag();
        if (tag instanceof Channel) {
            showChannelProgram((Channel) tag);
        } else if (tag instanceof Program) {
            showProgram((Program) tag);
        } else if (tag instanceof String) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) tag));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_button:
                // onBackPressed and hideSettingsMenu read menu_button's selected state after calls
                // like this one.
                settingsFragment.enableDisableSettings(v, this, false);
                break;
            case R.id.refresh_button:
                refresh();
                break;
            case R.id.search_button:
                // The button toggles search: if the search fragment is added it is closed,
                // otherwise a new one is pushed onto panel_frame.
                if (searchFragment != null && searchFragment.isAdded()) {
                    closeSearchScreen();
                } else {
                    searchFragment = new SearchFragment();
                    searchFragment.setSearchFragmentActions(this);
                    hideShowFragment(searchFragment, false, true, null, R.id.panel_frame, false);
                }
                break;
            case R.id.banner_image:
                // updateBanner clears this tag whenever it picks a new banner, so a tap while the
                // image is still loading finds null and does nothing.
                Banner banner = (Banner) v.getTag();
                if (banner != null) {
                    if (banner.isSuggestion()) {
                        showSuggestionFromBanner(banner.getSuggestionId());
                    } else if (banner.isOffer()) {
                        showOfferFromBanner(banner.getOfferId());
                    }
                }
                break;
            case R.id.guide_close:
                findViewById(R.id.guide_panel).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled one layer at a time, and the first layer that is open takes the press:
        // the now/next view, the guide panel, the menu, the top panel, and finally the default
        // behaviour.
        Fragment content = getTopFragment(R.id.content_frame);
        // hideIfNowNextExists returns true only when it had something to hide, and then the press
        // is used up.
        if (content instanceof MainProgramFragment && ((MainProgramFragment) content).hideIfNowNextExists()) {
            return;
        }
        View guidePanel = findViewById(R.id.guide_panel);
        if (guidePanel.getVisibility() == View.VISIBLE) {
            guidePanel.setVisibility(View.GONE);
            return;
        }
        if (findViewById(R.id.menu_button).isSelected()) {
            closeSettingsScreen();
            return;
        }
        // Search and menu screens close through their own methods: closeFragment also brings back
        // the refresh button and the menu selection. Other panels pop one back stack entry, and
        // with no panel open the default back runs.
        Fragment panel = getTopPanel();
        if (panel instanceof SearchFragment) {
            closeSearchScreen();
        } else if (panel instanceof SettingsMoreFragment) {
            closeFragment();
        } else if (panel != null) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Refreshes the panel in view, or the content when no panel is open.
     */
    private void refresh() {
        Fragment panel = getTopPanel();
        // A top panel of any other type, such as search, makes refresh do nothing; the content is
        // refreshed only when no panel is open.
        if (panel instanceof ProgramFragment) {
            ((ProgramFragment) panel).refresh();
        } else if (panel instanceof ChannelProgramFragment) {
            ((ChannelProgramFragment) panel).refresh();
        } else if (panel instanceof SettingsMoreFragment) {
            ((SettingsMoreFragment) panel).refresh();
        } else if (panel == null) {
            Fragment content = getTopFragment(R.id.content_frame);
            if (content instanceof MainProgramFragment) {
                ((MainProgramFragment) content).refresh();
            } else if (content instanceof OnDemandFragment) {
                ((OnDemandFragment) content).refresh();
            }
        }
    }

    /**
     * The panel in view; a panel still leaving (its exit animation running) does not count.
     */
    private Fragment getTopPanel() {
        Fragment panel = getTopFragment(R.id.panel_frame);
        // isRemoving excludes a panel whose exit animation is still running, so back or refresh
        // pressed during that animation goes to the layer below.
        return (panel != null && panel.isAdded() && !panel.isRemoving()) ? panel : null;
    }

    /**
     * Closes every panel over the content.
     */
    private void closeAllPanels() {
        // After all panels are removed the search icon is set back to ic_search, because the
        // search panel may have been one of them.
        removeAllFragments();
        ((ImageView) findViewById(R.id.search_button)).setImageResource(R.drawable.ic_search);
    }

    /**
     * Shows the banner of the screen in view: suggestions, on demand or main.
     */
    private void updateBanner() {
        OteTvModel model = OteTvApplication.getInstance().getModel();
        Banner banner = model.getMainBanner();
        Fragment panel = getTopPanel();
        // Only an open menu screen carries a choice; any other panel, or no panel, gives 0, which
        // matches neither suggestions id.
        int choice = (panel instanceof SettingsMoreFragment) ? ((SettingsMoreFragment) panel).getChoice() : 0;
        // Suggestions win over the content. For example, a menu screen showing
        // settings_suggestions_more_info over the on-demand list gets the suggestions banner,
        // while the on-demand list alone gets the on-demand banner.
        if (choice == R.id.settings_suggestions || choice == R.id.settings_suggestions_more_info) {
            banner = model.getSuggestionsBanner();
        } else if (activeScreen == R.id.settings_ondemand) {
            banner = model.getOnDemandBanner();
        }
        // The check compares references. Since onGlobalLayout calls this method after every layout
        // pass, it keeps the same banner object from loading again and again.
        if (banner == shownBanner) {
            return;
        }
        shownBanner = banner;

        ImageView bannerImageView = (ImageView) findViewById(R.id.banner_image);
        // The old image and its tap target are cleared first, so they do not stay visible while
        // the new image loads.
        bannerImageView.setImageDrawable(null);
        bannerImageView.setTag(null);
        AsyncTask<Void, Void, Bitmap> task = null;
        if (banner != null) {
            // Passes the screen width in pixels to the banner's image task.
            task = banner.getImageAsyncTask(this, bannerImageView, getResources().getDisplayMetrics().widthPixels);
        }
        // When there is no banner, or the banner gives no task, the view is hidden (GONE) and
        // takes no space.
        if (task != null) {
            bannerImageView.setVisibility(View.VISIBLE);
            task.execute();
        } else {
            bannerImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the suggestions and, once they are loaded, the one with that id.
     */
    private void showSuggestionFromBanner(final int suggestionId) {
        // openSettingsMore closes all panels and the menu before it adds the fragment, and
        // emulateButton marks the matching menu entry as selected.
        final SettingsMoreFragment fragment = openSettingsMore(R.id.settings_suggestions);
        settingsFragment.emulateButton(R.id.settings_suggestions);
        fragment.setAfterLoadRunnable(new Runnable() {
            @Override
            public void run() {
                // The runnable removes itself first, so a later reload of the list does not jump
                // to this suggestion again.
                fragment.setAfterLoadRunnable(null);
                // Posted, as a cached list is loaded while the fragment's view is being created
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Suggestion> suggestions = OteTvApplication.getInstance().getModel().getSuggestions();
                        // If the list is null or has no suggestion with this id, the suggestions
                        // list simply stays on screen.
                        if (suggestions != null) {
                            for (Suggestion suggestion : suggestions) {
                                if (suggestion.getId() == suggestionId) {
                                    fragment.showSuggestion(suggestion);
                                    break;
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the updates and, once they are loaded, the offer with that id.
     */
    private void showOfferFromBanner(final int offerId) {
        final SettingsMoreFragment fragment = openSettingsMore(R.id.settings_updates);
        settingsFragment.emulateButton(R.id.settings_updates);
        fragment.setAfterLoadRunnable(new Runnable() {
            @Override
            public void run() {
                // Removes itself for the same reason as the suggestion route: later loads must not
                // reopen this offer.
                fragment.setAfterLoadRunnable(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable passed here shows the main_offer_missing toast when the
                        // fragment calls it.
                        fragment.loadAndShowOffer(offerId, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OteTvActivity.this, getString(R.string.main_offer_missing), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Shared by the two banner routes and showSettingsMore. Because every panel is closed before
     * the new fragment is added, the menu screen opens as the only panel.
     */
    private SettingsMoreFragment openSettingsMore(int id) {
        closeAllPanels();
        hideSettingsMenu();
        SettingsMoreFragment fragment = new SettingsMoreFragment();
        fragment.setChoice(id);
        fragment.setSettignsMoreActions(this);
        hideShowFragment(fragment, false, true, null, R.id.panel_frame, false);
        return fragment;
    }

    // MainProgramActions, ChannelProgramActions, SearchFragmentActions, SettignsMoreActions

    @Override
    public void showProgram(Program program) {
        ProgramFragment programFragment = ProgramFragment.newInstance(program);
        programFragment.setProgramFragmentActions(this);
        // Each call pushes another ProgramFragment onto panel_frame, and back pops them one by
        // one.
        hideShowFragment(programFragment, false, true, null, R.id.panel_frame, false);
    }

    @Override
    public void showChannelProgram(Channel channel, int timeEpoch) {
        ChannelProgramFragment channelProgramFragment = ChannelProgramFragment.newInstance(channel, timeEpoch, true);
        channelProgramFragment.setChannelProgramActions(this);
        hideShowFragment(channelProgramFragment, false, true, null, R.id.panel_frame, false);
    }

    @Override
    public void showChannelProgram(Channel channel) {
        // Uses the current time as whole seconds since the Unix epoch, cast to int.
        showChannelProgram(channel, (int) (System.currentTimeMillis() / 1000));
    }

    @Override
    public void selectDayAction(MainProgramFragment mainProgramFragment, int oldEpoch) {
        // The day button is turned on before the day picker opens, and the picker gets the model's
        // programme range and the epoch shown before.
        mainProgramFragment.turnDayButton(true);
        OteTvModel model = OteTvApplication.getInstance().getModel();
        MainProgramDaysFragment daysFragment = new MainProgramDaysFragment(mainProgramFragment,
                model.getProgramSince(), model.getProgramUntil(), oldEpoch);
        daysFragment.show(getSupportFragmentManager(), MainProgramDaysFragment.TAG);
    }

    @Override
    public void closeSearchScreen() {
        // Only an added fragment is hidden; when search was never opened or is already closed,
        // nothing happens.
        if (searchFragment != null && searchFragment.isAdded()) {
            hideShowFragment(searchFragment, true, true, null, 0);
        }
    }

    // ProgramFragmentActions, OnDemandFragmentActions

    /**
     * Adding asks for the time before (ReminderChoiceFragment); removing goes at once. Then the
     * runnable runs and an open reminders list reloads.
     */
    @Override
    public void showReminderSpinner(final Alarm alarm, final Runnable runnableAfter, boolean showReminders) {
        // Wraps the caller's runnable so that every add or remove also reloads any open reminder
        // list. runnableAfter is called without a check, so it must not be null.
        final Runnable success = new Runnable() {
            @Override
            public void run() {
                runnableAfter.run();
                notifyAlarmChange();
            }
        };
        if (showReminders) {
            ReminderChoiceFragment reminderChoiceFragment = ReminderChoiceFragment.newInstance(alarm);
            reminderChoiceFragment.setOnChoiceListener(new ReminderChoiceFragment.OnChoiceListener() {
                @Override
                public void onChoice(int timeBefore) {
                    // timeBefore comes from the user's choice in the dialog; the alarm is added
                    // only after a choice is made.
                    OteTvApplication.getInstance().addRemoveAlarm(OteTvActivity.this, alarm, true, timeBefore, success);
                }
            });
            reminderChoiceFragment.show(getSupportFragmentManager(), ReminderChoiceFragment.TAG);
        } else {
            OteTvApplication.getInstance().addRemoveAlarm(this, alarm, false, 0, success);
        }
    }

    /**
     * Reloads the reminders list if it is open.
     */
    public void notifyAlarmChange() {
        // Every menu screen in the manager is told, whatever its choice. instanceof also skips any
        // null entries the list may hold.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsMoreFragment) {
                ((SettingsMoreFragment) fragment).notifyAlarmChange();
            }
        }
    }

    /**
     * Shares the selected program on Facebook.
     */
    @Override
    public void facebook(View button) {
        // Shares the program held in the Selection singleton; nothing is shared when no program is
        // selected.
        Program program = Selection.getInstance().getSelectedProgram();
        if (program != null) {
            Bundle params = new Bundle();
            params.putString("name", program.getTitle());
            // The caption is added only when the program's channel is known.
            if (program.getChannel() != null) {
                params.putString("caption", program.getChannel().getTitle());
            }
            params.putString("description", program.getDescription());
            params.putString("link", "http://www.tvprovider.example/");
            SocialUtilities.publishFb(this, new Facebook(OteTvConfiguration.FACEBOOK_APP_ID), params);
        }
    }

    /**
     * Shares the selected program on Twitter.
     */
    @Override
    public void twitter(View button) {
        Program program = Selection.getInstance().getSelectedProgram();
        if (program != null) {
            // For example, a title "News" on channel "One" gives the status "News - One"; without
            // a channel it is just "News".
            String status = program.getTitle();
            if (program.getChannel() != null) {
                status = status + " - " + program.getChannel().getTitle();
            }
            SocialUtilities.publishTwitter(this, R.drawable.cosmote_tv_logo_small,
                    OteTvConfiguration.TWITTER_CONSUMER_KEY, OteTvConfiguration.TWITTER_CONSUMER_SECRET, status);
        }
    }

    @Override
    public void showRentalScreen(Program program) {
        // Both program types come down to their movie id before reaching the shared rental path.
        showRentalDialog(program.getMovieId());
    }

    @Override
    public void showRentalScreen(OnDemandProgram program) {
        showRentalDialog(program.getMovieId());
    }

    /**
     * The rental dialog, or the SMS application at once once "do not show again" is stored.
     */
    private void showRentalDialog(String movieId) {
        // The stored "do not show again" preference skips the dialog.
        if (OteTvApplication.getInstance().getModel().getUserPreferences().doNotShowSms()) {
            openRentalSmsIntent(movieId);
        } else {
            RentalDialogFragment.newInstance(movieId).show(getSupportFragmentManager(), RentalDialogFragment.TAG);
        }
    }

    // SettingsFragmentActions

    @Override
    public void showMainProgram() {
        MainProgramFragment mainProgramFragment = new MainProgramFragment();
        mainProgramFragment.setMainProgramActions(this);
        // The new fragment is shown only if the program screen is not already the active one.
        showContent(R.id.settings_program, mainProgramFragment);
    }

    @Override
    public void showOnDemand() {
        OnDemandFragment onDemandFragment = new OnDemandFragment();
        onDemandFragment.setDemandFragmentActions(this);
        showContent(R.id.settings_ondemand, onDemandFragment);
    }

    /**
     * Closes the panels and the menu, and puts the fragment in the content unless that screen is
     * already in view.
     */
    private void showContent(int screen, Fragment fragment) {
        closeAllPanels();
        hideSettingsMenu();
        // For example, picking the program guide while it is already showing only closes the
        // panels and the menu; the existing guide fragment and its state are kept.
        if (activeScreen != screen) {
            activeScreen = screen;
            hideShowFragment(fragment, false, true, null, R.id.content_frame, true, false);
        }
    }

    @Override
    public void showSettingsMore(int id) {
        openSettingsMore(id);
    }

    /** A swipe or back closes the menu through the fragment's callbacks, which bring the refresh button back. */
    @Override
    public void closeSettingsScreen() {
        settingsFragment.enableDisableSettings(findViewById(R.id.menu_button), this, false, true, true);
    }

    /** Closes the menu for a screen that opens; a menu entry has set the refresh button already. */
    private void hideSettingsMenu() {
        View menuButton = findViewById(R.id.menu_button);
        settingsFragment.enableDisableSettings(menuButton, this, true, true, true);
        // settings_frame is shown or hidden to match menu_button's selected state after the call
        // above.
        showHideSettingsFragment(menuButton.isSelected());
    }

    @Override
    public void showHideSettingsFragment(boolean show) {
        findViewById(R.id.settings_frame).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showHideRefreshButton(boolean show) {
        // INVISIBLE, not GONE, so the button keeps its space and the toolbar does not shift.
        findViewById(R.id.refresh_button).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getActiveScreen() {
        return activeScreen;
    }

    // SettignsMoreActions

    @Override
    public void closeFragment() {
        // Only the first menu screen found is closed. After that the refresh button comes back and
        // the menu selection is reset to match the screen in view.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsMoreFragment) {
                hideShowFragment(fragment, true, true, null, 0);
                break;
            }
        }
        showHideRefreshButton(true);
        settingsFragment.fixSelectedMenu();
    }
}
