/*
 * DialogFragment that builds either a loading dialog (a progress layout with a message) or a
 * message dialog with optional OK and Cancel buttons, chosen by an integer type in its arguments.
 * The static show methods fill those arguments, attach listeners and show the fragment under
 * FRAGMENT_TAG. If showing throws IllegalStateException they return null, which callers must
 * handle. The negative listener serves both the Cancel button and cancellation by the back key,
 * and dismissal pops back stack entries up to one named FRAGMENT_TAG.
 */
package com.lorlerex.otetvgrhd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CustomDialogFragment extends DialogFragment {
    /**
     * Argument keys read by onCreateDialog and the two builders; EXTRA_TYPE holds TYPE_LOADER or
     * TYPE_DIALOG.
     */
    public static final String EXTRA_TYPE = "dialog.type";
    public static final String EXTRA_TITLE = "dialog.title";
    public static final String EXTRA_MESSAGE = "dialog.message";
    public static final int TYPE_LOADER = 1;
    public static final int TYPE_DIALOG = 2;
    public static final String FRAGMENT_TAG = "CustomDialogFragment";

    public interface OnClickListener {
        void onClick(DialogFragment dialog, int which);
    }

    /**
     * Held in fields rather than in the arguments bundle, so an instance recreated from its
     * arguments starts with both listeners null.
     */
    private OnClickListener positiveClick = null;
    private OnClickListener negativeClick = null;

    /**
     * The value goes under the key "title" and no EXTRA_TYPE is set.
     */
    public static CustomDialogFragment newInstance(int title) {
        CustomDialogFragment frag = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The normal style with the Holo theme applies to every dialog this fragment creates.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not call super
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog returnDialog = null;
        Bundle b = getArguments();

        // Without arguments no dialog is built and null is returned.
        if (b == null) {
            return null;
        } else {
            switch (b.getInt(CustomDialogFragment.EXTRA_TYPE)) {
                case TYPE_LOADER:
                    DebugHelper.d("Create loading dialog...");
                    returnDialog = getRegularLoadingDialog(savedInstanceState);
                    break;
                case TYPE_DIALOG:
                    returnDialog = getRegularDialog(savedInstanceState);
                    break;
                default:
                    // Without a known type, as from newInstance, a plain dialog is made.
                    returnDialog = super.onCreateDialog(savedInstanceState);
                    break;
            }

            // Touches outside the dialog do not cancel it; the back key still can, and that
            // reaches onCancel.
            returnDialog.setCanceledOnTouchOutside(false);
            return returnDialog;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (negativeClick != null) {
            // Cancellation is reported through the negative listener with which set to 0, so a
            // loading dialog's cancel handler also runs on a back press.
            negativeClick.onClick(this, 0);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity != null) {
            // Casts the host to FragmentActivity, the type both show methods take.
            popBackStack((FragmentActivity) activity);
        } else {
            DebugHelper.d("Null activity on CustomDialogFragment.onDismiss()");
        }
    }

    /**
     * Pops using the passed activity, so the pop happens even where getActivity() would give null
     * in onDismiss.
     */
    public void dismiss(Activity activity) {
        super.dismiss();
        popBackStack((FragmentActivity) activity);
    }

    private void popBackStack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        int backstackEntriesSize = fragmentManager.getBackStackEntryCount();
        DebugHelper.d(" - onDismiss Entries : " + backstackEntriesSize);
        // Skips the pop when the back stack is empty; otherwise pops entries down to and including
        // the one named FRAGMENT_TAG.
        if (backstackEntriesSize > 0) {
            fragmentManager.popBackStackImmediate(FRAGMENT_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private Dialog getRegularLoadingDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        String dialogTitle = b.getString(CustomDialogFragment.EXTRA_TITLE);
        String dialogMessage = b
                .getString(CustomDialogFragment.EXTRA_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (dialogTitle != null) {
            builder.setTitle(dialogTitle);
        }

        // The message goes into the progress_dialog layout and no buttons are added, so only
        // cancelling can trigger the negative listener.
        LayoutInflater li = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.progress_dialog, null);
        TextView messageTextView = (TextView) view
                .findViewById(R.id.progress_text);
        messageTextView.setText(dialogMessage);
        builder.setView(view);

        return builder.create();
    }

    private Dialog getRegularDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        String dialogTitle = b.getString(EXTRA_TITLE);
        String dialogMessage = b.getString(EXTRA_MESSAGE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        if (dialogTitle != null) {
            alertDialogBuilder.setTitle(dialogTitle);
        }
        if (dialogMessage != null) {
            alertDialogBuilder.setMessage(dialogMessage);
        }
        // Each button is added only when its listener is set; with neither set the dialog has no
        // buttons.
        if (positiveClick != null) {
            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            positiveClick.onClick(
                                    CustomDialogFragment.this, which);
                        }
                    });
        }
        if (negativeClick != null) {
            alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            negativeClick.onClick(
                                    CustomDialogFragment.this, which);
                        }
                    });
        }

        return alertDialogBuilder.create();
    }

    public static DialogFragment showRegularDialog(
            FragmentActivity activity, String title, String message,
            OnClickListener positiveClick, OnClickListener negativeClick) {
        CustomDialogFragment newFragment = new CustomDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, CustomDialogFragment.TYPE_DIALOG);
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        newFragment.setArguments(args);

        // Set before show, so both are present when onCreateDialog later builds the buttons from
        // them.
        newFragment.setPositiveClick(positiveClick);
        newFragment.setNegativeClick(negativeClick);
        // As with the loading dialog, once the activity has saved its state no dialog is shown
        // and null is returned.
        try {
            newFragment.show(activity.getSupportFragmentManager(),
                    CustomDialogFragment.FRAGMENT_TAG);
        } catch (IllegalStateException e) {
            return null;
        }

        return newFragment;
    }

    public static DialogFragment showLoadingDialog(
            FragmentActivity activity, String message,
            OnClickListener cancelRunnable) {
        CustomDialogFragment newFragment = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, CustomDialogFragment.TYPE_LOADER);
        args.putString(EXTRA_MESSAGE, message);
        newFragment.setArguments(args);
        try {
            newFragment.show(activity.getSupportFragmentManager(),
                    CustomDialogFragment.FRAGMENT_TAG);
        } catch (IllegalStateException e) {
            return null;
        }

        // Set after show; the loading dialog uses it only from onCancel, so a listener set here,
        // or replaced later by the caller, still takes effect.
        newFragment.setNegativeClick(cancelRunnable);

        return newFragment;
    }

    public void setPositiveClick(OnClickListener positiveClick) {
        this.positiveClick = positiveClick;
    }

    public void setNegativeClick(OnClickListener negativeClick) {
        this.negativeClick = negativeClick;
    }
}
