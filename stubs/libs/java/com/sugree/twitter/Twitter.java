/*
 * Stand-in for the Twitter sign-in helper com.sugree.twitter.Twitter.
 * A plain stand-in of the sign-in, written from the app's calls, on top of the real twitter4j
 * client: authorize puts an access token on the twitter4j client and completes at once, without a
 * sign-in page; updateStatus keeps the status it was given and sends nothing.
 */
package com.sugree.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class Twitter {

    /**
     * The status most recently given to updateStatus by any instance; null before the first.
     */
    private static StatusUpdate lastStatus = null;

    private final twitter4j.Twitter twitter;

    public Twitter(int icon, String consumerKey, String consumerSecret) {
        ConfigurationBuilder configurationBuilder = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);
        twitter = new TwitterFactory(configurationBuilder.build()).getInstance();
    }

    /**
     * Signs in at once: a new access token is set on the twitter4j client, then the listener
     * completes.
     */
    public void authorize(Activity activity, DialogListener listener, Context context) {
        String token = UUID.randomUUID().toString().replace("-", "");
        String tokenSecret = UUID.randomUUID().toString().replace("-", "");
        setOAuthAccessToken(new AccessToken(token, tokenSecret));
        listener.onComplete(new Bundle());
    }

    public void setOAuthAccessToken(AccessToken accessToken) {
        twitter.setOAuthAccessToken(accessToken);
    }

    /**
     * Keeps the status; nothing is sent.
     */
    public void updateStatus(StatusUpdate status) throws TwitterException {
        synchronized (Twitter.class) {
            lastStatus = status;
        }
    }

    /**
     * The twitter4j client with this consumer and the current access token.
     */
    public twitter4j.Twitter getTwitter() {
        return twitter;
    }

    /**
     * For checks: the status most recently kept by updateStatus.
     */
    public static StatusUpdate getLastStatus() {
        synchronized (Twitter.class) {
            return lastStatus;
        }
    }

    public interface DialogListener {

        public void onComplete(Bundle values);

        public void onTwitterError(TwitterError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
