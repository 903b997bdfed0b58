/*
 * Shows a dialog asking whether to send a rental by SMS, with the SMS code passed in the
 * arguments. The text is app string 0 from the model as HTML; if the model has no value yet, it is
 * fetched through the application and applied when the fetch succeeds. Send can first save a "do
 * not show again" preference, and then passes the code to the hosting OteTvActivity. The
 * do_not_show_again view works as a toggle through its selected state.
 */
package com.lorlerex.otetvgrhd.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlerex.otetvgrhd.OteTvActivity;
import com.lorlerex.otetvgrhd.OteTvApplication;
import com.lorlerex.otetvgrhd.OteTvModel;
import com.lorlerex.otetvgrhd.R;

/**
 * Shows the pop up that asks the user if he wants to send a rental via SMS.
 *
 */
public class RentalDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     *  Fragment tag.
     */
    public static final String TAG = "RentalDialogFragment";

    /**
     * Arguments key for the SMS code; onClick reads it back when the user sends.
     */
    public static final String KEY_SMSCODE = "smsCode";

    /**
     * Instantiate with the specified sms code for the rental.
     *
     * @param smsCode - The sms code.
     *
     * @return Initialized object.
     */
    public static RentalDialogFragment newInstance(String smsCode) {
        RentalDialogFragment fragment = new RentalDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_SMSCODE, smsCode);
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
        ViewGroup returnView = (ViewGroup) inflater.inflate(R.layout.rental_dialog, container, false);

        initialize(returnView);

        return returnView;
    }

    private void initialize(ViewGroup contentView){
        contentView.findViewById(R.id.rental_close).setOnClickListener(this);
        contentView.findViewById(R.id.send_sms).setOnClickListener(this);
        contentView.findViewById(R.id.do_not_show_again).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The text is loaded again each time the dialog resumes.
        show();
    }

    public void show() {
        final View contentView = getView();
        if (contentView != null) {
            final OteTvApplication oteTvApplication = OteTvApplication.getInstance();
            final OteTvModel model = oteTvApplication.getModel();
            // Null means the string is not in the model yet and must be fetched.
            final String smsPopUpString = model.getAppString(0);

            if(smsPopUpString == null) {
                final StringBuilder stringBuilder = new StringBuilder();

                final Runnable successRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) contentView.findViewById(R.id.rental_dialog_text)).setText(Html.fromHtml(stringBuilder.toString()));
                    }
                };

                // The builder is handed to getAppString, and successRunnable renders whatever the
                // builder holds when it runs.
                oteTvApplication.getAppString(getActivity(), 0, stringBuilder, successRunnable);
            }
            else{
                ((TextView)contentView.findViewById(R.id.rental_dialog_text)).setText(Html.fromHtml(smsPopUpString));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rental_close:
                dismiss();
                break;

            case R.id.send_sms:
                final String movieCode = getArguments().getString(KEY_SMSCODE);
                // The preference is set and the configuration saved before the SMS intent opens.
                // The dialog is not dismissed on send, and the host activity must be an
                // OteTvActivity for the cast below.
                if(getView().findViewById(R.id.do_not_show_again).isSelected()) {
                    OteTvApplication.getInstance().getModel().getUserPreferences().setDoNotShowSms(true);
                    OteTvApplication.getInstance().saveConfiguration(getActivity());
                }

                ((OteTvActivity)getActivity()).openRentalSmsIntent(movieCode);
                break;

            case R.id.do_not_show_again:
                // Only the selected state changes here; it is read when Send is pressed.
                v.setSelected( v.isSelected() ? false : true );
                break;
        }
    }
}
