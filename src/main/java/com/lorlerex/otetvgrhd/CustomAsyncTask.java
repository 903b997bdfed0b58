/*
 * Runs a NetworkAction off the UI thread, then runs a success or a failure callback on the UI
 * thread depending on whether the action threw a NetworkException. The createAsyncTask factories
 * add UI around this. A loading dialog can be shown at creation time. On failure, a network-error
 * dialog with retry and cancel buttons appears. Cancelling the loading dialog cancels the task.
 * Callers receive the task unstarted and must call execute() themselves, while the loading dialog
 * is already on screen.
 */
package com.lorlerex.otetvgrhd;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.lorlerex.otetvgrhd.model.NetworkAction;
import com.lorlerex.otetvgrhd.model.NetworkException;

public class CustomAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private NetworkAction action = null;
    private Runnable preExecuteRunnable = null;
    private Runnable postExecuteRunnableSuccess = null;
    private Runnable postExecuteRunnableFailure = null;

    public CustomAsyncTask(NetworkAction action, Runnable preExecuteRunnable,
                           Runnable postExecuteRunnableSuccess,
                           Runnable postExecuteRunnableFailure) {
        this.action = action;
        this.preExecuteRunnable = preExecuteRunnable;
        this.postExecuteRunnableSuccess = postExecuteRunnableSuccess;
        this.postExecuteRunnableFailure = postExecuteRunnableFailure;
    }

    @Override
    protected void onPreExecute() {
        if (preExecuteRunnable != null) {
            preExecuteRunnable.run();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Only NetworkException becomes a false result; any other exception from the action
            // escapes doInBackground.
            action.run();
        } catch (NetworkException e) {
            DebugHelper.d("GOT EXEPTION");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean actionSucceeded) {
        // Runs on the UI thread; AsyncTask does not call it for a cancelled task, so after cancel
        // neither callback runs.
        if (actionSucceeded) {
            if (postExecuteRunnableSuccess != null) {
                postExecuteRunnableSuccess.run();
            }
        } else {
            if (postExecuteRunnableFailure != null) {
                postExecuteRunnableFailure.run();
            }
        }
    }

    public static CustomAsyncTask createAsyncTask(
            final FragmentActivity mainActivity, NetworkAction action,
            Runnable postExecutionSuccess, final Runnable postExecutionRetry) {
        // Shorthand with no extra cancel action and the loading dialog enabled.
        return createAsyncTask(mainActivity, action, postExecutionSuccess,
                postExecutionRetry, null);
    }

    public static CustomAsyncTask createAsyncTask(
            final FragmentActivity mainActivity, NetworkAction action,
            Runnable postExecutionSuccess, final Runnable postExecutionRetry,
            final Runnable failureNegativeButtonAction) {
        return createAsyncTask(mainActivity, action, postExecutionSuccess,
                postExecutionRetry, failureNegativeButtonAction, true);
    }

    public static CustomAsyncTask createAsyncTask(
            final FragmentActivity mainActivity, NetworkAction action,
            Runnable postExecutionSuccess, final Runnable postExecutionRetry,
            final Runnable failureNegativeButtonAction, boolean showDialog) {
        DialogFragment tempDialogFragment = null;
        if (showDialog) {
            // Returns null when the activity has already saved its state, which then behaves as if
            // showDialog were false; the null listener passed here is replaced further down.
            tempDialogFragment = CustomDialogFragment.showLoadingDialog(
                    mainActivity, mainActivity.getString(R.string.please_wait),
                    null);
        }

        // Copied to a final local so the anonymous runnables below can capture it, since the
        // variable above is assigned conditionally.
        final DialogFragment dialogFragment = tempDialogFragment;
        Runnable fullPostExecutionFailure = new Runnable() {
            @Override
            public void run() {
                // Don't fail if dismiss throws error
                if (dialogFragment != null) {
                    try {
                        dialogFragment.dismiss();
                    } catch (Exception e) {
                    }
                }

                DebugHelper.d("Network Failure");
                // Both listeners are non-null, so the error dialog always gets OK, which runs the
                // retry, and Cancel, which runs failureNegativeButtonAction.
                CustomDialogFragment.showRegularDialog(mainActivity,
                        null, mainActivity
                                .getString(R.string.network_error),
                        new CustomDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogFragment currentDialog,
                                    int which) {
                                if (postExecutionRetry != null) {
                                    postExecutionRetry.run();
                                }
                            }
                        }, new CustomDialogFragment.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogFragment currentDialog,
                                    int which) {
                                if (failureNegativeButtonAction != null) {
                                    failureNegativeButtonAction
                                            .run();
                                }
                            }
                        });
            }
        };
        // Same final copy for capture, so the success wrapper can dismiss the loader first and
        // then call the caller's runnable when one was given.
        final Runnable finalPostExecutionSuccess = postExecutionSuccess;
        Runnable fullPostExecutionSuccess = new Runnable() {
            @Override
            public void run() {
                // Don't fail if dismiss throws error
                if (dialogFragment != null) {
                    try {
                        dialogFragment.dismiss();
                    } catch (Exception e) {
                    }
                }

                if (finalPostExecutionSuccess != null) {
                    finalPostExecutionSuccess.run();
                }
            }
        };
        // The task's pre-execute hook is left null; both wrappers dismiss the loader before doing
        // their own work.
        final CustomAsyncTask greeceTvAsyncTask = new CustomAsyncTask(
                action, null, fullPostExecutionSuccess,
                fullPostExecutionFailure);
        CustomDialogFragment.OnClickListener loadingCancelRunnable = new CustomDialogFragment.OnClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                // Cancel also interrupts the worker thread; because onPostExecute is skipped for a
                // cancelled task, the cancel action is run here instead of through the failure
                // path.
                greeceTvAsyncTask.cancel(true);
                if (failureNegativeButtonAction != null) {
                    failureNegativeButtonAction.run();
                }
            }
        };

        // Installed only now because the listener needs the task reference; the loader reads it
        // only when cancelled, so setting it after show is still in time.
        if (dialogFragment != null) {
            ((CustomDialogFragment) dialogFragment)
                    .setNegativeClick(loadingCancelRunnable);
        }

        return greeceTvAsyncTask;
    }
}
