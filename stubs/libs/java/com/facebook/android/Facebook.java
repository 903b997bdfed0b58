/*
 * Stand-in for the Facebook Android SDK class com.facebook.android.Facebook.
 * A plain stand-in of the sign-in and feed dialog, written from the app's calls: no network, no
 * sign-in page; a dialog completes at once with the parameters it was given.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * Completes the dialog for action (e.g. "feed") with the given parameters.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        listener.onComplete(parameters);
    }

    public interface DialogListener {

        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
