/*
 * Splash-screen activity that plays a logo animation and, one second after it ends, handles any
 * push-notification payload in its launch intent before routing the user. If preferences could not
 * be loaded, a first-run settings page collects language, satellite or IPTV program, subscriber
 * status and the startup-guide flag; "next" saves them and calls startOte. startOte asks the
 * application to start, then opens the main activity unless the model reports termination, and it
 * also starts the termination activity. Static helpers build a broadcast receiver for
 * notifications that arrive while the app runs, and show a NotificationDialog whose content
 * depends on which numeric id the payload carries.
 */
package com.lorlerex.otetvgrhd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lorlerex.otetvgrhd.model.Offer;
import com.lorlerex.otetvgrhd.model.Program;
import com.lorlerex.otetvgrhd.model.Suggestion;
import com.lorlerex.otetvgrhd.model.UserPreferences;
import com.lorlerex.otetvgrhd.utils.Cacher;
import com.lorlerex.otetvhd.gcm.GCMManager;

/**
 * Application's initial activity.
 */
public class InitialActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for launching the main activity; onActivityResult finishes this activity when
     * that request returns any result other than ACTIVITY_RESULT_SHOW_AGAIN.
     */
    public static final int ACTIVITY_RESULT_OTE = 100;
    /**
     * Result code that makes onActivityResult rerun startOte(true), so the main activity is
     * relaunched with the guide-suppression extra.
     */
    public static final int ACTIVITY_RESULT_SHOW_AGAIN = 101;
    /**
     * Boolean extra key, put on the main-activity intent only when doNotShowGuide is true.
     */
    public static final String EXTRA_DO_NOT_SHOW_GUIDE = "extra.doNotShowGuide";

    /**
     * Delay in milliseconds between the end of the logo animation and checkForNotification.
     */
    private static final long SPLASH_WAITING_TIME = 1000;

    /**
     * GCM manager.
     */
    GCMManager gcmManager;

    /**
     * The handler.
     */
    private Handler handler;

    /*
     * (non-Javadoc)
     * 
     * @see com.lorlerex.otetvgrhd.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An intent with EXIT=true closes the activity before HTTP setup, the GCM manager or the
        // splash are created; the early return leaves gcmManager null, which onDestroy checks for.
        if (intent.getBooleanExtra("EXIT",false)) {
            finish();
            return;
        }

        DebugHelper.setDebug(false);
        DataDownloader.initializeHttp(this);


        // The receiver from createBroadcastReceiver shows notifications with this activity as
        // host.
        gcmManager = new GCMManager(this, createBroadcastReceiver(this));
        OteTvApplication.getInstance();
        handler = new Handler();
        setContentView(R.layout.splash);
        ImageView image = (ImageView) findViewById(R.id.initial_otelogo);
        Animation oteLogoAnimation = AnimationUtils.loadAnimation(this, R.anim.ote_logo_animation);
        // The listener chains the splash steps: the delayed notification check is posted only when
        // the animation ends, so neither the settings page nor the main activity appears before
        // the logo finishes plus one more second.
        oteLogoAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        checkForNotification();
                    }

                }, SPLASH_WAITING_TIME);

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        image.startAnimation(oteLogoAnimation);

    }

    private void checkForNotification() {
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // Notification extras are ignored when the activity is relaunched from history
        boolean notBroughtToFront = ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 ? true : false);
        // Only a payload with a "message" string counts as a notification; without it, or when
        // relaunched from history, startup continues straight to animationEndActions.
        if (notBroughtToFront && extras != null && extras.getString("message") != null) {
            String notificationId = extras.getString("notificationid");
            if (notificationId != null) {
                // With a notification id, the response is sent first and the dialog is shown only
                // from the success callback; on dismissal the notification extras are removed from
                // the launch intent, so a later check on the same intent finds no message.
                sendNotificationResponse(this, intent, notificationId,new Runnable() {

                    @Override
                    public void run() {
                        popUpNotification(InitialActivity.this, extras, new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                intent.removeExtra("message");
                                intent.removeExtra("progid");
                                intent.removeExtra("suggestionid");
                                intent.removeExtra("offerid");
                                intent.removeExtra("channel");
                                intent.removeExtra("message");
                                animationEndActions();
                            }
                        });
                    }
                });

            } else {
                // Without an id no response is sent; the dialog is shown at once and its dismissal
                // continues startup, leaving the extras on the intent.
                popUpNotification(InitialActivity.this, extras, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        animationEndActions();
                    }
                });
            }

        } else
            animationEndActions();
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.lorlerex.otetvgrhd.BaseActivity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked before the request code, so SHOW_AGAIN restarts the flow
        // whatever the request; otherwise only a return from the main activity finishes this one.
        if (resultCode == ACTIVITY_RESULT_SHOW_AGAIN) {
            startOte(true);
        } else {
            if (requestCode == ACTIVITY_RESULT_OTE) {
                // Finish the activity
                finish();
            }
        }


    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gcmManager is still null when onCreate returned early for EXIT.
        if (gcmManager != null)
            gcmManager.unRegisterReceiver();
    }

    /**
     * Animation end actions.
     */
    private void animationEndActions() {
        OteTvApplication oteTvApplication = OteTvApplication.getInstance();
        oteTvApplication.loadOrInitPreferences(getApplicationContext());

        // A false result is treated as a first run: the settings intro page is shown with its save
        // button hidden, since "next" does the saving, the guide toggle set from the stored
        // preference, the language preselected from detectLanguage (Greek for LANGUAGE_EL, else
        // English) and IPTV preselected.
        if (!oteTvApplication.loadOrInitPreferences(getApplicationContext())) {
            setContentView(R.layout.real_settings_intro_page);
            setupSettingsListeners();
            findViewById(R.id.save_settings).setVisibility(View.GONE);
            findViewById(R.id.settings_show_guide).setSelected(oteTvApplication.getModel().getUserPreferences().showStartupGuide(this));
            int detectLanguage = oteTvApplication.detectLanguage(this);
            if (detectLanguage == UserPreferences.LANGUAGE_EL) {
                // Calling myClickHandler directly reuses its pairing logic, selecting one button
                // and deselecting its partner.
                myClickHandler(findViewById(R.id.settings_el));
            } else {
                myClickHandler(findViewById(R.id.settings_en));
            }
            myClickHandler(findViewById(R.id.settings_iptv));
        } else {
            startOte(false);
        }



    }

    /**
     * Handle clicks on settings Activity UI.
     * 
     * @param v the v
     */
    public void myClickHandler(View v) {
        // Language and program buttons work as exclusive pairs and the subscriber button toggles;
        // the guide toggle writes its preference immediately, while the other choices are stored
        // only when "next" is pressed.
        int viewId = v.getId();
        switch (viewId) {
            case R.id.settings_el:
                v.setSelected(true);
                findViewById(R.id.settings_en).setSelected(false);
                break;
            case R.id.settings_en:
                v.setSelected(true);
                findViewById(R.id.settings_el).setSelected(false);
                break;
            case R.id.settings_satelite:
                v.setSelected(true);
                findViewById(R.id.settings_iptv).setSelected(false);
                break;
            case R.id.settings_iptv:
                v.setSelected(true);
                findViewById(R.id.settings_satelite).setSelected(false);
                break;
            case R.id.settings_subscriber:
                v.setSelected(!v.isSelected());
                break;
            case R.id.settings_show_guide:
                UserPreferences userPreferences = OteTvApplication.getInstance().getModel().getUserPreferences();
                v.setSelected(!v.isSelected());
                userPreferences.setShowStartupGuide(this, v.isSelected());
                break;

            case R.id.settings_next:
                userPreferences = OteTvApplication.getInstance().getModel().getUserPreferences();
                // Greek is stored only if the el button is selected, otherwise English; likewise
                // SAT only if satellite is selected, otherwise IPTV, so an unselected pair falls
                // back to English and IPTV.
                userPreferences.setLang(findViewById(R.id.settings_el).isSelected() ? UserPreferences.LANGUAGE_EL : UserPreferences.LANGUAGE_EN);
                if (findViewById(R.id.settings_satelite).isSelected()) {
                    userPreferences.setProgram(UserPreferences.PROGRAM_SAT);
                } else {
                    userPreferences.setProgram(UserPreferences.PROGRAM_IPTV);
                }
                userPreferences.setSubscribed(findViewById(R.id.settings_subscriber).isSelected());
                // The updated preferences are written to "configuration.dat" before the
                // application is started.
                Cacher.writeObjectToFile(getApplicationContext(), userPreferences, "configuration.dat");
                startOte(false);

                break;

            default:
                break;
        }

    }

    /**
     * Start the application, then the main activity unless the application is terminated.
     * 
     * @param doNotShowGuide the do not show guide
     */
    public void startOte(boolean doNotShowGuide) {
        final OteTvApplication oteTvApplication = OteTvApplication.getInstance();
        // The chosen language is applied before the application start and the main activity.
        oteTvApplication.changeLanguage(this);

        DataDownloader.initializeHttp(this);

        // Handed to the application's startOte as its success callback; the termination activity
        // is started whether or not the model reports termination.
        Runnable postExecutionSuccess = new Runnable() {

            @Override
            public void run() {
                OteTvModel model = oteTvApplication.getModel();

                if (!model.isApplicationTerminated()) {

                    startOteTvActivity(doNotShowGuide);
                }
                // Termination activity must be started in any case..
                Intent terminationIntent = new Intent(InitialActivity.this, TerminationActivity.class);
                startActivity(terminationIntent);
            }
        };
        oteTvApplication.startOte(this, postExecutionSuccess);


    }

    /**
     * Start ote tv activity.
     * 
     * @param doNotShowGuide the do not show guide
     */
    private void startOteTvActivity(boolean doNotShowGuide) {
        Intent oteTvIntent = new Intent(InitialActivity.this, OteTvActivity.class);
        // The extra is added only for true, so its absence stands for false.
        if (doNotShowGuide)
            oteTvIntent.putExtra(EXTRA_DO_NOT_SHOW_GUIDE, doNotShowGuide);
        // The request code lets onActivityResult recognise the main activity's return.
        startActivityForResult(oteTvIntent, ACTIVITY_RESULT_OTE);
        // After the main activity is launched, this activity's receiver is unregistered; onDestroy
        // may call unRegisterReceiver again later.
        if (gcmManager != null)
            gcmManager.unRegisterReceiver();
    }

    /**
     * Sets the up settings listeners.
     */
    private void setupSettingsListeners() {
        // Each listener forwards to onClick, which calls myClickHandler.
        findViewById(R.id.settings_el).setOnClickListener(this);
        findViewById(R.id.settings_en).setOnClickListener(this);
        findViewById(R.id.settings_iptv).setOnClickListener(this);
        findViewById(R.id.settings_satelite).setOnClickListener(this);
        findViewById(R.id.settings_next).setOnClickListener(this);
        findViewById(R.id.settings_show_guide).setOnClickListener(this);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        myClickHandler(v);

    }

    /**
     * Extract a positive numeric value from the notification's bundle.
     * 
     * @param fieldName the key in the bundle
     * @param extras , the notification's bundle
     * @return the notification numeric value, or 0 if missing or not positive
     */
    public static int getNotificationNumericValue(String fieldName, Bundle extras) {
        // Examples: "12" gives 12; "0" or "-3" give 0; "abc" throws NumberFormatException and
        // gives 0; a missing key gives 0. Callers therefore read 0 as "no id".
        String val = extras.getString(fieldName);
        if (val != null) {

            try {
                int res = Integer.parseInt(val);
                if (res > 0) {
                    return res;
                }
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        return 0;
    }


    public static void sendNotificationResponse(final BaseActivity activity, final Intent intent, final String notificationId,final Runnable afterSuccess) {
        // Delegates to the application, which receives afterSuccess and the notification id and
        // decides when to run the callback.
        OteTvApplication.getInstance().sendNotificationResponse(activity, afterSuccess, notificationId);
    }

    /**
     * Create the broadcast receiver
     * 
     * @param activity the activity
     * @return the broadcast receiver
     */
    public static BroadcastReceiver createBroadcastReceiver(final BaseActivity activity) {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The payload is read from the broadcast intent's extras under the same keys used
                // for launch-intent notifications.
                String newMessage = intent.getExtras().getString("message");

                DebugHelper.d("********* Got message " + newMessage);
                DebugHelper.d("Notification id " + intent.getExtras().getString("notificationid"));

                final String notificationId = intent.getExtras().getString("notificationid");
                // Mirrors the launch path: with an id the response is sent and the pop-up runs
                // from the callback, otherwise the pop-up is immediate; both use the overload that
                // checks whether the activity is in the foreground.
                if (notificationId != null) {
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            popUpNotification(activity, intent.getExtras());
                        }
                    };

                    OteTvApplication.getInstance().sendNotificationResponse(activity, r, notificationId);

                } else
                    popUpNotification(activity, intent.getExtras());

            }
        };
    }

    /**
     * Pop up dialogs according to notification data.
     * 
     * @param activity the activity
     */
    public static void popUpNotification(final BaseActivity activity, final Bundle extras) {

        // When the host activity is in the background, a system notification is generated from the
        // extras instead of a dialog; in the foreground, the dialog is shown without a dismiss
        // listener.
        if (!activity.isOnForeground()) {
            DebugHelper.d("Activity  is on backgound... ");
            new Runnable() {

                @Override
                public void run() {
                    popUpNotification(activity, extras);
                }
            };
            GCMIntentService.generateNotification(activity, extras);
        } else
            popUpNotification(activity, extras, null);
    }

    /**
     * Pop up notification dialogs.
     * 
     * @param activity the activity
     * @param extras , notification's bundle
     * @param dismissListener , the dismiss listener
     */
    public static void popUpNotification(final BaseActivity activity, final Bundle extras, DialogInterface.OnDismissListener dismissListener) {

        DebugHelper.d("Notification class : " + activity.getClass());
        // The dialog is created at once but, for program, offer and suggestion ids, shown only
        // after the matching data request runs its callback.
        final NotificationDialog notificationDialog = new NotificationDialog(activity);
        if (dismissListener != null)
            notificationDialog.setOnDismissListener(dismissListener);

        // Ids are checked in order progid, offerid, suggestionid, then the plain message. Example:
        // progid "0" and offerid "7" give progId 0 and offerId 7, so the offer branch runs.
        int progId = getNotificationNumericValue("progid", extras);
        int offerId = getNotificationNumericValue("offerid", extras);
        int suggestionId = getNotificationNumericValue("suggestionid", extras);
        String message;
        message = extras.getString("message");
        DebugHelper.d("Notification data, message:" + message + " , progId: " + progId + " ,offer: " + offerId + " , sug=" + suggestionId);
        if (progId != 0) {

            // The payload's program type is passed to getProgram as a string, and the channel is
            // read inside the callback when the dialog is filled.
            String programType = extras.getString("program_type");

            final Program program = new Program(progId);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String channel = extras.getString("channel");
                    notificationDialog.setProgram(program, channel);
                    notificationDialog.show();

                }
            };
            OteTvApplication.getInstance().getProgram(activity, program, programType, r);

        } else if (offerId != 0) {
            final OteTvApplication oteTvApplication = OteTvApplication.getInstance();
            // Offers and suggestions use the program type from the user's stored preferences, not
            // from the payload.
            int programType = oteTvApplication.getModel().getUserPreferences().getProgramType();
            final Offer offer = new Offer(offerId, programType);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    notificationDialog.setOffer(offer);
                    notificationDialog.show();

                }
            };
            oteTvApplication.getOffers(activity, r, offer);
        } else if (suggestionId != 0) {
            final OteTvApplication oteTvApplication = OteTvApplication.getInstance();
            int programType = oteTvApplication.getModel().getUserPreferences().getProgramType();
            final Suggestion suggestion = new Suggestion(suggestionId, programType);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    notificationDialog.setSuggestion(suggestion);
                    notificationDialog.show();

                }
            };
            oteTvApplication.getSuggestions(activity, r, suggestion);


        } else {
            // With no positive id, the message text is shown immediately without any data request.
            notificationDialog.setSimpleMessage(message);
            notificationDialog.show();
        }

    }
}
